/*
 * Keeps the game's state in static fields and walks the record tree from PetManager.getRootRecord
 * to update timers, bind actors to slots, draw unit markers and pick targets. The tree is nested
 * four deep: root children are groups whose children[0] holds sub-records, whose children are
 * typed by kind and switched on by values[1] == 1, and whose children[0] carries the entry values.
 * Entry values[2] indexes the shared actors array, which links tree walks to actor state. The
 * other helpers toggle FormWidgets cells for menus, panels and the HUD, and adjust the short stock
 * counts in prices.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameData extends Canvas implements Runnable {
    /**
     * Exclusive upper bound for an on-screen x after cursorX is subtracted; drawUnits draws a
     * marker only when 0 <= x < screenWidth.
     */
    static int screenWidth;
    static boolean hasSaveData;
    static int[][] levelPathData;
    static String basePath;
    static String bannerText;
    static int tickCount;
    private static CameraHelper cursorSprite;
    public static CameraHelper activeMenu;
    private static StringBuffer textBuffer;
    public static int gameMode;
    static int counter;
    static boolean[] flags;
    static boolean[] actionDone;
    static int[] hp;
    static int[][] frameCounters;
    static int[] cooldown;
    static int[] bitmapData;
    static int[][] cellDataGrid;
    public static ItemList menu;
    static int rowA;
    static int rowB;
    static int[] levelLinks;
    public static byte[][] compressedMaps;
    /**
     * Shared sprite table: slot 0 is the default actor sprite, slot 4 backs drawSpriteAt, and
     * entries from spriteBase onward are indexed by an actor's stats[1] or an itemStates row.
     */
    static CameraHelper[] sprites;
    static short[][] layer1;
    static short[][] layer3;
    static short[][] layer0;
    static short[][] layer2;
    static short[][] layer9;
    static short[][] layer8;
    static short[][] layer6;
    static short[][] layer7;
    static short[][] layer5;
    static short[][] layer4;
    static short[][] layer10;
    /**
     * Row 33, column 0 is the threshold that tickTimers compares each entry's values[5] against.
     */
    static int[][] cooldownTable;
    /**
     * When false, drawMenuLabels leaves cells 19 and 20 of form 56 in their previous state instead
     * of re-enabling them; resetGame clears it.
     */
    private static boolean arrowsEnabled;
    /**
     * Scroll offset subtracted from slot positions to get the screen coordinates that drawUnits
     * draws markers at.
     */
    static int cursorX;
    static int cursorY;
    static boolean animating;
    public static int[][] levelData;
    /**
     * drawUnits sets element 0 whenever attackPhase is 2, 4 or 5 and a slot passes its visibility
     * test.
     */
    static boolean[] loadedFlags;
    static int[][] itemStates;
    /**
     * Indexed by values[2] of kind-5 entries; processTurnsFrom rewrites that index through
     * PetManager.resolveId before using the actor.
     */
    public static SpriteFactory[] actors;
    static int spriteBase;
    static int viewMode;
    /**
     * Selects which per-part pass drawUnits runs, 0 to 5; any other value draws nothing per part.
     */
    static int attackPhase;
    /**
     * Together with altCol and isFrozen, decides which root slots drawUnits draws; also the slot
     * that isNearCursor measures against.
     */
    static int currentBranch;
    /**
     * Chosen slot and part; a negative targetX means no target, and drawUnits uses this to decide
     * whether cells 42 and 29 are opened.
     */
    static int targetX;
    static int targetY;
    static int altCol;
    static boolean isFrozen;
    /**
     * Vertical offset added to every marker drawn in attackPhase 2 to 5.
     */
    private static int arrowOffset;
    /**
     * While true, markers in attackPhase 2 to 5 are not drawn; drawUnits clears it, together with
     * markerDrawn, once a slot would have drawn one.
     */
    static boolean headerDrawn;
    private static boolean markerDrawn;
    static boolean mapRequested;
    static boolean loaded;
    static int stage;
    static int menuIndex;
    /**
     * Short counters per row and column, changed here only by addStock and consumeStock.
     */
    public static short[][] prices;
    /**
     * Count of stock edits made through addStock and consumeStock.
     */
    static int stockChanges;
    /**
     * Cell ids in form 78 that cycleSlotSelection highlights; activeIndex indexes this array.
     */
    static int[] slotCells;
    static int actionId;
    static int activeIndex;
    /**
     * Set to 4 by cycleSlotSelection for action 18.
     */
    static int pendingState;
    /**
     * Part index inside currentBranch for isNearCursor; -1 or below turns the test off.
     */
    static int dragTarget;
    /**
     * Set by showPanel: 120 for direction 1, -120 for larger directions, and left unchanged for
     * zero or negative ones.
     */
    public static int tiltAngle;
    public static int tiltDir;
    public static int tiltSide;
    /**
     * Graphics that drawSpriteAt renders into; it is null until assigned, so drawing needs it set
     * first.
     */
    public static Graphics screenGraphics = null;
    /**
     * Time step that tickTimers subtracts from countdowns and adds to accumulators on each call.
     */
    static int frameDelta;

    /**
     * Searches active groups for an active kind-5 item whose entry has values[8] == side and whose
     * actor has stats[43] below 1. Each such match overwrites pos with group index, sub index and
     * entry values[1], so without a better hit the last match wins. A match whose entry also has
     * values[4] <= 0 returns at once. If nothing matches, {-1, -1, -1} comes back, so callers must
     * check pos[0] before using it.
     */
    static int[] findTargetFor(int side) {
        PetRecord rec = PetManager.getRootRecord();
        int[] pos = {-1, -1, -1};
        for (int groupIndex = 0; groupIndex < rec.childCount; groupIndex++) {
            if (rec.children[groupIndex].values[1] == 1) {
                PetRecord group = rec.children[groupIndex].children[0];
                for (int subIndex = 0; subIndex < group.childCount; subIndex++) {
                    PetRecord sub = group.children[subIndex];
                    for (int itemIndex = 0; itemIndex < sub.childCount; itemIndex++) {
                        if (sub.children[itemIndex].kind == 5 && sub.children[itemIndex].values[1] == 1 && sub.children[itemIndex].children[0].values[8] == side && actors[sub.children[itemIndex].children[0].values[2]].stats[43] < 1) {
                            pos[0] = groupIndex;
                            pos[1] = subIndex;
                            pos[2] = sub.children[itemIndex].children[0].values[1];
                        }
                        // This test is the one above plus values[4] <= 0, so it only fires on an
                        // item the first test has just recorded.
                        if (sub.children[itemIndex].kind == 5 && sub.children[itemIndex].values[1] == 1 && sub.children[itemIndex].children[0].values[4] <= 0 && sub.children[itemIndex].children[0].values[8] == side && actors[sub.children[itemIndex].children[0].values[2]].stats[43] < 1) {
                            pos[0] = groupIndex;
                            pos[1] = subIndex;
                            pos[2] = sub.children[itemIndex].children[0].values[1];
                            return pos;
                        }
                    }
                }
            }
        }
        return pos;
    }

    /**
     * Advances per-frame timers by frameDelta across active kind-3 groups and their kind-4 subs;
     * each call applies one full frameDelta, so it belongs once per frame.
     */
    private static void tickTimers() {
        PetRecord rec;
        // The root countdown at values[75] is decremented only while positive, so it can end below
        // zero: 3 with frameDelta 10 becomes -7, and then it stops changing.
        if ((rec = PetManager.getRootRecord()).values[75] > 0) {
            rec.values[75] -= frameDelta;
        }
        for (int groupIndex = 0; groupIndex < rec.childCount; groupIndex++) {
            if (rec.children[groupIndex].kind == 3 && rec.children[groupIndex].values[1] == 1) {
                PetRecord group = rec.children[groupIndex].children[0];
                for (int subIndex = 0; subIndex < group.childCount; subIndex++) {
                    if (group.children[subIndex].kind == 4) {
                        PetRecord sub = group.children[subIndex];
                        for (int itemIndex = 0; itemIndex < sub.childCount; itemIndex++) {
                            if (sub.children[itemIndex].kind == 5 && sub.children[itemIndex].values[1] == 1) {
                                PetRecord entry;
                                // While values[4] is positive the entry counts it down; only the
                                // step that reaches zero or below, with no actor target, calls
                                // Screens.updatePetSprites for this group and sub.
                                if ((entry = sub.children[itemIndex].children[0]).values[4] > 0) {
                                    entry.values[4] -= frameDelta;
                                    if (entry.values[4] <= 0 && actors[entry.values[2]].target == null) {
                                        Screens.updatePetSprites(groupIndex, subIndex);
                                    }
                                } else if (entry.values[5] <= cooldownTable[33][0] && actors[entry.values[2]].stats[43] == 0) {
                                    entry.values[5] += frameDelta;
                                    if (entry.values[5] > cooldownTable[33][0]) {
                                        actors[entry.values[2]].stats[41] = 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebinds actors in one group or in all groups and returns the index after the last group
     * visited. A negative startIndex means every root child from 0; otherwise only startIndex is
     * processed, and a startIndex above childCount returns 0 without work. Example: childCount 4
     * and startIndex -1 visit 0 to 3 and return 4; startIndex 2 visits only group 2 and returns 3.
     */
    private static int processTurnsFrom(int startIndex) {
        PetRecord rec;
        int count = (rec = PetManager.getRootRecord()).childCount;
        if (startIndex >= 0) {
            if (count < startIndex) {
                return 0;
            }
            count = startIndex + 1;
        } else {
            startIndex = 0;
        }
        int groupIndex;
        for (groupIndex = startIndex; groupIndex < count; groupIndex++) {
            if (rec.children[groupIndex].kind == 3 && rec.children[groupIndex].values[1] == 1) {
                PetRecord group = rec.children[groupIndex].children[0];
                for (int subIndex = 0; subIndex < group.childCount; subIndex++) {
                    if (group.children[subIndex].kind == 4) {
                        PetRecord sub = group.children[subIndex];
                        for (int itemIndex = 0; itemIndex < sub.childCount; itemIndex++) {
                            if (sub.children[itemIndex].kind == 5 && sub.children[itemIndex].values[1] == 1) {
                                PetRecord entry;
                                (entry = sub.children[itemIndex].children[0]).values[2] = PetManager.resolveId(entry.values[1], 0);
                                // The actor's position comes from bounds index 0 of this group and
                                // sub; cell and stage are then set from the same group, sub and
                                // entry values[10].
                                int[] pos = fetchSlotBounds(groupIndex, subIndex, 0, null);
                                actors[entry.values[2]].slotX = pos[0];
                                actors[entry.values[2]].slotY = pos[1];
                                actors[entry.values[2]].setCell(groupIndex, subIndex);
                                actors[entry.values[2]].setStage(entry.values[10]);
                                if (entry.values[4] <= 0 && actors[entry.values[2]].target == null) {
                                    Screens.updatePetSprites(groupIndex, subIndex);
                                }
                                // Resetting values[5] restarts the accumulation that tickTimers
                                // drives toward the cooldownTable threshold.
                                entry.values[5] = 0;
                                // Outside group 0 the actor falls back to sprites[0], and the
                                // per-item sprite at spriteBase plus itemStates[id][1] is cleared
                                // before Screens.refreshSprites is called.
                                if (groupIndex != 0) {
                                    actors[entry.values[2]].parts[0].sprite = sprites[0];
                                    sprites[spriteBase + itemStates[entry.values[1]][1]] = null;
                                    Screens.refreshSprites();
                                }
                            }
                            if (sub.children[itemIndex].kind == 11 && sub.children[itemIndex].values[1] == 1) {
                                PetRecord entry;
                                // A values[2] of 3 on a kind-11 entry is stored as 0 before being
                                // passed to SpriteFactory.updateSprite.
                                if ((entry = sub.children[itemIndex].children[0]).values[2] == 3) {
                                    entry.values[2] = 0;
                                }
                                SpriteFactory.updateSprite(groupIndex, subIndex, entry.values[1], entry.values[0], entry.values[2]);
                            }
                        }
                    }
                }
            }
        }
        return groupIndex;
    }

    /**
     * Counts non-null actors whose slot position isInView accepts; null entries in actors are
     * skipped.
     */
    public static int countVisibleActors() {
        int visible = 0;
        for (int actorIndex = 0; actorIndex < actors.length; actorIndex++) {
            if (actors[actorIndex] != null && isInView(actors[actorIndex].slotX, actors[actorIndex].slotY)) {
                visible++;
            }
        }
        return visible;
    }

    /**
     * Walks root slots and, depending on attackPhase, draws items and selection markers for each
     * visible group. dryRun splits the work: when true, Actor.drawSprite runs for the group and
     * the item draws get true, while every drawSpriteRow marker is skipped; when false the group
     * sprite is skipped and markers are drawn.
     */
    private static void drawUnits(boolean dryRun) {
        PetRecord rec = PetManager.getRootRecord();
        for (int slot = 0; slot < rec.childCount; slot++) {
            PetRecord group;
            if ((group = rec.children[slot]).childCount > 0) {
                PetRecord first = group.children[0];
                // Groups are skipped altogether when viewMode is 1 and gameMode is 2.
                if (viewMode != 1 || gameMode != 2) {
                    PetRecord ent = first;
                    int slotId = slot;
                    int entryId = ent.values[1];
                    short spriteIdx = layer0[entryId][1];
                    short spriteFrame = layer0[entryId][2];
                    // Unfrozen, a slot shows if it is currentBranch or altCol; frozen, only
                    // currentBranch shows. Example: currentBranch 1, altCol 2 and isFrozen false
                    // draw slots 1 and 2; with isFrozen true only slot 1. The group's sprite must
                    // also be loaded.
                    if ((slotId == currentBranch || isFrozen || slotId == altCol) && (!isFrozen || slotId == currentBranch) && sprites[spriteIdx] != null) {
                        if (dryRun) {
                            // Sprite x is PetManager.getSlotX minus the level scroll in
                            // levelData[0][6]; y is fixed at 230 minus levelData[0][7].
                            Actor.drawSprite(sprites[spriteIdx], spriteFrame, PetManager.getSlotX(slotId) - levelData[0][6], 230 - levelData[0][7]);
                        }
                        // markerDrawn is reset per slot so the header check after the switch
                        // reflects only this slot.
                        markerDrawn = false;
                        int slotKey = slotId;
                        PetRecord part = ent;
                        switch (attackPhase) {
                            case 0:
                                for (int partIndex = 0; partIndex < part.childCount; partIndex++) {
                                    PetRecord item = part.children[partIndex];
                                    for (int itemIndex = 0; itemIndex < item.childCount; itemIndex++) {
                                        if (item.children[itemIndex].kind == 7 && item.children[itemIndex].values[1] == 1) {
                                            PetManager.drawItemFront(slotKey, partIndex, item.children[itemIndex].children[0], dryRun);
                                        } else if (item.children[itemIndex].kind == 6 && item.children[itemIndex].values[1] == 1) {
                                            PetManager.drawItemBack(slotKey, partIndex, item.children[itemIndex].children[0], dryRun);
                                        } else {
                                            int[] pos;
                                            // Inactive kind-5 items get marker row 82 only when
                                            // their x after scrolling lies in 0 to screenWidth-1
                                            // and this is not a dry run.
                                            if (item.children[itemIndex].kind == 5 && item.children[itemIndex].values[1] == 0 && (pos = fetchSlotBounds(slotKey, partIndex, 0, null))[0] - cursorX >= 0 && pos[0] - cursorX < screenWidth && !dryRun) {
                                                drawSpriteRow(82, pos[0] - cursorX, pos[1] - cursorY);
                                            }
                                        }
                                    }
                                }
                                break;
                            case 1:
                                for (int partIndex = 0; partIndex < part.childCount; partIndex++) {
                                    PetRecord item = part.children[partIndex];
                                    for (int itemIndex = 0; itemIndex < item.childCount; itemIndex++) {
                                        if (item.children[itemIndex].kind == 7 && item.children[itemIndex].values[1] == 1) {
                                            PetManager.drawItemFront(slotKey, partIndex, item.children[itemIndex].children[0], dryRun);
                                        } else if (item.children[itemIndex].kind == 6 && item.children[itemIndex].values[1] == 1) {
                                            PetManager.drawItemBack(slotKey, partIndex, item.children[itemIndex].children[0], dryRun);
                                        }
                                    }
                                }
                                break;
                            case 2:
                                loadedFlags[0] = true;
                                for (int partIndex = 0; partIndex < part.childCount; partIndex++) {
                                    PetRecord item = part.children[partIndex];
                                    // Part 0 is left out here unless ScreenController.isInBattle
                                    // is true.
                                    if (ScreenController.isInBattle() || partIndex != 0) {
                                        for (int itemIndex = 0; itemIndex < item.childCount; itemIndex++) {
                                            if (item.children[itemIndex].kind == 5 && !dryRun) {
                                                // Cell 42 is opened when a target exists and is a
                                                // different slot or part than this one; otherwise it
                                                // is closed.
                                                if (targetX >= 0 && targetY >= 0 && (targetX != slotKey || targetY != partIndex)) {
                                                    FormWidgets.setCellOpen(42, 0, true);
                                                } else {
                                                    FormWidgets.setCellOpen(42, 0, false);
                                                }
                                                int labelOffset = 0;
                                                // Active items shift the marker right by 35 and set
                                                // attributes 6 and 8 to 146 and 147; inactive ones
                                                // use 13 and 14 with no shift.
                                                if (item.children[itemIndex].values[1] == 1) {
                                                    labelOffset = 35;
                                                    FormWidgets.setCellAttribute(42, 0, 6, 146);
                                                    FormWidgets.setCellAttribute(42, 0, 8, 147);
                                                } else {
                                                    FormWidgets.setCellAttribute(42, 0, 6, 13);
                                                    FormWidgets.setCellAttribute(42, 0, 8, 14);
                                                }
                                                int[] pos = fetchSlotBounds(slotKey, partIndex, 0, null);
                                                markerDrawn = true;
                                                if (!headerDrawn) {
                                                    drawSpriteRow(42, pos[0] - cursorX + labelOffset, pos[1] - cursorY + arrowOffset);
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            case 3:
                                for (int partIndex = 0; partIndex < part.childCount; partIndex++) {
                                    PetRecord item = part.children[partIndex];
                                    for (int itemIndex = 0; itemIndex < item.childCount; itemIndex++) {
                                        // Parts are handled only when the slot record at index 0
                                        // for this slot and part is active.
                                        if (PetManager.getSlotRecord(slotKey, partIndex, 0).values[1] == 1) {
                                            if (item.children[itemIndex].kind == 7 && item.children[itemIndex].values[1] == 1) {
                                                PetManager.drawItemFront(slotKey, partIndex, item.children[itemIndex].children[0], dryRun);
                                            } else if (item.children[itemIndex].kind == 6 && item.children[itemIndex].values[1] == 1) {
                                                PetManager.drawItemBack(slotKey, partIndex, item.children[itemIndex].children[0], dryRun);
                                            }
                                            if ((item.children[itemIndex].kind == 7 || item.children[itemIndex].kind == 6) && !dryRun) {
                                                int[] pos;
                                                // Kind 7 takes its marker position from bounds index
                                                // 1, kind 6 from index 2.
                                                if (item.children[itemIndex].kind == 7) {
                                                    pos = fetchSlotBounds(slotKey, partIndex, 1, null);
                                                } else {
                                                    pos = fetchSlotBounds(slotKey, partIndex, 2, null);
                                                }
                                                markerDrawn = true;
                                                if (!headerDrawn) {
                                                    drawSpriteRow(72, pos[0] - cursorX, pos[1] - cursorY + arrowOffset);
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            case 4:
                                loadedFlags[0] = true;
                                for (int partIndex = 0; partIndex < part.childCount; partIndex++) {
                                    PetRecord item = part.children[partIndex];
                                    for (int itemIndex = 0; itemIndex < item.childCount; itemIndex++) {
                                        if (item.children[itemIndex].kind == 5 && item.children[itemIndex].values[1] == 1 && !dryRun) {
                                            int[] pos = fetchSlotBounds(slotKey, partIndex, 0, null);
                                            markerDrawn = true;
                                            if (!headerDrawn) {
                                                drawSpriteRow(73, pos[0] - cursorX, pos[1] - cursorY + arrowOffset);
                                            }
                                        }
                                    }
                                }
                                break;
                            case 5:
                                loadedFlags[0] = true;
                                for (int partIndex = 0; partIndex < part.childCount; partIndex++) {
                                    PetRecord item = part.children[partIndex];
                                    for (int itemIndex = 0; itemIndex < item.childCount; itemIndex++) {
                                        if (item.children[itemIndex].kind == 5 && item.children[itemIndex].values[1] == 1 && !dryRun) {
                                            int[] pos = fetchSlotBounds(slotKey, partIndex, 0, null);
                                            markerDrawn = true;
                                            if (!headerDrawn) {
                                                drawSpriteRow(74, pos[0] - cursorX, pos[1] - cursorY + arrowOffset);
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // Once a slot would have drawn a marker while headerDrawn was set, both
                        // flags are cleared, so the suppression covers only that one slot.
                        if (headerDrawn && markerDrawn) {
                            headerDrawn = false;
                            markerDrawn = false;
                        }
                    }
                }
            } else if (!dryRun) {
                // An empty group takes this branch on non-dry runs; cell 29 is opened when a
                // target exists in another slot.
                if (targetX >= 0 && targetX != slot) {
                    FormWidgets.setCellOpen(29, 0, true);
                } else {
                    FormWidgets.setCellOpen(29, 0, false);
                }
                int x = PetManager.getSlotX(slot) - cursorX;
                // The marker sits at y 195 minus cursorY; drawn or not, the method returns here,
                // so slots after the first empty one are not visited in this call.
                if (gameMode != 2 && x >= 0 && x < screenWidth) {
                    drawSpriteRow(29, PetManager.getSlotX(slot) - cursorX, 180 - cursorY + 15);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Returns menus and events to their start and requests the map: cells 19 and 20 of form 56 go
     * off, arrowsEnabled is cleared, and stage restarts at 1 with loaded false and mapRequested
     * true.
     */
    static void resetGame() {
        FormWidgets.setCellEnabled(56, 20, false);
        FormWidgets.setCellEnabled(56, 19, false);
        arrowsEnabled = false;
        MenuHelper.clearMenu();
        assignUnitSlot(3, false);
        ScreenController.resetEvents();
        mapRequested = true;
        loaded = false;
        stage = 1;
    }

    /**
     * Refreshes form 56 for the current menuIndex, which the code expects in 0 to 11.
     */
    private static void drawMenuLabels() {
        // Cell 20 is disabled at the first index and cell 19 at the last; in between they are
        // re-enabled only if arrowsEnabled is set, otherwise they keep their previous state.
        if (menuIndex == 0) {
            FormWidgets.setCellEnabled(56, 20, false);
        } else if (arrowsEnabled) {
            FormWidgets.setCellEnabled(56, 20, true);
        }
        if (menuIndex == 11) {
            FormWidgets.setCellEnabled(56, 19, false);
        } else if (arrowsEnabled) {
            FormWidgets.setCellEnabled(56, 19, true);
        }
        // Attribute 6 of cell 4 depends on PetManager.isLocked for this index.
        if (PetManager.isLocked(menuIndex)) {
            FormWidgets.setCellAttribute(56, 4, 6, 70);
        } else {
            FormWidgets.setCellAttribute(56, 4, 6, 62);
        }
        // Attribute 16 of cell 4 receives menuIndex itself; an index outside 0 to 11 leaves it
        // unchanged.
        switch (menuIndex) {
            case 0:
                FormWidgets.setCellAttribute(56, 4, 16, 0);
                break;
            case 1:
                FormWidgets.setCellAttribute(56, 4, 16, 1);
                break;
            case 2:
                FormWidgets.setCellAttribute(56, 4, 16, 2);
                break;
            case 3:
                FormWidgets.setCellAttribute(56, 4, 16, 3);
                break;
            case 4:
                FormWidgets.setCellAttribute(56, 4, 16, 4);
                break;
            case 5:
                FormWidgets.setCellAttribute(56, 4, 16, 5);
                break;
            case 6:
                FormWidgets.setCellAttribute(56, 4, 16, 6);
                break;
            case 7:
                FormWidgets.setCellAttribute(56, 4, 16, 7);
                break;
            case 8:
                FormWidgets.setCellAttribute(56, 4, 16, 8);
                break;
            case 9:
                FormWidgets.setCellAttribute(56, 4, 16, 9);
                break;
            case 10:
                FormWidgets.setCellAttribute(56, 4, 16, 10);
                break;
            case 11:
                FormWidgets.setCellAttribute(56, 4, 16, 11);
                break;
            default:
                break;
        }
        // Labels come from two runs of twelve text ids; menuIndex 3 reads ids 464 and 476.
        FormWidgets.setCellLabel(56, 21, getText(461 + menuIndex));
        FormWidgets.setCellLabel(56, 22, getText(473 + menuIndex));
    }

    /**
     * Counts cells in one row of layers 6 to 10 for which PetManager.hasItem or hasStock returns
     * true. Layer 6 maps to category 0 up to layer 10 to category 4, and cells before index 5 are
     * not checked. Example: a layer8 row of length 8 checks cells 5, 6 and 7 against category 2,
     * so the result is at most 3; any other layerType returns 0.
     */
    static int countMatchingTiles(int layerType, int index) {
        int matches = 0;
        switch (layerType) {
            case 6:
                for (int cell = 5; cell < layer6[index].length; cell++) {
                    if (PetManager.hasItem(0, layer6[index][cell]) || PetManager.hasStock(0, layer6[index][cell])) {
                        matches++;
                    }
                }
                break;
            case 7:
                for (int cell = 5; cell < layer7[index].length; cell++) {
                    if (PetManager.hasItem(1, layer7[index][cell]) || PetManager.hasStock(1, layer7[index][cell])) {
                        matches++;
                    }
                }
                break;
            case 8:
                for (int cell = 5; cell < layer8[index].length; cell++) {
                    if (PetManager.hasItem(2, layer8[index][cell]) || PetManager.hasStock(2, layer8[index][cell])) {
                        matches++;
                    }
                }
                break;
            case 9:
                for (int cell = 5; cell < layer9[index].length; cell++) {
                    if (PetManager.hasItem(3, layer9[index][cell]) || PetManager.hasStock(3, layer9[index][cell])) {
                        matches++;
                    }
                }
                break;
            case 10:
                for (int cell = 5; cell < layer10[index].length; cell++) {
                    if (PetManager.hasItem(4, layer10[index][cell]) || PetManager.hasStock(4, layer10[index][cell])) {
                        matches++;
                    }
                }
                break;
            default:
                break;
        }
        return matches;
    }

    /**
     * Adds one to prices[row][col], counts the change, calls PetManager.markDirty and then
     * PetManager.notifyChange for that cell.
     */
    static void addStock(int row, int col) {
        stockChanges++;
        PetManager.markDirty();
        prices[row][col]++;
        PetManager.notifyChange(row, col);
    }

    /**
     * Removes one unit when at least one is present and reports whether it did; at zero nothing
     * changes and false is returned. Unlike addStock it does not call PetManager.notifyChange.
     */
    static boolean consumeStock(int row, int col) {
        if (prices[row][col] >= 1) {
            stockChanges++;
            PetManager.markDirty();
            prices[row][col]--;
            return true;
        }
        return false;
    }

    /**
     * Maps indexes 0 to 10 to the layer arrays; any other index returns null, which callers must
     * handle.
     */
    static short[][] getTileLayer(int layerIndex) {
        switch (layerIndex) {
            case 0:
                return layer0;
            case 1:
                return layer1;
            case 2:
                return layer2;
            case 3:
                return layer3;
            case 4:
                return layer4;
            case 5:
                return layer5;
            case 6:
                return layer6;
            case 7:
                return layer7;
            case 8:
                return layer8;
            case 9:
                return layer9;
            case 10:
                return layer10;
            default:
                return null;
        }
    }

    /**
     * Gives 2 for layer 1, 1 for layers 0, 2, 3 and 4, and 0 for every other layer.
     */
    static int getLayerDepth(int layer) {
        switch (layer) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 1;
            case 4:
                return 1;
            default:
                return 0;
        }
    }

    // Steps value by one within [min, max]; wraps to the other end if wrap is set, else clamps.
    static int stepClamped(int value, int min, int max, boolean forward, boolean wrap) {
        // With min 0 and max 5: forward from 5 gives 5 when clamping and falls through to min 0
        // when wrapping; backward from 0 gives 0 when clamping and max 5 when wrapping.
        if (forward) {
            if (++value <= max) {
                return value;
            }
            if (!wrap) {
                value = max;
                return value;
            }
        } else {
            if (--value >= min) {
                return value;
            }
            if (wrap) {
                value = max;
                return value;
            }
        }
        value = min;
        return value;
    }

    /**
     * Moves the highlight in form 78 across slotCells by actionId: 1 and 8 call stepIndex with
     * false, 2 and 14 with true, 18 sets pendingState to 4, and other ids do nothing.
     */
    static void cycleSlotSelection() {
        switch (actionId) {
            case 1:
            case 8:
                // assignUnitSlot(-1, false) runs except when activeIndex is already 0.
                if (activeIndex != 0) {
                    assignUnitSlot(-1, false);
                }
                // The old cell is unhighlighted before activeIndex changes, so only the new cell
                // ends up highlighted.
                FormWidgets.setCellHighlighted(78, slotCells[activeIndex], false);
                activeIndex = PetManager.stepIndex(activeIndex, 0, (byte) (slotCells.length - 1), false, false);
                FormWidgets.setCellHighlighted(78, slotCells[activeIndex], true);
                return;
            case 2:
            case 14:
                // Mirror of the case above: the call is skipped when activeIndex is already the
                // last index.
                if (activeIndex != slotCells.length - 1) {
                    assignUnitSlot(-1, false);
                }
                FormWidgets.setCellHighlighted(78, slotCells[activeIndex], false);
                activeIndex = PetManager.stepIndex(activeIndex, 0, (byte) (slotCells.length - 1), true, false);
                FormWidgets.setCellHighlighted(78, slotCells[activeIndex], true);
                return;
            case 18:
                pendingState = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the given frame of sprites[4] at x, y onto screenGraphics, so screenGraphics must be
     * assigned first.
     */
    private static void drawSpriteAt(int x, int y, int frame) {
        sprites[4].draw(screenGraphics, frame, x, y, 0, 0, 0);
    }

    /**
     * Shows or hides the HUD of form 33 as one unit: elements 0 to 6 through setEnabled and cells
     * 7 to 10 through setCellFlag all get the same value.
     */
    public static void setHudVisible(boolean visible) {
        FormWidgets.setEnabled(33, 0, visible);
        FormWidgets.setEnabled(33, 1, visible);
        FormWidgets.setEnabled(33, 2, visible);
        FormWidgets.setEnabled(33, 3, visible);
        FormWidgets.setEnabled(33, 4, visible);
        FormWidgets.setEnabled(33, 5, visible);
        FormWidgets.setCellFlag(33, 8, visible);
        FormWidgets.setCellFlag(33, 9, visible);
        FormWidgets.setCellFlag(33, 10, visible);
        FormWidgets.setEnabled(33, 6, visible);
        FormWidgets.setCellFlag(33, 7, visible);
    }

    /**
     * True only while dragTarget is set and the point lies in a 21 by 21 box around that part's
     * bounds in currentBranch, shifted left by 82. Example: bounds (200, 100) accept x 108 to 128
     * and y 90 to 110.
     */
    static boolean isNearCursor(int x, int y) {
        if (dragTarget > -1) {
            int[] pos = fetchSlotBounds(currentBranch, dragTarget, 0, null);
            if (x >= pos[0] - 10 - 82 && x <= pos[0] + 10 - 82 && y >= pos[1] - 10 && y <= pos[1] + 10) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Resets every actor under units to sprites[0] and frame 0, then gives every actor under recs
     * its own sprite at spriteBase plus stats[1]. Because of this order, an actor listed in both
     * ends with its own sprite. Only kind-5 entries that have a child are touched.
     */
    public static void syncActorSprites(PetRecord recs, PetRecord units) {
        for (int slot = 0; slot < units.childCount; slot++) {
            PetRecord group = units.children[slot];
            for (int subIndex = 0; subIndex < group.childCount; subIndex++) {
                PetRecord entry;
                if (group.children[subIndex].kind == 5 && (entry = group.children[subIndex]).childCount > 0) {
                    PetRecord part = entry.children[0];
                    SpriteFactory sprite = actors[part.values[2]];
                    // While animating, the actor is moved through Actor.moveActor with cursorX and
                    // -40 and made visible before its sprite is reset.
                    if (animating) {
                        Actor.moveActor(0, sprite.parts[0], cursorX, -40, true);
                        sprite.setVisible(true);
                    }
                    sprite.parts[0].setFrame(0);
                    sprite.parts[0].sprite = sprites[0];
                }
            }
        }
        // The refresh sits between the passes, so it sees the reset sprites before the second pass
        // reassigns them.
        Screens.refreshSprites();
        for (int slot = 0; slot < recs.childCount; slot++) {
            PetRecord group = recs.children[slot];
            for (int subIndex = 0; subIndex < group.childCount; subIndex++) {
                PetRecord entry;
                if (group.children[subIndex].kind == 5 && (entry = group.children[subIndex]).childCount > 0) {
                    PetRecord part = entry.children[0];
                    SpriteFactory sprite;
                    // The sprite is reassigned only when it differs from the target sprite.
                    if ((sprite = actors[part.values[2]]).parts[0].sprite != sprites[spriteBase + sprite.stats[1]]) {
                        sprite.parts[0].sprite = sprites[spriteBase + sprite.stats[1]];
                    }
                }
            }
        }
    }

    /**
     * Records tilt state for a panel and switches form 59's elements for panel 0, 1 or 2. A
     * negative panel returns before anything changes; a panel above 2 only updates tiltDir,
     * tiltAngle and tiltSide.
     */
    static void showPanel(int panel, boolean visible, int direction) {
        if (panel < 0) {
            return;
        }
        // Direction 1 gives tiltAngle 120 and any larger direction -120; zero or negative sets
        // tiltDir to 0 and leaves tiltAngle as it was.
        if (direction > 0) {
            if (direction == 1) {
                tiltDir = direction;
                tiltAngle = 120;
            } else {
                tiltDir = direction;
                tiltAngle = -120;
            }
            tiltSide = panel;
        } else {
            tiltDir = 0;
            tiltSide = panel;
        }
        // Each panel disables its six elements and sets its two cells to visible; when visible,
        // the other panels' cells among 19, 22 and 25 are disabled, so at most one of those stays
        // on. Example: panel 1 visible enables 22 and 30 and disables 19 and 25.
        switch (panel) {
            case 0:
                FormWidgets.setEnabled(59, 6, false);
                FormWidgets.setEnabled(59, 5, false);
                FormWidgets.setEnabled(59, 4, false);
                FormWidgets.setEnabled(59, 7, false);
                FormWidgets.setEnabled(59, 8, false);
                FormWidgets.setEnabled(59, 20, false);
                FormWidgets.setCellEnabled(59, 19, visible);
                FormWidgets.setCellEnabled(59, 29, visible);
                if (visible) {
                    FormWidgets.setCellEnabled(59, 22, false);
                    FormWidgets.setCellEnabled(59, 25, false);
                    return;
                }
                break;
            case 1:
                FormWidgets.setEnabled(59, 11, false);
                FormWidgets.setEnabled(59, 10, false);
                FormWidgets.setEnabled(59, 9, false);
                FormWidgets.setEnabled(59, 12, false);
                FormWidgets.setEnabled(59, 13, false);
                FormWidgets.setEnabled(59, 23, false);
                FormWidgets.setCellEnabled(59, 22, visible);
                FormWidgets.setCellEnabled(59, 30, visible);
                if (visible) {
                    FormWidgets.setCellEnabled(59, 19, false);
                    FormWidgets.setCellEnabled(59, 25, false);
                    return;
                }
                break;
            case 2:
                FormWidgets.setEnabled(59, 16, false);
                FormWidgets.setEnabled(59, 15, false);
                FormWidgets.setEnabled(59, 14, false);
                FormWidgets.setEnabled(59, 17, false);
                FormWidgets.setEnabled(59, 18, false);
                FormWidgets.setEnabled(59, 26, false);
                FormWidgets.setCellEnabled(59, 25, visible);
                FormWidgets.setCellEnabled(59, 31, visible);
                if (visible) {
                    FormWidgets.setCellEnabled(59, 22, false);
                    FormWidgets.setCellEnabled(59, 19, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Calls paintSpriteCurrent for elements 4 to 8 of form 59, in that order, with the given panel
     * and 0; these are the same element ids that showPanel disables for panel 0.
     */
    static void resetPanelSlots(int panel) {
        paintSpriteCurrent(59, 4, panel, 0);
        paintSpriteCurrent(59, 5, panel, 0);
        paintSpriteCurrent(59, 6, panel, 0);
        paintSpriteCurrent(59, 7, panel, 0);
        paintSpriteCurrent(59, 8, panel, 0);
    }
}
