/*
 * A Canvas that runs loading, setup and in-game phases through small static handlers, each taking
 * an int event type. In runLoadPhase 0 initialises, 1 advances, 2 paints, and 4 and 5 set and
 * clear a busy pause. In onStateEvent 0 resets, 2 steps a timed state machine, and 5 forwards a
 * key. All state is static, so the handlers, label slots and HUD painters share the same dirty
 * flags, sprite tables and string cells. Resources are opened with ensureResource, read with
 * loadEntry or loadObject, and closed with resetResource, so reads must happen while the right
 * resource is open.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so any code that reaches the class shares one set of flags, timers and
 * sprites whatever the instance.
 */
public final class GameEngine extends Canvas implements Runnable {
    /**
     * Main game canvas.
     */
    static final int screenWidth;
    static final int screenHeight;
    static boolean loaded;
    static String titleText;
    static String subtitleText;
    static String hintText;
    /**
     * Load progress counter: the advance branch of runLoadPhase does work at steps 1–4 and 32,
     * increments it on every call, and moves to state 9 once it passes 60.
     */
    private static int loadStep;
    public static int frame;
    public static boolean musicOn;
    private static int idleFrames;
    private static EffectPool baseFont;
    public static EffectPool activeFont;
    private static StringBuffer logBuffer;
    public static String infoText;
    /**
     * Used only as the object index for the font's character map in load step 2.
     */
    private static int frameStep;
    public static int scrollOffset;
    static int coinCount;
    static final int itemCount;
    /**
     * Read at fixed slots such as 16, 39 and 48, which decide whether the handlers take optional
     * actions.
     */
    static boolean[] unlockedFlags;
    static boolean[] achievementFlags;
    static int[][] keyTimers;
    static String debugLabel;
    public static ListView currentMenu;
    static int comboCount;
    static int animTimer;
    static EffectPool currentFrame;
    public static boolean musicOn3;
    static boolean needsLayout;
    /**
     * Countdown for phase state 2, reduced by frameDelta on each type-2 event.
     */
    private static int phaseTimer;
    private static int phaseState;
    /**
     * Seven parallel label slots share this index; a slot is drawn only while its timer is
     * positive, and its x and y pass through roundShift before drawing.
     */
    static int[] labelTimers;
    static String[] labelTexts;
    static int[] labelXs;
    static int[] labelYs;
    static EffectPool[] sprites;
    static int menuCursor;
    static int bonusTimer;
    static int formatWidth;
    private static boolean dayTime;
    private static String[] storeNames;
    public static int currentLevel;
    public static int bestScore;
    private static boolean hasSavedState;
    static short[][][] mapData;
    static short[][] tileFlags;
    static String[][] textTable;
    private static boolean overlayDirty;
    static boolean dirtyFlag;
    static boolean hudDirty2;
    private static EffectPool[] menuSprites;
    static int pressedKey;
    static boolean buttonPressed;
    /**
     * Bit 1 requests an unclipped paint on the next setup paint event, which then clears it.
     */
    public static int pendingFlags;
    static boolean operatorEnabled;
    private static String operatorName;
    public static Graphics screenGraphics = null;
    static int frameDelta;
    private static int hudFlags;
    private static int[] levelData;
    private static int[] logShiftTable;
    private static int dataOffset;
    private static int[][] shadeTable;
    private static int dataIndex;

    /**
     * Type 2 walks the phase state machine: 0 goes to 1, 2 counts down and then goes to 3, and 3
     * clears slot 46 and returns to 1. State 1 has no case, so it stays put until resetPhase or
     * startScrolling changes it.
     */
    private static void onStateEvent(int type, int key) {
        if (type == 0) {
            phaseState = 0;
            phaseTimer = 0;
        }
        if (type == 2) {
            switch (phaseState) {
                case 0:
                    phaseState = 1;
                    break;
                case 2:
                    // The timer is tested before it is reduced. With 2250 and a frameDelta of 50,
                    // 46 calls bring it to -50, and the 47th call resets it and enters state 3.
                    if (phaseTimer >= 0) {
                        phaseTimer -= frameDelta;
                        break;
                    }
                    phaseTimer = 0;
                    phaseState = 3;
                    break;
                case 3:
                    phaseState = 1;
                    // Undoes the slot-46 state that showAlert sets, both through
                    // applyKeyStateDetailed and directly in achievementFlags, then marks both HUD
                    // layers for repaint.
                    applyKeyStateDetailed(46, false, false, 0);
                    achievementFlags[46] = false;
                    dirtyFlag = true;
                    hudDirty2 = true;
                    break;
            }
        }
        // A type-5 key is forwarded only when slot 48 is unlocked and ScreenManager is not already
        // active.
        if (type == 5) {
            if (unlockedFlags[48]) {
                if (!ScreenManager.isActive()) {
                    ScreenManager.onEvent(5, key);
                }
            }
        }
    }

    /**
     * Turns slot 46 on before writing the text into cell (81, 1); showNotice writes the same cell
     * without touching the slot.
     */
    static void showAlert(String text) {
        applyKeyStateDetailed(46, true, false, 0);
        SoundRegistry.setCellText(81, 1, text);
    }

    /**
     * Jumps straight to state 3, so the next type-2 event clears the alert without waiting for the
     * countdown.
     */
    static void resetPhase() {
        phaseState = 3;
        phaseTimer = 0;
    }

    static void showNotice(String text) {
        SoundRegistry.setCellText(81, 1, text);
    }

    /**
     * Arms the countdown that onStateEvent runs in state 2.
     */
    static void startScrolling() {
        phaseState = 2;
        phaseTimer = 2250;
    }

    /**
     * Type 0 marks the ScreenManager slot for coinCount's code, fills cell (78, 2) with
     * debugLabel, enables cell (78, 4), prepares the screen and increments the timer. Type 1
     * updates the screen, decrements the timer and raises three repaint flags.
     */
    private static void onPhaseEvent(int type, int key) {
        if (type == 0) {
            ScreenManager.setSlotState(ScreenManager.indexOfCode(coinCount), true);
            ScreenManager.markFlag4(ScreenManager.indexOfCode(coinCount));
            SoundRegistry.setCellText(78, 2, debugLabel);
            playSound(6, false);
            SoundRegistry.setCellEnabled(78, 4, true);
            PetGameScreens.prepareScreen();
            SoundRegistry.incrementTimer();
        }
        if (type == 1) {
            PetGameScreens.updateScreen();
            SoundRegistry.decrementTimer();
            musicOn3 = true;
            needsLayout = true;
            dirtyFlag = true;
        }
        if (type == 5) {
            // Key 4 re-registers keys only when slot 16 is already unlocked. Key 5 always unlocks
            // slot 16 first, so registration always follows. Key 3 adds a text note instead.
            switch (key) {
                case 4:
                    playSound(7, false);
                    ScreenManager.selectIndex(coinCount);
                    if (unlockedFlags[16]) {
                        PetRegistry.registerPrimaryKeys();
                    }
                    if (unlockedFlags[39]) {
                        SoundRegistry.setCellSelected(59, 18, true);
                        SoundRegistry.setCellSelected(59, 21, false);
                        SoundRegistry.setCellSelected(59, 24, false);
                    }
                    dirtyFlag = true;
                    break;
                case 5:
                    ScreenManager.selectIndex(coinCount);
                    applyKeyStateDetailed(16, true, false, 0);
                    PetRegistry.registerPrimaryKeys();
                    break;
                case 3:
                    addTextNote(getString(573), 28);
                    break;
            }
        }
    }

    /**
     * A row counts when column 1 equals tribeId and the record found from column 0 is maxed or
     * positive in category 1. An empty table gives 0.
     */
    public static int countUnitsOfType(int tribeId) {
        int count = 0;
        for (int i = 0; i < tileMapData.length; i++) {
            if ((PetRegistry.isMaxed(1, PetGameScreens.findRecordIndex(tileMapData[i][0])) ||
                    PetRegistry.hasPositive(1, PetGameScreens.findRecordIndex(tileMapData[i][0]))) &&
                    tileMapData[i][1] == tribeId) {
                count++;
            }
        }
        return count;
    }

    /**
     * Each row is read as column 0, a record id looked up through findRecordIndex, and column 1, a
     * tribe id.
     */
    public static byte[][] tileMapData;

    /**
     * Draws the active text labels with the base font.
     */
    static void drawLabels(Graphics g, int scrollX, int scrollY) {
        // Any live slot raises every dirty flag, so the layers beneath keep repainting while a
        // label is shown.
        for (int slot = 0; slot < 7; slot++) {
            if (labelTimers[slot] <= 0) {
                continue;
            }
            dirtyFlag = true;
            hudDirty2 = true;
            barsVisible = true;
            hudDirty = true;
            needsLayout = true;
            musicOn3 = true;
            overlayDirty = true;

            if (!ScreenManager.isActive()) {
                for (int line = 0; line < 12; line++)
                {
                    // -129 is ~128, so this clears bit 7 of each of the twelve entries in
                    // tileFlags[4]. It runs only when ScreenManager is inactive.
                    tileFlags[4][line] &= -129;
                }
            }
            baseFont.drawString(g, labelTexts[slot],
                    roundShift(labelXs[slot]),
                    roundShift(labelYs[slot]), 1);
        }
    }

    /**
     * Loads the entry's bytes into a new EffectPool. When skipCull is set and the state is
     * allowed, it prebuilds every palette and then frees the raw data.
     */
    public static EffectPool loadSprite(int spriteId, boolean skipCull) {
        byte[] sprData = loadEntry(spriteId);
        EffectPool sprite = null;
        while (sprite == null) {
            sprite = new EffectPool();
            sprite.load(sprData, 0);

            if (skipCull && PetRegistry.isAllowedState(spriteId)) {
                int frameCount = sprite.paletteCount;
                for (int i = 0; i < frameCount; i++) {
                    sprite.buildPalette(i, 0, -1, -1);
                }
                sprite.freeData();
            }
        }
        return sprite;
    }

    private void runLoadPhase(int what) {
        if (what == 0) {
            // Init clears busy and builds both splash sprites from resource "/11", entries 0 and
            // 1, freeing raw data once palette 0 is built.
            busy = false;
            menuSprites = new EffectPool[2];
            ensureResource("/11");
            for (int i = 0; i < menuSprites.length; i++) {
                menuSprites[i] = new EffectPool();
                menuSprites[i].load(loadEntry(i), 0);
                menuSprites[i].buildPalette(0, 0, -1, -1);
                menuSprites[i].freeData();
            }
            resetResource();
        }
        // Advancing is skipped while busy, which events 4 and 5 set and clear.
        if (what == 1 && !busy) {
            if (loadStep <= 60) {
                if (loadStep > 0) {
                }
            } else {
                PetGameScreens.changeState(9, false);
            }
            if (loadStep == 1) {
                ((MIDlet) GloftPSHF.instance).getAppProperty("URL-SUPPORT");
                buttonPressed = true;
                operatorName = ((MIDlet) GloftPSHF.instance).getAppProperty("URL-OPERATOR");
                // The operator feature is on unless the property is missing or equals "0", "NO" or
                // "DEL".
                operatorEnabled = operatorName != null
                        && !operatorName.equals("0")
                        && !operatorName.equals("NO")
                        && !operatorName.equals("DEL");
                dataOffset = 0;
                shadeTable = new int[18][];
                dataIndex = 0;
                // A failure while reading the tables or the version is swallowed, so infoText
                // holds whatever had been appended before it.
                try {
                    ensureResource("/1");
                    levelData = (int[]) loadObject(0);
                    logShiftTable = (int[]) loadObject(1);
                    resetResource();
                    logBuffer.append(((MIDlet) GloftPSHF.instance).getAppProperty("MIDlet-Version"));
                } catch (Exception e) {
                }
                infoText = logBuffer.toString();
                EffectPool.resetBuffers();
                EffectPool.setBuffer(0, 100);
                EffectPool.setBuffer(1, 100);
            } else if (loadStep == 2) {
                int result = 0;
                byte[] saveData;
                // Save layout as read: level at offset 4, the two sound flags as 1 or not at 8 and
                // 12, and formatWidth at 16. bestScore takes the saved level.
                if ((saveData = loadRecordWithDefault(
                        "" + storeNames[11],
                        "")) == null) {
                    result = 0;
                } else {
                    currentLevel = readInt(saveData, 4);
                    int savedScoreRes = readInt(saveData, 8);
                    int savedGen1 = readInt(saveData, 12);

                    SoundRegistry.setFlag(0, savedScoreRes == 1);
                    SoundRegistry.setFlag(1, savedGen1 == 1);

                    int savedGen2 = readInt(saveData, 16);
                    bestScore = currentLevel;
                    formatWidth = savedGen2;

                    result = 1;
                }

                hasSavedState = (boolean) (result != 0);
                if (!hasSavedState) {
                    // With no save, formatWidth starts from the device locale.
                    formatWidth = getLocaleLanguage();
                }
                int var8 = 0;

                if (formatWidth == 0) {
                    var8 = 1;
                }

                if (var8 == 0) {
                    formatWidth = 0;
                }
                // The font is built only on the first pass; later runs keep the existing
                // activeFont.
                if (activeFont == null) {
                    ensureResource("/2");
                    baseFont = buildSprite(0, -1, 0);
                    baseFont.setCharMap((short[]) loadObject(frameStep));
                    baseFont.setPalette(1);
                    resetResource();
                    activeFont = baseFont;
                    activeFont.setDrawMode(0);
                }

                SoundRegistry.loadScene(formatWidth);
            } else if (loadStep == 3) {
                // Opens "/5" for step 4, which closes it with resetResource, so steps 3 and 4 must
                // run in order.
                ensureResource("/5");
            } else if (loadStep == 4) {
                // Entries 0, 10 and 56 are the sprites that runSetupPhase later paints. Entry 10
                // never gets a palette set here.
                int[] rmsFieldsToLoad = new int[]{0, 10, 56};

                for (int i = 0; i < rmsFieldsToLoad.length; i++) {
                    sprites[rmsFieldsToLoad[i]] = new EffectPool();
                    sprites[rmsFieldsToLoad[i]].load(loadEntry(rmsFieldsToLoad[i]), 0);
                    if (PetRegistry.isAllowedState(rmsFieldsToLoad[i]) && rmsFieldsToLoad[i] != 10) {
                        if (PetGameScreens.needsPalette(rmsFieldsToLoad[i])) {
                            sprites[rmsFieldsToLoad[i]].setPalette(0);
                        }
                    }
                }
                resetResource();
            } else if (loadStep == 32) {
                SoundRegistry.loadAll();

                // Without a save, both sound flags are forced off after loadAll.
                if (!hasSavedState) {
                    SoundRegistry.setFlag(0, false);
                    SoundRegistry.setFlag(1, false);
                }
            }
            // Advances on every call, including the steps that do no work.
            loadStep++;
        }

        if (what == 2) {
            // Steps 31–60 show the second splash with its caption, and steps up to 30 show the
            // first. Each paints only while its enable flag is set and then clears the flag, so
            // each splash is drawn once per arming.
            if (loadStep <= 60 && loadStep > 30) {
                if (musicEnabled) {
                    screenGraphics.setColor(-117901064);
                    int width = screenWidth;
                    int height = screenHeight;
                    fillRectangle(screenGraphics, 0, 0, width, height);

                    menuSprites[1].paintFrame(screenGraphics, 0, 63, 62, 0, 0, 0);
                    SoundRegistry.drawAlignedText(screenGraphics, getString(104), 0, 125, screenWidth, 22, 1, 1, 0);

                }

                musicEnabled = false;
            } else {
                if (loadStep <= 30) {
                    if (animEnabled) {
                        screenGraphics.setColor(0);
                        int width = screenWidth;
                        int height = screenHeight;
                        fillRectangle(screenGraphics, 0, 0, width, height);

                        menuSprites[0].paintFrame(screenGraphics, 0, 63, 62, 0, 0, 0);
                    }

                    animEnabled = false;
                }
            }
        }

        if (what == 4) {
            busy = true;
        }

        if (what == 5) {
            busy = false;
        }
    }

    private void runSetupPhase(int event) {
        // Entry drops the splash sprites and resets counters. A saved game plays sound channel 2;
        // otherwise dayTime decides both sound flags. Bit 1 of pendingFlags is then set so the
        // first paint covers the whole screen.
        if (event == 0) {
            menuSprites[0] = null;
            menuSprites[1] = null;
            idleFrames = 0;

            menuCursor = 0;
            bonusTimer = 0;
            SoundRegistry.clearPending();

            if (hasSavedState) {
                playSoundChannel(2, 1, false);
            } else if (!dayTime) {
                SoundRegistry.setFlag(1, false);
                SoundRegistry.setFlag(0, false);
            } else {
                SoundRegistry.setFlag(1, true);
                SoundRegistry.setFlag(0, true);

                playSound(2, false);
                SoundRegistry.setFlag(1, true);
                SoundRegistry.setFlag(0, true);
            }
            playSound(2, false);
            pendingFlags |= 1;
        }

        // Key code 11 or 5 leaves for state 5.
        if (event == 1 && (pressedKey == 11 || pressedKey == 5)) {
            playSound(6, false);
            PetGameScreens.changeState(5, true);
        }

        if (event == 2) {
            // After the first full paint, redraws are clipped to the bottom quarter. For a height
            // of 320, that is y 240 with a height of 80.
            if ((pendingFlags & 1) != 0) {
                pendingFlags &= -2;
            } else {
                int y = screenHeight - (screenHeight >> 2);
                int width = screenWidth;
                int height = screenHeight >> 2;
                setClipArea(screenGraphics, 0, y, width, height);
            }
            sprites[10].paintFrame(screenGraphics, 0, 64, 85, 0, 0, 0);
            drawLabel(getString(688), 0, 9);

            // Bit 1024 of hudFlags adds sprite 56 at the position stored in mapData[0][14], offset
            // by 5 horizontally and 3 vertically.
            if ((hudFlags & 1024) != 0) {
                sprites[56].paintFrame(screenGraphics, 0,
                        mapData[0][14][2] + 5,
                        mapData[0][14][3] + 6 - 3, 0, 0, 0);
            }
        }

        if (event == 4) {
            GameState.onHide();
        }

        if (event == 5) {
            playSound(2, false);
        }
    }

    private static boolean busy;
    private static boolean animEnabled;
    private static boolean musicEnabled;

    static void clearPending() {
        // Delegates to PetRegistry.saveAll.
        PetRegistry.saveAll();
    }

    public static boolean hudDirty;
    public static boolean barsVisible;

    /**
     * Fills 18-pixel bars at the top and at screenHeight - 18, but only when ScreenManager is
     * active or barsVisible is set. It then always flags the HUD for redraw; drawBars paints the
     * same bars without setting those flags.
     */
    public static void drawHud() {
        screenGraphics.setColor(5633022);
        if (ScreenManager.isActive() || barsVisible) {
            int width = screenWidth;
            fillRectangle(screenGraphics, 0, 0, width, 18);
        }
        screenGraphics.setColor(16505247);
        if (ScreenManager.isActive() || barsVisible) {
            int y = screenHeight - 18;
            int width = screenWidth;
            fillRectangle(screenGraphics, 0, y, width, 18);
        }

        hudDirty = true;
        needsLayout = true;
        musicOn3 = true;
    }

    public static void drawBars() {
        screenGraphics.setColor(5633022);
        if (ScreenManager.isActive() || barsVisible) {
            int width = screenWidth;
            fillRectangle(screenGraphics, 0, 0, width, 18);
        }
        screenGraphics.setColor(16505247);
        if (ScreenManager.isActive() || barsVisible) {
            int y = screenHeight - 18;
            int width = screenWidth;
            fillRectangle(screenGraphics, 0, y, width, 18);
        }
    }
}
