/*
 * Draws and updates a stage screen whose state lives entirely in static fields. Tile drawing reads
 * a short record per tile from mapData and flag bits from tileFlags to pick sprite, frame, palette
 * and label, and restores any palette or shading flag it changes. Stage logic walks the LevelData
 * tree from the root to stages (type 3), through each stage's first child, to groups (type 4) and
 * then entries (types 5, 6, 7, 11), where values[1] == 1 marks an entry active. setupLevelObjects
 * stores an actor index in each active type-5 entry's values[2], and updateTimers, findTargetSlot
 * and drawing later use that index into actors. Screen positions are world positions minus
 * bonusCount horizontally and bonusTimer vertically.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {
    static final int screenWidth;
    static final int screenHeight;
    static final int halfScreenWidth;
    static boolean loaded;
    static boolean hasIcons;
    static int[][] tileGrid;
    static String subtitleText;
    static String hintText;
    static String gameTitle;
    public static int frame;
    private static EffectPool baseFont;
    public static EffectPool activeFont;
    private static StringBuffer logBuffer;
    public static String infoText;
    public static int scrollOffset;
    public static int gameMode;
    static boolean[] isCompletedFlags;
    static int[] angleTable;
    static int[] keyUsage;
    static String[] labelNames;
    static String[] keyHeldFlags;
    public static int currentSlot;
    public static boolean isRunning;
    static int bonusValue;
    public static boolean inPlaceMode;
    public static byte selectedControl;
    static int savedScrollX;
    static int anchorX;
    static int anchorY;
    static boolean dragActive;
    static int savedCameraY;
    public static Entity player;
    public static byte[][] tileMapData;
    static EffectPool[] sprites;
    static short[][] itemLayer;
    static int[][] limitTable;
    static int bonusCount;
    static int bonusTimer;
    static boolean blockedInput;
    static int cameraTargetY;
    /**
     * Per-tile short records indexed [layer][tileIndex]; every draw method reads the tile's x and
     * y from entries 2 and 3 and adds the caller's origin.
     */
    static short[][][] mapData;
    /**
     * Bit flags per tile, read by drawTile: 1 picks the alternate frame and palette, 4 picks the
     * clone entries, 8 sets shading flag 9, 16 sets flag 12 and 32 is tested last.
     */
    static short[][] tileFlags;
    static String[][] tileLabels;
    /**
     * Output of computeDrawRect as x, y, width, height.
     */
    public static int[] clipBox;
    static String currentLabel;
    public static int[][] chunkHeader;
    static boolean[] chunkLoaded;
    /**
     * Next free index into the four parallel event arrays, shared by all of them and advanced once
     * per addRecord.
     */
    static int recordCount;
    static int[] eventTypes;
    static int[] eventDataA;
    static int[] eventDataB;
    static int[] eventDataC;
    static int[][] regionTable;
    /**
     * Indexed by the values[2] of active type-5 entries, which setupLevelObjects fills in.
     */
    public static Entity[] actors;
    static int spriteBase;
    public static Entity cameraTarget;
    static int pageMode;
    static int menuSelection2;
    static int drawMode;
    static int currentStage;
    static int currentSubStage;
    static int alertIndex;
    static int alertTimer;
    static int pageIndex;
    static boolean alertShown;
    private static int labelOffsetY;
    static boolean alertPending;
    private static boolean labelShown;
    static int centerX;
    static int centerY;
    public static Graphics graphics = null;
    static int frameDelta;
    private static int[][] shadeTable;

    /**
     * Chooses the palette from td[9] when bit 1 is set and from td[7] otherwise, with the clone
     * bit overriding it to td[13]. The frame is td[12] for clones (td[6] when td[12] is -1),
     * otherwise td[8] with bit 1 and td[6] without. Example: flags 5 (bits 1 and 4) give palette
     * td[13] and frame td[12], or td[6] if td[12] is -1.
     */
    static void drawTile(Graphics g, int layer, int tileIndex, int originX, int originY) {
        short[] td = mapData[layer][tileIndex];
        int iconVisible = (tileFlags[layer][tileIndex] & 1) != 0 ? 1 : 0;
        int iconToggle = (tileFlags[layer][tileIndex] & 32) != 0 ? 1 : 0;
        int isCloned = (tileFlags[layer][tileIndex] & 4) != 0 ? 1 : 0;
        int skipMesh = (tileFlags[layer][tileIndex] & 8) != 0 ? 1 : 0;
        int hasOverlay = (tileFlags[layer][tileIndex] & 16) != 0 ? 1 : 0;
        short vSprite = td[5];
        short vAnim = 0;
        vAnim = (iconVisible != 0) ? td[9] : td[7];
        if (isCloned != 0) vAnim = td[13];
        short frame = 0;
        frame = (isCloned != 0) ? ((td[12] != -1) ? td[12] : td[6]) : (iconVisible != 0) ? td[8] : td[6];
        EffectPool spr = sprites[vSprite];
        // Returning here, before any flag or palette is touched, leaves nothing to undo.
        if (spr == null) return;
        int savedAnim = 0;
        // Only a positive palette replaces the sprite's own; 0 keeps whatever palette it has, and
        // the old value is kept so it can be put back after the draw.
        if (vAnim > 0) {
            savedAnim = spr.getPalette();
            spr.setPalette(vAnim);
        }
        // The shading flags are set before the base frame and label are drawn so both are
        // affected, and they are cleared further down in reverse order.
        if (skipMesh != 0) {
            setFlag(9);
        }
        if (hasOverlay != 0) {
            setFlag(12);
            // Set each time an overlay tile is drawn; clearing flag 12 later does not reset this
            // value.
            shadeTable[12][1] = 64;
        }

        spr.drawFrame(g,frame,td[2]+originX,td[3]+originY,0,0, 0);
        if (vAnim > 0) {
            spr.setPalette(savedAnim);
        }
        // && binds tighter than ||, so the secondary sprite td[18] is drawn either when td[25] is
        // 0 and td[18] is non-negative, or when td[25] is 1, bit 1 is set and there is no overlay
        // frame (td[26] < 0).
        if (td[18] >= 0 && td[25] == 0 ||
            td[25] == 1 && iconVisible != 0 && td[26] < 0) {
            // The secondary sprite's palette follows the same bit-1 choice as the base tile,
            // td[21] versus td[20], and its frame is offset by td[22], td[23].
            short oldFrame = (iconVisible != 0) ? td[21] : td[20];
            EffectPool sp2 = sprites[td[18]];
            savedAnim = sp2.getPalette();
            sp2.setPalette(oldFrame);
            sp2.drawFrame(g,td[19],td[2]+originX+td[22],td[3]+originY+td[23],0,0,0);
            sp2.setPalette(savedAnim);
        }
        // The overlay frame td[26] is drawn over the base frame only while bit 1 is set, with
        // palette td[27] when that is positive.
        if (td[26] >= 0 && iconVisible != 0) {
            short altOver = td[27];
            if (altOver > 0) {
                savedAnim = spr.getPalette();
                spr.setPalette(altOver);
            }
            spr.drawFrame(g,td[26],td[2]+originX,td[3]+originY,0,0,0);
            // restores whichever palette was saved last
            spr.setPalette(savedAnim);
        }
        if (tileLabels[layer][tileIndex] != null) {
            currentLabel = tileLabels[layer][tileIndex];
            // A label type of 2 switches activeFont to baseFont with palette 0; activeFont is
            // static, so later labels keep using it until something reassigns it.
            if (td[14] == 2) {
                activeFont = baseFont;
                activeFont.setPalette(0);
            }
            short fontAnim = td[17];
            int fontAnimSaved = 0;
            if (fontAnim > 0) {
                fontAnimSaved = activeFont.getPalette();
                activeFont.setPalette(fontAnim);
            }
            if (td[24] == 1) {
                short[] w = activeFont.wrapText(currentLabel,128,false);
                activeFont.drawWrappedText(g,currentLabel,w,td[2]+originX+td[15],td[3]+originY+td[16],0,-1,3,-1,false);
            } else
                activeFont.drawText(g,currentLabel,td[2]+originX+td[15],td[3]+originY+td[16],3);
            if (fontAnim > 0) activeFont.setPalette(fontAnimSaved);
        }
        if (hasOverlay != 0) {
            clearFlag(12);
        }
        if (skipMesh != 0) clearFlag(9);
        if (iconToggle != 0) {
            Image im = null;
            int h = im.getHeight();
        }
    }

    /**
     * Packs the low bytes of td[7] (alpha), td[8], td[9] and td[10] into an ARGB value. Example:
     * alpha 128 with red 255 gives 0x80FF0000 and goes through the cached-colour fill. Alpha 255
     * fills with a plain colour, and alpha 0 draws nothing.
     */
    static void drawColorTile(Graphics g, int layer, int tileIdx, int originX, int originY) {
        short[] d0 = mapData[layer][tileIdx];
        int x = d0[2] + originX;
        int y = d0[3] + originY;
        short w = d0[5];
        short h = d0[6];
        int rb = d0[8] & 255;
        int gb = d0[9] & 255;
        int bb = d0[10] & 255;
        int alphaVal = d0[7] & 255;
        int sc = (alphaVal << 24) | (rb << 16) | (gb << 8) | bb;
        if (alphaVal == 255) {
            g.setColor(sc);
            fillRectangle(g, x, y, w, h);
        } else if (alphaVal > 0) {
            selectCacheColor(sc);
            drawCachedFill(g, x, y, w, h);
        }
    }

    static void drawLabel(String lbl, int layer, int tileIdx) {
        // Same as drawLabelAt with no extra offset.
        drawLabelAt(lbl,layer,tileIdx,0,0);
    }

    /**
     * Draws on the shared static graphics, so graphics must already be set. A null label draws
     * nothing, and the tile's record supplies position, box size (td[5], td[6]) and the three
     * further values passed on.
     */
    static void drawLabelAt(String lbl, int layer, int tileIdx, int ox, int oy) {
        Graphics g = graphics;
        int labelOx = ox;
        int labelOy = oy;
        int labelLayer = layer;
        int labelTileIdx = tileIdx;
        String labelText = lbl;
        Graphics labelGraphics = g;
        if (labelText == null) {
            return;
        }
        short[] labelTd = mapData[labelLayer][labelTileIdx];
        ScreenManager.drawAlignedText(labelGraphics, labelText, labelTd[2] + labelOx, labelTd[3] + labelOy,
                labelTd[5], labelTd[6], labelTd[10], labelTd[9], labelTd[12]);
    }

    // Fills clipBox with the part of a bar that matches the current value between min and max.
    static void computeDrawRect(int layer, int tileIdx) {
        // td[14] is the minimum, td[15] the maximum and td[16] the current value. ratio is the
        // filled fraction in 256ths: min 0, max 200, value 50 gives (50 << 8) / 200 = 64, a
        // quarter.
        short[] td = mapData[layer][tileIdx];
        short vMx = td[15];
        short vMn = td[14];
        short vVl = td[16];
        // A positive td[17] anchors the filled part at the right or bottom edge instead of the
        // left or top.
        int vDr = td[17] > 0 ? 1 : 0;
        int ratio = ((vVl - vMn) << 8) / (vMx - vMn);
        // td[10] picks the axis: 0 scales width td[8], 1 scales height td[9], and any other value
        // leaves clipBox as it was.
        switch (td[10]) {
            case 0: {
                int w = roundShift(ratio * td[8]);
                if (vDr != 0) {
                    // Right-anchored example: x 10, width 80, filled width 20 gives clipBox[0] =
                    // 10 + 80 - 20 = 70.
                    clipBox[0] = td[2] + td[8] - w;
                    clipBox[1] = td[3];
                    clipBox[2] = w;
                    clipBox[3] = td[9];
                } else {
                    clipBox[0] = td[2];
                    clipBox[1] = td[3];
                    clipBox[2] = w;
                    clipBox[3] = td[9];
                }
                break;
            }
            case 1: {
                int h = roundShift(ratio * td[9]);
                if (vDr != 0) {
                    clipBox[0] = td[2];
                    clipBox[1] = td[3] + td[9] - h;
                    clipBox[2] = td[8];
                    clipBox[3] = h;
                } else {
                    clipBox[0] = td[2];
                    clipBox[1] = td[3];
                    clipBox[2] = td[8];
                    clipBox[3] = h;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * recordCount must be below the arrays' length when this is called; each call appends one
     * record across all four arrays.
     */
    static void addRecord(int type, int dataA, int dataB, int dataC) {
        eventTypes[recordCount] = type;
        eventDataA[recordCount] = dataA;
        eventDataB[recordCount] = dataB;
        eventDataC[recordCount] = dataC;
        recordCount++;
    }

    static void showMessage(String text) {
        ScreenManager.showMessage(text, true);
    }

    /**
     * Slot 0 yields null with no other effect. Otherwise the slot's data is copied into
     * regionTable[slot] and then into the new entity's params, with copy exceptions discarded.
     */
    static Entity loadMapLayer(int slot, int region, boolean keepProgress) {
        if (slot == 0) return null;
        int[] mapData = ScreenManager.getSlotData(slot);
        try {copyArray(mapData, 0, regionTable[slot], 0, regionTable[slot].length);} catch (Exception e) {}

        Entity ps = Entity.create(region, slot);
        // Level assets are reloaded only when keepProgress is false; enterLevel passes true.
        if (!keepProgress) {
            LevelData.loadLevelAssets(slot);
        }
        try {copyArray(regionTable[slot], 0, ps.params, 0, regionTable[slot].length);} catch (Exception e) {}
        return ps;
    }

    public static void clearMapLayers() {
        for (int i = 0; i < actors.length; i++)
            actors[i] = null;
    }

    /**
     * Saves the current centre, drag mode and camera Y into the anchor fields before switching. A
     * levelId of 1 also saves bonusCount and places the camera target 15 pixels lower (139 instead
     * of 124).
     */
    public static void enterLevel(int slot, int levelId) {
        if (levelId == 1) {
            savedScrollX = bonusCount;
        }
        anchorX = centerX;
        anchorY = centerY;
        dragActive = inPlaceMode;
        savedCameraY = cameraTargetY;
        // Groups 0 and 1 are released before groups 2 to 4 are loaded, and finishGroups comes
        // last, before the entity is created.
        Entity.releaseGroup(0);
        Entity.releaseGroup(1);
        Entity.loadGroup(2);
        Entity.loadGroup(3);
        Entity.loadGroup(4);
        Entity.finishGroups();
        // slot must be non-zero here, since a null result would fail on initialize().
        cameraTarget = loadMapLayer(slot, 3, true);
        cameraTarget.initialize();
        if (levelId != 1) {
            cameraTarget.setPosition(halfScreenWidth, 124);
        } else {
            cameraTarget.setPosition(halfScreenWidth, 139);
        }
        cameraTarget.flags |= 512;
        cameraTarget.params[41] = -1;
        // The animation comes from entry 10 of the first child of the current stage and sub-stage
        // node.
        TreeNode node = LevelData.findNode(currentStage, currentSubStage, 0).children[0];
        cameraTarget.setActiveAnim(node.values[10]);
        menuSelection2 = 0;
    }

    static TreeNode getNode(int stageIdx, int eventIdx) {
        return LevelData.findNode(stageIdx, eventIdx, 0).children[0];
    }

    /**
     * Acts only on type-3 stages: it paints an 18-pixel strip at the bottom of the screen, blocks
     * input and aims cameraTargetY 64 pixels before the stage's X, e.g. stage X 200 gives 136.
     */
    static void highlightItem(int x) {
        if (LevelData.getRoot().children[x].type == 3) {
            graphics.setColor(0xFBD99F);
            fillRectangle(graphics, 0, screenHeight - 18, screenWidth, 18);
            int targetScroll = LevelData.getStageX(x);
            blockedInput = true;
            cameraTargetY = (targetScroll - 64);
        }
    }

    /**
     * Uses the same 64-pixel lead as highlightItem but scrolls through SceneController, passing
     * bonusTimer for the vertical position.
     */
    static void showItemInfo(int x) {
        if (LevelData.getRoot().children[x].type == 3) {
            int targetScroll = LevelData.getStageX(x);
            SceneController.scrollTo(targetScroll - 64,bonusTimer);
        }
    }

    /**
     * Returns null when the stage is inactive (values[1] == 0) or stageIdx exceeds its group
     * count. Otherwise it fills result, or a new two-element array when result is null, with the
     * position of the given kind.
     */
    static int[] findLocation(int stageId, int stageIdx, int which, int[] result) {
        TreeNode node = LevelData.getRoot();
        TreeNode node2 = node.children[stageId];
        if (result == null) result = new int[2];
        if (node2.values[1] == 0) return null;
        if (node2.children[0].childCount < stageIdx) return null;
        getItemPosition(stageId, stageIdx, result, which);
        return result;
    }

    /**
     * Searches every active stage for active type-5 entries with item id values[8] equal to itemId
     * whose actor has params[43] < 1. The result holds stage, group and the entry's values[1], or
     * stays {-1, -1, -1} when nothing matches.
     */
    static int[] findTargetSlot(int itemId) {
        TreeNode node1 = LevelData.getRoot();

        int pos0;
        int pos1;
        // set initial value to -1
        int[] result = {-1, -1, -1};

        for (pos0 = 0; pos0 < node1.childCount; pos0++) {
            if (node1.children[pos0].values[1] == 1) {
                TreeNode node2 = node1.children[pos0].children[0];

                for (pos1 = 0; pos1 < node2.childCount; pos1++) {
                    TreeNode node3 = node2.children[pos1];
                    int pos2;

                    for (pos2 = 0; pos2 < node3.childCount; pos2++) {
                        // A plain match is recorded but the scan goes on, so without a better
                        // match the last one in scan order is returned.
                        if (node3.children[pos2].type == 5 && node3.children[pos2].values[1] == 1
                                && node3.children[pos2].children[0].values[8] == itemId
                                && actors[node3.children[pos2].children[0].values[2]].params[43] < 1) {
                            result[0] = pos0;
                            result[1] = pos1;
                            result[2] = node3.children[pos2].children[0].values[1];
                        }

                        // A match whose countdown values[4] has run out wins at once and ends the
                        // search.
                        if (node3.children[pos2].type == 5 && node3.children[pos2].values[1] == 1
                                && node3.children[pos2].children[0].values[4] <= 0
                                && node3.children[pos2].children[0].values[8] == itemId
                                && actors[node3.children[pos2].children[0].values[2]].params[43] < 1) {
                            result[0] = pos0;
                            result[1] = pos1;
                            result[2] = node3.children[pos2].children[0].values[1];
                            return result;
                        }
                    }
                }
            }
        }

        return result;
    }

    private static void updateTimers() {
        TreeNode node = LevelData.getRoot();

        // The root's values[75] counts down by frameDelta and stops once it is no longer positive.
        if (node.values[75] > 0) {
            node.values[75] -= frameDelta;
        }

        for (int i = 0; i < node.childCount; i++) {
            if (node.children[i].type == 3 && node.children[i].values[1] == 1) {
                TreeNode node2 = node.children[i].children[0];

                for (int j = 0; j < node2.childCount; j++) {
                    if (node2.children[j].type == 4) {
                        TreeNode node3 = node2.children[j];
                        int k;

                        for (k = 0; k < node3.childCount; k++) {
                            if (node3.children[k].type == 5 && node3.children[k].values[1] == 1) {
                                TreeNode node4 = node3.children[k].children[0];

                                // values[4] is a countdown; activateSlot fires only on the frame
                                // it reaches 0 or below, and only if the actor has no current
                                // animation then. After that only the else branch runs for this
                                // entry.
                                if (node4.values[4] > 0) {
                                    node4.values[4] = node4.values[4] - frameDelta;

                                    if (node4.values[4] <= 0) {
                                        if (actors[node4.values[2]].currentAnimation == null) {
                                            SceneController.activateSlot(i, j);
                                        }
                                    }
                                } else {
                                    // After the countdown, values[5] counts up by frameDelta while
                                    // the actor's params[43] is 0, until it passes
                                    // limitTable[33][0]. Example: limit 100, values[5] 95,
                                    // frameDelta 10 gives 105, which sets params[41] to 1 and
                                    // stops further counting.
                                    if (!(node4.values[5] > limitTable[33][0])
                                            && actors[node4.values[2]].params[43] == 0) {
                                        node4.values[5] = node4.values[5] + frameDelta;

                                        if (node4.values[5] > limitTable[33][0]) {
                                            actors[node4.values[2]].params[41] = 1;
                                        }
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
     * Sets up the actors and items of one stage, or of all stages.
     * @param id - If >=0, set up only that stage; if negative, set up all.
     * @return The index after the last stage processed
     */
    private static int setupLevelObjects(int id) {
        TreeNode node = LevelData.getRoot();
        TreeNode node4, node3, node2;
        int[] loc;

        int i;
        int j, k;
        int stageSize = node.childCount;

        // A non-negative id narrows the loop to that single stage; a negative id starts at 0 and
        // covers every stage.
        if (id >= 0) {
            if (stageSize < id) {
                return 0;
            }

            stageSize = id + 1;
        } else {
            id = 0;
        }

        for (i = id; i < stageSize; i++) {
            if (node.children[i].type == 3 && node.children[i].values[1] == 1) {
                node2 = node.children[i].children[0];

                for (j = 0; j < node2.childCount; j++) {
                    if (node2.children[j].type == 4) {
                        node3 = node2.children[j];

                        for (k = 0; k < node3.childCount; k++) {
                            if (node3.children[k].type == 5 && node3.children[k].values[1] == 1) {
                                node4 = node3.children[k].children[0];
                                // The allocated actor index is kept in values[2], which every
                                // later lookup into actors depends on.
                                node4.values[2] = LevelData.allocateActor(node4.values[1],0);
                                loc = findLocation(i, j, 0, null);
                                actors[node4.values[2]].posX = loc[0];
                                actors[node4.values[2]].posY = loc[1];
                                actors[node4.values[2]].setParams(i, j);
                                actors[node4.values[2]].setActiveAnim(node4.values[10]);

                                // An entry whose countdown has already run out is activated at
                                // once, as updateTimers would otherwise never do it.
                                if ((node4.values[4] <= 0) && (actors[node4.values[2]].currentAnimation == null)) {
                                    SceneController.activateSlot(i, j);
                                }

                                // Resets the post-countdown counter that updateTimers compares
                                // against limitTable[33][0].
                                node4.values[5] = 0;

                                // For every stage but the first, the actor's first part uses
                                // sprites[0], and its own sprite slot spriteBase +
                                // regionTable[type][1] is emptied before the sprite list is
                                // refreshed.
                                if (i != 0) {
                                    actors[node4.values[2]].parts[0].sprite = sprites[0];
                                    sprites[spriteBase + regionTable[node4.values[1]][1]] = null;
                                    SceneController.refreshSprites();
                                }
                            }

                            if (node3.children[k].type == 11 && node3.children[k].values[1] == 1) {
                                node4 = node3.children[k].children[0];

                                // A value of 3 in entry 2 of a type-11 item is turned into 0
                                // before the item is placed, and the change is stored back in the
                                // tree.
                                if (node4.values[2] == 3) {
                                    node4.values[2] = 0;
                                }

                                Entity.placeItem(i, j, node4.values[1], node4.values[0], node4.values[2]);
                            }
                        }
                    }
                }
            }
        }

        return i;
    }

    /**
     * Counts actor slots that are occupied and whose position passes isInView.
     */
    public static int countReadyLayers() {
        int count = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && isInView(actors[i].posX, actors[i].posY)) {
                count++;
            }
        }
        return count;
    }

    // Draws the markers of the visible stages; with measureOnly set it only places their sprites.
    private static void drawLevelObjects(boolean measureOnly) {
        TreeNode objects = LevelData.getRoot();

        for (int i = 0; i < objects.childCount; i++) {
            TreeNode stage;
            TreeNode currStage;

            // Only the first child of a stage holds its groups; a stage without children is
            // handled as an empty marker below.
            if (objects.children[i].childCount > 0) {
                currStage = objects.children[i].children[0];
            } else {
                // An empty stage gets an indicator, and drawing stops there.

                if (measureOnly) {
                    continue;
                }

                int screenDistence;

                // Cell 29 is made visible while an alert points at some other stage and hidden
                // otherwise.
                if (alertIndex >= 0 && alertIndex != i) {
                    ScreenManager.setCellVisible(29,0,true);
                } else {
                    ScreenManager.setCellVisible(29,0,false);
                }

                screenDistence = LevelData.getStageX(i) - bonusCount;

                // Painted only outside game mode 2 and only when the stage's X, relative to the
                // scroll, lies within 0 to screenWidth - 1.
                if ((gameMode != 2) && (screenDistence >= 0) && (screenDistence < screenWidth)) {
                    paintLayer(29, (LevelData.getStageX(i) - bonusCount), (67 - bonusTimer) + 43);
                }

                // Returning here skips every stage after the first empty one in both drawing and
                // placing; in measure-only mode the empty stage is skipped and the loop goes on.
                return;
            }

            // With page mode 1 in game mode 2, only empty stages ever reach the code above.
            if ((pageMode == 1) && (gameMode == 2)) {
                continue;
            }

            TreeNode stageIdNode = currStage;
            int targetSlot = i;
            int stageType = stageIdNode.values[1];

            // Row stageType of itemLayer gives the sprite index [1] and animation [2] for the
            // stage marker.
            int labelAnim = itemLayer[stageType][1];
            int iconAnim = itemLayer[stageType][2];

            // With no alert shown, the current stage and the page stage are drawn. Once an alert
            // is shown, only the current stage is drawn.
            if (i != currentStage && !alertShown && i != pageIndex) {
                continue;
            }

            if (alertShown && i != currentStage) {
                continue;
            }

            if (sprites[labelAnim] == null) {
                continue;
            }

            if (measureOnly) {
                // The marker is placed at the stage's X and at Y 117, both offset by the header
                // values chunkHeader[0][6] and [7].
                AnimationCursor.draw(sprites[labelAnim], iconAnim, (LevelData.getStageX(targetSlot) - chunkHeader[0][6]), 117 - chunkHeader[0][7]);
            }

            // Reset per stage so the alertPending check at the end only looks at labels of this
            // stage.
            labelShown = false;

            // drawMode chooses which entries are drawn: 0 and 1 draw barriers (type 7) and level
            // selects (type 6), and mode 0 adds cell 82 for inactive type-5 entries. Mode 2 labels
            // type-5 entries with cell 42, mode 3 labels barriers and selects with cell 72, and
            // modes 4 and 5 label active type-5 entries with cells 73 and 74.
            switch (drawMode) {
                case 0:
                    for (int pos1 = 0; pos1 < stageIdNode.childCount; pos1++) {
                        TreeNode stageObject = stageIdNode.children[pos1];

                        for (int pos2 = 0; pos2 < stageObject.childCount; pos2++) {
                            if ((stageObject.children[pos2].type == 7) && (stageObject.children[pos2].values[1] == 1)) {
                                TreeNode node3 = stageObject.children[pos2];

                                LevelData.drawBarrier(targetSlot, pos1, node3.children[0], measureOnly);
                            } else if ((stageObject.children[pos2].type == 6) && (stageObject.children[pos2].values[1] == 1)) {
                                TreeNode node3 = stageObject.children[pos2];
                                LevelData.drawLevelSelect(targetSlot, pos1, node3.children[0], measureOnly);
                            } else if ((stageObject.children[pos2].type == 5) && (stageObject.children[pos2].values[1] == 0)) {
                                int[] loc = findLocation(targetSlot, pos1, 0, null);

                                // Drawn only when the entry's X, relative to the scroll, falls on
                                // screen; measure-only passes skip the paint.
                                if ((loc[0] - bonusCount >= 0) && (loc[0] - bonusCount < screenWidth)) {
                                    if (!measureOnly) {
                                        paintLayer(82, loc[0] - bonusCount, loc[1] - bonusTimer);
                                    }
                                }
                            }

                        }
                    }

                    break;

                case 1:
                    for (int i2 = 0; i2 < stageIdNode.childCount; i2++) {
                        TreeNode node3 = stageIdNode.children[i2];

                        for (int j2 = 0; j2 < node3.childCount; j2++) {
                            TreeNode eventNode = node3.children[j2];

                            if ((eventNode.type == 7) && (eventNode.values[1] == 1)) {
                                TreeNode nodeItem =  eventNode;
                                LevelData.drawBarrier(targetSlot, i2, nodeItem.children[0], measureOnly);
                            } else if ((eventNode.type == 6) && (eventNode.values[1] == 1)) {
                                TreeNode nodeStage =  eventNode;
                                LevelData.drawLevelSelect(targetSlot, i2, nodeStage.children[0], measureOnly);
                            }
                        }
                    }

                    break;
                case 2:
                    chunkLoaded[0] = true;

                    for (int i2 = 0; i2 < stageIdNode.childCount; i2++) {
                        stage = stageIdNode.children[i2];

                        // The first group of each stage is left out unless GameFlags.isEnabled().
                        if (GameFlags.isEnabled() || i2 != 0) {
                            for (int j2 = 0; j2 < stage.childCount; j2++) {
                                int labelX;

                                if (!measureOnly && (stage.children[j2].type == 5)) {
                                    // Cell 42 is marked visible only while an alert is set and
                                    // points at a different stage or group from this one.
                                    if ((alertIndex >= 0) && (alertTimer >= 0)
                                            && ((alertIndex != i) || (alertTimer != i2))) {
                                        ScreenManager.setCellVisible(42,0,true);
                                    } else {
                                        ScreenManager.setCellVisible(42,0,false);
                                    }

                                    labelX = 0;

                                    // Entries with the flag set use other cells and sit 5 pixels lower.
                                    if (stage.children[j2].values[1] == 1) {
                                        labelX = 5;
                                        // Cell 42 is shared by all entries, so its values are
                                        // rewritten before every paint and the last write wins.
                                        ScreenManager.setCellValue(42,0,6,150);
                                        ScreenManager.setCellValue(42,0,8,151);
                                        ScreenManager.setCellValue(42,0,7,6);
                                        ScreenManager.setCellValue(42,0,9,7);
                                    } else {
                                        ScreenManager.setCellValue(42,0,6,13);
                                        ScreenManager.setCellValue(42,0,8,14);
                                        ScreenManager.setCellValue(42,0,7,0);
                                        ScreenManager.setCellValue(42,0,9,2);
                                    }

                                    int[] loc = findLocation(targetSlot, i2, 0, null);
                                    labelShown = true;

                                    // While an alert is pending, locations are still worked out
                                    // and labelShown is still set, but nothing is painted.
                                    if (!alertPending) {
                                        paintLayer(42, (loc[0] - bonusCount),
                                                (loc[1] - bonusTimer) + labelOffsetY + labelX);
                                    }
                                }
                            }
                        }
                    }

                    break;

                case 3:
                    for (int i2 = 0; i2 < stageIdNode.childCount; i2++) {
                        stage = stageIdNode.children[i2];

                        for (int j2 = 0; j2 < stage.childCount; j2++) {
                            // Groups whose own node is inactive are skipped, so only barriers and
                            // selects of active groups are drawn or labelled.
                            if (LevelData.findNode(targetSlot, i2, 0).values[1] != 1) {
                                continue;
                            }

                            if ((stage.children[j2].type == 7) && (stage.children[j2].values[1] == 1)) {
                                TreeNode nodeItem = stage.children[j2];
                                LevelData.drawBarrier(targetSlot, i2, nodeItem.children[0], measureOnly);
                            } else if ((stage.children[j2].type == 6) && (stage.children[j2].values[1] == 1)) {
                                TreeNode nodeStage = stage.children[j2];
                                LevelData.drawLevelSelect(targetSlot, i2, nodeStage.children[0], measureOnly);
                            }

                            if (!measureOnly
                                    && ((stage.children[j2].type == 7)
                                    || (stage.children[j2].type == 6))) {
                                int[] loc;

                                if (stage.children[j2].type == 7) {
                                    // Barriers use location kind 1 and level selects kind 2 for
                                    // the label position.
                                    loc = findLocation(targetSlot, i2, 1, null);
                                } else {
                                    loc = findLocation(targetSlot, i2, 2, null);
                                }

                                labelShown = true;

                                if (!alertPending) {
                                    paintLayer(72, loc[0] - bonusCount, (loc[1] - bonusTimer) + labelOffsetY);
                                }
                            }
                        }
                    }

                    break;
                case 4:
                    chunkLoaded[0] = true;

                    for (int ii = 0; ii < stageIdNode.childCount; ii++) {
                        stage = stageIdNode.children[ii];

                        for (int j = 0; j < stage.childCount; j++) {
                            if (!measureOnly
                                    && ((stage.children[j].type == 5)
                                    && (stage.children[j].values[1] == 1))) {
                                int[] loc = findLocation(targetSlot, ii, 0, null);
                                labelShown = true;

                                if (!alertPending) {
                                    paintLayer(73, loc[0] - bonusCount, (loc[1] - bonusTimer) + labelOffsetY);
                                }
                            }
                        }
                    }

                    break;
                case 5:
                    chunkLoaded[0] = true;

                    for (int j = 0; j < stageIdNode.childCount; j++) {
                        stage = stageIdNode.children[j];

                        for (int k = 0; k < stage.childCount; k++) {
                            if (!measureOnly
                                    && ((stage.children[k].type == 5)
                                    && (stage.children[k].values[1] == 1))) {
                                int[] loc = findLocation(targetSlot, j, 0, null);
                                labelShown = true;

                                if (!alertPending) {
                                    paintLayer(74, loc[0] - bonusCount, (loc[1] - bonusTimer) + labelOffsetY);
                                }
                            }
                        }
                    }

                    break;
                default:
                    break;
            }

            // Once a stage has had at least one label held back, the pending alert is cleared, so
            // stages drawn after it and later frames paint their labels again.
            if (alertPending && labelShown) {
                alertPending = false;
                labelShown = false;
            }

        }
    }

}
