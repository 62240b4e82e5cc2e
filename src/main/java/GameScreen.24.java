/**
 * Keeps one screen's state in static fields and drives it from a tree of rows, each holding
 * columns of units and slots, read through currentTree(). processUnitTurns walks that tree to
 * decide which navigation controls to enable and to turn a tap on a slot or column into an action.
 * renderUnits draws the same tree, branching on drawMode; enterMode sets drawMode and exitMode
 * clears it, and both switch UI elements on and off around it. The camera offsets
 * cameraX2/cameraY, playerRow, currentRow2, dirty and the flags array are shared by all of these.
 * resetState zeroes the progress counters and refills the shift queues, slot table and tables that
 * loadTables reads once from a resource.
 */
public final class GameScreen extends GameCanvas {

    final static int screenWidth = Config.width;
    private static int screenHeight = Config.height;

    /**
     * Half of the configured width, using a shift; for example, a width of 240 gives 120. It is
     * used as the default targetX when a column is tapped.
     */
    private static int halfWidth = Config.width >> 1;
    private static int halfHeight = Config.height >> 1;

    private static String statusText;

    private static int focusIndex;
    private static int activeIndex = -1;
    private int frameCounter = 0;

    private static int currentScreen = -1;

    private static int tickCount = 0;

    private static StringBuffer logBuffer = new StringBuffer();

    private static String pendingText = null;

    public static int gameMode = 0;

    static boolean[] flags = null;

    public static int[] counters = new int[4];

    private static int pendingAction2 = -1;

    private static int[][][] cardRules;
    private static int[][][] borderTiles;
    private static int[][][][] cellLayers;

    /**
     * When set, processUnitTurns scans currentRow2 as well and treats playerRow as a row to its
     * left. enterMode copies it into savedFlag and then clears it.
     */
    private static boolean dirty = false;
    private static int endRow = 0;

    private static int endCol = 0;

    /**
     * Holds the value dirty had when enterMode cleared it. Draw modes 2 to 5 read it to set
     * isTutorialDone.
     */
    private static boolean savedFlag = false;
    /**
     * 24 rows of 4 entries each. resetState fills every entry with -1.
     */
    private static int[][] slotTable = new int[24][4];

    private static int moveCount = 0;

    private static boolean hasSpecial = false;
    private static long timeLimit2 = 10000L;

    private static int lastSelect = -1;
    private static int cursorX;
    private static int cursorY;

    private static int digitCount = 0;

    private static int choiceCount = 0;
    private static int aiPhase = 0;

    private static int[] colCounts = new int[7];

    private static int level = 2;

    static Sprite[] sprites = new Sprite[57];

    private static short[][] mapLayerB;

    private static short[][] mapLayerC;
    private static int hudMode;

    private static int loadStageIndex;

    private static int dirty3 = 0;

    private static int pageIndex;
    private static boolean isFirstRun = true;

    private static int[] bonusTotals = new int[4];

    static int cameraX2 = 0;
    static int cameraY = 0;
    /**
     * While true, processUnitTurns never enables the side controls and never opens a page after a
     * column tap.
     */
    static boolean anyFlag = false;

    private static int bonusIndex = 0;

    private static boolean[] dirtyFlags2;

    private static int cursorCol2;

    static short[][][] tileData;

    private static int animPhase3;
    private static int[][] layoutBounds;

    private static boolean[] dirtyFlags3;

    public static Effects[] sprites2;
    private static int bossTimer;

    /**
     * Chooses the branch of renderUnits. enterMode sets it to the requested mode and exitMode puts
     * it back to 0.
     */
    static int drawMode = 0;

    /**
     * Set to mode - 1 by enterMode for modes 1 to 5, for example 0 in mode 1. exitMode sets it to
     * -1.
     */
    private static int cameraShift;

    private static int activeIndex3;

    static int playerRow;

    private static int hoverX;

    private static int hoverY;

    private static int cursorTargetRow;

    private static int cursorTargetCol;

    private static int[] requiredItems;

    private static int leftCursor;

    /**
     * The first row after playerRow that has an exhausted active slot. It stays 0 when there is
     * none.
     */
    private static int lastTownRow;

    private static int currentRow2;

    /**
     * Set by draw mode 1. While it is set, renderUnits draws only playerRow. exitMode clears it
     * and then calls updateCursorOffset.
     */
    static boolean gameOver2 = false;

    private static int cameraX;

    /**
     * While true, the marker layers of draw modes 2 to 5 are not drawn. It is cleared after the
     * first row that would have drawn a marker.
     */
    private static boolean isTutorialDone;
    private static boolean drawnThisFrame;

    private static boolean hasBackBuffer;

    private static boolean helpShown;
    private static boolean backPending;

    private static int idleTicks2;

    private static int menuRow;

    private static int[][] frameTable;

    private static int[][] lookupTable;

    /**
     * eventLog and queueB are first-in-first-out arrays that shift down on every read. resetState
     * marks their empty entries with -1.
     */
    private static int[] eventLog;

    private static int[] queueB;

    private static int eventLogCount;

    private static int pendingRows;
    private static int soundCount;

    private static int effectCount;

    private static int progressB;
    private static int progressC;
    private static int progressD;
    private static int progressE;
    private static int progressF;

    private static int progressG;

    private static int flagV;

    private static int flagW;
    private static int flagX;

    private static int flagY;
    private static int maxEventValue;
    private static int maxRewardValue;
    private static int[] buttonIds;

    static int pendingAction3;

    private static int animStep2;

    /**
     * Set whenever processUnitTurns accepts a tap on a slot or a column.
     */
    private static boolean chainPending;
    static int targetX;
    static int targetY;
    static boolean cursorVisible;

    static int camLayer;
    static int camSide;

    private static int anchorSlot;
    private static int anchorOffsetY;

    /**
     * pathBuffer is the hit shape for a whole column and pathBuffer2 the hit shape for a single
     * slot. Both are passed to intersects with screen-space offsets.
     */
    private static int[] pathBuffer;
    private static int[] pathBuffer2;

    /**
     * Recomputes the left and right navigation controls, which are group 3 entries 5/11 and 6/12,
     * from scratch on every call. It also checks whether the pending tap landed on an inactive
     * slot or on an empty column. leftCursor and lastTownRow are the side results.
     */
    private static void processUnitTurns() {
        // Every control is switched off first, so a control stays on only when a qualifying row
        // turns up in the scan below.
        setActive(3, 6, false);
        setActive(3, 5, false);
        setSpecial(3, 12, false);
        setSpecial(3, 11, false);
        leftCursor = 0;
        lastTownRow = 0;

        int[] point = new int[2];
        int[] corner = new int[2];

        TreeNode root = currentTree();

        int maxRow;
        // Upper bound of the row scan, inclusive. For example, currentRow2 = 4 gives 3 when dirty
        // is false and 4 when it is true. From currentRow2 = 6 upward the bound is always
        // currentRow2 - 1.
        if (currentRow2 < 6) {
            maxRow = dirty ? currentRow2 : currentRow2 - 1;
        } else {
            maxRow = currentRow2 - 1;
        }

        for (int row = 0; row <= maxRow; ++row) {
            TreeNode node;
            // Rows whose values[1] is 1 get a per-slot scan of their first column. Every other row
            // takes the column hit test in the else branch.
            if ((node = root.children[row]).values[1] == 1) {
                TreeNode col0 = node.children[0];
                corner[0] = 0;
                corner[0] = 0;
                point[0] = 0;
                point[1] = 0;

                for (int col = 0; col < col0.childCount; ++col) {
                    TreeNode unit = col0.children[col];

                    for (int slot = 0; slot < unit.childCount; ++slot) {
                        // An active slot, kind 5 with values[1] equal to 1. It counts toward the
                        // navigation controls only once values[4] of its first child has dropped
                        // to 0 or below.
                        if (unit.children[slot].kind == 5 && unit.children[slot].values[1] == 1) {
                            getRectForState(row, col, point, 0);
                            // playerRow itself is considered only while dirty is set.
                            if ((row != playerRow || row == playerRow && dirty) && unit.children[slot].children[0].values[4] <= 0) {
                                // Together with the test above, this holds only for rows strictly
                                // after playerRow. Rows before playerRow, and playerRow itself
                                // when dirty, go to the else branch.
                                if (row >= playerRow && (row != playerRow || !dirty)) {
                                    // Only the first qualifying row after playerRow is stored. For
                                    // example, with playerRow 2 and qualifying rows 3 and 5,
                                    // lastTownRow ends up as 3, because 3 is no longer at or
                                    // before playerRow.
                                    if (lastTownRow <= playerRow) {
                                        lastTownRow = row;
                                    }

                                    // flags[48] forces the right-hand pair off. Otherwise both
                                    // entries turn on only when anyFlag is clear.
                                    if (flags[48]) {
                                        setActive(3, 6, false);
                                        setSpecial(3, 12, false);
                                    } else {
                                        if (anyFlag) {
                                            setActive(3, 6, false);
                                        } else {
                                            setActive(3, 6, true);
                                        }

                                        if (anyFlag) {
                                            setSpecial(3, 12, false);
                                        } else {
                                            setSpecial(3, 12, true);
                                        }
                                    }
                                } else {
                                    // Rows are scanned in ascending order, so this ends up holding
                                    // the highest qualifying row at or before playerRow.
                                    leftCursor = row;
                                    // flags[49] plays the same role for the left-hand pair that
                                    // flags[48] plays for the right-hand pair.
                                    if (flags[49]) {
                                        setActive(3, 5, false);
                                        setSpecial(3, 11, false);
                                    } else {
                                        if (anyFlag) {
                                            setActive(3, 5, false);
                                        } else {
                                            setActive(3, 5, true);
                                        }

                                        if (anyFlag) {
                                            setSpecial(3, 11, false);
                                        } else {
                                            setSpecial(3, 11, true);
                                        }
                                    }
                                }
                            }
                        } else if (unit.children[slot].kind == 5) {
                            readSlots(row, col, 0, point);
                            if (isPointVisible(point[0], point[1])) {
                                corner[0] = 0;
                                corner[0] = 0;
                                readSlots(row, col, 0, corner);
                                int result = -1;
                                // A tap counts only while the cursor is visible and the pending
                                // action is 5 or 11.
                                if (cursorVisible && (pendingAction3 == 11 || pendingAction3 == 5)) {
                                    // This leaves the whole method, so the remaining rows are not
                                    // scanned. Control states already set in this call stay as
                                    // they are.
                                    if (!isActive()) {
                                        return;
                                    }

                                    // The slot's world corner is turned into screen space by
                                    // subtracting the camera offsets before it is tested against
                                    // the slot hit shape.
                                    if (intersects(targetX, targetY, pathBuffer2, corner[0] - cameraX2, corner[1] - cameraY)) {
                                        // Resetting the action to -1 makes the same tap unable to
                                        // match a second slot.
                                        pendingAction3 = -1;
                                        result = 0;
                                        queueSound(6, false);
                                    }
                                }

                                // On a hit, the tapped row and column go into hoverX and hoverY,
                                // and the follow-up action in group 71 is armed. animStep2 takes
                                // the position of 8 in buttonIds.
                                if (result >= 0) {
                                    hoverX = row;
                                    hoverY = col;
                                    endRow = 1;
                                    applyKeyState(40, true, false, 0);
                                    redrawSlots();
                                    animStep2 = indexOf2(buttonIds, 8);
                                    setLocked(71, 8, true);
                                    setActive(71, 1 + endCol, true);
                                    chainPending = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // The column hit point sits at columnX(row) horizontally and at world y 169, that
                // is 154 + 15, converted to screen space.
                int result = -1;
                if (cursorVisible && (pendingAction3 == 11 || pendingAction3 == 5) && isActive()) {
                    if (intersects(targetX, targetY, pathBuffer, columnX(row) - cameraX2, 154 - cameraY + 15)) {
                        result = 0;
                    }

                    if (!dirty) {
                        targetX = tileData[3][10][2];
                        targetY = tileData[3][10][3] - 10;
                    }

                    // When a column is tested, the camera is pointed at layer 3 with side -1,
                    // whether or not the test hit.
                    camLayer = 3;
                    camSide = -1;
                    if (!dirty) {
                        targetX = halfWidth;
                        targetY = halfHeight;
                    }
                }

                // A column hit opens page 0 unless anyFlag blocks it.
                if (result >= 0 && !anyFlag) {
                    applyKeyState(40, true, false, 0);
                    setActive(71, 1 + endCol, true);
                    chainPending = true;
                    openPage(0);
                }
            }
        }
    }

    /**
     * Draws every row of the current tree. When justSelected is true, sprites go through
     * Cursor2.drawSprite at positions offset by layoutBounds[0][6] and [0][7], and no marker
     * layers are drawn. When it is false, sprites are painted on screen relative to the camera.
     */
    private static void renderUnits(boolean justSelected) {
        TreeNode root = currentTree();

        for (int row = 0; row < root.childCount; ++row) {
            TreeNode col0;
            // Rows with children are drawn in full. The first row without children gets the layer
            // 29 placeholder instead, and the method ends there.
            if ((col0 = root.children[row]).childCount > 0) {
                TreeNode unit = col0.children[0];
                // Nothing is drawn for a row while bossTimer is 1 in gameMode 2.
                if (bossTimer != 1 || gameMode != 2) {
                    TreeNode col;
                    int index = (col = unit).values[1];
                    // The unit's values[1] picks a mapLayerB row; its entry 1 is the sprite index
                    // and its entry 2 the frame.
                    short spriteIndex = mapLayerB[index][1];
                    short spriteId = mapLayerB[index][2];
                    // Normally playerRow and currentRow2 are drawn. While gameOver2 is set, only
                    // playerRow is drawn. A row is skipped when its sprite has not been loaded.
                    if ((row == playerRow || gameOver2 || row == currentRow2) && (!gameOver2 || row == playerRow) && sprites[spriteIndex] != null) {
                        if (justSelected) {
                            Cursor2.drawSprite(sprites[spriteIndex], spriteId, columnX(row) - layoutBounds[0][6], 204 - layoutBounds[0][7]);
                        }

                        // Reset for each row, so the isTutorialDone check below looks only at this
                        // row's markers.
                        drawnThisFrame = false;
                        switch (drawMode) {
                            // Mode 0 draws active kind 7 and kind 6 children as sprites. It also
                            // puts layer 82 on inactive slots whose screen x falls in 0 to
                            // screenWidth - 1.
                            case 0:
                                for (int group = 0; group < col.childCount; ++group) {
                                    TreeNode cells;
                                    for (int cell = 0; cell < (cells = col.children[group]).childCount; ++cell) {
                                        if (cells.children[cell].kind == 7 && cells.children[cell].values[1] == 1) {
                                            drawTileSprite(row, group, cells.children[cell].children[0], justSelected);
                                        } else if (cells.children[cell].kind == 6 && cells.children[cell].values[1] == 1) {
                                            drawOverlaySprite(row, group, cells.children[cell].children[0], justSelected);
                                        } else {
                                            int[] cellPos;
                                            if (cells.children[cell].kind == 5 && cells.children[cell].values[1] == 0 && (cellPos = readSlots(row, group, 0, null))[0] - cameraX2 >= 0 && cellPos[0] - cameraX2 < screenWidth) {
                                                if (!justSelected) {
                                                    drawLayerWithOffset(82, cellPos[0] - cameraX2, cellPos[1] - cameraY);
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            // Mode 1 draws only the active kind 7 and kind 6 sprites, with no slot
                            // markers.
                            case 1:
                                for (int group = 0; group < col.childCount; ++group) {
                                    TreeNode cells;
                                    for (int row2 = 0; row2 < (cells = col.children[group]).childCount; ++row2) {
                                        if (cells.children[row2].kind == 7 && cells.children[row2].values[1] == 1) {
                                            drawTileSprite(row, group, cells.children[row2].children[0], justSelected);
                                        } else if (cells.children[row2].kind == 6 && cells.children[row2].values[1] == 1) {
                                            drawOverlaySprite(row, group, cells.children[row2].children[0], justSelected);
                                        }
                                    }
                                }
                                break;
                            // Mode 2 puts layer 42 on every kind 5 slot. Group 0 is skipped unless
                            // isActive() is true.
                            case 2:
                                dirtyFlags3[0] = true;

                                for (int group = 0; group < col.childCount; ++group) {
                                    TreeNode cells = col.children[group];

                                    if (isActive() || group != 0) {
                                        for (int cell = 0; cell < cells.childCount; ++cell) {
                                            if (cells.children[cell].kind == 5 && !justSelected) {
                                                // Layer 42 is flagged as shown when a cursor target
                                                // exists and points at a different row or group than
                                                // this one.
                                                if (cursorTargetRow >= 0 && cursorTargetCol >= 0 && (cursorTargetRow != row || cursorTargetCol != group)) {
                                                    setShown(42, 0, true);
                                                } else {
                                                    setShown(42, 0, false);
                                                }

                                                int offsetX = 0;
                                                // Active slots shift the marker 35 pixels right and
                                                // switch the layer's fields 6 to 9 to a second set
                                                // of values.
                                                if (cells.children[cell].values[1] == 1) {
                                                    offsetX = 35;
                                                    setField(42, 0, 6, 148);
                                                    setField(42, 0, 8, 149);
                                                    setField(42, 0, 7, 6);
                                                    setField(42, 0, 9, 7);
                                                } else {
                                                    setField(42, 0, 6, 13);
                                                    setField(42, 0, 8, 14);
                                                    setField(42, 0, 7, 0);
                                                    setField(42, 0, 9, 2);
                                                }

                                                int[] cursorPos = readSlots(row, group, 0, null);
                                                drawnThisFrame = true;
                                                if (!isTutorialDone) {
                                                    drawLayerWithOffset(42, cursorPos[0] - cameraX2 + offsetX, cursorPos[1] - cameraY + cameraX);
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            // Mode 3 handles only groups whose first child is active. It draws
                            // their sprites and puts layer 72 at slot 1 for kind 7 or at slot 2
                            // for kind 6.
                            case 3:
                                for (int group = 0; group < col.childCount; ++group) {
                                    TreeNode cells;
                                    for (int cell = 0; cell < (cells = col.children[group]).childCount; ++cell) {
                                        if (findChild(row, group, 0).values[1] == 1) {
                                            if (cells.children[cell].kind == 7 && cells.children[cell].values[1] == 1) {
                                                drawTileSprite(row, group, cells.children[cell].children[0], justSelected);
                                            } else if (cells.children[cell].kind == 6 && cells.children[cell].values[1] == 1) {
                                                drawOverlaySprite(row, group, cells.children[cell].children[0], justSelected);
                                            }

                                            if ((cells.children[cell].kind == 7 || cells.children[cell].kind == 6) && !justSelected) {
                                                int[] cursorPos;
                                                if (cells.children[cell].kind == 7) {
                                                    cursorPos = readSlots(row, group, 1, null);
                                                } else {
                                                    cursorPos = readSlots(row, group, 2, null);
                                                }

                                                drawnThisFrame = true;
                                                if (!isTutorialDone) {
                                                    drawLayerWithOffset(72, cursorPos[0] - cameraX2, cursorPos[1] - cameraY + cameraX);
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            // Modes 4 and 5 differ only in the layer they place on active kind 5
                            // slots: 73 for mode 4 and 74 for mode 5.
                            case 4:
                                dirtyFlags3[0] = true;

                                for (int group = 0; group < col.childCount; ++group) {
                                    TreeNode cells = col.children[group];

                                    for (int cell = 0; cell < cells.childCount; ++cell) {
                                        if (cells.children[cell].kind == 5 && cells.children[cell].values[1] == 1 && !justSelected) {
                                            int[] cursorPos = readSlots(row, group, 0, null);
                                            drawnThisFrame = true;
                                            if (!isTutorialDone) {
                                                drawLayerWithOffset(73, cursorPos[0] - cameraX2, cursorPos[1] - cameraY + cameraX);
                                            }
                                        }
                                    }
                                }
                                break;
                            case 5:
                                dirtyFlags3[0] = true;

                                for (int group = 0; group < col.childCount; ++group) {
                                    TreeNode cells = col.children[group];

                                    for (int cell = 0; cell < cells.childCount; ++cell) {
                                        if (cells.children[cell].kind == 5 && cells.children[cell].values[1] == 1 && !justSelected) {
                                            int[] cursorPos = readSlots(row, group, 0, null);
                                            drawnThisFrame = true;
                                            if (!isTutorialDone) {
                                                drawLayerWithOffset(74, cursorPos[0] - cameraX2, cursorPos[1] - cameraY + cameraX);
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        // isTutorialDone hides the markers of exactly one row, the first one that
                        // tried to draw a marker. Every later call draws them again.
                        if (isTutorialDone && drawnThisFrame) {
                            isTutorialDone = false;
                            drawnThisFrame = false;
                        }
                    }
                }
            } else if (!justSelected) {
                // Layer 29 is flagged as shown when a cursor target row exists and differs from
                // this row.
                if (cursorTargetRow >= 0 && cursorTargetRow != row) {
                    setShown(29, 0, true);
                } else {
                    setShown(29, 0, false);
                }

                int centerX = columnX(row) - cameraX2;
                // The placeholder is drawn only outside gameMode 2 and only when the column's
                // screen x is within the screen. The method returns in either case.
                if (gameMode != 2 && centerX >= 0 && centerX < screenWidth) {
                    drawLayerWithOffset(29, columnX(row) - cameraX2, 154 - cameraY + 15);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Draws a kind 7 child at slot 1 of its cell, taking the sprite and frame from mapLayerC
     * through node.values[1]. In the screenshot path the image is raised 26 pixels when
     * node.header.kind is 7.
     */
    private static void drawTileSprite(int row, int col, TreeNode node, boolean screenshot) {
        int target = node.values[1];
        short sprite = mapLayerC[target][1];
        short frame = mapLayerC[target][2];
        int point[];
        point = readSlots(row, col, 1, null);

        if (screenshot) {
            Cursor2.drawSprite(sprites[sprite], frame, point[0] - layoutBounds[0][6], node.header.kind == 7 ? point[1] - layoutBounds[0][7] - 26 : point[1] - layoutBounds[0][7]);
        } else {
            // On screen the paint call sits between beginDraw and endDraw, which blit the back
            // buffer when one exists.
            beginDraw();
            sprites[sprite].paint(GameCanvas.graphics, frame, point[0] - cameraX2, point[1] - cameraY, 0, 0, 0);
            endDraw();
        }
    }

    /**
     * The same as drawTileSprite, but for kind 6 children: it reads slot 2, and the 26-pixel lift
     * applies when node.header.kind is 6.
     */
    private static void drawOverlaySprite(int row, int col, TreeNode node, boolean screenshot) {
        int target = node.values[1];
        short sprite = mapLayerC[target][1];
        short frame = mapLayerC[target][2];
        int point[];
        point = readSlots(row, col, 2, null);

        if (screenshot) {
            Cursor2.drawSprite(sprites[sprite], frame, point[0] - layoutBounds[0][6], node.header.kind == 6 ? point[1] - layoutBounds[0][7] - 26 : point[1] - layoutBounds[0][7]);
        } else {
            beginDraw();
            sprites[sprite].paint(GameCanvas.graphics, frame, point[0] - cameraX2, point[1] - cameraY, 0, 0, 0);
            endDraw();
        }
    }

    // Columns are 320 apart, the first one at x = 200.
    private static int columnX(int col) {
        // For example, column 2 gives 200 + 640 = 840.
        return 200 + col * 320;
    }

    private static void centerView() {
        // The width grows by 320 for each active entry plus one, up to 1920. Two active entries
        // give 960, and five or more give 1920.
        setViewBounds(Math.min((countActive(0) + 1) * 320, 1920), screenHeight);
    }

    private static void beginDraw() {
        if (hasBackBuffer) {
            int clipWidth = GameCanvas.bufferWidth;
            // Before painting, the blit covers the buffer minus layoutBounds[0][9] rows at the
            // bottom. endDraw then blits the full buffer height.
            int clipHeight = GameCanvas.bufferHeight - layoutBounds[0][9];
            GameCanvas.blit(GameCanvas.graphics, 0, 0, clipWidth, clipHeight);
        }
    }

    private static void endDraw() {
        if (hasBackBuffer) {
            int clipWidth = GameCanvas.bufferWidth;
            int clipHeight = GameCanvas.bufferHeight;
            GameCanvas.blit(GameCanvas.graphics, 0, 0, clipWidth, clipHeight);
        }
    }

    /**
     * Switches to draw mode 'mode' and remembers branchIndex in activeIndex3. The shared controls
     * are switched off first, so that each case below turns on only what it needs.
     */
    private static void enterMode(int mode, int branchIndex) {
        // A pending dirty state is moved into savedFlag, unless flags[37] is set, and the back
        // label is drawn at playerRow. bonusIndex becomes the player's column x minus 160; for
        // example, playerRow 1 gives 360.
        if (dirty && !flags[37]) {
            drawBackLabel(playerRow);
            savedFlag = dirty;
            dirty = false;
            bonusIndex = columnX(playerRow) - 160;
        }

        setEnabled(3, 0, false);
        setEnabled(3, 1, false);
        setActive(3, 3, false);
        setSpecial(3, 4, false);
        // Sprites are released before drawMode changes, so that the new mode starts from a clean
        // sprite set.
        releaseSprites();
        drawMode = mode;
        setEnabled(29, 0, false);

        switch (drawMode) {
            // Mode 1 aims the target at the first row of kind 3 whose values[1] is 0, at world y
            // 204. If no row matches, screenPos stays at 0,0.
            case 1: {
                setEnabled(4, 7, false);
                cameraShift = 0;
                gameOver2 = true;
                TreeNode root = currentTree();
                int[] screenPos = new int[]{0, 0};
                for (int row0 = 0; row0 < root.childCount; ++row0) {
                    if (root.children[row0].kind == 3 && root.children[row0].values[1] == 0) {
                        screenPos[0] = columnX(row0);
                        screenPos[1] = 154 + 50;
                        break;
                    }
                }

                int[] point = screenPos;
                targetX = screenPos[0] - cameraX2;
                targetY = point[1] - cameraY - 10;
                drawBackLabel(currentRow2);
                buttonIds = new int[]{0};
                break;
            }
            case 2:
                // In modes 2 to 5 the markers are hidden for one row when dirty was carried over
                // or when the requiredItems rectangle is off screen.
                if (savedFlag || !isRectVisible(requiredItems)) {
                    isTutorialDone = true;
                }

                cameraShift = 1;
                // In mode 2, element 7 of group 4 turns on only when isActive() is true. Modes 3
                // to 5 always turn it on.
                if (isActive()) {
                    setEnabled(4, 7, true);
                }

                String buttonText = getString(724);
                applyKeyState(46, true, false, 0);
                setLabel(81, 1, buttonText);
                break;
            case 3:
                if (savedFlag || !isRectVisible(requiredItems)) {
                    isTutorialDone = true;
                }

                cameraShift = 2;
                setEnabled(4, 7, true);
                break;
            case 4:
                if (savedFlag || !isRectVisible(requiredItems)) {
                    isTutorialDone = true;
                }

                cameraShift = 3;
                setEnabled(4, 7, true);
                break;
            case 5:
                if (savedFlag || !isRectVisible(requiredItems)) {
                    isTutorialDone = true;
                }

                cameraShift = 4;
                setEnabled(4, 7, true);
                break;
        }

        // Steps shared by every mode: the event is applied, the branch is recorded, the menu is
        // marked visible, transitions are cleared and both group 4 entries are unhidden.
        applyEvent(43, -1, -1, -1);
        activeIndex3 = branchIndex;
        markMenuVisible();
        clearTransitions();
        setHidden(4, 1, false);
        setHidden(4, 0, false);
    }

    /**
     * Undoes enterMode: it puts drawMode, cameraShift and activeIndex3 back to their idle values
     * 0, -1 and -1. The default controls come back only while neither flags[1] nor flags[2] is
     * set.
     */
    private static void exitMode() {
        setEnabled(29, 0, true);

        if (!flags[1] && !flags[2]) {
            setEnabled(3, 0, true);
            setEnabled(3, 1, true);
            setSpecial(3, 4, true);
        }

        // The two group 4 entries are hidden exactly when isActive() is true.
        setHidden(4, 1, isActive());
        setHidden(4, 0, isActive());
        drawMode = 0;
        anchorSlot = 0;
        anchorOffsetY = 0;
        cameraShift = -1;
        activeIndex3 = -1;
        hasSpecial = false;
        markMenuVisible();
        setEnabled(4, 7, false);
        if (!flags[2] && !flags[1]) {
            resetCursor();
        }

        // Leaving mode 1 clears gameOver2 and recalculates the cursor offset.
        if (gameOver2) {
            gameOver2 = false;
            updateCursorOffset();
        }
    }

    /**
     * Clears transitions, marks help as shown and restarts the idle count. exitPause resets the
     * cursor and sets backPending.
     */
    private static void enterPause() {
        clearTransitions();
        helpShown = true;
        backPending = false;
        idleTicks2 = 0;
    }

    private static void exitPause() {
        resetCursor();
        helpShown = false;
        backPending = true;
    }

    /**
     * Refreshes the info panel (group 56) for menuRow, which is expected to be 0 to 11. The
     * previous-entry control is off at 0 and the next-entry control is off at 11; in between, both
     * are re-enabled only while isFirstRun is set.
     */
    private static void drawUnitInfo() {
        if (menuRow == 0) {
            setEnabled(56, 20, false);
        } else if (isFirstRun) {
            setEnabled(56, 20, true);
        }

        if (menuRow == 11) {
            setEnabled(56, 19, false);
        } else if (isFirstRun) {
            setEnabled(56, 19, true);
        }

        // Field 6 of entry 4 gets 70 when the row's flag is set and 62 otherwise.
        if (isFlagSet(menuRow)) {
            setField(56, 4, 6, 70);
        } else {
            setField(56, 4, 6, 62);
        }

        // Copies menuRow into field 19 for values 0 to 11. Any other value leaves the field as it
        // was.
        switch (menuRow) {
            case 0:
                setField(56, 4, 19, 0);
                break;
            case 1:
                setField(56, 4, 19, 1);
                break;
            case 2:
                setField(56, 4, 19, 2);
                break;
            case 3:
                setField(56, 4, 19, 3);
                break;
            case 4:
                setField(56, 4, 19, 4);
                break;
            case 5:
                setField(56, 4, 19, 5);
                break;
            case 6:
                setField(56, 4, 19, 6);
                break;
            case 7:
                setField(56, 4, 19, 7);
                break;
            case 8:
                setField(56, 4, 19, 8);
                break;
            case 9:
                setField(56, 4, 19, 9);
                break;
            case 10:
                setField(56, 4, 19, 10);
                break;
            case 11:
                setField(56, 4, 19, 11);
                break;
            default:
                break;
        }

        // The two labels read consecutive blocks of 12 strings. For example, menuRow 3 reads
        // strings 464 and 476.
        setLabel(56, 21, getString(461 + menuRow));
        setLabel(56, 22, getString(473 + menuRow));
    }

    /**
     * Removes and returns the head of queueB by shifting every entry down one place. The last
     * entry keeps its value. No emptiness check is made, so callers must ensure pendingRows > 0.
     * For example, [4, 7, -1] returns 4 and leaves [7, -1, -1].
     */
    private static int dequeueA() {
        int result = queueB[0];

        for (int index = 1; index < queueB.length; ++index) {
            queueB[index - 1] = queueB[index];
        }

        --pendingRows;
        return result;
    }

    /**
     * The same shift-down read as dequeueA, applied to eventLog and eventLogCount.
     */
    private static int dequeueB() {
        int result = eventLog[0];

        for (int i = 1; i < eventLog.length; ++i) {
            eventLog[i - 1] = eventLog[i];
        }

        --eventLogCount;
        return result;
    }

    /**
     * Loads the tables if needed, then zeroes every progress and flag counter. It refills
     * eventLog, queueB and slotTable with -1, the empty marker that the dequeue helpers return
     * once a queue runs dry. bumpVersion runs last, after all of this state is reset.
     */
    private static void resetState() {
        loadTables();
        soundCount = 0;
        effectCount = 0;
        progressB = 0;
        progressC = 0;
        progressD = 0;
        progressE = 0;
        progressF = 0;
        progressG = 0;
        flagV = 0;
        flagW = 0;
        flagX = 0;
        flagY = 0;
        maxEventValue = 0;
        maxRewardValue = 0;
        eventLogCount = 0;
        pendingRows = 0;
        moveCount = 0;

        int count;
        for (count = 0; count < eventLog.length; ++count) {
            eventLog[count] = -1;
        }

        for (count = 0; count < queueB.length; ++count) {
            queueB[count] = -1;
        }

        for (count = 0; count < slotTable.length; ++count) {
            for (int count2 = 0; count2 < slotTable[count].length; count2++)
                slotTable[count][count2] = -1;
        }

        bumpVersion();
    }

    // Loads both tables from the "/7" resource once.
    private static void loadTables() {
        // lookupTable is assigned last in the load below, so a non-null value means both tables
        // are ready.
        if (lookupTable != null) {
            return;
        }

        GameCanvas.loadFile("/7");
        frameTable = (int[][]) GameCanvas.readTable(11);
        lookupTable = (int[][]) GameCanvas.readTable(17);
        // Marked rows are removed before endLoad closes the resource.
        frameTable = removeMarkedRows(frameTable);
        lookupTable = removeMarkedRows(lookupTable);
        GameCanvas.endLoad();
    }
}
