/*
 * Implements a full-screen MIDP canvas that drives the game loop: run handles one tick, forces a
 * repaint, sleeps out the rest of the frame and requeues itself with Display.callSerially, while
 * paint does the per-frame work. Key events are mapped through binding tables into action bit
 * masks; paint snapshots these masks once per frame and uses them to step an on-screen cursor
 * inside the panel bounds. Also holds fixed-point math helpers with an 8-bit fraction,
 * table-driven trigonometry and spline points, and a reader for packed resource archives whose
 * offset header can spill entries into numbered part files. Nearly all state is static and shared;
 * a negative lastPressedKey ends the loop and destroys the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The same instance serves as the Canvas and as the Runnable handed to callSerially, so each loop
 * tick and its repaint run one after another rather than on a separate game thread.
 */
public final class GameEngine extends Canvas implements Runnable {

    static int screenWidth;
    static String subtitleText;
    static boolean paused;
    private static boolean isInitialized;
    public static boolean debugMode;
    public static int currentState;
    private static int defaultIndex;
    public static int difficulty;
    private static int loadStep;
    public static boolean musicOn;
    public static boolean musicOn2;
    private static int idleFrames;
    public static String infoText;
    public static int gameMode;
    static int itemCount;
    static int[] angleTable;
    static int[] keyUsage;
    static String[] keyHeldFlags;
    static String debugLabel;
    static int rowCount;
    public static int dialogChoice;
    public static int[] dialogValues;
    public static boolean[] itemVisible;
    public static int[] itemIds;
    static int cameraX;
    static int cameraY;
    static int animTimer;
    static int[] actionCosts;
    static int[][][] levelMap;
    static int[] itemIds2;
    static int[] entryOffsets;
    static Frame currentFrame;
    private static boolean animEnabled;
    private static boolean musicEnabled;
    public static boolean reduceMotion;
    private static boolean soundDirty;
    private static byte[] keyBindings;
    public static long frameSeed;
    private static RecordStore recordStore;
    static short[][][] mapData;
    static boolean debugOverlay;
    static boolean hudVisible;
    static boolean chatVisible;
    static boolean minimapVisible;
    static boolean errorShown;
    static boolean dirtyFlag;
    static boolean alertShown;
    public static int cursorScreenX;
    public static int cursorScreenY;
    public static boolean minimapEnabled;
    static int pressedKey;
    static int bannerTimer;
    static int centerX;
    static int centerY;
    private static int holdFrames;
    static int moveStep;
    static boolean centerLocked;
    public static int pendingFlags;
    /**
     * Holds the Graphics passed to the current paint call so that code outside paint can draw to
     * the screen during the frame.
     */
    public static Graphics screenGraphics = null;
    static boolean exiting;
    static int lastPressedKey;
    static MIDlet midlet;
    private static Display display;
    private static boolean inPaint;
    private static long nowMillis;
    static boolean gameStarted;
    /**
     * Panel size with a 128x160 default, replaced by sizeChanged; the cursor movement bounds in
     * paint are computed from panelX and panelY.
     */
    static int panelX = 128;
    static int panelY = 160;
    /**
     * Target frame length in milliseconds; run sleeps for whatever part of it the frame has not
     * used.
     */
    private static int frameDelay = 33;
    private long frameTime;
    /**
     * Milliseconds since the previous paint, clamped to 0..1000 so a suspend or a clock jump
     * cannot produce a huge step.
     */
    static int frameDelta;
    private static long baseTime;
    private static int hudFlags;
    private static int frameCount;
    static boolean platformRequested = false;
    private static String platformUrl = null;
    /**
     * keysDown and keysHeld are per-frame snapshots taken at the start of paint; the *Mask fields
     * are written by the key callbacks between frames. Bit i stands for action index i from
     * getKeyBinding.
     */
    private static int keysDown;
    private static int keysHeld;
    private static int keysHeldMask;
    private static int keysPressedMask;
    private static int keysReleasedMask;
    /**
     * -9999 is the sentinel for no key currently down.
     */
    private static int lastKeyCode = -9999;
    /**
     * While positive, paint clears all key state every frame; Integer.MAX_VALUE is never counted
     * down, so it blocks input until changed elsewhere.
     */
    private static int actionTimer;
    /**
     * Both tables map a keyCode (Integer) to an action index (Integer); cache is consulted first,
     * and indexToKeyMap only when cache has no entry.
     */
    private static Hashtable cache;
    private static Hashtable indexToKeyMap;
    /**
     * Number of action bits scanned, from bit keyCount-1 down to bit 0.
     */
    private static int keyCount = 25;
    static int ANGLE_STEPS;
    static Random random;
    static int splineX;
    static int splineY;
    /**
     * Sine table read by sinLookup, indexed from 0 to QUARTER_TURN.
     */
    private static int[] levelData;
    private static int[] logShiftTable;
    private static int[] arcTable;
    /**
     * Angle units used by the trig helpers; sinLookup wraps angles with FULL_TURN - 1 as a bit
     * mask, which only works as a modulo when FULL_TURN is a power of two.
     */
    static int QUARTER_TURN;
    private static int THREE_QUARTER_TURN;
    private static int HALF_TURN;
    private static int FULL_TURN;
    /**
     * State of the open archive: its stream, base name, current part number, size of part 0, entry
     * offset table, and the byte position reached in the current part.
     */
    private static InputStream resourceStream;
    private static String resourceName;
    private static int resourceIndex;
    private static int resourceSize;
    private static int[] resourceOffsets;
    private static InputStream dataStream;
    private static int resourceSource;
    private static int resourcePosition;
    static int lastByte;
    private static byte[][] frameBuffers;
    /**
     * Transition phase set in paint from the pending flags below; phases 1 and 2 last exactly one
     * frame before paint advances them to 4 and 0.
     */
    private static int transitionPhase;
    private static boolean pendingStart;
    private static boolean pendingPause;
    private static boolean pendingResume;

    /**
     * Called by the platform when the canvas becomes visible; it sets the HUD and redraw flags,
     * marks sound as needing a refresh and sets bit 0 of pendingFlags for other code to act on.
     */
    public final void showNotify() {
        reduceMotion = true;
        dirtyFlag = true;
        debugOverlay = false;
        hudVisible = true;
        chatVisible = true;
        minimapVisible = true;
        errorShown = true;
        hudVisible = true;
        debugOverlay = true;
        signalUpdate();
        soundDirty = true;
        pendingFlags |= 1;
        animEnabled = true;
        musicEnabled = true;
    }

    /**
     * Starts the loop only when lastPressedKey is negative; resetting it to 0 is what lets run
     * keep requeueing itself. The random generator is created once and reseeded with the current
     * time on each restart.
     */
    protected final void initGame() {
        if (lastPressedKey >= 0) {
            return;
        }
        panelX = 128;
        panelY = 160;
        transitionPhase = 0;
        long currentTime = System.currentTimeMillis();
        if (random == null) {
            random = new Random(currentTime);
        } else {
            random.setSeed(currentTime);
        }
        lastPressedKey = 0;
        if (display != null) {
            display.callSerially(this);
        }
    }

    public final void sizeChanged(int width, int height) {
        panelX = width;
        panelY = height;
    }

    /**
     * Switches the canvas to full-screen and makes it the current displayable if another one is
     * showing.
     */
    private void enableFullScreen() {
        GameEngine.this.setFullScreenMode(true);
        if (display != null && display.getCurrent() != GameEngine.this) {
            display.setCurrent(GameEngine.this);
        }
    }

    /**
     * Each call handles one tick and requeues itself through callSerially, so ticks never overlap.
     * Example: with frameDelay 33 and 20 ms spent since frameTime, it sleeps 13 ms; the sleep is
     * at least 1 ms.
     */
    public final void run() {
        try {
            inPaint = false;
            if (lastPressedKey >= 0) {
                if (!exiting) {
                    GameEngine.this.repaint();
                    GameEngine.this.serviceRepaints();
                    long currentTime = System.currentTimeMillis();
                    // Clamping frameTime to the current time keeps the wait bounded if the clock
                    // moves backwards.
                    frameTime = Math.min(frameTime, currentTime);
                    long wait = Math.max(1L, frameDelay - (currentTime - frameTime));
                    Thread.sleep(wait);
                    frameTime = System.currentTimeMillis();
                } else {
                    frameTime = Math.min(frameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
                display.callSerially(this);
                return;
            }
        } catch (Exception e) {
            // Any failure, such as an interrupted sleep, stops the loop and falls through to
            // shutdown.
            lastPressedKey = -1;
        }

        // Reached when lastPressedKey is negative or the tick failed; releases the frame buffers
        // and ends the MIDlet.
        frameBuffers = null;
        midlet.notifyDestroyed();
    }

    /**
     * inPaint guards against reentry while a frame is being processed; run clears it before each
     * repaint.
     */
    public final void paint(Graphics g) {
        if (!exiting && !inPaint) {
            inPaint = true;
            // The masks are snapshotted and the edge masks cleared at once, so a press that
            // arrives during the frame is counted in the next frame rather than lost or counted
            // twice.
            keysDown = keysPressedMask;
            keysHeld = keysHeldMask;
            keysPressedMask = 0;
            keysReleasedMask = 0;
            if (actionTimer > 0) {
                if (actionTimer != Integer.MAX_VALUE) {
                    actionTimer -= frameDelta;
                }
                clearKeyState();
            }

            // Phases 1 and 2 from the previous frame advance first; then at most one pending
            // request sets a new phase, with start taking priority over pause and pause also
            // cancelling a pending resume.
            switch (transitionPhase) {
                case 1:
                    transitionPhase = 4;
                    break;
                case 2:
                    transitionPhase = 0;
                    break;
            }

            if (pendingStart) {
                transitionPhase = 1;
                pendingStart = false;
            } else if (pendingPause) {
                transitionPhase = 2;
                pendingPause = false;
                pendingResume = false;
            } else if (pendingResume) {
                transitionPhase = 3;
                pendingResume = false;
            }

            // Example: if the previous paint was 5 s ago after a suspend, frameDelta becomes 1000;
            // if the clock moved backwards it becomes 0.
            nowMillis = System.currentTimeMillis();
            frameDelta = (int)(nowMillis - baseTime);
            if (frameDelta < 0) {
                frameDelta = 0;
            }

            if (frameDelta > 1000) {
                frameDelta = 1000;
            }

            baseTime = nowMillis;
            hudFlags += frameDelta;
            frameCount++;

            try {
                screenGraphics = g;
                minimapEnabled = true;

                Text.ensureFont();

                // A state switch saves the current state in defaultIndex, makes difficulty the new
                // currentState and sets difficulty to -1, then forces the reinitialisation below.
                // Dispatch 3 runs first on the outgoing state.
                if (debugMode) {
                    if (musicOn2) {
                        dispatchState(3);
                    }
                    debugMode = false;
                    isInitialized = true;
                    defaultIndex = currentState;
                    currentState = difficulty;
                    difficulty = -1;
                }

                // Reinitialisation resets loadStep and runs dispatch 0 on the new state.
                if (isInitialized) {
                    isInitialized = false;
                    loadStep = 0;
                    if (musicOn) {
                        dispatchState(0);
                    }
                }

                // musicOn and musicOn2 start false, so dispatches 3 and 0 are skipped on a state
                // change during the very first frame and run on every later one.
                musicOn = true;
                musicOn2 = true;

                // Dispatch 1 and then dispatch 2 run every frame in that order.
                dispatchState(1);
                dispatchState(2);

                // While idleFrames is positive, queued sounds wait and the counter drops by one
                // per frame.
                if (idleFrames <= 0) {
                    SoundPlayer.playQueued();
                } else {
                    idleFrames--;
                }

                // highest key newly pressed this frame, or -1
                int j;
                boolean pressedAny = false;

                // Scans from the highest action bit down, so if several keys are pressed in the
                // same frame the highest index wins; j ends at -1 when none is found.
                for (j = keyCount; --j >= 0;) {
                    if ((keysDown & 1 << j) != 0) {
                        pressedAny = true;
                        break;
                    }
                }

                if (pressedAny) {
                    pressedKey = j;
                } else {
                    pressedKey = -1;
                }

                bannerTimer = pressedKey;

                int lastSym = pressedKey;

                // Auto-repeat: once a direction key has been held more than 3 frames, the highest
                // held key repeats each frame, and moveStep grows by 1 per frame from 2 up to 16.
                // Holding no key, or only action 0, resets it. Actions 5, 11, 19, 18, 6, 16 and 17
                // block the repeat when newly pressed and restore the plain pressed key when held.
                if (centerLocked) {
                    if (getHighestKeyHeld() != -1 && getHighestKeyHeld() != 0) {
                        if (holdFrames <= 3) {
                            holdFrames++;
                        }
                        if (!wasKeyPressed(5) && !wasKeyPressed(11) && !wasKeyPressed(19) && !wasKeyPressed(18) && !wasKeyPressed(6) && !wasKeyPressed(16) && !wasKeyPressed(17) && holdFrames > 3) {
                            lastSym = getHighestKeyHeld();
                            moveStep++;
                            if (moveStep >= 16) {
                                moveStep = 16;
                            }
                        }
                        if (isKeyHeld2(5) || isKeyHeld2(11) || isKeyHeld2(19) || isKeyHeld2(18) || isKeyHeld2(6) || isKeyHeld2(16) || isKeyHeld2(17)) {
                            lastSym = pressedKey;
                        }
                    } else {
                        holdFrames = 0;
                        moveStep = 2;
                    }
                    // Directions 1/8 up, 2/14 down, 3/10 left and 4/12 right move the cursor by
                    // moveStep. If a perpendicular key is also held, the code is turned into
                    // diagonal code 7, 9, 13 or 15 for the second switch; example: up with left
                    // held becomes 7. cursorScreenX/Y keep the position from before the move.
                    if (!alertShown && gameMode != 2 && ScreenManager.isActive()) {
                        switch (lastSym) {
                            case 1:
                            case 8:
                                if (!isKeyHeld2(10) && !isKeyHeld2(3)) {
                                    if (!isKeyHeld2(12) && !isKeyHeld2(4)) {
                                        // The top edge is y = 18 and the bottom edge is panelY -
                                        // 30; a step that would cross either edge is skipped
                                        // entirely.
                                        if (centerY - moveStep >= 18) {
                                            cursorScreenY = centerY;
                                            centerY -= moveStep;
                                        }
                                        break;
                                    } else {
                                        lastSym = 9;
                                        break;
                                    }
                                } else {
                                    lastSym = 7;
                                    break;
                                }

                            case 2:
                            case 14:
                                if (!isKeyHeld2(10) && !isKeyHeld2(3)) {
                                    if (!isKeyHeld2(12) && !isKeyHeld2(4)) {
                                        if (centerY + moveStep <= panelY - 30) {
                                            cursorScreenY = centerY;
                                            centerY += moveStep;
                                        }
                                        break;
                                    } else {
                                        lastSym = 15;
                                        break;
                                    }
                                } else {
                                    lastSym = 13;
                                    break;
                                }

                            case 3:
                            case 10:
                                if (!isKeyHeld2(8) && !isKeyHeld2(1)) {
                                    if (!isKeyHeld2(14) && !isKeyHeld2(2)) {
                                        if (centerX - moveStep >= 0) {
                                            cursorScreenX = centerX;
                                            centerX -= moveStep;
                                        }
                                        break;
                                    } else {
                                        lastSym = 13;
                                        break;
                                    }
                                } else {
                                    lastSym = 7;
                                    break;
                                }

                            case 4:
                            case 12:
                                if (!isKeyHeld2(8) && !isKeyHeld2(1)) {
                                    if (!isKeyHeld2(14) && !isKeyHeld2(2)) {
                                        // Near the right edge it creeps by 2 instead. Example:
                                        // panelX 128, centerX 120, moveStep 10 gives 130 > 128, so
                                        // it checks 122 <= 123 and moves to 122.
                                        if (centerX + moveStep <= panelX) {
                                            cursorScreenX = centerX;
                                            centerX += moveStep;
                                        } else if ((centerX + 2) <= (panelX - 5)) {
                                            centerX += 2;
                                        }
                                        break;
                                    } else {
                                        lastSym = 15;
                                        break;
                                    }
                                } else {
                                    lastSym = 9;
                                    break;
                                }
                        }

                        // Diagonal moves use tighter bounds than the straight ones, right edge
                        // panelX - 5 and bottom panelY - 48, and both axes must fit or neither
                        // moves.
                        switch (lastSym) {
                            case 9:
                                if (centerY - moveStep >= 18 && centerX + moveStep <= panelX - 5) {
                                    cursorScreenX = centerX;
                                    cursorScreenY = centerY;
                                    centerX += moveStep;
                                    centerY -= moveStep;
                                }
                                break;

                            case 7:
                                if (centerY - moveStep >= 18 && centerX - moveStep >= 0) {
                                    cursorScreenX = centerX;
                                    cursorScreenY = centerY;
                                    centerX -= moveStep;
                                    centerY -= moveStep;
                                }
                                break;

                            case 13:
                                if (centerY + moveStep <= (panelY - 30 - 18) && centerX - moveStep >= 0) {
                                    cursorScreenX = centerX;
                                    cursorScreenY = centerY;
                                    centerX -= moveStep;
                                    centerY += moveStep;
                                }
                                break;

                            case 15:
                                if (centerY + moveStep <= (panelY - 30 - 18) && centerX + moveStep <= panelX - 5) {
                                    cursorScreenX = centerX;
                                    cursorScreenY = centerY;
                                    centerX += moveStep;
                                    centerY += moveStep;
                                }
                                break;
                        }
                    }
                }   // end: if(centerLocked)
            } catch (Exception e) {
                // An exception during the frame makes the next run call shut the game down.
                lastPressedKey = -1;
            }

            if (Runtime.getRuntime().freeMemory() < 1000)
                System.gc();

            inPaint = false;
        }
        // Cleared after every paint call, including calls skipped by the guard above.
        gameStarted = false;
    }

    /**
     * Stores the URL and starts a KeepAliveTask thread; the request itself is made in
     * finishPlatformLaunch.
     */
    static final void launchUrl(String platformUrl) {
        platformRequested = true;
        GameEngine.platformUrl = platformUrl;
        (new Thread(new KeepAliveTask())).start();
    }

    /**
     * The game always exits after this call, even when the platform request throws, because
     * lastPressedKey is set negative and the MIDlet is destroyed.
     */
    static final void finishPlatformLaunch() {
        platformRequested = false;
        if (platformUrl != null) {
            try {
                midlet.platformRequest(platformUrl);
            } catch (Exception e) {
            }
        }
        lastPressedKey = -1;
        midlet.notifyDestroyed();
    }

    protected final void keyPressed(int keyCode) {

        // A new key while another is still down produces a release for the old one first, so at
        // most one key code is tracked as down.
        if (lastKeyCode != keyCode && lastKeyCode != -9999) {
            keyReleased(lastKeyCode);
        }
        lastKeyCode = keyCode;
        // Keys with no binding map to action 0, so they all set bit 0.
        int i = getKeyBinding(keyCode);
        keysPressedMask |= 1 << i;
        keysHeldMask |= 1 << i;
    }

    protected final void keyReleased(int keyCode) {
        // Only the tracked key clears the sentinel; the released bit and the cleared held bit
        // apply to any key code.
        if (keyCode == lastKeyCode) {
            lastKeyCode = -9999;
        }
        int i = getKeyBinding(keyCode);

        keysReleasedMask |= 1 << i;
        keysHeldMask &= ~(1 << i);
    }

    /**
     * Rebinds keyCode to action in cache, which must already exist; getKeyBinding tolerates a null
     * cache but this method does not.
     */
    public static void setKeyBinding(boolean isGameAction, int keyCode, int action) {

        Integer key = new Integer(keyCode);
        Hashtable map = cache;
        if ((Integer) map.get(key) != null) {
            map.remove(key);
        }
        map.put(key, new Integer(action));
    }

    /**
     * Returns action 0 when cache is null or neither table has the key; found values are cut to a
     * byte.
     */
    private static byte getKeyBinding(int keyCode) {

        Integer key = new Integer(keyCode);
        if (cache == null) {
            return 0;
        }
        Integer v = (Integer) cache.get(key);
        if (v != null) {
            return v.byteValue();
        }
        if ((v = (Integer) indexToKeyMap.get(key)) != null) {
            return v.byteValue();
        }
        return 0;
    }

    public static void clearKeyState() {
        keysDown = keysHeld = keysHeldMask = keysPressedMask = keysReleasedMask = 0;
    }

    /**
     * Returns the highest held action index from keyCount-1 down, or -1 when nothing is held.
     */
    public static int getHighestKeyHeld() {
        int i = keyCount;
        do
            if (--i < 0)
                return -1;
        while ((keysHeld & (1 << i)) == 0);
        return i;
    }

    public static boolean isKeyHeld2(int action) {
        if ((keysHeld & (1 << action)) != 0) {
            return true;
        }
        return false;
    }

    private static boolean wasKeyPressed(int action) {
        if ((keysDown & (1 << action)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Rounds an 8-bit fixed-point value to an integer, half up. Example: 384 (1.5) gives 512 >> 8
     * = 2, and -384 gives -256 >> 8 = -1.
     */
    static final int roundShift(int fixed) {
        return (fixed + 128) >> 8;
    }

    /**
     * For max > min, the result lies in [min, max). Example: min 3, max 7 and a draw of 10 give 3
     * + 10 % 4 = 5; equal bounds return min.
     */
    static int randomRange(int min, int max) {
        int range = max - min;
        if (range != 0) {
            int rand = random.nextInt();
            if ((rand >> 31) != 0) {
                rand = -rand;
            }
            min += rand % range;
        }
        return min;
    }

    /**
     * Sine is symmetric, so the sign is dropped; the angle is wrapped with the mask and folded
     * into an index between 0 and QUARTER_TURN, negating the table value in the middle branches.
     */
    static int sinLookup(int angle) {
        if (angle < 0) {
            angle = -angle;
        }

        int idx;
        if ((idx = angle & (FULL_TURN - 1)) <= QUARTER_TURN) {
            return levelData[idx];
        }
        if (idx < THREE_QUARTER_TURN) {
            return -levelData[THREE_QUARTER_TURN - idx];
        }
        if (idx <= HALF_TURN) {
            return -levelData[idx - THREE_QUARTER_TURN];
        }
        return levelData[FULL_TURN - idx];
    }

    /**
     * Returns sinLookup(QUARTER_TURN - angle) divided by sinLookup(angle), scaled by 256; a zero
     * denominator returns Integer.MAX_VALUE instead of dividing.
     */
    private static int tanRatio(int angle) {
        int sin = sinLookup(angle);
        if (sin == 0) {
            return Integer.MAX_VALUE;
        }
        return (sinLookup(QUARTER_TURN - angle) << 8) / sin;
    }

    /**
     * Binary search for the angle in [lo, hi] where val meets tanRatio, assuming the ratio rises
     * across the range; the last check returns hi when val has reached tanRatio(hi), otherwise lo.
     */
    private static int searchArcIndex(int lo, int hi, int val) {
        while (lo + 1 < hi) {
            int mid = (lo + hi) >> 1;
            if (val > tanRatio(mid)) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return (val >= tanRatio(hi)) ? hi : lo;
    }

    /**
     * arcTable is built once on first use; since steps equals ANGLE_STEPS, each entry i comes from
     * a search for the ratio value i. Lookups index it with the smaller component times
     * ANGLE_STEPS divided by the larger, which gives 0..ANGLE_STEPS, so x * ANGLE_STEPS and y *
     * ANGLE_STEPS must fit in an int.
     */
    static int atan2Angle(int y, int x) {
        if (arcTable == null) {
            arcTable = new int[ANGLE_STEPS + 1];
            for (int i = 0; i < ANGLE_STEPS + 1; i++) {
                int steps = ANGLE_STEPS;
                if (steps > 0) {
                    arcTable[i] = i > 0 ? searchArcIndex(0, QUARTER_TURN, (i * ANGLE_STEPS) / steps)
                            : i == 0 ? 0 : searchArcIndex(HALF_TURN, FULL_TURN, (i * ANGLE_STEPS) / steps);
                } else if (steps == 0) {
                    arcTable[i] = i > 0 ? QUARTER_TURN : i == 0 ? 0 : HALF_TURN;
                } else {
                    arcTable[i] = i > 0 ? searchArcIndex(QUARTER_TURN, THREE_QUARTER_TURN, (i * ANGLE_STEPS) / steps)
                            : i == 0 ? THREE_QUARTER_TURN : searchArcIndex(THREE_QUARTER_TURN, HALF_TURN, (i * ANGLE_STEPS) / steps);
                }
            }
        }
        // On the y = 0 axis no table lookup is needed: x > 0 gives QUARTER_TURN, x = 0 gives 0,
        // and x < 0 gives HALF_TURN.
        if (y == 0) {
            if (x > 0) return QUARTER_TURN;
            if (x == 0) return 0;
            return HALF_TURN;
        }
        // The signs and the larger component pick the octant, and the table angle is added to or
        // subtracted from that octant's base turn. Example: x = y > 0 reads arcTable[ANGLE_STEPS].
        if (y > 0) {

            if (x >= 0) {
                if (y >= x) {
                    return arcTable[(x * ANGLE_STEPS) / y];
                } else {
                    return QUARTER_TURN - arcTable[(y * ANGLE_STEPS) / x];
                }
            } else {
                x = -x;
                if (y >= x) {
                    return FULL_TURN - arcTable[(x * ANGLE_STEPS) / y];
                } else {
                    return HALF_TURN + arcTable[(y * ANGLE_STEPS) / x];
                }
            }
        }
        if (x >= 0) {
            if (-y >= x) {
                return THREE_QUARTER_TURN - arcTable[(x * ANGLE_STEPS) / -y];
            } else {
                return QUARTER_TURN + arcTable[(-y * ANGLE_STEPS) / x];
            }
        } else {
            if (-x <= -y) {
                return THREE_QUARTER_TURN + arcTable[(x * ANGLE_STEPS) / y];
            } else {
                return HALF_TURN - arcTable[(y * ANGLE_STEPS) / x];
            }
        }
    }

    /**
     * Shifts x right by an even amount so that a table index below 256 remains, then scales the
     * entry by half that shift less 4. Example: x = 1 << 20 reads logShiftTable[64] << 3, and x <
     * 256 reads logShiftTable[x] >> 4. Negative x returns 0.
     */
    static int scaleLookup(int x) {
        if (x >= (1 << 16)) {
            if (x >= (1 << 24)) {
                if (x >= (1 << 28)) {
                    if (x >= (1 << 30)) {
                        return logShiftTable[x >> 24] << 8;
                    }
                    return logShiftTable[x >> 22] << 7;
                }
                if (x >= (1 << 26)) {
                    return logShiftTable[x >> 20] << 6;
                }
                return logShiftTable[x >> 18] << 5;
            }
            if (x >= (1 << 20)) {
                if (x >= (1 << 22)) {
                    return logShiftTable[x >> 16] << 4;
                }
                return logShiftTable[x >> 14] << 3;
            }
            if (x >= (1 << 18)) {
                return logShiftTable[x >> 12] << 2;
            }
            return logShiftTable[x >> 10] << 1;
        }
        if (x >= (1 << 8)) {
            if (x >= (1 << 12)) {
                if (x >= (1 << 14)) {
                    return logShiftTable[x >> 8];
                }
                return logShiftTable[x >> 6] >> 1;
            }
            if (x >= (1 << 10)) {
                return logShiftTable[x >> 4] >> 2;
            }
            return logShiftTable[x >> 2] >> 3;
        }
        if (x >= 0) {
            return logShiftTable[x] >> 4;
        }
        return 0;
    }

    /**
     * Returns true only when ax >= bx, ay >= by and both aw and ah are non-negative.
     */
    static final boolean rectOverlaps(int ax, int ay, int bx, int by, int aw, int ah) {
        if (ax < bx) {
            return false;
        }
        if (aw < 0) {
            return false;
        }
        if (ay < by) {
            return false;
        }
        if (ah < 0) {
            return false;
        }
        return true;
    }

    /**
     * Each array is left, top, right, bottom with inclusive edges, so boxes that only touch still
     * count as overlapping.
     */
    private static boolean boundsOverlap(int[] a, int[] b) {
        if (a[2] < b[0]) {
            return false;
        }
        if (a[0] > b[2]) {
            return false;
        }
        if (a[3] < b[1]) {
            return false;
        }
        if (a[1] > b[3]) {
            return false;
        }
        return true;
    }

    /**
     * Computes v0dup*w0 + 2*v0*w1 + v1*w2, then divides by 65536, which truncates toward zero.
     */
    private static final int weightedSum(int v0dup, int v0, int v1, int w1, int w0, int w2) {
        return (v0dup * w0 + (v0 << 1) * w1 + v1 * w2) / (1 << 16);
    }

    /**
     * Quadratic Bezier point at t out of ANGLE_STEPS: the weights u², 2ut and t² with u =
     * ANGLE_STEPS - t sum to ANGLE_STEPS squared, so the result is exact at t = 0 (x0) and t =
     * ANGLE_STEPS (x2) only when that square is 1 << 16.
     */
    static void setSplinePoint(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        int t2 = t * t;
        int u = ANGLE_STEPS - t;
        int w1 = u;
        int w0 = u * u;
        int w2 = w1 * t;
        splineX = weightedSum(x0, x1, x2, w2, w0, t2);
        splineY = weightedSum(y0, y1, y2, w2, w0, t2);
    }

    /**
     * Multiplies two 8-bit fixed-point values through a long, rounding half up. Example: 384 (1.5)
     * times 512 (2.0) gives (196608 + 128) >> 8 = 768 (3.0).
     */
    static final int mulFixed(int a, int b) {
        return (int) (((long) a * (long) b + 128L) >> 8);
    }

    /**
     * Divides with one extra fraction bit, adds 1 and shifts it off, which rounds the 8-bit
     * fixed-point quotient. Example: 256 / 512 gives 131072 / 512 = 256, then 257 >> 1 = 128
     * (0.5). A zero b throws ArithmeticException.
     */
    static final int divFixed(int a, int b) {
        return (int) ((((long) a << 8 << 1) / (long) b + 1L)) >> 1;
    }

    /**
     * Reopens only when no stream is open or the name differs; resourceSource 1 selects class-path
     * loading in openStream.
     */
    private static void ensureResource(String name) {
        if (resourceStream != null && name != null && name.compareTo(resourceName) == 0) {
            return;
        }
        resourceSource = 1;
        openResource(name, 0, null, 0);
    }

    /**
     * size is the part number. The same name and part reuses the open stream; the same name with
     * another part closes the stream but keeps the offset table; a different name forgets
     * everything. Any failure is swallowed and leaves the stream null.
     */
    private static InputStream openResource(String name, int size, byte decoded[], int len) {

        if (resourceStream != null) {
            if (name != null && name.compareTo(resourceName) == 0) {
                if (resourceIndex == size) {
                    return resourceStream;
                }
                closeResource();
            } else {
                resetResource();
            }
        }
        if (resourceStream == null) {
            try {
                InputStream stream;
                // Part n > 0 is opened as name + "." + n, while resourceName keeps the base name
                // for later part lookups.
                if (size > 0) {
                    name = new StringBuffer().append(name).append(".").append(size).toString();
                }
                stream = openStream(name);
                resourceIndex = size;
                stream.markSupported();
                // Only part 0 carries the header: a 2-byte little-endian count, then one 4-byte
                // little-endian offset per entry. Example: bytes 03 00 mean 3 entries. Its
                // available() value is taken as the part size.
                if (size == 0) {
                    resourceName = name;
                    resourceSize = stream.available();
                    // header: 16-bit little-endian entry count, then 32-bit little-endian offsets
                    int entryCount = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
                    stream.available();
                    resourceOffsets = new int[entryCount];
                    for (int i = 0; i < entryCount; i++) {
                        int offset = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8)
                                + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
                        resourceOffsets[i] = offset;
                    }
                    // The position is set to the first entry's offset, so the skip arithmetic in
                    // readEntryOffset treats offsets as counted from the start of part 0.
                    resourcePosition = resourceOffsets[0];
                } else {
                    resourcePosition = 0;
                }
                resourceStream = stream;
            } catch (Throwable throwable) {
            }
        }
        return resourceStream;
    }

    /**
     * Keeps resourceName and resourceOffsets so that switching parts can reuse the table; failures
     * while closing are ignored.
     */
    private static void closeResource() {
        try {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (Throwable throwable) {
                }
                resourceStream = null;
                dataStream = null;
            }
            return;
        } catch (Throwable t) {
            return;
        }
    }

    private static void resetResource() {
        closeResource();
        resourceName = null;
        resourceOffsets = null;
    }

    /**
     * Positions the stream on entry idx, reads its first byte into lastByte and returns the number
     * of bytes left before the next entry. idx + 1 must be a valid index, so the last offset only
     * marks where the previous entry ends.
     */
    private static int readEntryOffset(int idx) {
        int offset = resourceOffsets[idx];
        int length = resourceOffsets[idx + 1] - offset - 1;
        int part = 0;
        try {
            // entries past the first file continue in numbered part files
            while (offset > resourceSize) {
                offset -= resourceSize;
                part++;
            }
            InputStream stream = openResource(resourceName, part, null, 0);
            stream.available();
            // Streams only skip forward, so an offset behind the current position is reached by
            // reopening the part from its start.
            if (resourcePosition > offset) {
                closeResource();
                stream = openResource(resourceName, part, null, 0);
            }
            stream.skip(offset - resourcePosition);
            // The byte read is taken as 0..255, and values of 127 or more are reduced by 127.
            if ((lastByte = (byte) stream.read() & 0xff) >= 127) {
                lastByte -= 127;
            }
            resourcePosition = offset + 1;
        } catch (Throwable throwable) {
        }
        return length;
    }

    /**
     * Collects the entry's bytes, reading at most available() from each part and moving to the
     * next numbered part when one runs out. A failure returns whatever array was allocated,
     * possibly only partly filled.
     */
    private static byte[] readEntry(String name, int idx, boolean unused) {
        byte[] data = null;
        ensureResource(name);
        try {
            int remaining = readEntryOffset(idx);
            InputStream stream = resourceStream;
            int available = stream.available();
            int offset = 0;
            data = new byte[remaining];
            while (remaining > 0) {
                int read = readChunk(stream, data, offset, Math.min(remaining, available));
                offset += read;
                resourcePosition += read;
                remaining -= read;
                if (remaining == 0 || read == -1) {
                    return data;
                }
                stream = openResource(name, resourceIndex + 1, null, 0);
                available = stream.available();
            }
        } catch (Throwable throwable) {
        }
        return data;
    }

    /**
     * Treats a read exception the same as end of stream by returning -1.
     */
    private static int readChunk(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            return stream.read(buffer, offset, length);
        } catch (Exception e) {
            return -1;
        }
    }

    static final void preloadResource(String name) {
        ensureResource(name);
    }

    /**
     * Source 1 loads through Class.getResourceAsStream on String's class, so names need a leading
     * "/" to resolve from the root of the JAR; other source values return null.
     */
    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (resourceSource == 3) {
            stream = new ByteArrayInputStream((byte[]) null, 0, ((Object[]) null).length);
        } else if (resourceSource != 2 && resourceSource == 1) {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    static final void releaseResources() {
        resetResource();
    }

    /**
     * Reads entry index from the archive that is already open, using its stored name.
     */
    static final byte[] loadEntry(int index) {
        return readEntry(resourceName, index, false);
    }

    /**
     * Advances resourcePosition even when the read fails, in which case 0 is returned; end of
     * stream returns -1.
     */
    private static int readResourceByte() {
        int value = 0;
        try {
            value = dataStream.read();
        } catch (Exception e) {
        }
        resourcePosition++;
        return value;
    }

    /**
     * Reports and counts the full requested length even if reading stops early on an exception.
     */
    private static int readResourceBytes(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = dataStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {
        }
        resourcePosition += length;
        return length;
    }
}
