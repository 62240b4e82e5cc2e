/*
 * Keeps per-layer tables of screen objects and animates, measures and draws them. Each layer is an
 * array of short slices in tileData, where field 0 picks the kind: 1 animated sprite, 2 text box,
 * 4 filled rectangle, 6 item, 7 clip, 403 masked reveal. levelEvents holds a parallel saved copy
 * that restoreObjects, applyPendingFlags and the masked reveal read. cellFlags holds per-object
 * state bits, and labelTable holds per-object text. A frame calls updateLayer to advance timers,
 * then drawLayer or drawLayerWithOffset, which save the clip, draw each slice through drawObject
 * and restore the clip if a clip object changed it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas {

    static final int CONFIG_VALUE = Config.VALUE;
    private static String statusText;
    private static String message;
    /**
     * Starts at -1 so no index counts as selected until one is assigned.
     */
    private static int selectedIndex = -1;
    private static Sprite currentPanel = null;
    /**
     * Font sprite that drawComplexSprite uses for labels; it keeps whatever value a previous item
     * set, so later items inherit it.
     */
    private static Sprite currentMenu = null;
    private static String pendingText = null;
    public static int gameMode = 0;
    
    /**
     * Field 0 of a slice is the object kind that drawObject switches on.
     */
    private static int getObjectType(int layer, int index) {
        return tileData[layer][index][0];
    }
    
    private static void clearLayer(int layer, boolean keep) {
        // Only the tables for the given layer are released; other layers keep their slices.
        if (tileData == null && levelEvents == null) {
        } else {
            if (tileData[layer] != null) {
                for (int i = 0; i < tileData[layer].length; i++) {
                    tileData[layer][i] = null;
                }
                tileData[layer] = null;
            }
            // cellFlags and labelTable for the layer are dropped only when the saved copy exists,
            // so they share its lifetime.
            if (levelEvents[layer] != null) {
                for (int i = 0; i < levelEvents[layer].length; i++) {
                    levelEvents[layer][i] = null;
                }
                levelEvents[layer] = null;
                cellFlags[layer] = null;
                labelTable[layer] = null;
            }
        }
    }
    
    /**
     * Runs over type-1 slices in either the live table or the saved copy; the saved copy must have
     * the same length as the live layer, because the loop bound comes from tileData.
     */
    private static void applyPendingFlags(int layer, boolean current) {
        for (int i = 0; i < tileData[layer].length; i++) {
            short[] slice = (current ? tileData[layer][i] : levelEvents[layer][i]);
            if (slice[0] == 1) {
                // A negative field 7 means no animation, so such slices are left untouched.
                int f = slice[7];
                if (f >= 0) {
                    // Converts the marker codes -3 and -2 in field 6 into mode bits 1024 and 512
                    // in field 7. Example: field 6 = -2 and field 7 = 5 give field 7 = 517 and
                    // field 6 = 0.
                    switch (slice[6]) {
                        case -3: {
                            f |= 1024;
                            break;
                        }
                        case -2: {
                            f |= 512;
                            break;
                        }
                    }
                    // Field 6 is reset to frame 0 whenever field 7 is non-negative, even when it
                    // held an ordinary frame number.
                    slice[6] = 0;
                    slice[7] = (short) f;
                }
            }
        }
    }
    
    /**
     * Copies the saved slice back into the live one, clears all cell bits and rebuilds the label
     * from a string index. Slices go from last to first, and each slice goes from the highest
     * copied field down to field 0.
     */
    private static void restoreObjects(int layer) {
        for (int i = (levelEvents[layer].length - 1); i >= 0; i--) {
            // The number of copied fields is 5 plus field 4, one fewer for type 1. Example: field
            // 4 = 3 on a type-1 slice gives j = 7, so fields 0 to 6 are copied.
            int j = 5 + levelEvents[layer][i][4];
            if (levelEvents[layer][i][0] == 1) {
                j--;
            }
            while (--j >= 0) {
                tileData[layer][i][j] = levelEvents[layer][i][j];
            }
            cellFlags[layer][i] = 0;
            // A text object (type 2) takes its string index from field 17, and an item (type 6)
            // takes it from field 11. A negative index, or any other type, leaves no label.
            if (tileData[layer][i][0] == 2 && tileData[layer][i][17] >= 0) {
                labelTable[layer][i] = getString(tileData[layer][i][17]);
            } else if (tileData[layer][i][0] == 6 && tileData[layer][i][11] >= 0) {
                labelTable[layer][i] = getString(tileData[layer][i][11]);
            } else {
                labelTable[layer][i] = null;
            }
        }
    }
    
    private static void restoreField(int layer, int index, int field) {
        tileData[layer][index][field] = levelEvents[layer][index][field];
    }
    
    private static void setField(int layer, int index, int field, int value) {
        tileData[layer][index][field] = (short) value;
    }
    
    private static void updateLayer(int layer) {
        // frameTicks is the elapsed time that every object in the layer adds to its timer.
        updateObjects(layer, frameTicks);
    }
    
    private static void updateObjects(int layer, int ticks) {
        for (int i = 0; i < tileData[layer].length; i++) {
            updateObject(layer, i, ticks);
        }
    }
    
    /**
     * Only type-1 objects animate. Field 11 stores the accumulated time and field 6 the current
     * frame. Both blocks below update those same two fields, the first using sprites and the
     * second using fonts.
     */
    private static void updateObject(int layer, int index, int ticks) {
        if (tileData[layer][index][0] == 1) {
            int flags = tileData[layer][index][7];
            // Bits 512 and 1024 of field 7 are mode bits, and the remaining bits name the
            // animation within the sprite.
            final int ANIM_MODE = (flags & 1536);
            int spriteIdx = (flags & ~1536);
            int currentFrame = tileData[layer][index][6];
            if (spriteIdx >= 0) {
                int objSpriteIdx = tileData[layer][index][5];
                Sprite sprite;
                if ((sprite = sprites[objSpriteIdx]) != null) {
                    int timeDelta = (tileData[layer][index][11] + ticks);
                    int frameCount = sprite.getFrameCount(spriteIdx);
                    // A frame advances once the accumulated time reaches its duration times
                    // bonusPoints, unless the mode is exactly 512, which holds the current frame.
                    // Example: duration 3, bonusPoints 2 and 4 ticks per call give timers 4 and
                    // then 8; at 8 the timer resets to 0 and the frame moves on, wrapping modulo
                    // frameCount.
                    if (timeDelta >= sprite.getFrameDuration(spriteIdx, currentFrame) * bonusPoints
                        && ANIM_MODE != 512) {
                        timeDelta = 0;
                        currentFrame = (currentFrame + 1) % frameCount;
                        tileData[layer][index][6] = (short) currentFrame;
                    }
                    tileData[layer][index][11] = (short) timeDelta;
                }
            }
        }
        if (tileData[layer][index][0] == 1) {
            int objSpriteIdx = tileData[layer][index][5];
            Sprite sprite = fonts[objSpriteIdx];
            int currentFrame = tileData[layer][index][6];
            int spriteIdx;
            if ((spriteIdx = tileData[layer][index][7]) >= 0 && sprite != null) {
                int timeDelta = tileData[layer][index][11] + ticks;
                // When either mode bit is set, the animation plays once: it advances only while
                // the frame is below the last one and never wraps back to 0.
                if ((spriteIdx & 1536) != 0) {
                    // -1537 equals ~1536, so this clears both mode bits, leaving the animation
                    // index.
                    spriteIdx &= -1537;
                    int frameCount = sprite.getFrameCount(spriteIdx);
                    if (currentFrame < frameCount - 1) {
                        if (timeDelta >= sprite.getFrameDuration(spriteIdx, currentFrame) * bonusPoints) {
                            timeDelta = 0;
                            currentFrame = (currentFrame + 1) % frameCount;
                            tileData[layer][index][6] = (short) currentFrame;
                        }
                    } else {
                        tileData[layer][index][11] = 1;
                    }
                } else {
                    int frameCount = sprite.getFrameCount(spriteIdx);
                    if (timeDelta >= sprite.getFrameDuration(spriteIdx, currentFrame) * bonusPoints) {
                        timeDelta = 0;
                        currentFrame = (currentFrame + 1) % frameCount;
                        tileData[layer][index][6] = (short) currentFrame;
                    }
                }
                tileData[layer][index][11] = (short) timeDelta;
            }
        }
    }
    
    private static void drawLayer(int layer) {
        drawLayerWithOffset(layer, 0, 0);
    }
    
    /**
     * Draws a layer by combining objects.
     */
    static void drawLayerWithOffset(int layer, int xOffset, int yOffset) {
        // These guards skip whole layers according to global flags and the game-over state; the
        // layer is not drawn at all, and the clip is not touched.
        if (layer == 30 && flags[1]) {
            return;
        }
        if (layer == 66
            && gameOverPending && idleTicks2 == 1) {
            return;
        }
        if (flags[33] && layer == 4) {
            return;
        }
        if (layer == 4 && gameOverPending) {
            return;
        }
        
        // Save the clip rectangle
        int x = getClipX(screenGraphics);
        int y = getClipY(screenGraphics);
        int w = getClipWidth(screenGraphics);
        int h = getClipHeight(screenGraphics);
        boolean clipChangedFlag = false;
        
        // Special handling for layers when they are in a state affected by various flags
        for (int i = 0; i < tileData[layer].length; i++) {
            // yOffset is the parameter itself, so the extra 40 applies from object 0 onward to
            // every later object in layer 37, not only to the first.
            if (flags[42] && cursorPos > 3
                && layer == 37 && i == 0) {
                yOffset += 40;
            }
            clipChangedFlag |= drawObject(layer, i, xOffset, yOffset);
        }
        // Restores the saved clip only when some clip object changed it. The masked reveal
        // restores its own clip and does not count here.
        if (clipChangedFlag) {
            setClip(screenGraphics, x, y, w, h);
        }
    }

    /**
     * Draws an object on the screen.
     */
    private static boolean drawObject(int layer, int index, int xOffset, int yOffset) {
        boolean clipChanged = false;
        switch (tileData[layer][index][0]) {
            case 1: {
                // Field 10 is the visibility switch set by setActive and setEnabled; a zero skips
                // the sprite.
                if (tileData[layer][index][10] != 0) {
                    drawSprite(screenGraphics, layer, index, xOffset, yOffset);
                }
                break;
            }
            case 2: {
                if (labelTable[layer][index] != null) {
                    // A text object needs both a label and a non-zero field 18, the switch set by
                    // setSpecial.
                    if (tileData[layer][index][18] != 0) {
                        drawTextAt(labelTable[layer][index], layer, index, xOffset,
                            yOffset);
                    }
                }
                break;
            }
            case 4: {
                Graphics g = screenGraphics;
                short[] obj = tileData[layer][index];
                int rx = obj[2] + xOffset;
                int ry = obj[3] + yOffset;
                short rw = obj[5];
                short rh = obj[6];
                // Fields 7 to 10 hold alpha, red, green and blue; each is masked to 0..255 before
                // being packed. Example: 128, 255, 0, 0 give 0x80FF0000.
                int red = obj[8] & 255;
                int green = obj[9] & 255;
                int blue = obj[10] & 255;
                int alpha = obj[7] & 255;
                int argb = alpha << 24 | red << 16 | green << 8 | blue;
                // Opaque rectangles use a plain fill, partial alpha uses the blended fill, and
                // alpha 0 draws nothing.
                if (alpha == 255) {
                    g.setColor(argb);
                    fillRect(g, rx, ry, rw, rh);
                    break;
                }
                if (alpha > 0) {
                    setAlphaColor(argb);
                    fillAlphaRect(g, rx, ry, rw, rh);
                }
                break;
            }
            case 6: {
                if (tileData[layer][index][10] != 0) {
                    drawItem(layer, index, xOffset, yOffset);
                }
                break;
            }
            case 7: {
                // Makes drawLayerWithOffset restore the saved clip after the layer.
                clipChanged = true;
                short rx = tileData[layer][index][2];
                short ry = tileData[layer][index][3];
                short rw = tileData[layer][index][5];
                short rh = tileData[layer][index][6];
                setClip(screenGraphics, rx, ry, rw, rh);
                break;
            }
            case 403: {
                int oldClipX = getClipX(screenGraphics);
                int oldClipY = getClipY(screenGraphics);
                int oldRight = oldClipX + getClipWidth(screenGraphics) - 1;
                int oldBottom = oldClipY + getClipHeight(screenGraphics) - 1;

                short[] slice = tileData[layer][index];

                short[] oldslice = levelEvents[layer][index];

                // chunkIds and clipRect are shared scratch arrays: the first saves the caller's
                // clip, the second holds the mask rectangle, so these calls must not nest.
                chunkIds[0] = getClipX(screenGraphics);
                chunkIds[1] = getClipY(screenGraphics);
                chunkIds[2] = getClipWidth(screenGraphics);
                chunkIds[3] = getClipHeight(screenGraphics);
                fonts[slice[5]].setZoom(slice[7]);
                // The position comes from the saved slice plus the offset, so repeated frames do
                // not add the offset up.
                slice[2] = (short) (oldslice[2] + xOffset);
                slice[3] = (short) (oldslice[3] + yOffset);

                short lastCnt = slice[15];
                short beginCnt = slice[14];
                short nowCnt = slice[16];

                short maskSpeed = slice[17];

                boolean inc = ((maskSpeed > 0));

                // The shift binds after the subtraction, giving progress as a fraction scaled by
                // 256. Example: begin 0, last 10, now 5 gives 1280 / 10 = 128. lastCnt must differ
                // from beginCnt, or the integer division throws.
                int scaledCount = (nowCnt - beginCnt << 8) / (lastCnt - beginCnt);
                // Field 10 picks the reveal axis: 0 scales the width from field 8, and 1 scales
                // the height from field 9.
                switch (slice[10]) {
                    case 0: {
                        int mkSize = fromFixed(scaledCount * slice[8]);
                        // A positive field 17 anchors the mask at the right edge, so it grows
                        // leftward; otherwise it is anchored at the left edge.
                        if (inc) {
                            clipRect[0] = slice[2] + slice[8] - mkSize;
                            clipRect[1] = slice[3];
                            clipRect[2] = mkSize;
                            clipRect[3] = slice[9];
                        } else {
                            clipRect[0] = slice[2];
                            clipRect[1] = slice[3];
                            clipRect[2] = mkSize;
                            clipRect[3] = slice[9];
                        }
                        break;
                    }
                    case 1: {
                        int mkSize = fromFixed(scaledCount * slice[9]);
                        // A positive field 17 anchors the mask at the bottom edge, so it grows
                        // upward; otherwise it is anchored at the top edge.
                        if (inc) {
                            clipRect[0] = slice[2];
                            clipRect[1] = slice[3] + slice[9] - mkSize;
                            clipRect[2] = slice[8];
                            clipRect[3] = mkSize;
                        } else {
                            clipRect[0] = slice[2];
                            clipRect[1] = slice[3];
                            clipRect[2] = slice[8];
                            clipRect[3] = mkSize;
                        }
                        break;
                    }
                }
                // The mask is skipped when it lies wholly outside the clip saved at entry, using
                // inclusive right and bottom edges.
                if (clipRect[0] + clipRect[2] - (1) < oldClipX
                    || clipRect[0] > oldRight
                    || clipRect[1] + clipRect[3] - (1) < oldClipY
                    || clipRect[1] > oldBottom) {
                    break;
                }
                int nw = clipRect[0];
                int nh = clipRect[1];
                int nw2 = clipRect[2];
                int nh2 = clipRect[3];
                setClip(screenGraphics, nw, nh, nw2, nh2); // mask
                fonts[slice[5]].drawFrame(screenGraphics, slice[6], slice[2],
                    slice[3], 0, 0, 0);
                // Puts back the clip saved in chunkIds, so the layer's clip restore does not
                // depend on this object.
                nw = chunkIds[0];
                nh = chunkIds[1];
                nw2 = chunkIds[2];
                nh2 = chunkIds[3];
                setClip(screenGraphics, nw, nh, nw2, nh2);

                break;
            }
        }
        return clipChanged;
    }

    static boolean isEnabled(int layer, int index) {
        if (tileData[layer][index][10] != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the same field 10 that setEnabled writes and that isEnabled and isFlagSet read.
     */
    static void setActive(int layer, int index, boolean active) {
        tileData[layer][index][10] = (short) (active ? 1 : 0);
    }

    private static void setAltFrame(int layer, int index, int frame) {
        // Field 8 is the frame that computeBounds and drawComplexSprite show while the locked bit
        // is set; drawSprite reads the same field as a zoom.
        tileData[layer][index][8] = (short) frame;
    }

    private static void setFrame(int layer, int index, int frame) {
        setField(layer, index, 6, frame);
    }

    private static void setDefaultFrame(int layer, int index, int frame) {
        setField(layer, index, 8, frame);
    }

    private static int getAltFrame(int layer, int index) {
        return tileData[layer][index][8];
    }

    private static boolean isFlagSet(int layer, int index) {
        if (tileData[layer][index][10] != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void setText(int layer, int index, String text) {
        labelTable[layer][index] = text;
    }

    private static void setEnabled(int layer, int index, boolean enabled) {
        tileData[layer][index][10] = (short) (enabled ? 1 : 0);
    }

    /**
     * Bit 1 of the cell flags selects the locked frame (field 8) and the locked zoom (field 9) in
     * bounds and item drawing.
     */
    private static void setLocked(int layer, int index, boolean locked) {
        if (locked) {
            cellFlags[layer][index] |= 1;
        } else {
            cellFlags[layer][index] &= ~1;
        }
    }

    private static void setShown(int layer, int index, boolean visible) {
        setHidden(layer, index, !visible);
    }

    /**
     * Bit 4 is cleared when hidden is true and set otherwise, so setShown(true) sets it.
     */
    private static void setHidden(int layer, int index, boolean hidden) {
        if (hidden) {
            cellFlags[layer][index] &= ~4;
        } else {
            cellFlags[layer][index] |= 4;
        }
    }

    /**
     * Reports whether bit 4 is set, the bit that computeBounds and drawComplexSprite treat as
     * their hidden case and the one setShown(true) sets.
     */
    private static boolean isHidden(int layer, int index) {
        if ((cellFlags[layer][index] & 4) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSpecialActive() {
        // Reads field 18 of object 3 in layer 7, the switch that setSpecial writes.
        if (tileData[7][3][18] != 0) {
            return true;
        } else {
            return false;
        }
    }

    static void setSpecial(int layer, int index, boolean special) {
        tileData[layer][index][18] = (short) (special ? 1 : 0);
    }

    /**
     * Bounds at the object's own position plus the offset.
     */
    private static void collectBounds(int[] buf, int layer, int index, int xOffset, int yOffset) {
        short[] obj = tileData[layer][index];
        computeBounds(buf, layer, index, obj[2] + xOffset, obj[3]
            + yOffset);
    }

    static void collectBoundsAt(int[] buf, int layer, int index) {
        // Passes a zero position, so the sprite reports the frame's bounds relative to the origin.
        computeBounds(buf, layer, index, 0, 0);
    }

    /**
     * Fills buf with the frame's bounds. If the sprite slot is empty, buf is left unchanged.
     */
    private static void computeBounds(int[] buf, int layer, int index, int xOffset, int yOffset) {
        boolean locked = (cellFlags[layer][index] & 1) != 0;
        boolean hidden = (cellFlags[layer][index] & 4) != 0;
        short[] obj = tileData[layer][index];
        int spriteIndex = obj[5];
        Sprite sprite;
        if ((sprite = sprites[spriteIndex]) == null) {
            return;
        }
        int frame;
        if (hidden) {
            // With bit 4 set, field 12 is used unless it is -1, in which case field 6 is used;
            // otherwise the locked bit picks field 8 over field 6.
            frame = (obj[12] != ((short) -1)) ? (int) obj[12] : (int) obj[6];
        } else {
            frame = locked ? (int) obj[8] : (int) obj[6];
        }
        sprite.getFrameBounds(buf, frame, xOffset, yOffset);
    }

    private static void setLabel(int layer, int index, String text) {
        labelTable[layer][index] = text;
    }

    private static void collectHudBounds(int[] buf, int layer, int index) {
        // Always reads layer 33, whatever layer argument is passed.
        short[] obj = tileData[33][index];
        int spriteIndex = obj[5];
        int frame = obj[6];
        int flags = obj[7];
        Sprite sprite;
        if ((sprite = sprites[spriteIndex]) == null) {
            return;
        }
        // A non-negative field 7 is measured as an animation frame with the mode bits removed; a
        // negative one as a plain frame.
        if (flags >= 0) {
            sprite.getAnimFrameBounds(buf, flags & -1537, frame, obj[2], obj[3]);
        } else {
            sprite.getFrameBounds(buf, frame, obj[2], obj[3]);
        }
    }

    private static int getSpriteIndex(int layer, int index) {
        // A stored -1 means no animation and is returned as is; other values lose the mode bits.
        int spriteIndex = tileData[layer][index][7];
        if (spriteIndex == -1) {
            return -1;
        } else {
            spriteIndex &= -1537;
            return spriteIndex;
        }
    }

    static void drawHudRow(int index) {
        // HUD rows live in layer 80 and are drawn with no offset.
        drawSprite(screenGraphics, 80, index, 0, 0);
    }

    /**
     * Draw a sprite for a certain layer
     */
    private static void drawSprite(Graphics g, int layer, int index, int xOffset, int yOffset) {
        short[] obj = tileData[layer][index];
        // Cell bit 8 turns on effect 9 and bit 16 turns on effect 12 with parameter 64 for this
        // draw only; the effects are switched off again in reverse order after drawing.
        boolean shaded = (cellFlags[layer][index] & 8) != 0;
        boolean outlined = (cellFlags[layer][index] & 16) != 0;
        int spriteIndex = obj[5];
        int frame = obj[6];
        int flags = obj[7];
        Sprite sprite;
        if ((sprite = sprites[spriteIndex]) == null) {
            return;
        }
        int lastZoom = 0;
        // In sprite objects, field 8 is a zoom. The sprite's previous zoom is restored afterwards,
        // because sprite instances are shared across objects.
        if (obj[8] > 0) {
            lastZoom = sprite.getZoom();
            sprite.setZoom(obj[8]);
        }
        if (shaded) {
            enableEffect(9);
        }
        if (outlined) {
            enableEffect(12);
            effectParams[12][1] = 64;
        }
        // A negative field 7 draws a single frame; otherwise it draws a frame of the animation
        // named by field 7 without its mode bits.
        if (flags < 0) {
            sprite.drawFrame(g, frame, obj[2] + xOffset,
                obj[3] + yOffset, 0, 0, 0);
        } else {
            int spriteIndex2 = flags & ~1536;
            sprite.drawAnimFrame(g, spriteIndex2, frame,
                obj[2] + xOffset, obj[3] + yOffset, 0, 0, 0);
        }
        if (outlined) {
            disableEffect(12);
        }
        if (shaded) {
            disableEffect(9);
        }
        if (obj[8] > 0) {
            sprite.setZoom(lastZoom);
        }
    }

    private static void drawItem(int layer, int index, int xOffset, int yOffset) {
        drawComplexSprite(screenGraphics, layer, index, xOffset, yOffset);
    }

    /**
     * Draws a complex sprite for a certain layer with highlights.
     */
    private static void drawComplexSprite(Graphics g, int layer, int index, int xOffset, int yOffset) {
        short[] obj = tileData[layer][index];
        boolean locked = (cellFlags[layer][index] & 1) != 0;
        boolean usePortrait = (cellFlags[layer][index] & 32) != 0;
        boolean hidden = (cellFlags[layer][index] & 4) != 0;
        boolean shaded = (cellFlags[layer][index] & 8) != 0;
        boolean outlined = (cellFlags[layer][index] & 16) != 0;
        short spriteIndex = obj[5];
        // Zoom comes from field 9 when locked and field 7 otherwise; the hidden state overrides
        // both with field 13.
        short scale = (short) (locked ? obj[9] : obj[7]);
        if (hidden) {
            scale = obj[13];
        }
        // The frame follows the same priority as computeBounds, so bounds and drawing agree.
        short frame = (hidden ? obj[12] != ((short) -1) ? obj[12] : obj[6] : locked ? obj[8] : obj[6]);
        Sprite sprite;
        if ((sprite = sprites[spriteIndex]) == null) {
            return;
        }
        int lastZoom = 0;
        if (scale > 0) {
            lastZoom = sprite.getZoom();
            sprite.setZoom(scale);
        }
        if (shaded) {
            enableEffect(9);
        }
        if (outlined) {
            enableEffect(12);
            effectParams[12][1] = 64;
        }
        sprite.drawFrame(g, frame, obj[2] + xOffset, obj[3] + yOffset, 0, 0, 0);

        if (scale > 0) {
            sprite.setZoom(lastZoom);
        }
        // An overlay sprite from field 18 is drawn when field 25 is 0, or when field 25 is 1, the
        // item is locked and it has no locked frame in field 26. It uses field 21 or 20 as zoom
        // and fields 22 and 23 as its offset.
        if (obj[18] >= 0 && sprites[obj[18]] != null && (obj[25] == 0
            || (obj[25] == 1 && locked && obj[26] < 0))) {
            scale = (short) (locked ? obj[21] : obj[20]);
            Sprite overlay = sprites[obj[18]];
            lastZoom = overlay.getZoom();
            overlay.setZoom(scale);
            overlay.drawFrame(g, obj[19], obj[2] + xOffset + obj[22],
                obj[3] + yOffset + obj[23], 0, 0, 0);
            overlay.setZoom(lastZoom);
        }
        // Locked items with a locked frame in field 26 draw it on top of the base sprite, with
        // field 27 as zoom when positive.
        if (obj[26] >= 0 && locked) {
            if ((scale = obj[27]) > 0) {
                lastZoom = sprite.getZoom();
                sprite.setZoom(scale);
            }
            sprite.drawFrame(g, obj[26], obj[2] + xOffset, obj[3] + yOffset, 0, 0, 0);

            if (scale > 0) {
                sprite.setZoom(lastZoom);
            }
        }
        if (labelTable[layer][index] != null) {
            currentText = labelTable[layer][index];
            // Field 14 = 2 switches the label font to currentPanel at zoom 0. The switch persists
            // for later items that do not ask for it.
            if (obj[14] == 2) {
                currentMenu = currentPanel;
                currentMenu.setZoom(0);
            }
            int zoomW = obj[17];
            lastZoom = 0;
            if (zoomW > 0) {
                lastZoom = currentMenu.getZoom();
                currentMenu.setZoom(zoomW);
            }
            // Field 24 = 1 wraps the text to a width of 320 before drawing; otherwise it is drawn
            // on one line. Either way it sits at the item position plus fields 15 and 16.
            if (obj[24] == 1) {
                short[] dims = currentMenu.wrapText(currentText,
                    320, false);
                currentMenu.drawWrappedText(g, currentText, dims, obj[2] + xOffset
                        + obj[15], obj[3] + yOffset + obj[16], 0, -1, 3, -1,
                    false);
            } else {
                currentMenu.drawString(g, currentText, obj[2] + xOffset
                    + obj[15], obj[3] + yOffset + obj[16], 3);
            }
            if (zoomW > 0) {
                currentMenu.setZoom(lastZoom);
            }
        }
        if (outlined) {
            disableEffect(12);
        }
        if (shaded) {
            disableEffect(9);
        }
        if (usePortrait) {
            ((Image) null).getHeight();
            Overlay.release();
        }
    }

    static void drawText(String msg, int layer, int index) {
        drawTextAt(msg, layer, index, 0, 0);
    }

    /**
     * A null message draws nothing. Otherwise the box uses the slice's position plus the offset,
     * fields 5 and 6 as its size, and fields 10, 9 and 12 as further parameters.
     */
    static void drawTextAt(String msg, int layer, int index, int xOffset, int yOffset) {
        if (msg == null) {
            return;
        }
        final Graphics g = screenGraphics;
        short[] obj = tileData[layer][index];
        drawTextBox(g, msg, obj[2] + xOffset, obj[3] + yOffset,
            obj[5], obj[6], obj[10], obj[9], obj[12]);
    }

    private static String[] commandArgs;
    private static int[] counters2 = new int[20];
    private static int[][][] cardRules;
    private static int[][][] borderTiles;
    private static int[][][][] cellLayers;

    static boolean[] flags = null;
    private static int[][] valueGrid = null;
    private static Cursor2 cursor;
    private static boolean active = false;
    private static boolean dirty = false;
    private static boolean mediaInfiniteLoop;

    private static long lastSaveTime = 0L;

    // Persists the flag as a single byte in the "is_tut" record store
    private static void saveFlag(boolean on) {
        RecordStore rs = null;
        byte[] rec = new byte[1];
        if (on) {
            rec[0] = 0;
        } else {
            rec[0] = 1;
        }
        try {
            rs = RecordStore.openRecordStore("is_tut", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(rec, 0, rec.length);
            }
            rs.setRecord(1, rec, 0, rec.length);
            rs.closeRecordStore();
        } catch (Exception e1) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
    }

    private static byte[][] petRecords;

    /**
     * Sprite slots indexed by field 5 of a slice; empty slots make the draw and bounds methods
     * return without doing anything.
     */
    static Sprite[] sprites = new Sprite[57];
    private static short[][] animTables;

    static int alignMode = 0;

    private static boolean[] buttonStates;

    /**
     * Live object slices indexed by layer and then by object; the draw, update and setter methods
     * assume the layer is allocated.
     */
    static short[][][] tileData;
    /**
     * Saved slices parallel to tileData, used to restore objects and as the base position of
     * masked reveals.
     */
    private static short[][][] levelEvents;
    /**
     * Per-object state bits: 1 locked, 4 hidden case, 8 shaded, 16 outlined, 32 portrait.
     */
    private static short[][] cellFlags;
    private static String[][] labelTable;

    public static Sprite[] fonts;

    /**
     * Multiplies every frame duration in updateObject, so larger values slow all animations.
     */
    private static int bonusPoints;

    public static int[] clipRect;
    private static int[] chunkIds;
    private static String currentText;
    private static byte[][] commandBytes;

    private static boolean gameOverPending;

    private static int idleTicks2;

    private static int cursorPos;

}
