/**
 * Drives one game screen: a per-frame update releases held keys after a delay, switches screens on
 * request, and steps a cursor position (targetCol, targetRow) from directional input with
 * acceleration and edge limits. Mode changes are requested through nextAction and carried out
 * later by applyPendingMode. It tears down the old mode and sets up the new one, saving cursor and
 * bonus state on entering mode 2 and restoring it on the way back to mode 1. All state lives in
 * static fields shared by these methods, and the pause and resume hooks do nothing until a screen
 * above 0 is active.
 */
public final class GameScreen extends GameCanvas {
    static final int SCREEN_WIDTH = Config.SCREEN_WIDTH;
    /**
     * Half the screen width, used as the x position of currentCanvas when mode 2 is entered; a
     * 240-pixel-wide screen gives 120.
     */
    private static int categoryWidth = Config.SCREEN_WIDTH >> 1;

    private static int[][] table = null;
    private static String version;
    private static String fileUrl;
    private static String errorText;
    private static boolean settingsVisible = false;
    private static boolean dirty = false;
    /**
     * Starts at -1, so pauseGame and resumeGame return at once until update has switched to a
     * screen above 0.
     */
    private static int currentScreen = -1;
    private static int previousScreen = -1;
    private static int selectedIndex = -1;
    private static int tickCount = 0;
    private static boolean soundEnabled = true;
    private static boolean vibrateOn = true;
    private static String soundNumber = null;
    /**
     * minLevel, levelThreshold and releaseDelay are the millisecond waits update applies before
     * releasing pendingKey: the fast-release wait, the wait for key -5, and the wait for every
     * other key.
     */
    private static int minLevel = 50;
    private static int levelThreshold = 10;
    private static int releaseDelay = 300;
    /**
     * Pending mode for applyPendingMode, where 0 means no change is requested.
     */
    private static int nextAction = 0;
    public static int gameMode = 0;
    private static int prevMode = 0;
    private static int lastRow = -1;
    private static int lastCol = -1;
    private static int[] selectedStack = null;
    private static int selectedRow2 = -1;
    private static int selectedRow = -1;
    private static boolean isEditing = false;
    private static boolean paused2 = false;
    private static boolean active4 = false;
    private static int stepCount = 0;
    private static int stepLimit = 0;
    private static boolean bonusFlag = false;
    private static int hitCount = 0;
    private static int homeRow = 0;
    private static int homeCol = 0;
    private static boolean savedBonusFlag = false;
    private static int lastGoodRow = 0;
    private static int lastGoodCol = -1;
    private static int markedIndex = -1;
    private static int markCount = 0;
    static Sprite[] sprites = new Sprite[57];
    static int hitTotal = 0;
    static boolean moved = false;
    private static int bonusIndex = 0;
    private static boolean keyPending = false;
    /**
     * Set when the class loads, so it holds a real time before the first key press is recorded.
     */
    private static long keyPressTime = System.currentTimeMillis();
    private static int pendingKey = -1;
    private static boolean[] lockMask = new boolean[1];
    private static boolean[] dirtyFlags3;
    private static int animPhase2;
    private static boolean active3;
    private static boolean dirty2;
    private static boolean animating2;
    public static Effects[] sprites2;
    public static Effects currentCanvas;
    private static int bossTimer;
    private static int countdown;
    private static int nextLevel;
    static int playerRow;
    static int curCol;
    static boolean backPressed;
    private static boolean fastRelease;
    public static boolean running;
    static int direction;
    private static int prevDirection;
    private static int pausedMode;
    static int targetCol;
    static int targetRow;
    /**
     * holdFrames counts frames a direction has been held, capped at 4; animTimer is the distance
     * added to targetRow or targetCol per frame, 2 after release and at most 16.
     */
    private static int holdFrames;
    private static int animTimer;
    static boolean cmdActive;

    /**
     * Called when the game is paused (e.g., incoming call).
     */
    public final void pauseGame() {
        if (currentScreen <= 0) {
            return;
        }
        synchronized (this) {
            // Any exception is caught and dropped, so the steps after a failing call are skipped
            // and nothing propagates to the caller.
            try {
                super.pauseGame();
                Display.suspend();
                if (currentScreen == 5) {
                    pauseLevel();
                }
                // The pause event is sent last, after display suspension and any level pause.
                handleEvent(4);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called when the game is resumed.
     */
    public final void resumeGame() {
        if (currentScreen <= 0) {
            return;
        }
        synchronized (this) {
            try {
                super.resumeGame();
                // Input is reset and lockMask[0] set before the level is resumed.
                resetInput();
                lockMask[0] = true;
                if (currentScreen == 5) {
                    resumeLevel();
                }
                // If active3 is set, the animation is re-armed from phase -1 and slot 12 is locked
                // again with the mode stored in pausedMode.
                if (active3) {
                    dirty2 = true;
                    animating2 = true;
                    animPhase2 = -1;
                    setLocked(12, pausedMode, true);
                }
                handleEvent(5);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates and initializes a sprite for the given sprite class.
     * 
     * @param spriteType
     *            the sprite class type
     * @param frame
     *            the frame to set, or a negative value for none
     * @param flags
     *            unused parameter
     * @return a new Sprite object
     */
    private static Sprite createSprite(int spriteType, int frame, int flags) {
        // Data is loaded at offset 0; the frame is applied only when it is non-negative and
        // isSpecialState holds for the type, otherwise the sprite keeps the frame that load
        // leaves.
        Sprite sprite = new Sprite();
        sprite.load(GameCanvas.getSpriteData(spriteType), 0);
        if (frame >= 0 && isSpecialState(spriteType)) {
            sprite.setFrame(frame);
        }
        return sprite;
    }

    /**
     * Fills an empty slot lazily, using the slot index as the sprite type with frame 0; returns
     * true only when a new sprite was made, false if the slot was already occupied.
     */
    private static boolean ensureSprite(int index, Sprite[] array) {
        if (array[index] == null) {
            array[index] = createSprite(index, 0, 0);
            return true;
        }
        return false;
    }

    final void update() {
        // Release a held key once its hold time has passed
        if (keyPending) {
            if (fastRelease) {
                if (System.currentTimeMillis() - keyPressTime > minLevel) {
                    keyPending = false;
                    keyReleased(pendingKey);
                    pendingKey = -1;
                }
            } else if (pendingKey == -5) {
                if (System.currentTimeMillis() - keyPressTime > levelThreshold) {
                    keyPending = false;
                    keyReleased(pendingKey);
                    pendingKey = -1;
                }
            } else if (System.currentTimeMillis() - keyPressTime > releaseDelay) {
                keyPending = false;
                keyReleased(pendingKey);
                pendingKey = -1;
            }
        }

        running = true;
        clearBusyFlags();

        GameScreen gc = this;
        GameScreen gc2 = this;

        // A requested screen switch is handled before the settingsVisible block, so the entry
        // reset and event 0 run in the same frame as the switch.
        if (dirty) {
            if (vibrateOn) {
                gc2.handleEvent(3);
            }
            dirty = false;
            settingsVisible = true;
            previousScreen = currentScreen;
            // selectedIndex is used once and cleared to -1.
            currentScreen = selectedIndex;
            selectedIndex = -1;
        }

        if (settingsVisible) {
            settingsVisible = false;
            tickCount = 0;
            if (soundEnabled) {
                gc2.handleEvent(0);
            }
        }

        // Both flags return to true every frame, so setting either to false suppresses its event
        // for one pass only.
        soundEnabled = true;
        vibrateOn = true;

        gc.handleEvent(1);
        gc.handleEvent(2);

        // prevDirection receives the same value as direction here.
        prevDirection = direction = GameCanvas.getKeyDirection();
        int moveDir = direction;
        if (cmdActive) {
            // A direction held for more than three frames keeps moving, speeding up to 16
            if (GameCanvas.getHeldDirection() == -1 || GameCanvas.getHeldDirection() == 0) {
                // Releasing the direction resets the repeat, and movement restarts at a step of 2.
                holdFrames = 0;
                animTimer = 2;
            } else {
                // Tracing a hold: frames 1 to 3 only raise holdFrames; on frame 4 holdFrames is 4
                // and animTimer becomes 3, and it reaches the cap of 16 on frame 17.
                if (holdFrames <= 3) {
                    holdFrames++;
                }
                // Auto-repeat from the held direction applies only while none of keys 5, 11, 19,
                // 18, 6, 16 or 17 is down.
                if (!(GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(11) || GameCanvas.isKeyDown(19)
                        || GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(6) || GameCanvas.isKeyDown(16)
                        || GameCanvas.isKeyDown(17)) && holdFrames > 3) {
                    moveDir = GameCanvas.getHeldDirection();
                    animTimer++;
                    if (animTimer >= 16) {
                        animTimer = 16;
                    }
                }
                // A fresh press of one of these keys replaces the repeated direction with this
                // frame's direction.
                if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(19)
                        || GameCanvas.isKeyPressed(18) || GameCanvas.isKeyPressed(6)
                        || GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(17)) {
                    moveDir = direction;
                }
            }
            // No movement happens while backPressed is set, in mode 2, or when isActive is false.
            if (!backPressed && gameMode != 2 && isActive()) {
                // Straight moves; a second held key turns them into a diagonal
                switch (moveDir) {
                    case 1:
                    case 8:
                        // A second key pressed with up turns the move into diagonal 7 or 9;
                        // otherwise the cursor moves only if targetRow stays at least 10, so with
                        // targetRow 11 and a step of 2 it stays at 11 rather than stopping at 10.
                        if (GameCanvas.isKeyPressed(10) || GameCanvas.isKeyPressed(3)) {
                            moveDir = 7;
                        } else if (GameCanvas.isKeyPressed(12) || GameCanvas.isKeyPressed(4)) {
                            moveDir = 9;
                        } else if (targetRow - animTimer >= 10) {
                            targetRow -= animTimer;
                        }
                        break;
                    case 2:
                    case 14:
                        if (GameCanvas.isKeyPressed(10) || GameCanvas.isKeyPressed(3)) {
                            moveDir = 13;
                        } else if (GameCanvas.isKeyPressed(12) || GameCanvas.isKeyPressed(4)) {
                            moveDir = 15;
                        } else if (targetRow + animTimer <= GameCanvas.screenHeight - 30) {
                            targetRow += animTimer;
                        }
                        break;
                    case 3:
                    case 10:
                        if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(1)) {
                            moveDir = 7;
                        } else if (GameCanvas.isKeyPressed(14) || GameCanvas.isKeyPressed(2)) {
                            moveDir = 13;
                        } else if (targetCol - animTimer >= 0) {
                            targetCol -= animTimer;
                        }
                        break;
                    case 4:
                    case 12:
                        if (GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(1)) {
                            moveDir = 9;
                        } else if (GameCanvas.isKeyPressed(14) || GameCanvas.isKeyPressed(2)) {
                            moveDir = 15;
                        } else {
                            // A full step right is allowed up to screenWidth; failing that, a
                            // 2-unit nudge is allowed if it stays within screenWidth minus 5.
                            if (targetCol + animTimer <= GameCanvas.screenWidth) {
                                targetCol += animTimer;
                            } else if (targetCol + 2 <= GameCanvas.screenWidth - 5) {
                                targetCol += 2;
                            }
                        }
                        break;
                }

                // Diagonal moves
                switch (moveDir) {
                    case 7:
                        if (targetRow - animTimer >= 10 && targetCol - animTimer >= 0) {
                            targetCol -= animTimer;
                            targetRow -= animTimer;
                        }
                        break;
                    case 9:
                        if (targetRow - animTimer >= 10 && targetCol + animTimer <= GameCanvas.screenWidth - 5) {
                            targetCol += animTimer;
                            targetRow -= animTimer;
                        }
                        break;
                    case 13:
                        if (targetRow + animTimer <= GameCanvas.screenHeight - 30 - 10 && targetCol - animTimer >= 0) {
                            targetCol -= animTimer;
                            targetRow += animTimer;
                        }
                        break;
                    case 15:
                        if (targetRow + animTimer <= GameCanvas.screenHeight - 30 - 10
                                && targetCol + animTimer <= GameCanvas.screenWidth - 5) {
                            targetCol += animTimer;
                            targetRow += animTimer;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Applies pending mode change and transitions.
     */
    private static void applyPendingMode() {
        // Transition to pending mode
        if (nextAction != 0) {
            // prevMode keeps the outgoing mode so the exit cleanup and the mode 1 entry can test
            // it.
            prevMode = gameMode;
            gameMode = nextAction;

            // Exit cleanup
            switch (prevMode) {
                case 1:
                    applyKeyState(46, false, false, 0);
                    break;
                case 2:
                    releaseResources();
                    break;
                default:
                    break;
            }

            // Enter setup
            switch (gameMode) {
                case 1:
                    // Returning from mode 2, curCol is raised to at least 0 before the tree
                    // lookup.
                    if (prevMode == 2) {
                        if (curCol < 0) {
                            curCol = 0;
                        }
                        TreeNode node = findChild(playerRow, curCol, 0);
                        if (node != null) {
                            if (node.children != null && node.children.length >= 1) {
                                TreeNode child = findChild(playerRow, curCol, 0).children[0];
                                // The first child's values[2] indexes sprites2; that sprite is set
                                // to state 3 with attributes[41] cleared, and the child's
                                // values[5] is zeroed.
                                sprites2[child.values[2]].setState(3);
                                sprites2[child.values[2]].attributes[41] = 0;
                                child.values[5] = 0;
                                // While editing, bonusFlag and bonusIndex get back the values
                                // saved on entering mode 2, playerRow takes selectedRow, and
                                // editing ends.
                                if (isEditing) {
                                    playerRow = selectedRow;
                                    bonusFlag = savedBonusFlag;
                                    bonusIndex = lastGoodRow;
                                    isEditing = false;
                                }
                            }
                        }
                    }
                    // dirtyFlags3[0] is set on entry to either mode 1 or mode 2.
                    dirtyFlags3[0] = true;
                    break;

                case 2:
                    dirtyFlags3[0] = true;
                    int expPlus1 = nextLevel;
                    int bt = bossTimer;

                    int damage = expPlus1;
                    // A bossTimer of 1 copies hitTotal into hitCount and later places the canvas
                    // at y 219 instead of 204.
                    if (bt == 1) {
                        hitCount = hitTotal;
                    }

                    // The cursor is saved with targetCol in homeRow and targetRow in homeCol,
                    // along with the bonus state that the mode 1 entry restores.
                    homeRow = targetCol;
                    homeCol = targetRow;
                    savedBonusFlag = bonusFlag;
                    lastGoodRow = bonusIndex;

                    // Effect slots 0 and 1 are cleared and 2 to 4 reset, then flushed, before the
                    // new canvas is loaded.
                    Effects.clear(0);
                    Effects.clear(1);
                    Effects.reset(2);
                    Effects.reset(3);
                    Effects.reset(4);
                    Effects.flush();

                    // The canvas is loaded from nextLevel and initialised before being positioned.
                    currentCanvas = loadSprite(damage, 3, true);
                    currentCanvas.init();

                    if (bt != 1) {
                        currentCanvas.setPosition(categoryWidth, 204);
                    } else {
                        currentCanvas.setPosition(categoryWidth, 219);
                    }

                    currentCanvas.flags |= 512;
                    currentCanvas.attributes[41] = -1;
                    TreeNode node = findChild(playerRow, curCol, 0);
                    TreeNode child = node.children[0];

                    // The canvas location comes from values[10] of the first child of the node at
                    // playerRow and curCol.
                    int locationIdPlusOne = child.values[10];
                    currentCanvas.setLocation(locationIdPlusOne);
                    countdown = 0;

                    releaseSprites();
                    break;
                default:
                    break;
            }
        }

        // nextAction is cleared unconditionally, so each request runs once; requesting the current
        // mode still runs both its exit and entry steps.
        nextAction = 0;
    }

    /**
     * Gets the current game mode.
     * 
     * @return the game mode
     */
    static int getMode() {
        return gameMode;
    }

    /**
     * Sets the selected row and column.
     * 
     * @param row
     *            the row to select
     * @param col
     *            the column to select
     */
    private static void setSelection(int row, int col) {
        // The row and column are stored even when -1, but setEnabled is called only when both are
        // set.
        lastRow = row;
        lastCol = col;
        if (row != -1 && col != -1) {
            setEnabled(lastRow, lastCol, true);
        }
    }
}
