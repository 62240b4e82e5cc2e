/*
 * Runs the game as a full-screen MIDP Canvas. The constructor builds the key-code maps and session
 * state. onStart seeds the random generator and queues run through Display.callSerially; run asks
 * for a repaint, sleeps to hold about frameDelay milliseconds per frame, then queues itself again.
 * Each paint updates frame timing and key bitmasks, performs any pending screen switch, calls
 * handleEvent in a fixed order and moves the cursor offsets from held keys. run and paint share
 * the running flag so the per-frame logic runs once per queued cycle.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameData extends Canvas implements Runnable {
  static int screenWidth;
  static boolean isActive;
  static String basePath;
  static int tickCount;
  static boolean redrawNeeded;
  private int cursorIndex;
  private static boolean firstFrame;
  public static boolean pendingSwitch;
  public static int currentScreen;
  private static int baseTime;
  public static int nextScreen;
  private static int loadStep;
  public static int selectedIndex;
  public static boolean hasPainted;
  public static boolean flagX;
  /**
   * Kept across calls and shared with other code, since every field here is static apart from
   * cursorIndex.
   */
  private static GameSprite cursorSprite;
  public static GameSprite activeMenu;
  public static int gameMode;
  static int buildingCount;
  static int[][] frameCounters, cellDataGrid;
  static String[] labels2;
  static int counterQ, counterR, columnCount;
  static int[][][] animationData;
  static int[] frameTable;
  public static boolean autoPlay;
  static GameSprite[] sprites;
  static short[][] layer2;
  private static boolean bannerVisible;
  private static boolean bannerPending;
  private static boolean needsInit;
  /**
   * Base position that updateCursor subtracts from a slot point to get cursorCt and cursorCu.
   */
  static int cursorX, cursorY;
  private static byte[] saveBytes;
  static short[][][] levelTiles;
  static boolean flagM;
  static boolean flagN;
  static int currentBranch;
  static boolean isFrozen;
  public static short[][] prices;
  public static boolean drawing;
  /**
   * cursorCt and cursorCu hold the cursor offsets; updateCursor sets them from a slot point, and
   * paint moves them within screen-derived bounds.
   */
  static int actionId, heldAction, cursorCt, cursorCu;
  private static int stableFrames;
  private static int moveStep;
  static boolean keyRepeat;
  static int cursorCw;
  /**
   * Slot index chosen by updateCursor as the first free slot of currentBranch.
   */
  static int dragTarget;
  private static String storeUrl;
  /**
   * Per-cell x values (animFrames) and y values (animTimes) filled by loadSlotPoints and read by
   * getSlotPoint.
   */
  private static int[][] animFrames, animTimes;
  public static Graphics screenGraphics = null;
  static boolean isStarted;

  static int gameState;
  private static long frameTimeNow;
  static boolean painting;
  static int screenWidth2 = 240, screenHeight2 = 320;
  private static Display display;
  /**
   * Cleared by run before each repaint and set by paint while it works, so the frame logic runs at
   * most once per run cycle.
   */
  private static boolean running;
  static MIDlet midlet;
  /**
   * Target frame interval in milliseconds, used by run only while sleepMillis is negative.
   */
  private static int frameDelay = 33;
  private long lastTickTime2;
  /**
   * Negative means pace to frameDelay, zero means Thread.yield, and a positive value is a fixed
   * sleep in milliseconds.
   */
  private static int sleepMillis = -1;
  static int frameDelta;
  private static long lastFrameMillis;
  private static int flagsDz;
  private static int frameCount;
  /**
   * Set by openUrl2 and cleared by exitApp once the stored URL has been requested.
   */
  static boolean launchPending = false;
  private static String launchUrl = null;
  /**
   * keyMask is the live set of held action bits changed by key events; pressedKeyMask and
   * releasedKeyMask collect events between frames; paint copies pressedKeyMask into prevKeyMask
   * and keyMask into heldKeyMask once per frame.
   */
  private static int prevKeyMask, heldKeyMask, keyMask, pressedKeyMask, releasedKeyMask;
  /**
   * -9999 is the sentinel for no key currently down.
   */
  private static int lastKey2 = -9999;
  private static int repeatTimer;
  /**
   * cache maps key codes to action bits and is checked first; cacheB is the fallback map.
   */
  private static Hashtable cache, cacheB;
  /**
   * Bits 0 to bitCount-1 are scanned, so the highest mapped action, 24, fits.
   */
  private static int bitCount = 25;
  static int maxDepth;
  static Random random;
  private static int[] headerIds;
  static int screenCenterCS;
  /**
   * Angle-table parameters; sinePeriod must be a power of two because sineLookup masks with
   * sinePeriod - 1.
   */
  private static int sinePhaseA, sinePhaseB, sinePeriod;
  private static byte[][] dataChunks;

  /**
   * Paints frames 9 through 13 of sprite 59, passing i1 and 0 each time.
   */
  static void applyEffectGroupA(int i1) {
    paintSpriteCurrent(59, 9, i1, 0);
    paintSpriteCurrent(59, 10, i1, 0);
    paintSpriteCurrent(59, 11, i1, 0);
    paintSpriteCurrent(59, 12, i1, 0);
    paintSpriteCurrent(59, 13, i1, 0);
  }

  /**
   * Same as applyEffectGroupA but for frames 14 through 18.
   */
  static void applyEffectGroupB(int i1) {
    paintSpriteCurrent(59, 14, i1, 0);
    paintSpriteCurrent(59, 15, i1, 0);
    paintSpriteCurrent(59, 16, i1, 0);
    paintSpriteCurrent(59, 17, i1, 0);
    paintSpriteCurrent(59, 18, i1, 0);
  }

  /**
   * Returns the lowest slot of this kind that is not blocked, pending or locked, or -1 when none
   * is. prices[kind].length sets how many slots are tried.
   */
  public static int findFreeSlot(int kind) {
    for (int slot = 0; slot < prices[kind].length; slot++) {
      if (!Habitat.isSlotBlocked(kind, slot) && !Habitat.isSlotPending(kind, slot) && !Habitat.isSlotLocked(kind, slot)) {
        // Only kind 1 is also checked against SlotFilter before a slot is returned.
        if (kind != 1) {
          return slot;
        }
        if (!SlotFilter.excludes(slot)) {
          return slot;
        }
      }
    }

    return -1;
  }

  /**
   * Selection sort, ascending, in place: each pass finds the smallest value left and swaps it
   * forward. For example, {5, 2, 9, 1} becomes {1, 2, 9, 5} after the first pass and ends as {1,
   * 2, 5, 9}.
   */
  public static void sortAscending(int[] values, boolean flag) {
    for (int i1 = 0; i1 < values.length - 1; i1++) {
      int i2 = i1;
      for (int i3 = i1 + 1; i3 < values.length; i3++)
        if (values[i3] < values[i2]) {
          i2 = i3;
        }

      if (i1 != i2) {
        int i3 = values[i1];
        values[i1] = values[i2];
        values[i2] = i3;
      }
    }
  }

  /**
   * Sends storeUrl to the platform through the MIDlet instance, then sleeps one second; any
   * exception is swallowed.
   */
  public static void openPlatformUrl() {
    try {
      ((MIDlet) GloftPSHF.instance).platformRequest(storeUrl);
      Thread.sleep(1000L);
      return;
    } catch (Exception ex) {
    }
  }

  /**
   * Fills row i1 of animFrames and animTimes from seven point sets of the sprite frame that layer2
   * names for the cell's first child record. Sets 0, 2, 1 and 3 go to offsets 0, 4, 8 and 12, and
   * sets 4, 5 and 6 go to 16, 18 and 20. Each (x, y) pair fills one column, and every y is then
   * raised by 40.
   */
  public static void loadSlotPoints(int i1) {
    PetRecord rec;
    // Cells whose root child has data[1] equal to zero keep their old points.
    if ((rec = Habitat.root().children[i1]).data[1] == 0) {
      return;
    }
    PetRecord parent = rec.children[0];
    short spriteIndex = layer2[parent.data[1]][1];
    short frame = layer2[parent.data[1]][2];
    int[] pts0 = sprites[spriteIndex].getFramePoints(frame, null, 0, 0);

    for (int j = 0; j < pts0.length; j += 2) {
      animFrames[i1][j >> 1] = pts0[j];
      animTimes[i1][j >> 1] = pts0[j + 1];
    }

    int[] pts2 = sprites[spriteIndex].getFramePoints(frame, null, 0, 2);

    for (int j = 0; j < pts2.length; j += 2) {
      animFrames[i1][(j >> 1) + 4] = pts2[j];
      animTimes[i1][(j >> 1) + 4] = pts2[j + 1];
    }

    int[] pts1 = sprites[spriteIndex].getFramePoints(frame, null, 0, 1);

    for (int j = 0; j < pts1.length; j += 2) {
      animFrames[i1][(j >> 1) + 8] = pts1[j];
      animTimes[i1][(j >> 1) + 8] = pts1[j + 1];
    }

    int[] pts3 = sprites[spriteIndex].getFramePoints(frame, null, 0, 3);

    for (int j = 0; j < pts3.length; j += 2) {
      animFrames[i1][(j >> 1) + 12] = pts3[j];
      animTimes[i1][(j >> 1) + 12] = pts3[j + 1];
    }

    int[] pts4 = sprites[spriteIndex].getFramePoints(frame, null, 0, 4);

    for (int j = 0; j < pts4.length; j += 2) {
      animFrames[i1][(j >> 1) + 16] = pts4[j];
      animTimes[i1][(j >> 1) + 16] = pts4[j + 1];
    }

    int[] pts5 = sprites[spriteIndex].getFramePoints(frame, null, 0, 5);

    for (int j = 0; j < pts5.length; j += 2) {
      animFrames[i1][(j >> 1) + 18] = pts5[j];
      animTimes[i1][(j >> 1) + 18] = pts5[j + 1];
    }

    int[] pts6 = sprites[spriteIndex].getFramePoints(frame, null, 0, 6);

    for (int j = 0; j < pts6.length; j += 2) {
      animFrames[i1][(j >> 1) + 20] = pts6[j];
      animTimes[i1][(j >> 1) + 20] = pts6[j + 1];
    }

    // Runs after all seven sets are copied so the +40 is added once to every stored y.
    for (int j = 0; j < animFrames[i1].length; j++) {
      animTimes[i1][j] += 40;
    }
  }

  /**
   * Writes one stored point for cell into point, choosing the block from type as loadSlotPoints
   * laid it out (type 1 reads offset 8, type 2 reads offset 4). Types 4 to 6 keep half as many
   * points, so only even indexes are read; index 2 with type 4 reads column 17. For odd indexes
   * point keeps the caller's values. The cell's x offset and 230 are then added to whatever point
   * holds.
   */
  public static void getSlotPoint(int cell, int index, int[] point, int type) {
    switch (type) {
      case 0:
        point[0] = animFrames[cell][index];
        point[1] = animTimes[cell][index];
        break;

      case 1:
        point[0] = animFrames[cell][index + 8];
        point[1] = animTimes[cell][index + 8];
        break;

      case 2:
        point[0] = animFrames[cell][index + 4];
        point[1] = animTimes[cell][index + 4];
        break;

      case 3:
        point[0] = animFrames[cell][index + 12];
        point[1] = animTimes[cell][index + 12];
        break;

      case 4:
        if (index % 2 == 0) {
          int i4 = index >> 1;
          point[0] = animFrames[cell][i4 + 16];
          point[1] = animTimes[cell][i4 + 16];
        }
        break;

      case 5:
        if (index % 2 == 0) {
          int i4 = index >> 1;
          point[0] = animFrames[cell][i4 + 18];
          point[1] = animTimes[cell][i4 + 18];
        }
        break;

      case 6:
        if (index % 2 == 0) {
          int i4 = index >> 1;
          point[0] = animFrames[cell][i4 + 20];
          point[1] = animTimes[cell][i4 + 20];
        }
      // Type 6 falls through here, so it still reaches the offset step below.
      default:
        break;
    }

    point[0] += Habitat.slotOffsetX(cell);
    point[1] += 230;
  }

  /**
   * Plays effect 3, 9, turns off autoPlay, then sets cursorCt and cursorCu so the cursor points at
   * a slot of currentBranch, chosen by cursorCw. Finally cursorCt is moved 4 to the left.
   */
  private static void updateCursor(boolean preferFree) {
    Effects.play(3, 9, true);
    autoPlay = false;

    switch (cursorCw) {
      case 0:
        // Default target is the current dragTarget slot; it is kept when no slot checked below is
        // free.
        int[] point = fetchSlotBounds(currentBranch, dragTarget, 0, null);
        if (preferFree) {
          // Four-slot branches look for the first free slot among 0 to 3; other branches look only
          // at slots 0 and 1.
          if (Habitat.slotCount(currentBranch) == 4) {
            if (Habitat.isSlotOccupied(currentBranch, 0) != true) {
              point = fetchSlotBounds(currentBranch, 0, 0, null);
              dragTarget = 0;
            } else if (Habitat.isSlotOccupied(currentBranch, 1) != true) {
              point = fetchSlotBounds(currentBranch, 1, 0, null);
              dragTarget = 1;
            } else if (Habitat.isSlotOccupied(currentBranch, 0) != true) {
              point = fetchSlotBounds(currentBranch, 1, 0, null);
              dragTarget = 0;
            } else if (Habitat.isSlotOccupied(currentBranch, 2) != true) {
              point = fetchSlotBounds(currentBranch, 2, 0, null);
              dragTarget = 2;
            } else if (Habitat.isSlotOccupied(currentBranch, 3) != true) {
              point = fetchSlotBounds(currentBranch, 3, 0, null);
              dragTarget = 3;
            }
          } else if (Habitat.isSlotOccupied(currentBranch, 0) != true) {
            point = fetchSlotBounds(currentBranch, 0, 0, null);
            dragTarget = 0;
          } else if (Habitat.isSlotOccupied(currentBranch, 1) != true) {
            point = fetchSlotBounds(currentBranch, 1, 0, null);
            dragTarget = 1;
          }

          cursorCt = point[0] - cursorX;
          cursorCu = point[1] - cursorY;
        } else {
          if (Habitat.slotCount(currentBranch) == 4) {
            if (Habitat.isSlotOccupied(currentBranch, 0) != true) {
              point = fetchSlotBounds(currentBranch, 0, 0, null);
              dragTarget = 0;
            } else if (Habitat.isSlotOccupied(currentBranch, 1) != true) {
              point = fetchSlotBounds(currentBranch, 1, 0, null);
              dragTarget = 1;
            } else if (Habitat.isSlotOccupied(currentBranch, 2) != true) {
              point = fetchSlotBounds(currentBranch, 2, 0, null);
              dragTarget = 2;
            } else if (Habitat.isSlotOccupied(currentBranch, 3) != true) {
              point = fetchSlotBounds(currentBranch, 3, 0, null);
              dragTarget = 3;
            }
          } else if (Habitat.isSlotOccupied(currentBranch, 0) != true) {
            point = fetchSlotBounds(currentBranch, 0, 0, null);
            dragTarget = 0;
          } else if (Habitat.isSlotOccupied(currentBranch, 1) != true) {
            point = fetchSlotBounds(currentBranch, 1, 0, null);
            dragTarget = 1;
          }

          cursorCt = point[0] - cursorX;
          cursorCu = point[1] - cursorY;
        }
        break;

      case 1:
        int[] point2;
        // Mode 1 always aims at slot 1 and leaves dragTarget unchanged.
        cursorCt = (point2 = fetchSlotBounds(currentBranch, 1, 0, null))[0] - cursorX;
        cursorCu = point2[1] - cursorY;
        break;

      case 3:
        // Mode 3 aims at the first free slot of 0 and 1; if both are occupied, the offsets keep
        // their earlier values before the shift by 4.
        if (Habitat.isSlotOccupied(currentBranch, 0) != true) {
          int point1[];
          cursorCt = (point1 = fetchSlotBounds(currentBranch, 0, 0, null))[0] - cursorX;
          cursorCu = point1[1] - cursorY;
        } else if (Habitat.isSlotOccupied(currentBranch, 1) != true) {
          int[] point0;
          cursorCt = (point0 = fetchSlotBounds(currentBranch, 1, 0, null))[0] - cursorX;
          cursorCu = point0[1] - cursorY;
        }
      default:
        break;
    }

    cursorCt -= 4;
  }

  /**
   * Takes the MIDlet and Display as Object and casts them, so passing anything else throws
   * ClassCastException here.
   */
  public GameData(Object midletObj, Object displayObj) {
    super();
    gameState = -1;
    running = true;
    midlet = (MIDlet) midletObj;
    display = (Display) displayObj;
    setupFullscreen();
    // key code -> action bit
    cacheB = new Hashtable();
    (cache = new Hashtable()).put(new Integer(48), new Integer(6));
    cache.put(new Integer(49), new Integer(7));
    cache.put(new Integer(50), new Integer(1));
    cache.put(new Integer(51), new Integer(9));
    cache.put(new Integer(52), new Integer(3));
    cache.put(new Integer(53), new Integer(5));
    cache.put(new Integer(54), new Integer(4));
    cache.put(new Integer(55), new Integer(13));
    cache.put(new Integer(56), new Integer(2));
    cache.put(new Integer(57), new Integer(15));
    cache.put(new Integer(35), new Integer(17));
    cache.put(new Integer(42), new Integer(16));
    cache.put(new Integer(-7), new Integer(18));
    cache.put(new Integer(-6), new Integer(19));
    cache.put(new Integer(-8), new Integer(24));
    cacheB.put(new Integer(-5), new Integer(5));
    cacheB.put(new Integer(-1), new Integer(1));
    cacheB.put(new Integer(-2), new Integer(2));
    cacheB.put(new Integer(-3), new Integer(3));
    cacheB.put(new Integer(-4), new Integer(4));
    lastFrameMillis = System.currentTimeMillis();
    lastTickTime2 = lastFrameMillis;
    cursorIndex = 0;
    // Session is set up before the screen fields so the first paint sees currentScreen 0 waiting
    // to switch to screen 1.
    Session.init();
    Session.prepare();
    currentScreen = 0;
    baseTime = -1;
    nextScreen = 1;
    pendingSwitch = false;
    // Makes the first paint run its first-frame step for screen 0.
    firstFrame = true;
    loadStep = 0;
    Effects.init(sprites);
  }

  public final void hideNotify() {
    pauseGame();
  }

  /**
   * Sets the flags and marks the banner and init as pending so the next frames can rebuild what
   * they need after the canvas returns.
   */
  public final void showNotify() {
    flagN = true;
    flagM = true;
    resumeGame();
    needsInit = true;
    bannerVisible = true;
    bannerPending = true;
  }

  /**
   * Runs only while gameState is negative, so repeated starts do nothing. It resets the size to
   * 240 by 320, seeds random from the clock, and queues the first run.
   */
  protected final void onStart() {
    if (gameState >= 0) {
      return;
    }

    screenWidth2 = 240;
    screenHeight2 = 320;
    long currentTimeMillis = System.currentTimeMillis();
    if (random == null) {
      random = new Random(currentTimeMillis);
    } else {
      random.setSeed(currentTimeMillis);
    }

    gameState = 0;
    if (display != null) {
      display.callSerially(this);
    }
  }

  /**
   * The new size bounds cursor movement in paint.
   */
  public final void sizeChanged(int width, int height) {
    screenWidth2 = width;
    screenHeight2 = height;
  }

  private void setupFullscreen() {
    setFullScreenMode(true);
    if (display != null && display.getCurrent() != this) {
      display.setCurrent(this);
    }
  }

  /**
   * One frame step, requeued with callSerially each time. Clearing running lets the next paint run
   * its logic. With sleepMillis at -1 the sleep is frameDelay minus the time since the last tick,
   * at least 1 ms: 10 ms elapsed gives 23 ms. If gameState is negative or an exception occurs, the
   * chunks are released and the MIDlet is destroyed.
   */
  public final void run() {
    try {
      running = false;
      if (gameState >= 0) {
        if (!isStarted) {
          ((Canvas) this).repaint();
          long currentTimeMillis = System.currentTimeMillis();
          lastTickTime2 = Math.min(lastTickTime2, currentTimeMillis);
          if (sleepMillis >= 0) {
            if (sleepMillis == 0) {
              Thread.yield();
            } else {
              Thread.sleep(sleepMillis);
            }
          } else {
            Thread.sleep(Math.max(1L, frameDelay - (currentTimeMillis - lastTickTime2)));
          }
          lastTickTime2 = System.currentTimeMillis();
        } else {
          // While isStarted is set no repaint is asked for; run only ticks every millisecond.
          lastTickTime2 = Math.min(lastTickTime2, System.currentTimeMillis());
          Thread.sleep(1L);
        }
        display.callSerially(this);
        return;
      }
    } catch (Exception ex) {
      gameState = -1;
    }
    dataChunks = null;
    midlet.notifyDestroyed();
  }

  /**
   * Does the frame logic only when not started and not already running. Key masks are copied and
   * cleared first, and frameDelta is clamped to 0 through 1000 ms. Then comes any pending screen
   * switch, the first-frame step, and handleEvent with 1 and then 2. An exception sets gameState
   * to -1, which ends the loop in run.
   */
  public final void paint(Graphics graphics) {
    if (!isStarted && !running) {
      running = true;
      prevKeyMask = pressedKeyMask;
      heldKeyMask = keyMask;
      pressedKeyMask = 0;
      releasedKeyMask = 0;
      // While repeatTimer is positive all key states are cleared each frame; Integer.MAX_VALUE
      // keeps it from counting down.
      if (repeatTimer > 0) {
        if (repeatTimer != Integer.MAX_VALUE) {
          repeatTimer -= frameDelta;
        }
        clearKeyStates();
      }
      if ((frameDelta = (int) ((frameTimeNow = System.currentTimeMillis()) - lastFrameMillis)) < 0) {
        frameDelta = 0;
      }
      if (frameDelta > 1000) {
        frameDelta = 1000;
      }
      lastFrameMillis = frameTimeNow;
      flagsDz += frameDelta;
      frameCount++;
      try {
        screenGraphics = graphics;
        drawing = true;
        Effects.update();
        GameData self = this;
        GameData selfAlias = this;
        // A switch first lets the old screen handle event 3, but only after at least one frame has
        // run, then stores the old screen in baseTime and moves to nextScreen.
        if ((int) ((pendingSwitch ? 1 : 0)) != 0) {
          if ((int) ((flagX ? 1 : 0)) != 0) {
            selfAlias.handleEvent(3);
          }
          pendingSwitch = false;
          firstFrame = true;
          baseTime = currentScreen;
          currentScreen = nextScreen;
          nextScreen = -1;
        }
        if ((int) ((firstFrame ? 1 : 0)) != 0) {
          firstFrame = false;
          loadStep = 0;
          if ((int) ((hasPainted ? 1 : 0)) != 0) {
            selfAlias.handleEvent(0);
          }
        }
        hasPainted = true;
        flagX = true;
        self.handleEvent(1);
        if (frameCount % 100 == 0) {
          System.gc();
        }
        self.handleEvent(2);
        // highest action bit pressed this frame, or -1
        int i1;
        // Scans from bit bitCount-1 down, so for prevKeyMask 0b100100 actionId becomes 5; with no
        // press it is -1.
        outer:
        {
          inner:
          {
            if ((int) ((prevKeyMask != 0 ? 1 : 0)) != 0) {
              int bit = bitCount;
              do
                if (--bit < 0) {
                  break inner;
                }
              while ((prevKeyMask & 1 << bit) == 0);
              i1 = bit;
              break outer;
            }
          }
          i1 = -1;
        }
        actionId = i1;
        heldAction = i1;
        int action = actionId;
        if (!(keyRepeat ? false : true)) {

          // Bit 0 is where unmapped keys land, so it counts the same as no key held.
          if (!((highestHeldKey() == -1 ? true : false)
              | ((highestHeldKey() == 0 ? 1 : 0) != 0 ? true : false))) {
            if (stableFrames <= 3) {
              stableFrames++;
            }
            // After more than three held frames with none of these bits newly pressed, the held
            // key repeats, and moveStep grows by one per frame up to 16.
            if (!wasKeyPressed(5)
                && !wasKeyPressed(11)
                && !wasKeyPressed(19)
                && !wasKeyPressed(18)
                && !wasKeyPressed(6)
                && !wasKeyPressed(16)
                && !wasKeyPressed(17) && stableFrames > 3) {
              action = highestHeldKey();
              if (++moveStep >= 16) {
                moveStep = 16;
              }
            }
            // While any of these bits is held, only fresh presses count as the action.
            if ((int) ((isKeyHeld(5)
                | isKeyHeld(11)
                | isKeyHeld(19)
                | isKeyHeld(18)
                | isKeyHeld(6)
                | isKeyHeld(16)
                | isKeyHeld(17) ? 1 : 0)) != 0) {
              action = actionId;
            }
          } else {
            // Release resets the repeat delay and the step size to 2.
            stableFrames = 0;
            moveStep = 2;
          }
          if (!(isFrozen ? true : false)) {
            if (!(gameMode == 2 ? true : false)) {
              if ((int) ((Session.isCursorActive() ? 1 : 0)) != 0) {
                // A straight move combined with a held perpendicular bit becomes one of the
                // diagonals 7, 9, 13 or 15. Otherwise the offset moves by moveStep, keeping
                // cursorCu at 25 or above and at most screenHeight2 - 30, and cursorCt from 0 up
                // to screenWidth2.
                switch (action) {
                  case 1:
                  case 8:
                    if (!(isKeyHeld(10)
                        | isKeyHeld(3) ? true : false)) {
                      if (!(isKeyHeld(12)
                          | isKeyHeld(4) ? true : false)) {
                        if (cursorCu - moveStep >= 25) {
                          cursorCu -= moveStep;
                        }
                        break;
                      } else {
                        action = 9;
                      }
                    } else {
                      action = 7;
                    }
                    break;

                  case 2:
                  case 14:
                    if (!(isKeyHeld(10)
                        | isKeyHeld(3) ? true : false)) {
                      if (!(isKeyHeld(12)
                          | isKeyHeld(4) ? true : false)) {
                        if (cursorCu + moveStep <= screenHeight2 - 30) {
                          cursorCu += moveStep;
                        }
                        break;
                      } else {
                        action = 15;
                      }
                    } else {
                      action = 13;
                    }
                    break;

                  case 3:
                  case 10:
                    if (!(isKeyHeld(8)
                        | isKeyHeld(1) ? true : false)) {
                      if (!(isKeyHeld(14)
                          | isKeyHeld(2) ? true : false)) {
                        if (cursorCt - moveStep >= 0) {
                          cursorCt -= moveStep;
                        }
                        break;
                      } else {
                        action = 13;
                      }
                    } else {
                      action = 7;
                    }
                    break;

                  case 4:
                  case 12:
                    if (!(isKeyHeld(8)
                        | isKeyHeld(1) ? true : false)) {
                      if (!(isKeyHeld(14)
                          | isKeyHeld(2) ? true : false)) {
                        if (cursorCt + moveStep <= screenWidth2) {
                          cursorCt += moveStep;
                        } else if (cursorCt + 2 <= screenWidth2 - 5) {
                          cursorCt += 2;
                        }
                        break;
                      } else {
                        action = 15;
                      }
                    } else {
                      action = 9;
                    }
                    break;
                }

                // Diagonal moves happen only if both axes stay in range, with tighter limits:
                // cursorCu at most screenHeight2 - 55 moving down, and cursorCt at most
                // screenWidth2 - 5 moving right.
                switch (action) {
                  case 7: // '\007'
                    if (cursorCu - moveStep >= 25 && cursorCt - moveStep >= 0) {
                      cursorCt -= moveStep;
                      cursorCu -= moveStep;
                    }
                    break;

                  case 9: // '\t'
                    if (cursorCu - moveStep >= 25 && cursorCt + moveStep <= screenWidth2 - 5) {
                      cursorCt += moveStep;
                      cursorCu -= moveStep;
                    }
                    break;

                  case 13: // '\r'
                    if (cursorCu + moveStep <= screenHeight2 - 30 - 25
                        && cursorCt - moveStep >= 0) {
                      cursorCt -= moveStep;
                      cursorCu += moveStep;
                    }
                    break;

                  case 15: // '\017'
                    if (cursorCu + moveStep <= screenHeight2 - 30 - 25
                        && cursorCt + moveStep <= screenWidth2 - 5) {
                      cursorCt += moveStep;
                      cursorCu += moveStep;
                    }
                    break;
                }
              }
            }
          }
        }
      } catch (Exception ex) {
        gameState = -1;
      }
      // Extra collection when free heap drops under 1000 bytes, apart from the one every 100
      // frames.
      if (Runtime.getRuntime().freeMemory() < 1000) {
        System.gc();
      }
    }

    painting = false;
  }

  /**
   * Stores the URL and starts LaunchTask on its own thread, so the caller does not block.
   */
  static final void openUrl2(String url) {
    launchPending = true;
    launchUrl = url;
    new Thread(new LaunchTask()).start();
  }

  /**
   * Requests the stored URL if there is one, ignoring failures, then ends the game loop and
   * destroys the MIDlet.
   */
  static final void exitApp() {
    launchPending = false;
    if (launchUrl != null) {
      try {
        midlet.platformRequest(launchUrl);
      } catch (Exception ex) {
      }
    }
    gameState = -1;
    midlet.notifyDestroyed();
  }

  protected final void keyPressed(int keyCode) {
    // Only one key is tracked as down: pressing a different key first releases the last one.
    if (lastKey2 != keyCode && lastKey2 != -9999) {
      keyReleased(lastKey2);
    }
    lastKey2 = keyCode;
    int i1 = 1 << mapKeyCode(keyCode);
    pressedKeyMask |= i1;
    keyMask |= i1;
  }

  protected final void keyReleased(int keyCode) {
    if (keyCode == lastKey2) {
      lastKey2 = -9999;
    }
    int i2 = 1 << mapKeyCode(keyCode);
    releasedKeyMask |= i2;
    keyMask &= ~i2;
  }

  /**
   * Any earlier mapping for keyCode in cache is replaced; cache entries win over cacheB in
   * mapKeyCode.
   */
  public static void putKeyMapping(boolean flag, int keyCode, int action) {
    Integer key;
    Hashtable map = cache;
    if (((Integer) map.get(key = new Integer(keyCode))) != null) {
      map.remove(key);
    }
    map.put(key, new Integer(action));
  }

  /**
   * Returns the action bit for keyCode, with cache checked before cacheB; unmapped codes, or a
   * null cache, give bit 0.
   */
  private static byte mapKeyCode(int keyCode) {
    Integer key = new Integer(keyCode);
    if (cache == null) {
      return 0;
    }
    Integer mapped;
    if ((mapped = (Integer) cache.get(key)) != null) {
      return mapped.byteValue();
    }
    Integer fallback;
    if ((fallback = (Integer) cacheB.get(key)) != null) {
      return fallback.byteValue();
    }
    return 0;
  }

  public static void clearKeyStates() {
    prevKeyMask = 0;
    heldKeyMask = 0;
    keyMask = 0;
    pressedKeyMask = 0;
    releasedKeyMask = 0;
  }

  /**
   * Reads heldKeyMask, the copy taken at the start of paint, so it stays fixed for the whole
   * frame.
   */
  public static int highestHeldKey() {
    int bit = bitCount;
    while (--bit >= 0) {
      if ((heldKeyMask & 1 << bit) != 0) {
        return bit;
      }
    }
    return -1;
  }

  public static boolean isKeyHeld(int bit) {
    if ((heldKeyMask & 1 << bit) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Reads prevKeyMask, which holds the keys pressed since the previous frame.
   */
  private static boolean wasKeyPressed(int bit) {
    if ((boolean) ((prevKeyMask & 1 << bit) != 0 ? true : false)) {
      return true;
    }
    return false;
  }

  /**
   * Divides by 256 and rounds, since + binds tighter than >>: 384 gives 2 and 383 gives 1.
   */
  static final int roundShift8(int value) {
    return value + 128 >> 8;
  }

  /**
   * For max > min the result lies in [min, max): with min 3, max 7 and nextInt 10 it is 3 + 10 % 4
   * = 5. Equal bounds return max.
   */
  static int randomRange(int min, int max) {
    if (max != min) {
      int nextInt;
      if ((nextInt = random.nextInt()) < 0) {
        nextInt = -nextInt;
      }
      return min + nextInt % (max - min);
    }
    return max;
  }

  // table lookup, mirrored across the period's quadrants
  static int sineLookup(int angle) {
    // Angle is masked into one period, so 5 with period 8 and 13 with period 8 read the same
    // entry.
    if (angle < 0) {
      angle = -angle;
    }
    int idx;
    // Indexes up to screenCenterCS read headerIds directly; higher ones are mirrored back into
    // that range and negated as the branches below show.
    if ((idx = angle & sinePeriod - 1) <= screenCenterCS) {
      return headerIds[idx];
    }
    if (idx < sinePhaseA) {
      int mirror = sinePhaseA - idx;
      return -headerIds[mirror];
    }
    if (idx <= sinePhaseB) {
      int mirror = idx - sinePhaseA;
      return -headerIds[mirror];
    }
    int mirror = sinePeriod - idx;
    return headerIds[mirror];
  }

  /**
   * Returns the table value at screenCenterCS - angle shifted left 8, divided by the value at
   * angle. A zero divisor gives Integer.MAX_VALUE.
   */
  private static int cotLookup(int angle) {
    int sinValue;
    if ((sinValue = sineLookup(angle)) == 0) {
      return Integer.MAX_VALUE;
    }
    return (sineLookup(screenCenterCS - angle) << 8) / sinValue;
  }

  /**
   * Narrows [lo, hi] while keeping cotLookup(lo) below target, which assumes cotLookup rises
   * across the range. It returns hi when hi already reaches target, else lo.
   */
  private static int binarySearchAngle(int lo, int hi, int target) {
    while (lo + 1 < hi) {
      int mid = lo + hi >> 1;
      if (target > cotLookup(mid)) {
        lo = mid;
      } else {
        hi = mid;
      }

    }
    if (target >= cotLookup(hi)) {
      return hi;
    }
    return lo;
  }

  /**
   * Picks the angle range from the signs of x and y, then searches it for the ratio y * maxDepth /
   * x. On the axes it returns directly: x > 0, y = 0 gives 0; x = 0, y > 0 gives screenCenterCS; x
   * < 0, y = 0 gives sinePhaseA; x = 0, y < 0 gives sinePhaseB; and (0, 0) gives 0.
   */
  static int atan2Scaled(int x, int y) {
    int xv = x;
    if ((int) ((x > 0 ? 1 : 0)) != 0) {
      if ((int) ((y > 0 ? 1 : 0)) != 0) {
        return binarySearchAngle(0, screenCenterCS, y * maxDepth / xv);
      }
      if (y == 0) {
        return 0;
      }
      return binarySearchAngle(sinePhaseB, sinePeriod, y * maxDepth / xv);
    }
    if (xv == 0) {
      if ((int) ((y > 0 ? 1 : 0)) != 0) {
        return screenCenterCS;
      }
      if (y == 0) {
        return 0;
      }
      return sinePhaseB;
    }
    if ((int) ((y > 0 ? 1 : 0)) != 0) {
      return binarySearchAngle(screenCenterCS, sinePhaseA, y * maxDepth / xv);
    }
    if (y == 0) {
      return sinePhaseA;
    }
    return binarySearchAngle(sinePhaseA, sinePhaseB, y * maxDepth / xv);
  }
}
