/*
 * Runs one game canvas and keeps all of its state in static fields shared by every method. It
 * draws the header band and unit layers, and pages through two text screens whose buttons come
 * from pendingAction3. It scrolls a 320 by 240 camera that is clamped to the bounds in
 * defaultPalette, and tracks one held key. It maps the device locale to a language index and plays
 * sounds through a single prioritised slot. Audio and alignment settings are saved to a record
 * store: setAudioOption marks the settings dirty, and a later updateTimers call writes them
 * through saveGame.
 */
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas {

    static final int screenWidth = Config.screenWidth;

    private static int halfWidth = Config.screenWidth >> 1;

    private static int[][] grid = null;
    private static String nameOne, statusText;
    private static String message;
    private static int lastIndex;
    private static int activeIndex = -1, startIndex = -1;
    private static Panel currentPanel = null, currentMenu = null;
    private static StringBuffer logBuffer = new StringBuffer();
    private static String pendingText = null;

    public static int gameMode = 0;
    static boolean[] flags = null;
    private static String [] commandTexts;
    private static Cursor animator = new Cursor();
    public static int[] counters = new int [4];

    private static boolean exitRequested2 = false;

    private static int currentOwner;
    private static int[][][] cardRules;
    private static int bonusScore = 0;
    private static int pendingAction = -1;
    private static boolean isEditing = false;
    private static boolean paused2 = false;
    private static boolean active4 = false;
    private static int hitCount = 0;
    private static int columnCount = 0;
    private static int animFrame2 = 0;
    private static boolean active = false;
    private static int dirtyCount;
    private static int animationSpeed = 100;
    private static int coinPayments = 0;
    private static boolean gameStarted;
    private static int[] arrowPos = new int[4];
    private static int focusIndex3 = -1;
    private static int[][] slotTable = new int[24][4];
    private static int[] popupTimers = new int[7];
    private static short[][] groupRefs0;
    private static short[][] groupRefs1;
    private static int[][] enemyPositions;
    private static int counterIndex;
    private static int lastSlot = -1, levelIndex;
    private static int lastLevel2 = -1, flashTimer = 0;
    /**
     * Camera bounds as {minX, minY, maxX, maxY}, read by setCamera and rewritten by setViewBounds
     * and restoreCamera.
     */
    static int[] defaultPalette = new int[]{0, 0, Config.screenWidth, Config.screenHeight};
    static int cameraX2 = 0;
    static int cameraY = 0;
    static boolean anyFlag = false;
    private static int fadeSpeed = 10;
    private static int bonusIndex = 0;
    /**
     * Saved copy of the bounds that restoreCamera copies back into defaultPalette element by
     * element, so the array object in defaultPalette stays the same.
     */
    private static int[] counterBase = new int[]{0, 0, Config.screenWidth, Config.screenHeight};
    private static int fadeTarget = 0;
    private static int checkpointIndex = 0;
    private static int fadeDelay = 0;

    /**
     * keyHeld and heldKey record the one key that keyPressed treats as held; keyReleased swallows
     * releases of those key codes while keyHeld is true.
     */
    private static boolean keyHeld = false;
    private static long keyHoldStart = System.currentTimeMillis();
    private static int heldKey = -1;

    static int alignMode = 0;
    // rows: sound id, 1 for music, priority
    private static int[][] itemTable;
    // [0] sound effects enabled, [1] music enabled
    private static boolean[] buttonStates;
    /**
     * Playback slots; every loop in the sound code runs over index 0 only, so one sound at a time
     * is tracked, with -1 meaning empty.
     */
    private static int[] activeSlots;
    /**
     * Marks a slot as used by a sound that playSound started; once set, playSound no longer treats
     * the slot as free even after playback ends, until clearSoundFlags runs.
     */
    private static boolean[] flagArray;
    private static String[] labelTable2;
    private static byte[] dataBytes;
    private static int bankKey;
    /**
     * Only entry 11, the settings record, is acted on by updateTimers.
     */
    private static boolean[] dirtyFlags2;
    private static int bankLevel;
    private static boolean isSaving;
    private static long nextFlushTime;
    private static RecordStore recordStore;
    private static byte[] saveHeader;

    private static int animPhase3;
    private static int animStep;
    private static String[] menuLabels;
    private static byte[][] commandBytes;

    private static boolean[] dirtyFlags3;
    static int drawMode;
    private static boolean isTutorialDone;

    private static int[][] cellCoords;

    static int pendingAction3;
    private static int targetIndex;

    static int targetX;

    /**
     * Paints a unit pass, a full-width band 26 pixels high, and the menu, then a second unit pass
     * plus effects. In drawMode 3, 4 or 5 the effects go under the second unit pass, and are
     * skipped once isTutorialDone is set. In every other mode they are painted last, on top of the
     * units.
     */
    private static void drawHeader() {
        renderUnits(true);
        BaseCanvas.graphics.setColor(4908543);
        int width = screenWidth;
        BaseCanvas.fillRect(BaseCanvas.graphics, 0, 0, width, 26);
        BaseCanvas.graphics.setColor(16370566);
        paintMenu(BaseCanvas.graphics, 0);
        if(drawMode == 5 || drawMode == 4 || drawMode == 3) {
            if(!isTutorialDone) {
                Effects.paint();
            }

            renderUnits(false);
        } else {
            renderUnits(false);
            Effects.paint();
        }

    }

    /**
     * Drops every row whose first element is -1 and returns a new table, or the same table when no
     * row is marked. The result width comes from row 0, so all rows must be as long as row 0. For
     * example, {{1,2},{-1,0},{3,4}} becomes {{1,2},{3,4}}. An empty table returns itself.
     */
    private static int[][] removeMarkedRows(int[][] table) {
        int count = 0;
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == -1) {
                count++;
            }
        }
        if (count > 0) {
            int[][] result = new int[table.length - count][table[0].length];
            int index = 0;
            for (int i = 0; i < table.length; i++) {
                if (table[i][0] != -1) {
                    int ci = 0;
                    for (int j = 0; j < table[i].length; j++) {
                        result[index][ci] = table[i][j];
                        ci++;
                    }
                    index++;
                }
            }
            return result;
        }
        return table;
    }

    /**
     * Same row removal as the int version, for short tables: rows starting with -1 are dropped,
     * and the same array is returned when none are.
     */
    private static short[][] removeMarkedRows(short[][] table) {
        int count = 0;
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == -1) {
                count++;
            }
        }
        if (count > 0) {
            short[][] result = new short[table.length - count][table[0].length];
            int index = 0;
            for (int i = 0; i < table.length; i++) {
                if (table[i][0] != -1) {
                    int ci = 0;
                    for (int j = 0; j < table[i].length; j++) {
                        result[index][ci] = table[i][j];
                        ci++;
                    }
                    index++;
                }
            }
            return result;
        }
        return table;
    }

    /**
     * Same row removal for byte tables; a byte row is dropped only when its first byte is exactly
     * -1.
     */
    private static byte[][] removeMarkedRows(byte[][] table) {
        int count = 0;
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == -1) {
                count++;
            }
        }
        if (count > 0) {
            byte[][] result = new byte[table.length - count][table[0].length];
            int index = 0;
            for (int i = 0; i < table.length; i++) {
                if (table[i][0] != -1) {
                    int ci = 0;
                    for (int j = 0; j < table[i].length; j++) {
                        result[index][ci] = table[i][j];
                        ci++;
                    }
                    index++;
                }
            }
            return result;
        }
        return table;
    }

    /**
     * Turns pendingAction3 into previous, next or back on the 31-page screen. Previous and next
     * also flip the lock on the paired buttons 7 and 8 of group 12, so the control just used
     * becomes locked and the other is unlocked.
     */
    private static void handleNavigation() {
        // 7 = previous, 8 = next, 9 = back
        int action = -1;
        switch (pendingAction3) {
            case 3:
            case 10:
                setLocked(12, 8, false);
                action = 7;
                setLocked(12, 7, true);
                break;
            case 4:
            case 12:
                setLocked(12, 7, false);
                action = 8;
                setLocked(12, 8, true);
                break;
            case 18:
                targetIndex = 0;
                action = 9;
                break;
            default:
                break;
        }
        if (action != -1) {
            switch (action) {
                case 8:
                    animPhase3 = 0;
                    animStep = 0;
                    // counterIndex stays in 0..30; next from 30 wraps to 0.
                    counterIndex = (counterIndex + 1) % 31;
                    queueSound(6, false);
                    drawPageInfo(counterIndex);
                    break;
                case 9:
                    queueSound(7, false);
                    // Returns to the screen remembered in lastSlot before opening screen 2.
                    requestScreen(lastSlot, true, false);
                    openScreen(2);
                    break;
                default:
                    animPhase3 = 0;
                    animStep = 0;
                    // Adding 30 instead of subtracting 1 keeps the value non-negative: (0 + 30) %
                    // 31 = 30, so previous from the first page wraps to the last.
                    counterIndex = (counterIndex + 30) % 31;
                    queueSound(6, false);
                    drawPageInfo(counterIndex);
                    break;
            }
        }
        if (isButtonPressed(256)) {
            queueSound(7, false);
            requestScreen(lastSlot, true, false);
        }
        if (isButtonPressed(128)) {
            closeScreen();
            requestScreen(lastSlot, true, false);
            queueSound(6, false);
        }
    }

    /**
     * Fills the page labels of group 28: two texts taken from blocks of ids starting at 624 and
     * 592, plus a counter such as "1/31" for index 0.
     */
    private static void drawPageInfo(int index) {
        setLabel(28, 5, getString(index + 624));
        setLabel(28, 10, getString(index + 592));
        setLabel(28, 4, new StringBuffer().append(index + 1).append("/").append(31).toString());
    }

    /**
     * Handles the 32-entry level screen by phase. Type 0 resets it to level 0, remembers
     * startIndex for the way back and restarts sound 0 looping. Type 1 reads input the same way
     * handleNavigation does. Type 2 draws layer 28. Type 3 stops music, and type 5 stops it and
     * restarts sound 0 looping.
     */
    private static void updateScreen(int type) {
        if (type == 0) {
            animPhase3 = 0;
            animStep = 0;
            levelIndex = 0;
            lastLevel2 = startIndex;
            restoreObjects(28);
            setLabel(28, 3, getString(10));
            drawLevelInfo(levelIndex);
            stopMusic(1);
            queueSound(0, true);
        }
        if (type == 1) {
            // 7 = previous, 8 = next, 9 = back
            int action = -1;
            switch (pendingAction3) {
                case 3:
                case 10:
                    setLocked(12, 8, false);
                    action = 7;
                    setLocked(12, 7, true);
                    break;
                case 4:
                case 12:
                    setLocked(12, 7, false);
                    action = 8;
                    setLocked(12, 8, true);
                    break;
                case 18:
                    targetIndex = 0;
                    action = 9;
                    break;
                default:
                    break;
            }
            if (action != -1) {
                switch (action) {
                    case 8:
                        resetScrollState();
                        // levelIndex stays in 0..31; next from 31 wraps to 0.
                        levelIndex = (levelIndex + 1) % 32;
                        queueSound(6, false);
                        drawLevelInfo(levelIndex);

                        break;
                    case 9:
                        queueSound(7, false);
                        requestScreen(lastLevel2, true, false);
                        openScreen(0);
                        queueSound(-1, false);
                        break;
                    default:
                        resetScrollState();
                        // (levelIndex + 31) % 32 steps back one with wrap-around, so 0 goes to 31.
                        levelIndex = (levelIndex + 31) % 32;
                        queueSound(6, false);
                        drawLevelInfo(levelIndex);

                        break;
                }
            }
            if (isButtonPressed(256)) {
                requestScreen(lastLevel2, true, false);
                queueSound(-1, false);
            }
            if (isButtonPressed(128)) {
                closeScreen();
                requestScreen(lastLevel2, true, false);
                queueSound(-1, false);
            }
        }
        if (type == 2) {
            drawLayerWithOffset(28, 0, 0);
        }
        if (type == 3) {
            stopMusic(1);
        }
        if (type == 5) {
            stopMusic(1);
            queueSound(0, true);
        }
    }

    /**
     * Level 0 uses text 656 with its first '%' replaced by pendingText; only the first '%' is
     * replaced, and a null pendingText is appended by StringBuffer as "null". Other levels use
     * text 656 + index directly. The counter label reads, for example, "32/32" for index 31.
     */
    private static void drawLevelInfo(int index) {
        String text;
        if (index == 0) {
            text = getString(656);
            int pos;
            if ((pos = text.indexOf('%')) != -1) {
                text = new StringBuffer().append(text.substring(0, pos)).append(pendingText).append(text.substring(pos + 1)).toString();
            }
            setLabel(28, 6, text);
        } else {
            setLabel(28, 6, getString(index + 656));
        }
        setLabel(28, 4, new StringBuffer().append(index + 1).append("/").append(32).toString());

    }

    /**
     * Resets bounds, camera position and flashTimer from the values saved in counterBase,
     * fadeTarget, checkpointIndex and fadeDelay.
     */
    private static void restoreCamera() {
        for (int i = 0; i < counterBase.length; i++) {
            defaultPalette[i] = counterBase[i];
        }
        cameraX2 = fadeTarget;
        cameraY = checkpointIndex;
        flashTimer = fadeDelay;
    }

    /**
     * While anyFlag is set, each call moves the camera 12 pixels toward bonusIndex horizontally
     * and forces y to 0, marking dirtyFlags3[0] each step. For example, from x 0 toward 30 it goes
     * 12, then 24; there diffX is 6, which is within ±12, so it snaps to 30 and anyFlag is
     * cleared.
     */
    static void updateCamera2() {
        if (anyFlag) {
            dirtyFlags3[0] = true;
            int diffX = bonusIndex - cameraX2;
            // diffY uses cameraY from before this call's setCamera.
            int diffY = 0 - cameraY;
            int moveX = 12;
            if (diffX < 0) {
                moveX *= -1;
            }
            if (diffX <= moveX && diffX >= -moveX) {
                moveX = 0;
            }
            int newX;
            if (moveX != 0) {
                newX = cameraX2 + moveX;
            } else {
                newX = bonusIndex;
            }
            setCamera(newX, 0);
            // the camera did not reach the requested position
            boolean blocked;
            // setCamera may clamp, so comparing the stored position with newX shows whether the
            // step actually landed.
            if (cameraX2 == newX && cameraY == 0) {
                blocked = false;
            } else {
                blocked = true;
            }
            // Movement ends when both offsets are within fadeSpeed, when the step was a snap, or
            // when clamping stopped the camera. Ending always snaps to bonusIndex, which may again
            // be clamped.
            if ((Math.abs(diffX) <= fadeSpeed && Math.abs(diffY) <= fadeSpeed) || moveX == 0 || blocked) {
                anyFlag = false;
                if ((gameMode == 1) && (isFlagSet(3, 10)) && (isFlagSet(3, 9))) {
                    targetX = halfWidth;
                }
                setCamera(bonusIndex, 0);
            }
        }

    }

    /**
     * Shifts only x; y is passed back unchanged but still goes through clamping.
     */
    static void panCamera(int deltaX) {
        setCamera(cameraX2 + deltaX, cameraY);
    }

    /**
     * Stores the position and, in any gameMode other than 1, clamps it so a 320 by 240 window
     * stays within defaultPalette. The minimum clamp runs first and the maximum clamp second. When
     * the bounds are narrower than the window, the maximum clamp wins and x can end up below minX.
     * For example, bounds {0,0,480,320} and x 200 give a right edge of 520, 40 over, so x becomes
     * 160.
     */
    private static void setCamera(int x, int y) {
        cameraX2 = x;
        cameraY = y;
        if (gameMode != 1) {
            cameraX2 = Math.max(cameraX2, defaultPalette[0]);
            cameraY = Math.max(cameraY, defaultPalette[1]);
            int rightEdge = cameraX2 - defaultPalette[0] + 320;
            int bottomEdge = cameraY - defaultPalette[1] + 240;
            int overRight = rightEdge - defaultPalette[2];
            int overBottom = bottomEdge - defaultPalette[3];
            boolean clipped = overRight < 0 && rightEdge > screenWidth;

            if ((pendingAction3 == 11 || pendingAction3 == 5) && clipped) {
                // An id of -1 returns at the top of playSound, so this call plays nothing.
                queueSound(-1, false);
            }

            if (overRight > 0) {
                cameraX2 = cameraX2 - overRight;
            }
            if (overBottom > 0) {
                cameraY = cameraY - overBottom;
            }
        }
    }

    /**
     * Offsets by half the 320 by 240 window, so the given point lands in its centre before
     * clamping.
     */
    static void centerCamera(int centerX, int centerY) {
        setCamera(centerX - 160, centerY - 120);
    }

    static void setZoom(int val) {
        flashTimer = val;
    }

    /**
     * Sets bounds with the origin fixed at 0,0; the camera is not re-clamped until the next
     * setCamera.
     */
    private static void setViewBounds(int newWidth, int newHeight) {
        defaultPalette[0] = 0;
        defaultPalette[1] = 0;
        defaultPalette[2] = newWidth;
        defaultPalette[3] = newHeight;
    }

    static int getCameraX() {
        return cameraX2;
    }

    static int getCameraY() {
        return cameraY;
    }

    static int toScreenX(int x) {
        return x - cameraX2;
    }

    static int toScreenY(int y) {
        return y - cameraY;
    }

    /**
     * rect is read as {left, top, right, bottom} in world coordinates. It counts as visible when
     * it overlaps the window from the camera to camera plus 320 by 240, with touching edges
     * included; null is never visible.
     */
    private static boolean isRectVisible(int[] rect) {
        if (rect == null) {
            return false;
        }
        if ((rect[0] > cameraX2 + 320)) {
            return false;
        }
        if (rect[1] > cameraY + 240) {
            return false;
        }
        if (rect[2] < cameraX2) {
            return false;
        }
        if (rect[3] < cameraY) {
            return false;
        }
        return true;
    }

    /**
     * Inclusive test, so a point exactly at cameraX2 + 320 still counts as visible.
     */
    static boolean isPointVisible(int x, int y) {
        if (x > cameraX2 + 320) {
            return false;
        }
        if (x < cameraX2) {
            return false;
        }
        if (y > cameraY + 240) {
            return false;
        }
        if (y < cameraY) {
            return false;
        }
        return true;
    }

    private static boolean isButtonPressed(int mask) {
        if ((0 & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * When a different one of these codes arrives while one is held, the old key is released
     * first. keyHeld is cleared before calling keyReleased so that override passes the release on
     * to the superclass instead of swallowing it; then the new key becomes the held one. Pressing
     * the same key again only refreshes keyHoldStart.
     */
    protected final void keyPressed(int keyCode) {
        // directional and fire keys are tracked as held until another one is pressed
        if (keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4 || keyCode == -5) {
            if (keyHeld) {
                keyHoldStart = System.currentTimeMillis();
                if (heldKey != keyCode) {
                    keyHeld = false;
                    keyReleased(heldKey);
                    heldKey = keyCode;
                    keyHeld = true;
                }
            } else {
                keyHoldStart = System.currentTimeMillis();
                heldKey = keyCode;
                keyHeld = true;
            }
        }
        super.keyPressed(keyCode);
    }

    /**
     * While a key is held, releases of the tracked codes never reach the superclass. They only get
     * through via the switch in keyPressed, or once keyHeld is false.
     */
    protected final void keyReleased(int keyCode) {
        if (keyHeld && (keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4 || keyCode == -5)) {
            return;
        }
        super.keyReleased(keyCode);
    }

    private static boolean isNullOrEmpty(String text) {
        if (text != null && text.length() != 0) {
            return false;
        }
        return true;
    }

    /**
     * Every language value currently maps to the same resource path. Texts are freed before
     * loading, so they are replaced rather than merged.
     */
    private static void loadLanguage(int language) {
        String path;
        switch (language) {
            case 0:
                path = "/4";
                break;
            default:
                path = "/4";
                break;
        }
        BaseCanvas.freeTexts();
        BaseCanvas.loadTexts(path);
    }

    /**
     * Ids are reduced modulo 2048, so 2050 reads text 2; a negative id stays negative under Java's
     * remainder.
     */
    public static String getString(int id) {
        return BaseCanvas.getText(0 + id % 2048);
    }

    /**
     * Splits milliseconds into whole minutes and seconds, padding seconds below 10; 65000 gives
     * "1:05" and 600000 gives "10:00". Minutes are not wrapped into hours.
     */
    static String formatTime(int millis) {
        int seconds;
        int minutes = (seconds = millis / 1000) / 60;
        int rest;
        if ((rest = seconds % 60) >= 10) {
            return new StringBuffer().append("").append(minutes).append(":").append(rest).toString();
        }
        return new StringBuffer().append("").append(minutes).append(":0").append(rest).toString();
    }

    private static String formatAmount(int value) {
        return BaseCanvas.formatNumber(value, alignMode, "\u00a0");
    }

    /**
     * Appends a unit word after the formatted number. Kind 0 uses texts 66 or 67 and kind 1 uses
     * 68 or 69, choosing the first of each pair only when value is exactly 1. Any other kind
     * returns null.
     */
    private static String formatCount(int value, int kind) {
        if (kind == 0) {
            if (value == 1) {
                return new StringBuffer().append(BaseCanvas.formatNumber(value, alignMode, "\u00a0")).append(" ").append(getString(66)).toString();
            }
            return new StringBuffer().append(BaseCanvas.formatNumber(value, alignMode, "\u00a0")).append(" ").append(getString(67)).toString();
        }
        if (kind == 1) {
            if (value == 1) {
                return new StringBuffer().append(BaseCanvas.formatNumber(value, alignMode, "\u00a0")).append(" ").append(getString(68)).toString();
            }
            return new StringBuffer().append(BaseCanvas.formatNumber(value, alignMode, "\u00a0")).append(" ").append(getString(69)).toString();
        }
        return null;
    }

    // replaces each occurrence of marker with the next value
    private static String fillPlaceholders(String template, String[] values, char marker) {
        // values must hold at least as many entries as the template has markers, or indexing past
        // its end throws. With template "% of %", values {"3","5"} and marker '%', the result is
        // "3 of 5".
        int next = 0;
        String result = "";
        for (int i = 0; i < template.length(); i++) {
            if (template.charAt(i) == marker) {
                result = new StringBuffer().append(result).append(values[next]).toString();
                next++;
            } else {
                result = new StringBuffer().append(result).append(template.charAt(i)).toString();
            }
        }
        return result;
    }

    /**
     * Returns a non-English index from localeLanguage unchanged. For index 0 it reads the locale
     * again: it returns 0 when the locale contains "EN", and -1 when the property is missing or
     * not English. An exception yields 0.
     */
    private int detectLanguage() {
        int language = localeLanguage();
        try {
            if (language != 0) {
                return language;
            }
            String property;
            if ((property = System.getProperty("microedition.locale")) == null) {
                return -1;
            }
            if (property.toUpperCase().indexOf("EN") >= 0) {
                return language;
            }
            return -1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Matches upper-cased substrings of the locale in a fixed order, so the first hit wins. Any
     * locale containing "EN" is 0 before any other test, "PT_BR" is tested before "BR" and "PT",
     * and region codes such as "CN" or "KR" also match. A missing property, an unmatched locale or
     * an exception all give 0.
     */
    private static int localeLanguage() {
        try {
            String property;
            if ((property = System.getProperty("microedition.locale")) == null) {
                return 0;
            }
            String locale;
            if ((locale = property.toUpperCase()).indexOf("EN") >= 0) {
                return 0;
            }
            if (locale.indexOf("DE") >= 0) {
                return 1;
            }
            if (locale.indexOf("FR") >= 0) {
                return 2;
            }
            if (locale.indexOf("IT") >= 0) {
                return 3;
            }
            if (locale.indexOf("ES") >= 0) {
                return 4;
            }
            if (locale.indexOf("PT_BR") >= 0) {
                return 5;
            }
            if (locale.indexOf("BR") >= 0) {
                return 5;
            }
            if (locale.indexOf("PT") >= 0) {
                return 5;
            }
            if (locale.indexOf("JA") >= 0) {
                return 7;
            }
            if (locale.indexOf("JP") >= 0) {
                return 7;
            }
            if (locale.indexOf("ZH") >= 0) {
                return 8;
            }
            if (locale.indexOf("CN") >= 0) {
                return 8;
            }
            if (locale.indexOf("KO") >= 0) {
                return 9;
            }
            if (locale.indexOf("KP") >= 0) {
                return 9;
            }
            if (locale.indexOf("KR") >= 0) {
                return 9;
            }
            if (locale.indexOf("RU") >= 0) {
                return 10;
            }
            if (locale.indexOf("PL") >= 0) {
                return 12;
            }
            if (locale.indexOf("TR") >= 0) {
                return 11;
            }
            if (locale.indexOf("CZ") >= 0) {
                return 13;
            }
            if (locale.indexOf("NL") >= 0) {
                return 14;
            }
            if (locale.indexOf("TH") >= 0) {
                return 15;
            }
            if (locale.indexOf("VI") >= 0) {
                return 16;
            }
            if (locale.indexOf("VN") >= 0) {
                return 16;
            }
            // Only a locale containing "AR" reaches index 17; anything left unmatched falls back
            // to 0.
            if (locale.indexOf("AR") < 0) {
                return 0;
            }
            return 17;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isSoundActive(int soundId) {
        boolean found = false;
        for (int i = 0; i < 1; i++) {
            if (activeSlots[0] == soundId) {
                found = true;
            }
        }
        return found;
    }

    private static void clearActiveSounds() {
        for (int i = 0; i < 1; i++) {
            activeSlots[0] = -1;
        }
    }

    private static void clearSoundFlags() {
        for (int i = 0; i < 1; i++) {
            flagArray[0] = false;
        }
    }

    /**
     * Index 0 switches sound effects and index 1 switches music. Flag 11 makes the next due
     * updateTimers call write the settings through saveGame.
     */
    private static void setAudioOption(int index, boolean enabled) {
        buttonStates[index] = enabled;
        // mark the settings record for saving
        dirtyFlags2[11] = true;
    }

    /**
     * Looping sounds use loop mode 0 and one-shot sounds use 1; an id of -1 is ignored by
     * playSound.
     */
    public static void queueSound(int soundId, boolean loop) {
        playSound(soundId, loop ? 0 : 1, false);
    }

    /**
     * Drops the request when its category is switched off. The id must be in itemTable, because a
     * missing id gives index -1 and the lookup throws. A slot is free when nothing is playing and
     * it has not been used. Otherwise the request is dropped if the slot is empty but flagged.
     * Music only replaces music of a lower-valued priority. Other sounds take the slot when the
     * current sound's priority value exceeds theirs.
     */
    private static void playSound(int soundId, int loopMode, boolean queued) {
        if (soundId == -1) {
            return;
        }
        boolean isMusic;
        if ((isMusic = itemTable[findItemIndex2(soundId)][1] == 1) && !buttonStates[1]) {
            return;
        }
        if (!isMusic && !buttonStates[0]) {
            return;
        }
        int slot = -1;
        int priority = itemTable[findItemIndex2(soundId)][2];
        boolean music = itemTable[findItemIndex2(soundId)][1] == 1;
        for (int i = 0; i < 1; i++) {
            if (!isSoundPlaying() && !flagArray[i]) {
                slot = i;
                // Setting priority to 0 after finding a free slot means later comparisons would
                // favour replacing any occupied slot with a positive priority.
                priority = 0;
                if (!music) {
                    break;
                }
            } else {
                if (activeSlots[i] < 0) {
                    slot = -1;
                    break;
                }
                if (music && itemTable[findItemIndex2(activeSlots[i])][1] == 1) {
                    if (lessThan(soundPriority(soundId), soundPriority(activeSlots[i]))) {
                        slot = i;
                        break;
                    }
                    slot = -1;
                    break;
                }
                if (lessThan(priority, itemTable[findItemIndex2(activeSlots[i])][2])) {
                    priority = itemTable[findItemIndex2(activeSlots[i])][2];
                    slot = i;
                }
            }
        }
        int chosen = slot;
        if (slot == -1) {
            return;
        }
        // The slot is recorded only after play is called, so activeSlots holds the last id
        // started, whether or not it is still playing.
        SoundPlayer.play(soundId, loopMode);
        activeSlots[chosen] = soundId;
        flagArray[chosen] = true;
    }

    public static int soundPriority(int soundId) {
        return itemTable[findItemIndex2(soundId)][2];
    }

    private static boolean lessThan(int first, int second) {
        if (first < second) {
            return true;
        }
        return false;
    }

    /**
     * type compares against the music column of itemTable, 1 for music and 0 for effects. Playback
     * also stops when the slot holds no id.
     */
    public static void stopMusic(int type) {
        for (int i = 0; i < 1; i++) {
            if (isSoundPlaying() && (activeSlots[0] < 0 || itemTable[findItemIndex2(activeSlots[0])][1] == type)) {
                SoundPlayer.stop();
            }
        }
    }

    /**
     * Any exception from the player is treated as not playing.
     */
    private static boolean isSoundPlaying() {
        boolean playing = false;
        try {
            playing = SoundPlayer.isPlaying();
        } catch (Exception e) {
        }
        return playing;
    }

    public static void shutdownAudio() {
        SoundPlayer.release();
    }

    /**
     * Loads sound ids 0 through 20 from the opened pack; any exception ends loading silently,
     * leaving later ids unloaded.
     */
    private static void initAudio() {

        try {
            BaseCanvas.openPack("/0");
            BaseCanvas.loadPackIndex("/3");
            SoundPlayer.init();
            SoundPlayer.createPlayers();
            for (int i = 0; i < 21; i++) {
                SoundPlayer.load(i);
            }
            BaseCanvas.closePack();
        } catch (Exception e) {
        }

    }

    /**
     * Linear search on column 0 returning the first matching row, or -1 when absent.
     */
    private static int findItemIndex2(int item) {
        int result = -1;
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] == item) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Does nothing until the current time reaches nextFlushTime; then it saves and clears each
     * dirty entry it handles, which is only entry 11.
     */
    private static void updateTimers(boolean saveAll) {
        if (System.currentTimeMillis() < nextFlushTime) {
            return;
        }
        for (int i = 0; i < 13; i++) {
            if (dirtyFlags2[i]) {
                switch (i) {
                    case 11:
                        saveGame();
                        dirtyFlags2[i] = false;
                        break;
                    default:
                        break;
                }
            }
        }
        nextFlushTime = System.currentTimeMillis();
    }

    /**
     * Spins in 1 ms sleeps while another save holds isSaving, giving up after 1500 ms. It then
     * claims the flag whether or not the wait ended cleanly.
     */
    private static void waitForSave() {
        long s = System.currentTimeMillis();
        while (isSaving) {
            try {
                Thread.sleep(1L);
                Thread.yield();
            } catch (Exception e) {
            }
            if (System.currentTimeMillis() > s + 1500L) {
                break;
            }
        }
        isSaving = true;
    }

    /**
     * Packs four header values, bankLevel, the two audio flags as 1 or 0, and alignMode into
     * dataBytes, using each putValue result as the next offset. The first bankKey (20) bytes then
     * go into record 1 of the store named by labelTable2[11], and the record is added when the
     * store is empty. Store errors are swallowed, and the store is closed and released afterwards.
     */
    private static void saveGame() {
        byte[] recordData = saveHeader;
        waitForSave();
        bankKey = 20;
        byte[] buffer = dataBytes;
        int offset = BaseCanvas.putValue(buffer, 0, recordData[0]);
        offset = BaseCanvas.putValue(buffer, offset, recordData[1]);
        offset = BaseCanvas.putValue(buffer, offset, recordData[2]);
        offset = BaseCanvas.putValue(buffer, offset, recordData[3]);
        offset = BaseCanvas.putValue(buffer, offset, bankLevel);
        offset = BaseCanvas.putValue(buffer, offset, buttonStates[0] ? 1 : 0);
        offset = BaseCanvas.putValue(buffer, offset, buttonStates[1] ? 1 : 0);
        BaseCanvas.putValue(buffer, offset, alignMode);
        byte[] bytes = buffer;
        isSaving = true;
        String string = new StringBuffer().append("").append(labelTable2[11]).toString();
        int count = bankKey;
        byte[] data = bytes;
        String id = string;
        try {
            recordStore = RecordStore.openRecordStore(id, true);

            // Record ids in a store start at 1, so the first added record is the one later
            // overwritten.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, count);
            } else {
                recordStore.addRecord(data, 0, count);
            }
        } catch (Exception e) {
        }

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
            recordStore = null;
        }
        isSaving = false;

        isSaving = false;
    }

    /**
     * Opens or creates the store and reads record 1. The result is true when the record cannot be
     * read, which also covers a newly created empty store, or when its first byte is 1. Any other
     * first byte gives false.
     */
    private static boolean isTutorialSeen() {
        byte[] data = null;
        RecordStore rs = null;
        try {
            data = (rs = RecordStore.openRecordStore("is_tut", true)).getRecord(1);
        } catch (Exception e) {
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        if (data == null) {
            return true;
        }
        if (data[0] == 1) {
            return true;
        }
        return false;
    }
}
