/*
 * A canvas-based game engine that keeps its state in static fields and draws each frame through
 * them. drawHud2 composes the frame: a background object pass, the top and bottom bars, the scene,
 * then foreground objects and entity layers. paintLayer, drawItemOn and copyItemFrame draw layers
 * and items from mapData entries and tileFlags bits. Three menu handlers share one action
 * protocol: 0 sets up, 1 handles pressedKey, 2 paints, and 3 or 5 resume. Sound requests go
 * through roomTemplates and a channel table, and saved data is written to a RecordStore as a
 * single record.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends Canvas implements Runnable {

    static final int screenWidth;
    static final int screenHeight;
    static String gameTitle;
    private static int defaultIndex;
    public static boolean musicOn;
    public static boolean musicOn2;
    private static StringBuffer textBuffer;
    public static int gameMode;
    static int coinCount;
    static final int[] keyCodes;
    static final int itemCount;
    static boolean[] unlockedFlags;
    static boolean[] achievementFlags;
    static int[] counters;
    static String[] labelNames;
    public static Level currentLevel;
    public static int dialogChoice;
    public static boolean[] itemEnabled;
    static int[][][] mapTiles;
    static int[][][][] mapLayers;
    static Tilemap tilemap;
    public static boolean paused2;
    static boolean needsLayout;
    static boolean overlayLocked;
    static boolean cheatMode;
    static Sprite[] sprites;
    private static int delayTimer;
    public static boolean barsVisible;
    private static boolean soundDirty;
    private static boolean netReady;
    private static int levelIndex2;
    private static int lastAnimFrame;
    private static int stageIndex2;
    private static int lastTickFrame;
    static int bonusCount;
    static int bonusTimer;
    /**
     * Rows are read as {sound id, category flag, priority}. A flag of 1 gates the sound on
     * soundEnabled[1] and any other value on soundEnabled[0]; the priority column is compared when
     * a channel is already busy.
     */
    static final int[][] roomTemplates;
    public static boolean[] soundEnabled;
    /**
     * channelSound and channelBusy are indexed by slot, and playSoundChannel only ever examines
     * slot 0.
     */
    public static int[] channelSound;
    public static boolean[] channelBusy;
    private static boolean dayTime;
    private static String[] categoryNames;
    private static byte[] keyBindings;
    private static int recordSize;
    public static boolean exitRequested;
    private static RecordStore recordStore;
    private static byte[] appVersionBytes;
    /**
     * Items are indexed per layer. Columns used here: 0 type, 2 and 3 position, 5 sprite index, 6
     * frame, 7 transform (negative means none), 8 alt frame or palette, 11 text id, 12 override
     * frame (-1 means unset).
     */
    static short[][][] mapData;
    static short[][][] frameDataOwn;
    /**
     * Bits per item: 1 alt frame, 4 override frame, 8 dimmed, 0x10 tinted, 0x40 draw once, 0x80
     * already drawn.
     */
    static short[][] tileFlags;
    static String[][] tileLabels;
    public static int cursorX2;
    public static int cursorY2;
    static int currentSubStage;
    static boolean debugOverlay;
    static boolean hudVisible;
    private static boolean drawBars;
    static boolean dirtyFlag;
    static int shakeTimer;
    static int bonusStage;
    static boolean alertPending;
    static boolean bonusActive;
    static int bonusMode;
    private static Sprite[] menuSprites;
    static int pressedKey;
    static int menuState;
    static int centerY;
    static boolean optionsDirty;
    static boolean levelDirty;
    public static int pendingFlags;
    /**
     * Every drawing method here draws through this target, so it must be set before drawHud2 or
     * paintLayer runs.
     */
    public static Graphics graphics = null;
    private static int[][] shadeTable;

    /**
     * Draws one frame in a fixed order. The background object pass runs, then the top and bottom
     * bars are filled, then the scene is drawn, then foreground objects and entity layers are
     * drawn in an order that depends on shakeTimer.
     */
    public static void drawHud2() {
        // While ScreenManager is inactive, the background pass is skipped unless something marked
        // the frame dirty, a shake is running, or bonusStage is 1. When ScreenManager is active
        // the pass always runs.
        if (!ScreenManager.isActive()) {
            if (dirtyFlag
                    || shakeTimer != 0 || bonusStage == 1
                    ) {
                drawLevelObjects(true);
            }
        } else {
            drawLevelObjects(true);
        }
        GameEngine.graphics.setColor(5633022);
        // The 18-pixel top bar is drawn only while needsLayout is pending. paintLayer clears
        // needsLayout once layer 4 has been drawn, so the bar is drawn for that one frame.
        if ((ScreenManager.isActive()
                || barsVisible && drawBars) && needsLayout) {
            fillRectangle(GameEngine.graphics, 0, 0, screenWidth, 18);
        }
        GameEngine.graphics.setColor(16505247);
        // The bottom bar is tied to paused2 in the same way, and paintLayer clears paused2 after
        // drawing layer 3.
        if ((ScreenManager.isActive()
                || barsVisible && drawBars) && paused2) {
            fillRectangle(GameEngine.graphics, 0, GameEngine.screenHeight - 18, screenWidth, 18);
        }
        if (SoundRegistry.isActive(4, 7)
                && shakeTimer != 0) {
            // The bottom bar is repainted when the shaken element reaches into it. For example,
            // with screenHeight 160 the bar starts at 142, so centerY 115 gives 145, which is at
            // least 142, and the bar is refilled before cell 4,7 has its bounds reset.
            if (shakeTimer != 0
                    && centerY + 30 >= GameEngine.screenHeight - 18) {
                GameEngine.graphics.setColor(16505247);
                fillRectangle(GameEngine.graphics, 0, GameEngine.screenHeight - 18, screenWidth, 18);
            }
            SoundRegistry.setCellBounds(4, 7, 0, 0);
        }
        // drawBars only lasts one frame; the barsVisible path needs it set again before the next
        // call.
        drawBars = false;
        SoundRegistry.drawScene(GameEngine.graphics, 0);
        // For shake values 2 to 5, entity layers update first and are skipped while alertPending
        // is set, then foreground objects are drawn over them. For any other value, objects are
        // drawn first and entities always update after.
        if (shakeTimer != 5 && shakeTimer != 4 && shakeTimer != 3) {
            if (shakeTimer == 2) {
                if (!alertPending) {
                    Entity.updateAllLayers();
                }
                drawLevelObjects(false);
            } else {
                drawLevelObjects(false);
                Entity.updateAllLayers();
            }
        } else {
            if (!alertPending) {
                Entity.updateAllLayers();
            }
            drawLevelObjects(false);
        }
    }

    /**
     * Drops every row whose first element is the -1 marker and keeps the order of the rest. For
     * example, rows {5,..},{-1,..},{7,..} become two rows. The input array itself is returned when
     * nothing is removed. Output width comes from row 0, so no kept row may be longer than row 0.
     */
    private static short[][] compactRows(short[][] array) {
        int emptyCount = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i][0] == -1) {
                emptyCount++;
            }
        }
        if (emptyCount > 0) {
            short[][] result = new short[array.length - emptyCount][array[0].length];
            int newIndex = 0;
            for (int i = 0; i < array.length; i++) {
                if (array[i][0] != -1) {
                    int newColIndex = 0;
                    for (int j = 0; j < array[i].length; j++) {
                        result[newIndex][newColIndex] = array[i][j];
                        newColIndex++;
                    }
                    newIndex++;
                }
            }
            return result;
        }
        return array;
    }

    /**
     * Byte version of the same compaction, with -1 again marking a row to drop.
     */
    private static byte[][] compactRows(byte[][] array) {
        int emptyCount = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i][0] == -1) {
                emptyCount++;
            }
        }
        if (emptyCount > 0) {
            byte[][] result = new byte[array.length - emptyCount][array[0].length];
            int newIndex = 0;
            for (int i = 0; i < array.length; i++) {
                if (array[i][0] != -1) {
                    int newColIndex = 0;
                    for (int j = 0; j < array[i].length; j++) {
                        result[newIndex][newColIndex] = array[i][j];
                        newColIndex++;
                    }
                    newIndex++;
                }
            }
            return result;
        }
        return array;
    }

    /**
     * Drives the two-choice sound prompt on layer 27, where cell 4 maps to menuState 0 and cell 5
     * to menuState 1. Setup selects cell 5 first. Action 2 repaints the whole layer only after
     * setup and otherwise redraws just the two choice cells when the selection moved.
     */
    private static void updateSoundMenu(int action) {
        if (action == 0) {
            soundDirty = true;
            menuSprites[0] = null;
            menuSprites[1] = null;
            SoundRegistry.restoreLevel(27);
            SoundRegistry.selectCell(27, 3);
            addRecord(2, 0, -1, -1);
            addRecord(1, 0, -1, -1);
            SoundRegistry.layoutPages();
            menuState = 1;
            SoundRegistry.setCellSelected(27, 5, true);
        }
        if (action == 1) {
            // Keys 1 or 8 move the highlight to cell 4, and keys 2 or 14 move it to cell 5.
            // netReady asks the next paint to redraw both cells.
            if (pressedKey == 1 || pressedKey == 8) {
                SoundRegistry.setCellSelected(27, 5, false);
                menuState = 0;
                SoundRegistry.setCellSelected(27, 4, true);
                netReady = true;
            }
            if (pressedKey == 2 || pressedKey == 14) {
                SoundRegistry.setCellSelected(27, 4, false);
                menuState = 1;
                SoundRegistry.setCellSelected(27, 5, true);
                netReady = true;
            }
            // Confirming the choice in cell 4 turns both sound categories and dayTime off, and
            // cell 5 turns them on. Either way scene 3 is queued with delayTimer 5, and menuState
            // becomes -1 so neither cell counts as chosen.
            if (pressedKey == 5 || pressedKey == 11) {
                if (menuState == 0) {
                    // The chained assignment gives soundEnabled[1], soundEnabled[0] and dayTime
                    // the same value.
                    GameEngine.soundEnabled[1] = GameEngine.soundEnabled[0] = dayTime = false;
                    PetGameScreens.setPendingScene(3, false);
                    delayTimer = 5;
                } else {
                    GameEngine.soundEnabled[1] = GameEngine.soundEnabled[0] = dayTime = true;
                    PetGameScreens.setPendingScene(3, false);
                    delayTimer = 5;
                }
                menuState = -1;
            }
        }
        // On resume, a highlight left on cell 4 is moved back to cell 5 so the two stay in step
        // with menuState 1.
        if (action == 5) {
            if (SoundRegistry.isActive(27, 4)) {
                menuState = 1;
                SoundRegistry.setCellSelected(27, 4, false);
                SoundRegistry.setCellSelected(27, 5, true);
            }
        }
        if (action == 2) {
            if (soundDirty) {
                paintLayer(27, 0, 0);
            }
            soundDirty = false;
            if (netReady) {
                SoundRegistry.applyCell(27, 4, 0, 0);
                SoundRegistry.applyCell(27, 5, 0, 0);
            }
            netReady = false;
        }
    }

    /**
     * Level browser on layer 28 that cycles levelIndex2 through 0 to 30. Setup remembers
     * defaultIndex as the screen to return to.
     */
    private static void updateLevelSelect(int action) {
        int i;
        if (action == 0) {
            cursorX2 = 0;
            cursorY2 = 0;
            levelIndex2 = 0;
            debugOverlay = true;
            lastAnimFrame = defaultIndex;
            SoundRegistry.restoreLevel(28);
            SoundRegistry.setCellFlag(28, 10, true);
            SoundRegistry.setCellText(28, 3, getString(9));
            PetGameScreens.drawPetLabel(levelIndex2);
            SoundRegistry.pollTicks(1);
        }
        if (action == 1) {
            i = -1;
            // Keys 3 or 12 map to 7, which steps back. Keys 4 or 10 map to 8, which falls into the
            // default case and steps forward. Key 18 maps to 9, which leaves.
            switch (pressedKey) {
                case 3:
                case 12:
                    SoundRegistry.setCellSelected(12, 8, false);
                    i = 7;
                    SoundRegistry.setCellSelected(12, 7, true);
                    debugOverlay = true;
                    break;
                case 4:
                case 10:
                    SoundRegistry.setCellSelected(12, 7, false);
                    i = 8;
                    SoundRegistry.setCellSelected(12, 8, true);
                    debugOverlay = true;
                    break;
                case 18:
                    menuState = 0;
                    i = 9;
                    break;
            }
            if (i != -1) {
                switch (i) {
                    default:
                        cursorX2 = 0;
                        cursorY2 = 0;
                        // Stepping forward wraps 30 to 0.
                        levelIndex2 = (levelIndex2 + 1) % 31;
                        playSound(6, false);
                        PetGameScreens.drawPetLabel(levelIndex2);
                        break;
                    case 7:
                        cursorX2 = 0;
                        cursorY2 = 0;
                        // Adding 30 modulo 31 steps back one without going negative, so 0 wraps to
                        // 30.
                        levelIndex2 = (levelIndex2 + 30) % 31;
                        playSound(6, false);
                        PetGameScreens.drawPetLabel(levelIndex2);
                        break;
                    case 9:
                        playSound(7, false);
                        // Leaving returns to the screen captured at setup and enters state 2.
                        ScreenManager.startTransition(lastAnimFrame, true, false);
                        SoundRegistry.enterState(2);
                        break;
                }
            }
            if (isKeyHeld(256)) {
                playSound(7, false);
                ScreenManager.startTransition(lastAnimFrame, true, false);
            }
            if (isKeyHeld(128)) {
                SoundRegistry.updateFrame();
                ScreenManager.startTransition(lastAnimFrame, true, false);
                playSound(6, false);
            }
        }
        if (action == 2) {
            // The layer is repainted only after input or setup set debugOverlay, or when
            // optionsDirty is set, and the flag is cleared so idle frames draw nothing.
            if (debugOverlay
                    || optionsDirty) {
                paintLayer(28, 0, 0);
            }
            debugOverlay = false;
        }
        if (action == 3) {
            debugOverlay = true;
            hudVisible = true;
        }
    }

    /**
     * Stage browser that mirrors the level browser but cycles stageIndex2 through 0 to 31. Setup
     * stops all sounds and starts sound 0 looping, and action 5 restarts that loop.
     */
    private static void updateStageSelect(int action) {
        int i;
        if (action == 0) {
            cursorX2 = 0;
            cursorY2 = 0;
            stageIndex2 = 0;
            debugOverlay = true;
            lastTickFrame = defaultIndex;
            SoundRegistry.restoreLevel(28);
            SoundRegistry.setCellText(28, 3, getString(10));
            PetGameScreens.drawStageLabel(stageIndex2);
            SoundRegistry.pollTicks(1);
            SoundPlayer.stopAll();
            playSound(0, true);
        }
        if (action == 1) {
            i = -1;
            switch (pressedKey) {
                case 3:
                case 12:
                    debugOverlay = true;
                    SoundRegistry.setCellSelected(12, 8, false);
                    i = 7;
                    SoundRegistry.setCellSelected(12, 7, true);
                    break;
                case 4:
                case 10:
                    debugOverlay = true;
                    SoundRegistry.setCellSelected(12, 7, false);
                    i = 8;
                    SoundRegistry.setCellSelected(12, 8, true);
                    break;
                case 18:
                    menuState = 0;
                    i = 9;
                    break;
            }
            if (i != -1) {
                switch (i) {
                    default:
                        SoundRegistry.resetSelection();
                        // Steps forward with a wrap from 31 to 0. resetSelection runs before the
                        // label for the new stage is drawn.
                        stageIndex2 = (stageIndex2 + 1) % 32;
                        playSound(6, false);
                        PetGameScreens.drawStageLabel(stageIndex2);
                        break;
                    case 7:
                        SoundRegistry.resetSelection();
                        // Adding 31 modulo 32 steps back one, so 0 wraps to 31.
                        stageIndex2 = (stageIndex2 + 31) % 32;
                        playSound(6, false);
                        PetGameScreens.drawStageLabel(stageIndex2);
                        break;
                    case 9:
                        playSound(7, false);
                        ScreenManager.startTransition(lastTickFrame, true, false);
                        SoundRegistry.enterState(0);
                        // playSoundChannel returns at once for id -1, so this call queues nothing.
                        playSound(-1, false);
                        break;
                }
            }
            if (isKeyHeld(256)) {
                ScreenManager.startTransition(lastTickFrame, true, false);
                playSound(-1, false);
            }
            if (isKeyHeld(128)) {
                SoundRegistry.updateFrame();
                ScreenManager.startTransition(lastTickFrame, true, false);
                playSound(-1, false);
            }
        }
        if (action == 2) {
            if (debugOverlay
                    || levelDirty) {
                paintLayer(28, 0, 0);
            }
            debugOverlay = false;
        }
        if (action == 3) {
            SoundRegistry.pollTicks(1);
        }
        if (action == 5) {
            SoundRegistry.pollTicks(1);
            playSound(0, true);
        }
    }

    /**
     * The view origin is kept in bonusCount (x) and bonusTimer (y).
     */
    static int getViewX() {
        return bonusCount;
    }

    static int getViewY() {
        return bonusTimer;
    }

    /**
     * Tests a point against a 128 by 160 window at the view origin, with both edges inclusive. For
     * example, with the origin at (10, 20), x may be 10 to 138 and y may be 20 to 180.
     */
    static boolean isInView(int x, int y) {
        if (x > bonusCount + 128) {
            return false;
        }
        if (x < bonusCount) {
            return false;
        }
        if (y > bonusTimer + 160) {
            return false;
        }
        if (y < bonusTimer) {
            return false;
        }
        return true;
    }

    public static boolean isKeyHeld(int key) {
        if ((0 & key) != 0)
            return true;
        return false;
    }

    /**
     * The index is reduced modulo 2048 before decoding, so 2050 reads entry 2. A negative index
     * keeps its sign under Java's %.
     */
    public static String getString(int index) {
        return decodeString(0 + (index % 2048));
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and drops any remainder under a second.
     * Hours are not padded, minutes and seconds are padded to two digits, and leading zero units
     * are left out. For example, 3,725,000 ms gives "1:02:05", 65,000 ms gives "01:05" and 5,000
     * ms gives "05".
     */
    static String formatTime(int milliseconds, boolean isTimer) {
        int hours = milliseconds / 3600000;
        milliseconds -= hours * 3600000;
        int minutes = milliseconds / 60000;
        milliseconds -= minutes * 60000;
        int seconds = milliseconds / 1000;
        String hoursStr = "" + hours;
        String minutesStr = minutes >= 10 ? "" + minutes : "0" + minutes;
        String secondsStr = seconds >= 10 ? "" + seconds : "0" + seconds;

        String result = "";
        if (hours > 0) {
            result += hoursStr + ":";
        }
        if (minutes > 0 || hours > 0) {
            result += minutesStr + ":";
        }
        if (seconds >= 0) {
            result += secondsStr;
        }
        return result;
    }

    /**
     * Returns any non-zero code from detectLanguage unchanged. When that code is 0, an English
     * locale gives 0, while a missing property or any other locale gives -1. An exception gives 0.
     */
    private int getLocaleLanguage() {
        int language = detectLanguage();
        try {
            if (language != 0) {
                return language;
            }
            String isoLocale = System.getProperty("microedition.locale");

            if (isoLocale == null) {
                return -1;
            }

            isoLocale = isoLocale.toUpperCase();

            if (isoLocale.indexOf("EN") >= 0) {
                return language;
            }
            return -1;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Matches substrings of the upper-cased microedition.locale and returns the first hit, so the
     * check order decides. For example, "de-DE" gives 1, and "EN_BR" gives 0 because EN is tested
     * before BR. Country codes such as CN or KR also match. A missing property, no match or an
     * exception gives 0.
     */
    private static int detectLanguage() {
        String isoLocale = null;
        try {
            isoLocale = System.getProperty("microedition.locale");

            if (isoLocale == null) {
                return 0;
            }

            isoLocale = isoLocale.toUpperCase();

            if (isoLocale.indexOf("EN") >= 0) {
                return 0;
            }
            if (isoLocale.indexOf("DE") >= 0) {
                return 1;
            }
            if (isoLocale.indexOf("FR") >= 0) {
                return 2;
            }
            if (isoLocale.indexOf("IT") >= 0) {
                return 3;
            }
            if (isoLocale.indexOf("ES") >= 0) {
                return 4;
            }
            if (isoLocale.indexOf("PT_BR") >= 0) {
                return 5;
            }
            if (isoLocale.indexOf("BR") >= 0) {
                return 5;
            }
            if (isoLocale.indexOf("PT") >= 0) {
                return 5;
            }
            if (isoLocale.indexOf("JA") >= 0) {
                return 7;
            }
            if (isoLocale.indexOf("JP") >= 0) {
                return 7;
            }
            if (isoLocale.indexOf("ZH") >= 0) {
                return 8;
            }
            if (isoLocale.indexOf("CN") >= 0) {
                return 8;
            }
            if (isoLocale.indexOf("KO") >= 0) {
                return 9;
            }
            if (isoLocale.indexOf("KP") >= 0) {
                return 9;
            }
            if (isoLocale.indexOf("KR") >= 0) {
                return 9;
            }
            if (isoLocale.indexOf("RU") >= 0) {
                return 10;
            }
            if (isoLocale.indexOf("PL") >= 0) {
                return 12;
            }
            if (isoLocale.indexOf("TR") >= 0) {
                return 11;
            }
            if (isoLocale.indexOf("CZ") >= 0) {
                return 13;
            }
            if (isoLocale.indexOf("NL") >= 0) {
                return 14;
            }
            if (isoLocale.indexOf("TH") >= 0) {
                return 15;
            }
            if (isoLocale.indexOf("VI") >= 0) {
                return 16;
            }
            if (isoLocale.indexOf("VN") >= 0) {
                return 16;
            }
            if (isoLocale.indexOf("AR") >= 0) {
                return 17;
            }
            return 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Looping maps to a count of 0 and a one-shot to a count of 1 in the value handed on to
     * SoundPlayer.queueSound.
     */
    public static void playSound(int soundId, boolean loop) {
        playSoundChannel(soundId, loop ? 0 : 1, false);
    }

    /**
     * Ignores id -1 and sounds whose category is switched off. The id must have a row in
     * roomTemplates, because an index of -1 from findSoundIndex would overflow the array. The
     * sound is queued only when a slot is chosen, and that slot then records the id and is marked
     * busy.
     */
    private static void playSoundChannel(int soundId, int loopCount, boolean forceStop) {
        if (soundId == -1) return;
        boolean highPriority = GameEngine.roomTemplates[findSoundIndex(soundId)][1] == 1;
        if (highPriority && !GameEngine.soundEnabled[1]) return;
        if (!highPriority && !GameEngine.soundEnabled[0]) return;

        int bestSlot = -1;
        int leastPriority = GameEngine.roomTemplates[findSoundIndex(soundId)][2];
        boolean isHighPriority = GameEngine.roomTemplates[findSoundIndex(soundId)][1] == 1;

        for (int i = 0; i < 1; i++) {
            // An idle slot is taken outright. An occupied slot is kept when its stored id is
            // negative. Between two sounds of category 1, the one SoundRegistry.isBefore ranks by
            // text index wins. Otherwise the newcomer replaces the current sound when the
            // priorities compare in its favour.
            if (SoundRegistry.isFeatureAvailable() || GameEngine.channelBusy[i]) {
                if (GameEngine.channelSound[i] < 0) {
                    bestSlot = -1;
                    break;
                }
                if (isHighPriority && GameEngine.roomTemplates[findSoundIndex(GameEngine.channelSound[i])][1] == 1) {
                    int newIdx = SoundRegistry.getTextIndex(soundId);
                    int oldIdx = SoundRegistry.getTextIndex(GameEngine.channelSound[i]);
                    bestSlot = SoundRegistry.isBefore(newIdx, oldIdx) ? i : -1;
                    break;
                }
                if (SoundRegistry.isBefore(leastPriority, GameEngine.roomTemplates[findSoundIndex(GameEngine.channelSound[i])][2])) {
                    leastPriority = GameEngine.roomTemplates[findSoundIndex(GameEngine.channelSound[i])][2];
                    bestSlot = i;
                }
            } else {
                bestSlot = i;
                leastPriority = 0;
                if (!isHighPriority) break;
            }
        }

        if (bestSlot == -1) return;

        SoundPlayer.queueSound(soundId, loopCount);
        GameEngine.channelSound[bestSlot] = soundId;
        GameEngine.channelBusy[bestSlot] = true;
    }

    /**
     * Linear search that returns the first row whose id matches, or -1 when none does.
     */
    public static int findSoundIndex(int soundId) {
        int index = -1;
        for (int i = 0; i < GameEngine.roomTemplates.length; i++) {
            if (GameEngine.roomTemplates[i][0] == soundId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Remembers the size for the next saveRecord and hands out the shared keyBindings buffer for
     * the caller to fill, so this call must come first.
     */
    public static byte[] getRecordBuffer(int size) {
        recordSize = size;
        return keyBindings;
    }

    /**
     * Writes recordSize bytes, taken from getRecordBuffer rather than from length, into a store
     * named by categoryNames[11], creating the store if needed. Record 1 is overwritten when any
     * record exists; otherwise a record is added. Errors are swallowed, the store is always closed
     * and released, and exitRequested stays true only while the write runs.
     */
    public static void saveRecord(int slot, byte[] data, int length) {
        GameEngine.exitRequested = true;
        final String storeName = "" + categoryNames[11];
        final byte[] buffer = data;
        final int size = recordSize;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() > 0)
                recordStore.setRecord(1, buffer, 0, size);
            else
                recordStore.addRecord(buffer, 0, size);
        } catch (Exception e) {}
        if (recordStore != null) {
            try { recordStore.closeRecordStore(); } catch (Exception ex) {}
            recordStore = null;
        }
        GameEngine.exitRequested = false;
    }

    public static byte[] getLoadBuffer() {
        return appVersionBytes;
    }

    // Folds the frame markers -3 and -2 into the transform bits of each item
    static void bakeItemFlags(int layer, boolean useCurrent) {
        // Only type-1 entries with a non-negative transform change: their frame becomes 0 and a -3
        // or -2 marker adds bit 0x400 or 0x200. For example, transform 2 with frame -3 becomes
        // 0x402 with frame 0. drawItemOn masks these bits off before drawing. The loop length
        // comes from mapData, so frameDataOwn needs at least as many entries.
        for (int i = 0; i < mapData[layer].length; i++) {
            short[] entry = useCurrent ? mapData[layer][i] : frameDataOwn[layer][i];
            int flags;
            if (entry[0] == 1 && (flags = entry[7]) >= 0) {
                switch (entry[6]) {
                    case -3:
                        flags |= 0x400;
                        break;
                    case -2:
                        flags |= 0x200;
                        break;
                    default:
                        break;
                }
                entry[6] = 0;
                entry[7] = (short) flags;
            }
        }
    }

    static void setLayerFrames(int layer, int frame) {
        for (int i = 0; i < mapData[layer].length; i++) {
            SoundRegistry.setCellFrame(layer, i, frame);
        }
    }

    /**
     * Draws every visible item of a layer. It first returns early for layers hidden by unlock
     * flags or bonus state, and cheatMode overrides the grouped checks.
     */
    static void paintLayer(int layer, int offsetX, int offsetY) {
        if (layer == 30 && unlockedFlags[1]) {
            return;
        }
        if (layer == 66 && bonusActive && bonusMode == 1) {
            return;
        }
        if (unlockedFlags[33] && layer == 4) {
            return;
        }
        if (layer == 4 && bonusActive) {
            return;
        }
        if ((unlockedFlags[18] && layer == 41 || unlockedFlags[32] && layer == 38 || unlockedFlags[23] && layer == 32
                || unlockedFlags[33] && layer == 58 || unlockedFlags[17] && layer == 39) && !cheatMode) {
            return;
        }
        // Unless pendingFlags bit 2 asks for a full paint, layer 10 only refreshes a dirty cell 3.
        // Cell 0 is redrawn inside a 10 by 15 clip starting 2 pixels above and left of cell 3, and
        // cell 3 is then drawn on top. The bit is consumed when a full paint happens.
        if (layer == 10) {
            if ((pendingFlags & 2) == 0) {
                if (SoundRegistry.isCellDirty(10, 3)) {
                    int x = mapData[10][3][2] - 2;
                    int y = mapData[10][3][3] - 2;
                    setClipRect(graphics, x, y, 10, 15);
                    SoundRegistry.applyCell(10, 0, 0, 0);
                    setClipRect(graphics, 0, 0, screenWidth, screenHeight);
                    SoundRegistry.applyCell(10, 3, 0, 0);
                }
                return;
            }
            pendingFlags &= ~2;
        }
        if ((layer == 71 || layer == 35 || layer == 43) && unlockedFlags[40]) {
            graphics.setColor(-5846529);
            fillRectangle(graphics, 0, screenHeight - 18, screenWidth, 18);
            SoundRegistry.applyCell(4, 2, 0, 0);
            SoundRegistry.applyCell(4, 8, 0, 0);
            SoundRegistry.applyCell(4, 9, 0, 0);
            SoundRegistry.applyCell(4, 10, 0, 0);
        }
        // applyCell may narrow the clip, so the clip is saved here and restored at the end only if
        // some call reported a change.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        boolean clipChanged = false;
        for (int i = 0; i < mapData[layer].length; i++) {
            // Per-item visibility: layer 59 under flag 39 keeps items 18, 19 and 30. Layer 4 hides
            // items 2, 8 and 9 under flags 40 to 45 and shows the rest only in certain layout,
            // shake or mode states. Layer 3 under flag 47 keeps a fixed set of items unless
            // paused2 is set.
            if ((cheatMode || !unlockedFlags[39] || layer != 59 || i == 18 || i == 30 || i == 19)
                    && (!unlockedFlags[42] && !unlockedFlags[44] && !unlockedFlags[41]
                    && !unlockedFlags[45] && !unlockedFlags[40] || layer != 4 || i != 2 && i != 8 && i != 9)
                    && (needsLayout || layer != 4 || shakeTimer != 0 && (shakeTimer == 0 || !overlayLocked)
                    || !unlockedFlags[47] && gameMode != 2)
                    && (layer != 3 || !unlockedFlags[47] || i == 5 || i == 6 || i == 9 || i == 10 || i == 11
                    || i == 12 || paused2)) {
                // In sub-stages 4, 5, 8 and 9 only items 0 and 1 are drawn.
                if ((currentSubStage == 5 || currentSubStage == 4 || currentSubStage == 8 || currentSubStage == 9) && i > 1) {
                    break;
                }
                // Draw-once items are skipped after their first draw until the 0x80 bit is cleared
                // elsewhere.
                if ((tileFlags[layer][i] & 0x40) != 0) {
                    // draw-once items are marked as drawn
                    if ((tileFlags[layer][i] & 0x80) == 0) {
                        clipChanged |= SoundRegistry.applyCell(layer, i, offsetX, offsetY);
                        tileFlags[layer][i] |= 0x80;
                    }
                } else {
                    clipChanged |= SoundRegistry.applyCell(layer, i, offsetX, offsetY);
                }
            }
        }
        // These clears are what make the top and bottom bars in drawHud2 last a single frame.
        if (needsLayout && layer == 4) {
            needsLayout = false;
        }
        if (paused2 && layer == 3) {
            paused2 = false;
        }
        if (clipChanged) {
            setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * The text id is stored through SoundRegistry first and then read back from column 11 to fill
     * the label cache, so the two calls must stay in this order.
     */
    static void setItemLabel(int layer, int item, int textId) {
        SoundRegistry.setCellValue(layer, item, 11, textId);
        tileLabels[layer][item] = getString(mapData[layer][item][11]);
    }

    /**
     * Picks the frame to copy. The override bit (4) wins and uses column 12 unless it is -1, in
     * which case it uses column 6. Otherwise the alt bit (1) uses column 8, and with neither bit
     * column 6 is used. A missing sprite copies nothing.
     */
    static void copyItemFrame(int[] pixels, int layer, int item, int x, int y) {
        boolean useAltFrame = (tileFlags[layer][item] & 1) != 0;
        boolean useOverrideFrame = (tileFlags[layer][item] & 4) != 0;
        short[] entry = mapData[layer][item];
        short spriteIndex = entry[5];
        Sprite sprite = sprites[spriteIndex];
        if (sprite == null) {
            return;
        }
        sprite.copyFrame(pixels, useOverrideFrame ? entry[12] != -1 ? (int) entry[12] : (int) entry[6]
                : useAltFrame ? (int) entry[8] : (int) entry[6], x, y);
    }

    static void drawItem(int layer, int item, int x, int y) {
        drawItemOn(graphics, layer, item, x, y);
    }

    /**
     * A positive column 8 is applied as a temporary palette and restored after the draw. The dim
     * and tint effects open in the order 9 then 12 and close in reverse. The tint level is set
     * after beginEffect so that its value stands.
     */
    static void drawItemOn(Graphics target, int layer, int item, int x, int y) {
        short[] entry = mapData[layer][item];
        boolean dimmed = (tileFlags[layer][item] & 8) != 0;
        boolean tinted = (tileFlags[layer][item] & 0x10) != 0;
        short spriteIndex = entry[5];
        short frame = entry[6];
        short transform = entry[7];
        Sprite sprite = sprites[spriteIndex];
        if (sprite == null) {
            return;
        }
        int savedPalette = 0;
        if (entry[8] > 0) {
            savedPalette = sprite.getPalette();
            sprite.setPalette(entry[8]);
        }
        if (dimmed) {
            beginEffect(9);
        }
        if (tinted) {
            beginEffect(12);
            shadeTable[12][1] = 64;
        }
        // A negative transform draws plainly. Otherwise the 0x400 and 0x200 marker bits are masked
        // off so that only real transform bits reach the sprite.
        if (transform < 0) {
            sprite.drawFrame(target, frame, entry[2] + x, entry[3] + y, 0, 0, 0);
        } else {
            sprite.drawFrameTransformed(target, transform & ~0x600, frame, entry[2] + x, entry[3] + y, 0, 0, 0);
        }
        if (tinted) {
            endEffect(12);
        }
        if (dimmed) {
            endEffect(9);
        }
        if (entry[8] > 0) {
            sprite.setPalette(savedPalette);
        }
    }
}
