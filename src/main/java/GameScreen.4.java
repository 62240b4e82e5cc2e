/**
 * Keeps per-key state for keyCount slots in parallel static arrays indexed by slot. flags holds
 * the current pressed state, visibleFlags the value before the last change, actionFlags a bit
 * word, and actionCodes the code each slot sends. resetKeyState must run before anything else,
 * because it allocates the arrays. Every press or release goes through applyKeyState: it records
 * the state, fires the slot's action code through the event calls, then, unless active3 or
 * isFrozen is set, picks a slot and rebuilds buttonIds and targetIndex, usually locking the first
 * button. releaseKey and indexOfKeyCode map an action code back to a slot by linear search.
 */
public final class GameScreen extends GameCanvas {
    static final int screenWidth = Config.screenWidth;
    private static String pendingText;
    private static String message;
    private static String statusText = null;
    public static int gameMode = 0;
    /**
     * Holds an action code, not a slot index: releaseCurrentKey passes it to releaseKey, which
     * matches it against actionCodes; at -1 it matches only a slot whose code is -1.
     */
    private static int selectedSlot = -1;
    /**
     * Maps slot index to the action code it sends; resetKeyState never allocates it, so it must be
     * filled before any press or search.
     */
    private static int[] actionCodes;
    static boolean[] flags = null;
    /**
     * Holds the previous value of flags for each slot, copied by setPressed just before flags
     * changes.
     */
    private static boolean[] visibleFlags = null;
    private static boolean[] heldFlags = null;
    private static int[] actionSlots = null;
    /**
     * Rows of three per slot; only entries 0 and 1 are zeroed by resetKeyState and on press.
     */
    private static int[][] offsets = null;
    // bit 0: locked, bit 1: visible, bit 2: dirty
    private static int[] actionFlags = null;
    private static int[] cellCounters = null;
    private static int[] entryRetries = new int[20];
    private static int[] activeSlots2 = new int[3];
    private static boolean active = false;
    private static boolean dirty = false;
    private static boolean busy = false;
    private static byte[][] commandBytes;
    private static boolean active3;
    private static boolean isFrozen;
    public static Effects currentCanvas;
    /**
     * Button ids offered for the current slot; targetIndex selects one and is usually reset to 0
     * whenever this array is rebuilt.
     */
    private static int[] buttonIds;
    private static int targetIndex;
    private static int animStep2;
    private static int activeIndex4;

    /**
     * Order matters: the old state is saved before being overwritten, so after a press and then a
     * release flags[i] is false and visibleFlags[i] is true.
     */
    private static void setPressed(int index, boolean on) {
        visibleFlags[index] = flags[index];
        flags[index] = on;
    }

    private static boolean isLocked(int index) {
        return (actionFlags[index] & 1) != 0;
    }

    private static void setKeyLocked(int index, boolean on) {
        if (on) {
            actionFlags[index] |= 1;
        } else {
            // -2 is ~1, so only bit 0 is cleared and the visible and dirty bits survive.
            actionFlags[index] &= -2;
        }

    }

    private static void setKeyVisible(int index, boolean on) {
        if (on) {
            actionFlags[index] |= 2;
        } else {
            // -3 is ~2, clearing only the visible bit.
            actionFlags[index] &= -3;
        }

    }

    private static void markKeyDirty(int index) {
        actionFlags[index] |= 4;
    }

    /**
     * Arrays are sized by keyCount on the first call only; later calls just zero the existing
     * arrays.
     */
    private static void resetKeyState() {
        if(flags == null) {
            flags = new boolean[keyCount];
        }

        if(visibleFlags == null) {
            visibleFlags = new boolean[keyCount];
        }

        if(actionFlags == null) {
            actionFlags = new int[keyCount];
        }

        if(actionSlots == null) {
            actionSlots = new int[keyCount];
        }

        if(heldFlags == null) {
            heldFlags = new boolean[keyCount];
        }

        if(offsets == null) {
            offsets = new int[keyCount][3];
        }

        if(cellCounters == null) {
            cellCounters = new int[keyCount];
        }

        for(int i = 0; i < keyCount; i++) {
            flags[i] = false;
            visibleFlags[i] = false;
            actionFlags[i] = 0;
            cellCounters[i] = 0;
            actionSlots[i] = 0;
            heldFlags[i] = false;
            offsets[i][0] = 0;
            offsets[i][1] = 0;
        }

        clearPressed(false);
    }

    /**
     * Every slot's current state moves into visibleFlags, then flags is set false.
     */
    private static void clearPressed(boolean flag) {
        for (int i = 0; i < keyCount; ++i) {
            setPressed(i, false);
        }
    }
    /**
     * Touches only bit 0 of each slot, leaving the visible and dirty bits as they were.
     */
    private static void setAllLocked(boolean flag) {
        for (int i = 0; i < keyCount; ++i) {
            setKeyLocked(i, flag);
        }
    }
    private static int getActionValue(int index) {
        return actionSlots[index];
    }

    /**
     * The byte is sign-extended, so stored values range from -128 to 127.
     */
    private static void setActionValue(int index, byte value) {
        actionSlots[index] = value;
    }

    private static void setKeyState(int index, boolean on) {
        applyKeyState(index, on, false, 0);
    }

    private static void updateKey(int index, boolean on, boolean repeat) {
        applyKeyState(index, on, repeat, 0);
    }

    /**
     * usePersistentState decides whether a release clears flags; arg is passed through by both
     * wrappers as 0.
     */
    private static void applyKeyState(int index, boolean on, boolean usePersistentState, int arg) {
        // Every call, press or release, starts by clearing all lock, visible and dirty bits of the
        // slot.
        actionFlags[index] = 0;

        // This reduces to on || !usePersistentState: a persistent release leaves flags[index] set,
        // which the event 7 block further down depends on.
        if (on || (!on && !usePersistentState)) {
            if (!on && index == 48 && flags[47]) {
                setInfoVisible(true);
            }
            setPressed(index, on);
        }

        if (on) {
            int actionCode = actionCodes[index];
            // On a press, restoreObjects runs first, then offsets and bits are cleared, then
            // handleEvent and applyEvent 41 fire with the slot index.
            restoreObjects(actionCodes[index]);
            offsets[index][0] = 0;
            offsets[index][1] = 0;
            actionFlags[index] = 0;
            handleEvent(actionCode, 0, 0);
            // Counts presses per slot since the last resetKeyState.
            cellCounters[index]++;
            applyEvent(41, index, -1, -1);
        }

        // While active3 or isFrozen is set, buttonIds and targetIndex keep their previous values.
        if (!active3 && !isFrozen) {
            int selectedIndex = index;

            // on release, fall back to the first other pressed key (38 excluded)
            if (!on) {
                for (int i = 0; i < keyCount; i++) {
                    if (flags[i] && i != 38) {
                        selectedIndex = i;
                        activeIndex4 = i;
                        break;
                    }
                }
            } else if (!flags[39]) {
                targetIndex = 0;
            }

            if (selectedIndex == 48) {
                if (currentCanvas == null) {
                    buttonIds = new int[] { 0 };
                }
            } else if (selectedIndex != 49) {
                if (selectedIndex == 6) {
                    targetIndex = 0;
                    buttonIds = new int[] { 22, 23 };
                    setLocked(actionCodes[selectedIndex], buttonIds[targetIndex], true);
                } else if (selectedIndex == 8) {
                    targetIndex = 0;
                    buttonIds = new int[] { 4, 5 };
                    setLocked(actionCodes[selectedIndex], buttonIds[targetIndex], true);
                } else if (selectedIndex == 12) {
                    targetIndex = 0;
                    buttonIds = new int[] { 3, 5 };
                    setLocked(actionCodes[selectedIndex], buttonIds[targetIndex], true);
                } else if (selectedIndex == 5) {
                    targetIndex = 0;
                    buttonIds = new int[] { 2, 3 };
                    // Slots 5 and 3 lock only on a press, not when reached through the release
                    // fallback.
                    if (on) {
                        setLocked(actionCodes[selectedIndex], buttonIds[targetIndex], true);
                    }
                } else if (selectedIndex == 24) {
                    targetIndex = 0;
                    buttonIds = new int[] { 4, 5, 6 };
                    setLocked(actionCodes[selectedIndex], buttonIds[targetIndex], true);
                } else if (selectedIndex == 32) {
                    // A second button, 15, is offered only when isFlagSet(38, 15) holds, and
                    // locking happens only if slot 32's previous recorded state was not pressed.
                    if (isFlagSet(38, 15)) {
                        buttonIds = new int[] { 12, 15 };
                    } else {
                        buttonIds = new int[] { 12 };
                    }

                    if (!visibleFlags[selectedIndex]) {
                        setLocked(actionCodes[selectedIndex], buttonIds[targetIndex], true);
                    }
                } else if (selectedIndex == 31) {
                    targetIndex = 0;
                    buttonIds = new int[] { 1, 2 };
                    if (!visibleFlags[selectedIndex]) {
                        setLocked(actionCodes[selectedIndex], buttonIds[targetIndex], true);
                    }
                } else if (selectedIndex == 18) {
                    targetIndex = 0;
                    buttonIds = new int[] { 9, 10 };
                    setLocked(actionCodes[selectedIndex], buttonIds[targetIndex], true);
                } else if (selectedIndex == 39) {
                    targetIndex = 0;
                    buttonIds = new int[] { 18, 24, 21 };
                    // Locks with the fixed code 59 rather than looking up actionCodes[39].
                    setLocked(59, 18, true);
                } else if (selectedIndex == 3) {
                    targetIndex = 0;
                    buttonIds = new int[] { 3, 2 };
                    if (on) {
                        setLocked(actionCodes[selectedIndex], buttonIds[targetIndex], true);
                    }
                } else if (selectedIndex == 1) {
                    targetIndex = 0;
                    buttonIds = new int[] { 0 };
                } else if (selectedIndex == 2) {
                    if (!flags[39]) {
                        targetIndex = 0;
                    }

                    buttonIds = new int[] { 0 };
                } else if (selectedIndex != 4) {
                    if (selectedIndex == 14) {
                        targetIndex = 0;
                        // Reuses whatever buttonIds already holds; setFrame receives its first id
                        // minus 6, with 138.
                        setLocked(actionCodes[selectedIndex], buttonIds[targetIndex], true);
                        setFrame(14, buttonIds[targetIndex] - 6, 138);
                    } else if (selectedIndex == 10) {
                        targetIndex = 0;
                        buttonIds = new int[] { 0 };
                    } else if (selectedIndex == 11) {
                        targetIndex = 0;
                        buttonIds = new int[] { 0 };
                        setLocked(actionCodes[selectedIndex], buttonIds[targetIndex], true);
                    } else if (selectedIndex == 40) {
                        // animStep2 restarts only when slot 40 itself is not pressed, such as
                        // after its own release.
                        if (!flags[40]) {
                            animStep2 = 0;
                        }

                        buttonIds = new int[] { 6, 8, 10, 12, 14 };
                    } else if (selectedIndex != 47 && (gameMode != 2 || selectedIndex == 24) && selectedIndex != 43 && selectedIndex != 46 && selectedIndex != 37 && selectedIndex != 42 && selectedIndex != 41 && selectedIndex != 44 && selectedIndex != 45 && selectedIndex != 16 && selectedIndex != 9) {
                        if (selectedIndex == 29) {
                            setEnabled(71, 0, false);
                        } else {
                            buttonIds = new int[] { 0 };
                        }
                    }
                }
            } else {
                buttonIds = new int[] { 0 };
            }
        }

        // In persistent mode, a slot still marked pressed sends handleEvent 6 on a press and 7 on
        // a release.
        if (usePersistentState && flags[index]) {
            int actionCode = actionCodes[index];
            if (on) {
                handleEvent(actionCode, 6, 0);
            } else {
                handleEvent(actionCode, 7, 0);
            }

            if (!on && index == 48 && flags[47]) {
                setInfoVisible(true);
            }
        }

        // True only if a call earlier in this press cleared flags[index]; the previous-state
        // record is then cleared to match.
        if (on && !flags[index]) {
            visibleFlags[index] = false;
        }

    }

    private static void releaseCurrentKey() {
        releaseKey(selectedSlot);
    }

    /**
     * Releases only the first slot with a matching code, in non-persistent mode; without a match
     * nothing happens.
     */
    private static void releaseKey(int actionCode) {
        for (int i = 0; i < keyCount; i++) {
            if (actionCodes[i] == actionCode) {
                applyKeyState(i, false, false, 0);
                return;
            }
        }
    }

    private static void releaseBackKey() {
        applyKeyState(8, false, false, 0);
    }

    /**
     * Same search as releaseKey: returns the first matching slot, or -1 when no slot uses the
     * code.
     */
    private static int indexOfKeyCode(int keyCode) {
        for (int i = 0; i < keyCount; i++) {
            if (actionCodes[i] == keyCode) {
                return i;
            }
        }
        return -1;
    }
}
