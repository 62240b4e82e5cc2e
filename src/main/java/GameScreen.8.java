/**
 * Runs a data-driven command script for a game screen. Each active entry owns several slots, each
 * slot steps through a list of decoded commands, and game events advance a slot when its current
 * command's opcode and operands match. applyEvent is the entry point for events: it filters slots
 * through the per-slot state in cardTemplates and the command rows in cellLayers, then passes each
 * match to advanceSlot, which moves the slot's row and calls checkSlots. checkCondition re-counts
 * live game state for a few opcodes and moves the row directly, while readOperands and
 * operandLength describe the byte layout commands are decoded from. queueReadyEntries latches
 * message rules and queues entries into the three places of cellIndex; all state is static, so
 * every caller shares one script state.
 */
public final class GameScreen extends GameCanvas {
    static final int screenWidth = Config.screenWidth;
    private static boolean muted = false;
    private static String statusText;
    private static String hintText;
    private static String message;
    private static int activeIndex = -1;
    private static int hoverIndex = -1;
    private static String pendingText = null;
    /**
     * Searched by selectSlot to turn an action id into a key position.
     */
    private static int[] actionCodes;
    /**
     * One completion flag per entry, fixed at 20 places.
     */
    private static boolean[] entryDone = new boolean[20];
    private static int[] activeSlots;
    private static int[] bonusTotals = new int[4];
    /**
     * Per-entry values; queueReadyEntries skips entries whose [2] or [3] is nonzero, and
     * checkCondition writes -1 into [11] when a condition is met.
     */
    private static int[][] slotStats;
    /**
     * Per-entry rule lists read by queueReadyEntries, each rule holding [0] a message id, [1] a
     * latched flag and [2] a value.
     */
    private static int[][][] cardRules;
    /**
     * Upper bound on the entries queueReadyEntries scans, so slotStats and cardRules need at least
     * this many rows.
     */
    private static int frameLimit = 1000;
    /**
     * Entry indices whose slots applyEvent visits; only the first activeCount places are read, at
     * most three.
     */
    private static int[] activeSlots2 = new int[3];
    private static int activeCount;
    /**
     * Per-slot progress indexed [entry][slot]: [2] is the current command row, [5] the repeat
     * target, [6] the repeat count, [9] to [12] accumulators for counted and sampled commands, and
     * a [1] of 1 makes applyEvent skip the slot.
     */
    private static int[][][] cardTemplates;
    /**
     * Three queue places filled by queueReadyEntries, where -1 marks a free place.
     */
    private static int[] cellIndex = new int[3];
    /**
     * Incremented once for each entry queueReadyEntries places into cellIndex.
     */
    private static int bonusScore = 0;
    /**
     * Command rows indexed [entry][slot][row][field]: [0] is the opcode, a [1] of 1 makes the
     * command repeat, [2] to [4] are operands where 255 acts as a wildcard, and only rows whose
     * [6] is 0 are acted on.
     */
    private static int[][][][] cellLayers;
    /**
     * Moved and given a frame by setCursor.
     */
    private static Cursor2 cursor;
    private static boolean paused2 = false;
    private static boolean active4 = false;
    private static int currentRow = -1;
    private static int[] petCounts = new int[2];
    private static long timeLimit2 = 10000L;
    /**
     * Its length, minus 5, is the capacity limit checkCondition uses for opcode 118 with cell[2]
     * of 1.
     */
    private static short[][] bankData;
    /**
     * Its length is the capacity limit checkCondition uses for opcode 118 with cell[2] of 0.
     */
    private static short[][] mapLayerB;
    private static short[][] groupRefs3;
    /**
     * Only column 0 of rows 29 to 32 is read here, as the allowed values in the opcode -9 check.
     */
    static int[][] iconTable;
    /**
     * Set by setCursor, where targetY sits 5 below the cursor's y.
     */
    static int targetX, targetY;

    // Passes an event to the commands waiting in the active slots.
    static boolean applyEvent(int type, int param1, int param2, int param3) {
        boolean changed = false;
        // The outer loop visits every active entry and the inner loop every slot of it; a break
        // inside the switch only leaves the switch, so one event can advance several slots in the
        // same call.
        for (int s = 0; s < activeCount; s++) {
            int idx = activeSlots2[s];
            for (int k = 0; k < cardTemplates[idx].length; k++) {
                // Slots whose [1] is 1 never react to events.
                if (cardTemplates[idx][k][1] == 1) continue;
                // A row index at or past the end means the slot has run through all its commands,
                // so there is nothing left to match.
                if (cardTemplates[idx][k][2] >= cellLayers[idx][k].length) continue;
                int[] cmd = cellLayers[idx][k][cardTemplates[idx][k][2]];
                // Only commands whose [6] is 0 can react; readOperands sets [6] to 1 on every
                // command it decodes.
                if (cmd[6] != 0) continue;
                // Each event type is paired with one opcode; advanceSlot always returns true, so
                // it runs, and the call counts as changed, exactly when every test before it has
                // passed.
                switch (type) {
                    case 0: {
                        if (cmd[0] == 106 && param1 == cmd[2] && advanceSlot(idx, k)) {
                            changed = true;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (cmd[0] == 104 && param1 == idx && advanceSlot(idx, k)) {
                            changed = true;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (cmd[0] == 101 && param1 == cmd[2] && param2 == cmd[3] &&
                            advanceSlot(idx, k)) {
                            // A match here also clears the selection by passing -1, -1.
                            setSelection(-1, -1);
                            changed = true;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (cmd[0] == 106 && param1 == cmd[2] && advanceSlot(idx, k)) {
                            changed = true;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (cmd[0] == 108) {
                            if (cmd[2] != 100) {
                                // A 255 in either operand matches any param1 or param2, and param3
                                // must also reach the minimum held in cmd[4].
                                if ((param1 == cmd[2] || cmd[2] == 255) &&
                                    (param2 == cmd[3] || cmd[3] == 255) &&
                                    param3 >= cmd[4] && advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            // With cmd[2] of 100 the command collects three bits in [10] instead
                            // of matching once; param2 must still equal cmd[3] unless that is the
                            // wildcard.
                            if (param2 != cmd[3] && cmd[3] != 255) break;
                            // Bit 1 is latched when param1 is 0 and param3 reaches cmd[4]; bits 2
                            // and 4 are never set in this method, so they have to be present in
                            // [10] already.
                            if (param1 == 0 && param3 >= cmd[4])
                                cardTemplates[idx][k][10] |= 1;
                            // [9] is rebuilt from scratch as the number of set bits, so the slot
                            // advances only with all three present, e.g. a [10] of 7 gives 3.
                            cardTemplates[idx][k][9] = 0;
                            if ((cardTemplates[idx][k][10] & 1) != 0)
                                cardTemplates[idx][k][9]++;
                            if ((cardTemplates[idx][k][10] & 2) != 0)
                                cardTemplates[idx][k][9]++;
                            if ((cardTemplates[idx][k][10] & 4) != 0)
                                cardTemplates[idx][k][9]++;
                            if (cardTemplates[idx][k][9] == 3 && advanceSlot(idx, k)) {
                                changed = true;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 9: {
                        if (cmd[0] == 107 && advanceSlot(idx, k)) {
                            changed = true;
                            break;
                        }
                        break;
                    }
                    case 10: {
                        if (cmd[0] == 112 && param1 == cmd[2] && advanceSlot(idx, k)) {
                            changed = true;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (cmd[0] == 105) {
                            // This command advances only while hasQueuedCommand reports nothing
                            // pending.
                            if (!hasQueuedCommand() && advanceSlot(idx, k)) {
                                changed = true;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 28: {
                        if (cmd[0] == -1 && (param1 == cmd[2] || cmd[2] == 255)) {
                            if (param2 == cmd[3] || cmd[3] == 255) {
                                if (advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            // A cmd[3] of 50 accepts a param2 of either 2 or 3, the same pairing
                            // checkCondition uses when it counts categories 2 and 3 together.
                            if (cmd[3] == 50 && (param2 == 3 || param2 == 2)) {
                                if (advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 29: {
                        if (cmd[0] == -2 && advanceSlot(idx, k)) {
                            changed = true;
                            break;
                        }
                        break;
                    }
                    case 30: {
                        if (cmd[0] == 102 && param1 == cmd[2] && param2 == cmd[3] &&
                            advanceSlot(idx, k)) {
                            setCursorTarget(-1, -1);
                            changed = true;
                            break;
                        }
                        break;
                    }
                    case 31: {
                        if (cmd[0] == 103 && param1 == cmd[2]) {
                            if (advanceSlot(idx, k)) {
                                setCursorTarget(-1, -1);
                                changed = true;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (cmd[0] == 123 && (param1 == cmd[2] || cmd[2] == 255) &&
                            advanceSlot(idx, k)) {
                            changed = true;
                            break;
                        }
                        break;
                    }
                    case 21: {
                        if (cmd[0] == 122 && (param1 == cmd[2] || cmd[2] == 255) &&
                            advanceSlot(idx, k)) {
                            changed = true;
                            break;
                        }
                        break;
                    }
                    case 17: {
                        if (cmd[0] == 118) {
                            if ((param1 == cmd[2] || cmd[2] == 255) &&
                                (param2 == cmd[3] || cmd[3] == 255)) {
                                if (advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            // A cmd[2] of 50 accepts a param1 of 3 or 2, and 51 accepts 4 or 2,
                            // with param2 still checked against cmd[3] or its wildcard.
                            if (cmd[2] == 50) {
                                if ((param1 == 3 || param1 == 2) &&
                                    (param2 == cmd[3] || cmd[3] == 255) &&
                                    advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            if (cmd[2] == 51) {
                                if ((param1 == 4 || param1 == 2) &&
                                    (param2 == cmd[3] || cmd[3] == 255) &&
                                    advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 32: {
                        if (cmd[0] == 109 && (param1 == cmd[2] || cmd[2] == 255) &&
                            advanceSlot(idx, k)) {
                            changed = true;
                            break;
                        }
                        break;
                    }
                    case 33: {
                        // Cases 33 and 34 differ only in requiring cmd[3] of 1 or of 0; both add
                        // param1 to [9], advance once it reaches cmd[2] and reset it, e.g. cmd[2]
                        // of 5 with events of 2, 2 and 1 gives 2, 4 and then 5, which advances.
                        if (cmd[0] == -3 && 1 == cmd[3]) {
                            cardTemplates[idx][k][9] += param1;
                            if (cardTemplates[idx][k][9] >= cmd[2]) {
                                cardTemplates[idx][k][9] = 0;
                                if (advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 34: {
                        if (cmd[0] == -3 && 0 == cmd[3]) {
                            cardTemplates[idx][k][9] += param1;
                            if (cardTemplates[idx][k][9] >= cmd[2]) {
                                cardTemplates[idx][k][9] = 0;
                                if (advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 35: {
                        if (cmd[0] == -4) {
                            boolean satisfied = false;
                            // With cmd[3] of 1 a single event must bring param1 up to cmd[4];
                            // otherwise param1 is added to [9] across events until the total
                            // reaches cmd[4].
                            if (param2 == cmd[2] || cmd[2] == 255) {
                                if (cmd[3] == 1) {
                                    if (param1 >= cmd[4]) satisfied = true;
                                } else {
                                    cardTemplates[idx][k][9] += param1;
                                    if (cardTemplates[idx][k][9] >= cmd[4]) satisfied = true;
                                }
                            }
                            if (satisfied) {
                                cardTemplates[idx][k][9] = 0;
                                if (advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 36: {
                        if (cmd[0] == -5) {
                            // Same running total as cases 33 and 34, with the target alone in
                            // cmd[2].
                            cardTemplates[idx][k][9] += param1;
                            if (cardTemplates[idx][k][9] >= cmd[2]) {
                                cardTemplates[idx][k][9] = 0;
                                if (advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 37: {
                        if (cmd[0] == -6) {
                            boolean satisfied = false;
                            if (param2 == cmd[2] || cmd[2] == 255) {
                                if (cmd[3] == 1) {
                                    if (param1 >= cmd[4]) satisfied = true;
                                } else {
                                    cardTemplates[idx][k][9] += param1;
                                    if (cardTemplates[idx][k][9] >= cmd[4]) satisfied = true;
                                }
                            }
                            if (satisfied) {
                                cardTemplates[idx][k][9] = 0;
                                if (advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 38: {
                        if (cmd[0] == -7 && (param1 == cmd[2] || cmd[2] == 255)) {
                            // Keeps up to cmd[3] - 1 earlier values from [9] onward, with their
                            // count in [12]; until that many are stored, an event only records its
                            // param2.
                            if (cardTemplates[idx][k][12] < cmd[3] - 1) {
                                cardTemplates[idx][k][9 + cardTemplates[idx][k][12]] = param2;
                                cardTemplates[idx][k][12]++;
                                break;
                            }
                            // Once the store is full, the stored values and the new param2 are
                            // summed; e.g. cmd[3] of 3 and cmd[4] of 10 with 4 and 2 stored, a
                            // param2 of 3 sums to 9, which is short.
                            int sum = param2;
                            for (int j = 0; j < cardTemplates[idx][k][12]; ++j)
                                sum += cardTemplates[idx][k][j + 9];
                            // Reaching the target clears the stored values and their count before
                            // advancing, so a repeat collects afresh.
                            if (sum >= cmd[4]) {
                                cardTemplates[idx][k][9] = 0;
                                cardTemplates[idx][k][10] = 0;
                                cardTemplates[idx][k][11] = 0;
                                cardTemplates[idx][k][12] = 0;
                                if (advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            // Below target the smallest stored value is replaced by param2, so in
                            // the example the 2 becomes 3, and a next event of 5 sums 4, 3 and 5
                            // to 12 and advances.
                            int idxMin = 0;
                            for (int j = 1; j < cardTemplates[idx][k][12]; ++j) {
                                if (cardTemplates[idx][k][idxMin + 9] > cardTemplates[idx][k][j + 9])
                                    idxMin = j;
                            }
                            cardTemplates[idx][k][idxMin + 9] = param2;
                            break;
                        }
                        break;
                    }
                    case 39: {
                        if (cmd[0] == -8 && (param1 == cmd[2] || cmd[2] == 255)) {
                            if (advanceSlot(idx, k)) {
                                changed = true;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 40: {
                        if (cmd[0] == -9) {
                            boolean satisfied = false;
                            // A positive cmd[4] makes the command advance on any event of this
                            // type.
                            if (cmd[4] > 0) {
                                if (advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                            } else if ((param1 == cmd[2] || cmd[2] == 255) && param1 != 100) {
                                if (cmd[3] > 0) {
                                    if (param1 == iconTable[29][0] || param1 == iconTable[30][0] ||
                                        param1 == iconTable[31][0] || param1 == iconTable[32][0])
                                        satisfied = true;
                                } else
                                    satisfied = true;
                                if (satisfied && advanceSlot(idx, k)) changed = true;
                            }
                        }
                        break;
                    }
                    case 41: {
                        if (cmd[0] == 110 && (param1 == cmd[2] || cmd[2] == 255) && advanceSlot(idx, k)) {
                            changed = true;
                            break;
                        }
                        break;
                    }
                    case 43: {
                        if (cmd[0] == -11 && advanceSlot(idx, k)) {
                            setCursorTarget(-1, -1);
                            changed = true;
                        }
                        break;
                    }
                    case 44: {
                        // param2 must equal cmd[3] exactly, with no wildcard; param1 adds to the
                        // total in [9], which is compared with cmd[2].
                        if (cmd[0] == -12 && param2 == cmd[3]) {
                            cardTemplates[idx][k][9] += param1;
                            if (cardTemplates[idx][k][9] >= cmd[2]) {
                                cardTemplates[idx][k][9] = 0;
                                if (advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 46: {
                        if (cmd[0] == -14 && advanceSlot(idx, k)) {
                            changed = true;
                            break;
                        }
                        break;
                    }
                    case 47: {
                        // Adds param1 to [9] and advances once the total reaches cmd[2];
                        // checkCondition's -15 branch overwrites [9] with a fresh count of tree
                        // nodes.
                        if (cmd[0] == -15) {
                            cardTemplates[idx][k][9] += param1;
                            if (cmd[2] <= cardTemplates[idx][k][9]) {
                                if (advanceSlot(idx, k)) {
                                    changed = true;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 48: {
                        // This case advances the slot without marking the call as changed.
                        if (cmd[0] == -16)
                            advanceSlot(idx, k);
                        break;
                    }
                }
            }
        }
        // True when at least one slot advanced under a case that reports it.
        return changed;
    }

    // Moves the slot to its next command once the current one has repeated often enough.
    private static boolean advanceSlot(int idx, int k) {
        // The row is read before any change, so the repeat flag tested belongs to the command that
        // just matched.
        int row = cardTemplates[idx][k][2];
        // For a repeating command [6] counts matches and the row moves only once it reaches [5];
        // e.g. a [5] of 3 needs three calls, which leave [6] at 1, 2 and then 3.
        if (cellLayers[idx][k][row][1] == 1) {
            cardTemplates[idx][k][6]++;
            if (cardTemplates[idx][k][6] >= cardTemplates[idx][k][5])
                cardTemplates[idx][k][2]++;
        } else {
            // A non-repeating command moves on after a single match.
            cardTemplates[idx][k][2]++;
        }
        // checkSlots runs after every call, including one that only raised the repeat count.
        checkSlots();
        // Always true; applyEvent relies on this to record a match as a change.
        return true;
    }

    /**
     * Maps an action code to its position in actionCodes and locks or unlocks that key; a negative
     * id applies the flag to all keys at once.
     */
    private static void selectSlot(int id, boolean flag) {
        if (id >= 0) {
            int key = -1;
            // Takes the first position holding the id; if none does, key stays -1 and that is what
            // setKeyLocked receives.
            for (int i = 0; i < actionCodes.length; ++i) {
                if (actionCodes[i] == id) {
                    key = i;
                    break;
                }
            }
            setKeyLocked(key, flag);
        } else setAllLocked(flag);
    }

    /**
     * For every entry not yet marked in slotStats, latches the rules this message satisfies and
     * queues the entry once all of its rules are latched.
     */
    private static void queueReadyEntries(int msgId, int param2) {
        for (int i = 0; i < frameLimit; i++) {
            if (slotStats[i][2] != 0 || slotStats[i][3] != 0) continue;
            // An entry without rules never qualifies, because the flag starts false for an empty
            // list.
            boolean bAllSatisfied = cardRules[i].length > 0;
            for (int j = 0; j < cardRules[i].length; j++) {
                if (msgId != cardRules[i][j][0]) {
                    // A rule for another message blocks only while it is unlatched, so latches
                    // from earlier calls carry over to later ones.
                    if (cardRules[i][j][1] == 0)
                        bAllSatisfied = false;
                } else
                    switch (msgId) {
                        // Message 21 latches when param2 reaches the rule's value and 20 needs an
                        // exact match; e.g. with rules {20, 0, 5} and {21, 0, 3}, a call (20, 5)
                        // latches the first while the second blocks, and a later call (21, 4)
                        // latches the second so the entry qualifies.
                        case 21: {
                            if (param2 >= cardRules[i][j][2])
                                cardRules[i][j][1] = 1;
                            else
                                bAllSatisfied = false;
                            break;
                        }
                        case 20: {
                            if (cardRules[i][j][2] == param2)
                                cardRules[i][j][1] = 1;
                            else
                                bAllSatisfied = false;
                            break;
                        }
                    }
            }

            if (bAllSatisfied) {
                boolean alreadyQueued = false;
                int idx = i;
                // An entry already in a queue place is not added a second time.
                for (int k = 0; k < cellIndex.length; k++) {
                    if (cellIndex[k] != idx) continue;
                    alreadyQueued = true;
                    break;
                }
                if (alreadyQueued) continue;
                // Takes the first free place; with all three taken the entry is not placed and
                // bonusScore stays the same.
                for (int k = 0; k < cellIndex.length; k++) {
                    if (cellIndex[k] != -1) continue;
                    cellIndex[k] = idx;
                    bonusScore++;
                    break;
                }
                // copyRoundValues runs for every qualifying entry not already queued, whether or
                // not a free place was found.
                copyRoundValues();
            }
        }
    }

    /**
     * Checks the current command of one slot against live game counts rather than an event, and on
     * success moves the row on directly, without the repeat counting or the checkSlots call that
     * advanceSlot makes.
     */
    private static boolean checkCondition(int work, int k) {
        boolean met = false;
        int[] cell = cellLayers[work][k][cardTemplates[work][k][2]];
        // Same [6] filter as applyEvent, so marked commands never pass.
        if (cell[6] != 0) return false;
        switch (cell[0]) {
            case -1: {
                boolean valid = false;
                // Only a positive cell[1] with a wildcard cell[2] leads to a recount; the count
                // for the category in cell[3] is stored in [6] and compared with the target in
                // [5].
                if (cell[1] > 0) {
                    if (cell[2] == 255) {
                        if (cell[3] == 255)
                            cardTemplates[work][k][6] = countCollected(-1);
                        else if (cell[3] == 1)
                            cardTemplates[work][k][6] = countCollected(1);
                        else if (cell[3] == 3)
                            cardTemplates[work][k][6] = countCollected(3);
                        else if (cell[3] == 2)
                            cardTemplates[work][k][6] = countCollected(2);
                        else if (cell[3] == 50)
                            cardTemplates[work][k][6] = countCollected(2) + countCollected(3);
                        else if (cell[3] == 4)
                            cardTemplates[work][k][6] = countCollected(4);
                        else if (cell[3] == 0)
                            cardTemplates[work][k][6] = countCollected(0);
                        if (cardTemplates[work][k][6] >= cardTemplates[work][k][5])
                            valid = true;
                    }
                }
                if (valid) met = true;
                break;
            }
            case -15: {
                boolean valid = false;
                if (cell[1] > 0) {
                    int[] card = cardTemplates[work][k];
                    // Walks the current tree: children whose values[1] is 1, then the first child
                    // of each, then that node's rows, counting type 5 nodes with values[1] of 1
                    // whose first child has a values[10] other than -1.
                    TreeNode branch = currentTree();
                    int total = 0;
                    for (int f = 0; f < branch.childCount; ++f) {
                        if (branch.children[f].values[1] == 1) {
                            TreeNode folder = branch.children[f].children[0];
                            for (int j = 0; j < folder.childCount; ++j) {
                                TreeNode row = folder.children[j];
                                for (int l = 0; l < row.childCount; ++l) {
                                    if (row.children[l].type == 5 && row.children[l].values[1] == 1 &&
                                        row.children[l].children[0].values[10] != -1)
                                        ++total;
                                }
                            }
                        }
                    }
                    // The fresh count replaces whatever applyEvent's -15 branch had added to [9].
                    card[9] = total;
                    if (cell[2] <= cardTemplates[work][k][9])
                        valid = true;
                }
                if (valid) met = true;
                break;
            }
            case 118: {
                boolean fail = false;
                if (cell[1] > 0) {
                    if (cell[2] == 1) {
                        // Met when the active count plus [5] would exceed a limit: bankData.length
                        // minus 5 for cell[2] of 1, e.g. 20 rows give 15, so 12 active plus 4 is
                        // over; for cell[2] of 0 the limit is mapLayerB.length.
                        if (countActive(1) + cardTemplates[work][k][5] > bankData.length - 1 - 4)
                            fail = true;
                    } else if (cell[2] == 0)
                        if (countActive(0) + cardTemplates[work][k][5] > mapLayerB.length)
                            fail = true;
                }
                if (fail) met = true;
                break;
            }
            case 122: {
                boolean fail = false;
                if (cell[2] == 255 && cell[1] > 0) {
                    // Sums countMatchingPets for 1 and 2, while case 123 counts only 2; the total
                    // goes into [6] and meets the condition once it reaches [5].
                    cardTemplates[work][k][6] = countMatchingPets(1) + countMatchingPets(2);
                    if (cardTemplates[work][k][6] >= cardTemplates[work][k][5])
                        fail = true;
                }
                if (fail) met = true;
                break;
            }
            case 123: {
                boolean fail = false;
                if (cell[2] == 255 && cell[1] > 0) {
                    cardTemplates[work][k][6] = countMatchingPets(2);
                    if (cardTemplates[work][k][6] >= cardTemplates[work][k][5])
                        fail = true;
                }
                if (fail) met = true;
                break;
            }
        }
        // A met condition moves the slot to its next row and sets slotStats [11] of the entry to
        // -1.
        if (met) {
            cardTemplates[work][k][2]++;
            slotStats[work][11] = -1;
        }
        return met;
    }

    // Reads one command's opcode and operands; returns the offset after them.
    private static int readOperands(byte[] data, int offset, int[] ctx) {
        // The opcode goes into ctx[0]; every command then gets [6] set to 1 and [1] cleared,
        // whatever its opcode.
        offset = readOpcode(data, offset, ctx);
        ctx[6] = 1;
        ctx[1] = 0;
        // Each case reads exactly operandLength(opcode) bytes; e.g. -10 reads a short, two bytes
        // and two shorts, 2 + 1 + 1 + 2 + 2 = 8.
        switch (ctx[0]) {
            case -10: {
                ctx[2] = GameCanvas.readShort(data, offset);
                offset += 2;
                // Byte operands are masked with 255 into the range 0 to 255, so a stored 255 can
                // act as the wildcard the matching code tests for.
                ctx[3] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                ctx[4] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                ctx[7] = GameCanvas.readShort(data, offset);
                offset += 2;
                ctx[8] = GameCanvas.readShort(data, offset);
                offset += 2;
                break;
            }
            case 50:
            case 57:
            case 72: {
                ctx[2] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                ctx[3] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                ctx[4] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                ctx[5] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                break;
            }
            case 56: {
                ctx[2] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                ctx[3] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                ctx[4] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                break;
            }
            case 51: {
                ctx[2] = GameCanvas.readShort(data, offset);
                offset += 2;
                // Layouts with fewer operands write -1 into the next field instead of leaving a
                // value from the previous command there.
                ctx[3] = -1;
                break;
            }
            case 68: {
                ctx[2] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                ctx[3] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                ctx[4] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                break;
            }
            case 63: {
                ctx[2] = GameCanvas.readShort(data, offset);
                offset += 2;
                ctx[3] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                break;
            }
            case 64: {
                ctx[2] = GameCanvas.readShort(data, offset);
                offset += 2;
                ctx[3] = GameCanvas.readShort(data, offset);
                offset += 2;
                ctx[4] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                break;
            }
            case 52: {
                ctx[2] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                ctx[3] = GameCanvas.readShort(data, offset);
                offset += 2;
                ctx[4] = GameCanvas.readShort(data, offset);
                offset += 2;
                break;
            }
            case 54:
            case 55: {
                // A four-byte integer operand read through GameCanvas.readInt.
                ctx[2] = GameCanvas.readInt(data, offset);
                offset += 4;
                break;
            }
            case 58:
            case 53: {
                ctx[2] = -1;
                ctx[3] = -1;
                break;
            }
            case 59:
            case 67:
            case 69:
            case 70:
            case 71:
            case 73:
            case 74: {
                ctx[2] = GameCanvas.readByte(data, offset) & 255;
                offset++;
                ctx[3] = -1;
                break;
            }
        }
        // Opcodes not listed read no operands, so the offset returned lies just past the opcode
        // and ctx[2] onward keep earlier values.
        return offset;
    }

    /**
     * Reads the opcode byte without masking, so it keeps the sign readByte gives it and negative
     * opcodes such as -10 can match.
     */
    private static int readOpcode(byte[] slot, int offset, int[] out) {
        out[0] = GameCanvas.readByte(slot, offset);
        offset++;
        return offset;
    }

    // Number of operand bytes that follow the given opcode.
    private static int operandLength(int opcode) {
        // A command spans 1 + operandLength bytes, which lets a reader step over opcodes it does
        // not decode; e.g. 64 spans 6 bytes.
        switch (opcode) {
            case 50:
                return 4;
            case 57:
                return 4;
            case 72:
                return 4;
            case 56:
                return 3;
            case 74:
                return 1;
            case 73:
                return 1;
            case 105:
                return 1;
            case 51:
                return 2;
            case 110:
                return 2;
            case 109:
                return 2;
            case 70:
                return 1;
            case 71:
                return 1;
            case 126:
                return 0;
            case 127:
                return 0;
            case 68:
                return 3;
            case 20:
                return 1;
            case 63:
                return 3;
            case 64:
                return 5;
            case 52:
                return 5;
            case 54:
                return 4;
            case 55:
                return 4;
            case 122:
                return 2;
            case 123:
                return 2;
            case 118:
                return 3;
            case 58:
                return 0;
            case 53:
                return 0;
            case 59:
                return 1;
            case 67:
                return 1;
            case 69:
                return 1;
            case 101:
                return 3;
            case 102:
                return 3;
            case 103:
                return 2;
            case 104:
                return 1;
            case 107:
                return 1;
            case 10:
                return 14;
            case 13:
                return 4;
            case 14:
                return 4;
            case 106:
                return 3;
            case 112:
                return 2;
            case -12:
                return 3;
            case 108:
                return 5;
            case -8:
                return 2;
            case -9:
                return 4;
            case -10:
                return 8;
            case -3:
                return 6;
            case -15:
                return 2;
            case -14:
                return 1;
            case -6:
                return 5;
            case -5:
                return 3;
            case -7:
                return 5;
            case -4:
                return 5;
            case -13:
                return 2;
            case -16:
                return 1;
            case -11:
                return 1;
            case -2:
                return 1;
            case -1:
                return 3;
            case 2:
                return 6;
            case 21:
                return 1;
            case 1:
                return 10;
        }
        // Unlisted opcodes count as having no operands, like 126, 127, 58 and 53.
        return 0;
    }

    /**
     * Sets the pause flag and always clears active4, whether pausing or resuming.
     */
    private static void setPaused(boolean paused) {
        paused2 = paused;
        active4 = false;
    }

    /**
     * Places the cursor at x, y on the given frame and aims the target 5 below y, since (y - 10) +
     * 15 is y + 5; e.g. a y of 40 gives a targetY of 45.
     */
    private static void setCursor(int frame, int x, int y) {
        cursor.setFrame(frame, -1);
        cursor.x = x;
        cursor.y = y;
        targetX = x;
        targetY = (y - 10) + 15;
    }

}
