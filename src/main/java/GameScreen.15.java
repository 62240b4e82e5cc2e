/**
 * Drives a set of modal screens (currency exchange, reward, item, slot, code entry, offer list,
 * confirmations) through handlers called with a phase and a param. Phase 0 fills the screen from
 * shared tables, phase 2 runs once per frame using GameCanvas.frameDelta, phase 5 reacts to the
 * element or key given in param, and phase 1 tears the screen down. Most phase 0 branches pair
 * beginLock/pushDepth (and often beginBusy) with matching end calls in phase 1. Handlers share
 * static state: screenTimer, selectedNavSlot, pendingKey, pendingRequest, the commitLatch flags
 * and the reusable formatArgs array.
 */
public final class GameScreen extends GameCanvas {
   static final int screenWidth = Config.screenWidth;
   private static int screenHeight = Config.screenHeight;
   private static int halfW = Config.screenWidth >> 1;
   private static Wallet wallet = new Wallet();
   private static boolean audioEnabled = false;
   /**
    * Read in rows of four by runDetailsPhase: rows 0 to 3 when modeString is "Coin", rows 4 to 7
    * otherwise, always column 0.
    */
   private static int[][] gridState = null;
   private static String offerName1;
   private static String offerName2;
   private static String offerName3;
   private static String offerName4;
   private static String modeString;
   private static int enteredCode;
   private static boolean pendingRequest = false;
   private static boolean audioMuted = false;
   private static int currentScreen = -1;
   private static boolean soundMuted = true;
   private static String keyLabel = null;
   public static int sessionState = 0;
   private static int selectedNavSlot = -1;
   /**
    * Flags read by index (1, 2, 12, 16, 39, 48 here) to choose branches; each handler only reads
    * them.
    */
   static boolean[] commitLatch = null;
   /**
    * Row 0 is the command the purchase dialog acts on; a negative value in column 2 means there is
    * nothing to execute.
    */
   private static int[][] commandQueue;
   private static String[] labelBuffer;
   private static String[] probeBuffer;
   private static String currentLabel = null;
   public static int[] modeWordBuffer2 = new int[4];
   private static int selectedNavSlot2 = -1;
   private static boolean keysVisible = false;
   private static int focusSlot = -1;
   private static int focusSlot2 = -1;
   private static int focusSlot3 = -1;
   private static int focusCadence = 1000;
   private static int seqWriteCursor = 0;
   private static int[] focusSeqBuffer = new int[3];
   private static int focusSeqLen;
   private static int cadenceDivider = 0;
   private static int seqReadCursor = -1;
   private static int[][][] bossPatternBuffer;
   private static int[][][][] bossPatternBufferA;
   private static Cursor2 cursorController2;
   private static boolean pauseRequested = false;
   private static boolean modeEnabled = false;
   private static boolean keyEdgeWinDir = false;
   private static boolean isShiftMode = false;
   private static boolean shiftLatched;
   private static boolean keyUpWinDir;
   private static boolean createEntityMode;
   private static boolean overlayActive;
   private static boolean overlayPinned;
   private static int highlightRow = -1;
   private static int highlightColumn = -1;
   private static int[][] slotRects = new int[24][4];
   private static long idleTimeoutMs = 10000L;
   private static int selectedMenuItem = -1;
   private static int lastSelect = -1;
   private static int timerRemaining;
   private static int timerState;
   private static int digitCount = 0;
   /**
    * Holds up to five entered digits; only the first digitCount entries are meaningful, so
    * clearing is done by resetting the count, not the array.
    */
   private static int[] codeEntryDigits = new int[5];
   private static int visibleOfferCount = 0;
   /**
    * Each entry is the first element id of a visible offer row (2, 9, 16 or 23), packed from index
    * 0 up to visibleOfferCount.
    */
   private static int[] offerRows = new int[4];
   private static int[][] screenKeyOrder = {{5}, {1, 2, 5},
           {18, 18, 16, 17, 6, 7, 8, 15, 11, 12, 13, 14, 1, 2, 3, 4, 9, 19, 20, 21, 22, 23, 10, 5}, {1, 2, 5}, {2, 5},
           {5}};
   private static int selectionIndex;
   private static boolean isFirstRun = true;
   static int numberFormat = 0;
   /**
    * Shared argument slots for substitutePlaceholders; callers overwrite slot 0 (and sometimes
    * slot 1) right before each call, so earlier values stay until replaced.
    */
   private static String[] formatArgs = {"", "", "", "", "", "", "", "", "", ""};
   /**
    * Indexed as [screen][element][field]; field 2 is read as x and field 3 as y, and field 3 is
    * what layoutChoices rewrites.
    */
   static short[][][] layerTileBuffer;
   /**
    * Same layout as layerTileBuffer; layoutChoices measures each element's vertical offset inside
    * its offer row from this array.
    */
   private static short[][][] levelEvents;
   private static String[][] textTable;
   private static int pageIndex;
   private static int pageOffset;
   private static int pageCount;
   /**
    * Each row is {amount paid, amount gained}; rows 0 and 1 pay resource 0 for resource 1, rows 2
    * and 3 pay resource 1 for resource 0.
    */
   private static int[][] costTable;
   /**
    * 0 picks rows 0 and 1 and their string and frame ids; any other value picks rows 2 and 3.
    */
   private static int exchangeDirection;
   private static boolean isFinished;
   private static boolean menuOpen;
   private static boolean menuBusy;
   private static int selectedSlot3;
   private static int levelStartDelay;
   private static int[][] frameTable;
   /**
    * One row per reward menu item; column 1 and column 2 are the two amounts shown and spawned as
    * floating numbers.
    */
   private static int[][] rewardTable;
   /**
    * Element ids of the enabled offer buttons in screen order, always followed by element 30 in
    * the last slot.
    */
   private static int[] offerButtons;
   /**
    * Values 11 and 5 close several screens in phase 5; handlers set it back to -1 once acted on.
    */
   static int pendingKey;
   private static int targetIndex;
   /**
    * Milliseconds gathered from frameDelta since a screen's phase 0; it stops growing once the
    * screen's threshold is reached.
    */
   private static int screenTimer;

   /**
    * Exchanges one currency for the other using row currencyId of the cost table and reports the result.
    */
   private static void showTransferResult(int currencyId) {
      boolean success = false;
      // The name is worked out before the exchange but is only used in the failure message.
      String currencyName = getString(exchangeDirection == 0 ? 67 : 69);
      String error;
      // Example with a row {100, 5}: a balance of 250 in resource 0 becomes 150 and resource 1
      // gains 5; a balance of 80 fails the check and nothing changes. Any id outside 0 to 3 leaves
      // success false and reports an error.
      switch(currencyId) {
      case 0:
      case 1:
         if (getResourceCount(0) >= costTable[currencyId][0]) {
            changeResource(0, -costTable[currencyId][0], true);
            changeResource(1, costTable[currencyId][1], true);
            success = true;
         }
         break;
      case 2:
      case 3:
         if (getResourceCount(1) >= costTable[currencyId][0]) {
            changeResource(1, -costTable[currencyId][0], true);
            changeResource(0, costTable[currencyId][1], true);
            success = true;
         }
      }

      if (success) {
         // The gained currency picks the format id: direction 0 gains resource 1, so 1 is used,
         // matching priceIDA in drawStatusPanel.
         int msgId = exchangeDirection == 0 ? 1 : 0;
         formatArgs[0] = formatAmount(costTable[currencyId][1], msgId);
         // Slot 1 is blanked so a value left by an earlier substitution cannot appear in this
         // message.
         formatArgs[1] = "";
         enqueueTyped(0, substitutePlaceholders(getString(589), formatArgs, '%'), -1);
         queueSound(20, false);
         // Redrawn after the change so both balance labels show the new counts.
         drawStatusPanel();
      } else {
         formatArgs[0] = currencyName;
         error = substitutePlaceholders(getString(588), formatArgs, '%');
         queueSound(19, false);
         queueSound(19, false);
         enqueueCommand(0, error, -1, null);
      }

   }

   /**
    * Fills the exchange panel (screen 25) with both balances and the exchange rates.
    */
   private static void drawStatusPanel() {
      // Direction 0 lists rows 0 and 1, otherwise rows 2 and 3; the frame, string and format ids
      // below switch in the same way so labels and icons match the rows shown.
      int ModeA1 = exchangeDirection == 0 ? 0 : 2;
      int ModeA2 = exchangeDirection == 0 ? 1 : 3;
      int costRow = exchangeDirection == 0 ? 2 : 0;
      int siIncorrectCost = exchangeDirection == 0 ? 45 : 43;
      int disCoinCost = exchangeDirection == 0 ? 46 : 44;
      String toCoin1 = getString(exchangeDirection == 0 ? 69 : 67);
      int priceIDA = exchangeDirection == 0 ? 1 : 0;
      int priceIDB = exchangeDirection == 0 ? 0 : 1;
      // Column 1 (gained) is formatted as the target currency and column 0 (paid) as the source
      // currency.
      String coincoin = formatAmount(costTable[ModeA1][1], priceIDA);
      String coincash = formatAmount(costTable[ModeA1][0], priceIDB);
      String cashcoin = formatAmount(costTable[ModeA2][1], priceIDA);
      String cashcash = formatAmount(costTable[ModeA2][0], priceIDB);
      // The current balances of both resources go in elements 5 and 8; the separator argument is a
      // non-breaking space.
      setLabel(25, 5, GameCanvas.formatNumber(getResourceCount(0), numberFormat, "\u00a0"));
      setLabel(25, 8, GameCanvas.formatNumber(getResourceCount(1), numberFormat, "\u00a0"));
      setFrame(25, 10, costRow);
      setLabel(25, 11, toCoin1);
      setLabel(25, 15, coincoin);
      setFrame(25, 16, siIncorrectCost);
      setLabel(25, 17, coincash);
      setLabel(25, 19, cashcoin);
      setFrame(25, 20, disCoinCost);
      setLabel(25, 21, cashcash);
   }

   /**
    * Handles the phases of the reward screen (screen 66).
    */
   private static void runScreenPhase(int phase, int param) {
      if (phase == 0) {
         setKeyVisible(indexOfKeyCode(selectedNavSlot), true);
         // Field 5 of element 2 is set to 7 before field 6 gets the tile entity id chosen below.
         setField(66, 2, 5, 7);
         int tileEntityID2 = -1;
         // Menu items 0 to 6 each map to a fixed tile entity id; any other index leaves -1, which
         // is still written into field 6.
         switch(selectedMenuItem) {
         case 0:
            tileEntityID2 = 32;
            break;
         case 1:
            tileEntityID2 = 42;
            break;
         case 2:
            tileEntityID2 = 38;
            break;
         case 3:
            tileEntityID2 = 20;
            break;
         case 4:
            tileEntityID2 = 39;
            break;
         case 5:
            tileEntityID2 = 41;
            break;
         case 6:
            tileEntityID2 = 40;
            break;
         default:
            break;
         }

         setField(66, 2, 6, tileEntityID2);
         // Item names sit in consecutive strings from 485, so item 3 uses string 488.
         setLabel(66, 1, getString(485 + selectedMenuItem));
         setLabel(66, 5, "+" + rewardTable[selectedMenuItem][1]);
         setLabel(66, 6, "+" + rewardTable[selectedMenuItem][2]);
         // Restarts the 4000 ms wait that phase 2 measures.
         screenTimer = 0;
         tween(47, false, false, 0);
         setHidden(4, 1, false);
         setHidden(4, 0, false);
      }

      // Frame updates are skipped only when isFinished is set and levelStartDelay is exactly 1.
      if (phase == 2 && (!isFinished || levelStartDelay != 1)) {
         // Time accumulates until 4000 ms; from then on tween 34 is started on every frame.
         if (screenTimer < 4000) {
            screenTimer += GameCanvas.frameDelta;
         } else {
            tween(34, false, false, 0);
         }

         if (sessionState != 1) {
            tween(34, false, false, 0);
         }

         // Elements 10 and 9 of screen 3 are disabled again each frame while this screen runs.
         setEnabled(3, 10, false);
         setEnabled(3, 9, false);
      }

      if (phase == 1) {
         // The floating numbers are placed around element 0 of screen 66: with x 120 and y 200 the
         // column 1 amount appears at (170, 175) and the column 2 amount at (70, 175).
         short x1 = layerTileBuffer[66][0][2];
         short y1 = layerTileBuffer[66][0][3];
         int depositCoin = rewardTable[selectedMenuItem][1];
         int depositCash = rewardTable[selectedMenuItem][2];
         // Zero or negative amounts spawn no number.
         if (depositCoin > 0) {
            FloatingNumbers.spawn(1, 0, depositCoin, x1 + 50, y1 - 25, 1000, 0, true);
         }

         if (depositCash > 0) {
            FloatingNumbers.spawn(1, 2, depositCash, x1 - 50, y1 - 25, 1000, 0, true);
         }

         // Counters are refreshed before commitReward is called, and tween 47 then runs only if
         // latches 1 and 2 are both clear.
         refreshCounters();
         commitReward();
         if (!commitLatch[1] && !commitLatch[2]) {
            tween(47, true, false, 0);
         }

         // Hides the two screen 4 elements that phase 0 showed.
         setHidden(4, 1, true);
         setHidden(4, 0, true);
      }

   }

   /**
    * Handles the phases of the item screen (screen 70).
    */
   private static void runGalleryPhase(int phase, int param) {
      if (phase == 0) {
         setKeyVisible(indexOfKeyCode(selectedNavSlot), true);
         markKeyDirty(indexOfKeyCode(selectedNavSlot));
         // Lock, depth and busy are opened here and closed in phase 1 with endLock, popDepth and
         // endBusy.
         beginLock();
         pushDepth();
         beginBusy();
         // Name and description strings start at 461 and 473, one per slot; frameTable column 2
         // goes in element 8 and column 1 in element 9.
         setLabel(70, 4, getString(461 + selectedSlot3));
         int priceCoin = frameTable[selectedSlot3][1];
         setLabel(70, 8, formatPadded(frameTable[selectedSlot3][2]));
         setLabel(70, 9, formatPadded(priceCoin));
         setLabel(70, 13, getString(473 + selectedSlot3));
         setFrame(70, 12, selectedSlot3);
         screenTimer = 0;
      }

      if (phase == 2) {
         // after one second the element blinks
         if (screenTimer >= 1000) {
            // Bit 512 of the millisecond clock flips every 512 ms, so element 5 toggles about
            // twice a second.
            setSpecial(70, 5, (System.currentTimeMillis() & 512L) != 0L);
         } else {
            screenTimer += GameCanvas.frameDelta;
         }
      }

      // Closes on param 14 or when pendingKey is 11 or 5.
      if (phase == 5 && (param == 14 || pendingKey == 11 || pendingKey == 5)) {
         releaseKey(selectedNavSlot);
         queueSound(6, false);
         setEnabled(56, 20, false);
         setEnabled(56, 19, false);
         isFirstRun = false;
         Device.reset();
         queueSound(3, false);
         clearTransitions();
         menuOpen = true;
         menuBusy = false;
         levelStartDelay = 1;
         // Clearing pendingKey and the keys stops the same close condition from matching again on
         // the next call.
         pendingKey = -1;
         GameCanvas.resetKeys();
         endLock();
         endBusy();
      }

      if (phase == 1) {
         tween(30, false, false, 0);
         endLock();
         popDepth();
         endBusy();
      }

   }

   /**
    * Handles the phases of the slot screen (screen 76).
    */
   private static void runSlotPhase(int phase, int param) {
      if (phase == 0) {
         // The element starts switched on so it shows steadily during the first second before
         // blinking.
         setSpecial(76, 6, true);
         screenTimer = 0;
         // Tiles 8, 9 and 10 of row lastSelect in layer 1 are copied into fields 5, 6 and 8 of
         // element 8.
         short currentItem = getTile(1, lastSelect, 8);
         short selectedItem = getTile(1, lastSelect, 9);
         short remarkItem = getTile(1, lastSelect, 10);
         setField(76, 8, 5, currentItem);
         setField(76, 8, 6, selectedItem);
         setField(76, 8, 8, remarkItem);
         setKeyVisible(indexOfKeyCode(selectedNavSlot), true);
         markKeyDirty(indexOfKeyCode(selectedNavSlot));
         Device.reset();
         queueSound(16, false);
         beginLock();
         pushDepth();
         beginBusy();
      }

      if (phase == 1) {
         endLock();
         popDepth();
         endBusy();
         queueSound(6, false);
      }

      if (phase == 2) {
         if (screenTimer >= 1000) {
            setSpecial(76, 6, (System.currentTimeMillis() & 512L) != 0L);
         } else {
            screenTimer += GameCanvas.frameDelta;
         }
      }

      // Unlike the item screen, this close path only releases the key and clears input; the lock
      // and depth opened in phase 0 are closed in phase 1.
      if (phase == 5 && (param == 9 || pendingKey == 11 || pendingKey == 5)) {
         releaseKey(selectedNavSlot);
         pendingKey = -1;
         GameCanvas.resetKeys();
      }

   }

   /**
    * Handles the phases of screen 77.
    */
   private static void runMenuPhase(int phase) {
      if (phase == 0) {
         queueSound(16, false);
         setKeyVisible(indexOfKeyCode(selectedNavSlot), true);
         markKeyDirty(indexOfKeyCode(selectedNavSlot));
         queueSound(16, false);
         beginBusy();
         beginLock();
         beginBusy();
         pushDepth();
         screenTimer = 0;
         // The extra label and fields are set only when screen 77 has mode 2.
         if (currentTree().screenModes[77] == 2) {
            setLabel(77, 11, getString(299));
            setField(77, 9, 5, 7);
            setField(77, 9, 6, 56);
            setField(77, 9, 8, 1);
         }
      }

      if (phase == 2) {
         if (screenTimer >= 1000) {
            setSpecial(77, 12, (System.currentTimeMillis() & 512L) != 0L);
         } else {
            screenTimer += GameCanvas.frameDelta;
         }
      }

      // Only pendingKey closes this screen; param is not consulted.
      if (phase == 5 && (pendingKey == 11 || pendingKey == 5)) {
         releaseKey(selectedNavSlot);
         endBusy();
         endLock();
         endBusy();
         popDepth();
         queueSound(6, false);
         pendingKey = -1;
         GameCanvas.resetKeys();
         endLock();
         endBusy();
      }

      // Leaving the screen starts tweens 38 and 47.
      if (phase == 1) {
         tween(38, true, false, 0);
         tween(47, true, false, 0);
      }

   }

   /**
    * Runs the countdown timer state machine.
    */
   private static void runTimerPhase(int phase, int param) {
      if (phase == 0) {
         // Phase 0 leaves the machine idle; state 1 means waiting, 2 counting down, 3 finished.
         timerState = 0;
         timerRemaining = 0;
      }

      if (phase == 2) {
         // Example with 50 ms frames after startTimer: 45 frames bring 2250 to 0, the next frame
         // takes it to -50, the next clamps it to 0 and sets state 3, and the frame after that
         // starts tween 46 and returns to state 1.
         switch(timerState) {
         case 0:
            timerState = 1;
            break;
         case 2:
            if (timerRemaining < 0) {
               timerRemaining = 0;
               timerState = 3;
            } else {
               timerRemaining -= GameCanvas.frameDelta;
            }
            break;
         case 3:
            timerState = 1;
            tween(46, false, false, 0);
         }
      }

      if (phase == 5) {
         // Input is forwarded as key 5 only while latch 48 is set and input is not locked.
         if (commitLatch[48] && !isInputLocked()) {
            dispatchKey(5, param);
         }
      }

   }

   /**
    * Ends the countdown at once.
    */
   private static void stopTimer() {
      // Jumping straight to state 3 makes the next phase 2 call start tween 46 without waiting.
      timerState = 3;
      timerRemaining = 0;
   }

   /**
    * Starts the countdown.
    */
   private static void startTimer() {
      timerState = 2;
      // 2250 ms counted down by phase 2 while the state stays 2.
      timerRemaining = 2250;
   }

   /**
    * Handles the phases of the code entry screen.
    */
   private static void runCodeEntryPhase(int phase, int param) {
      if (phase == 0) {
         setKeyVisible(16, true);
         markKeyDirty(16);
         // Starting with zero digits discards anything entered on an earlier visit.
         digitCount = 0;
         boolean isCredit = false;
         // When the wallet reports an empty currency type the choice falls back to modeString;
         // otherwise only the type "Cash" selects the credit variant.
         if (Wallet.getCurrencyType().equals("")) {
            isCredit = modeString != "Coin";
         } else {
            isCredit = Wallet.getCurrencyType().equals("Cash");
         }

         int isCoinFmt = isCredit ? 1 : 0;
         String strMoreCredit = getString(516);
         formatArgs[0] = getString(isCoinFmt == 1 ? 69 : 67);
         setLabel(19, 2, substitutePlaceholders(strMoreCredit, formatArgs, '%'));
         // Key map A is loaded here unless latch 12 is set; phase 1 always switches to key map B.
         if (!commitLatch[12]) {
            loadKeyMapA();
         }

         setEnabled(19, 5, true);
         setEnabled(19, 4, true);
      }

      if (phase == 2) {
         // Element 23 + j shows digit j or "-"; with digitCount 2 and digits 4, 7 the five labels
         // read 4, 7, -, -, -.
         for(int j = 0; j < codeEntryDigits.length; ++j) {
            String out = "-";
            int i2 = j + 23;
            if (j < digitCount) {
               out = "" + codeEntryDigits[j];
            }

            setLabel(19, i2, out);
         }
      }

      if (phase == 5) {
         switch(param) {
         case 3:
            enqueueText(getString(519), 22);
            break;
         case 4:
            int code = 0;
            // A code is accepted only once all five digits are in; fewer shows message 555 and
            // leaves pendingRequest unchanged.
            if (digitCount < codeEntryDigits.length) {
               enqueueCommand(0, getString(555), -1, null);
               break;
            }

            // Digits are folded in base 10, so 0, 4, 2, 1, 9 gives 4219; leading zeros are lost
            // and five digits always fit in an int.
            for(int outputStr = 0; outputStr < digitCount; ++outputStr) {
               code = code * 10 + codeEntryDigits[outputStr];
            }

            enteredCode = code;
            // The finished code is left in enteredCode with pendingRequest set for whatever
            // handles requests.
            pendingRequest = true;
            break;
         case 5:
            enqueueText(getString(519), 25);
            break;
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
            // Params 6 to 15 stand for digits 0 to 9, so param 9 adds a 3; a sixth digit is
            // refused with message 533.
            int digit = param - 6;
            if (digitCount < codeEntryDigits.length) {
               codeEntryDigits[digitCount] = digit;
               ++digitCount;
               break;
            }

            enqueueCommand(0, getString(533), -1, null);
            break;
         case 16:
            // Param 16 clears every digit and param 17 removes the last one; both show message 534
            // when nothing has been entered.
            if (digitCount > 0) {
               digitCount = 0;
            } else {
               enqueueCommand(0, getString(534), -1, null);
            }
            break;
         case 17:
            if (digitCount > 0) {
               --digitCount;
            } else {
               enqueueCommand(0, getString(534), -1, null);
            }
            break;
         default:
            break;
         }
      }

      if (phase == 1) {
         loadKeyMapB();
      }

   }

   /**
    * Handles the phases of screen 17.
    */
   private static void runSettingsPhase(int phase, int param) {
      if (phase == 0) {
         setKeyVisible(indexOfKeyCode(selectedNavSlot), true);
         markKeyDirty(indexOfKeyCode(selectedNavSlot));
         // Shows the text in currentLabel, which must be set before this screen opens.
         setLabel(17, 2, currentLabel);
         queueSound(6, false);
         setEnabled(17, 4, true);
         setLocked(17, 3, true);
         beginLock();
         pushDepth();
      }

      if (phase == 1) {
         endLock();
         popDepth();
      }

      if (phase == 5) {
         switch(param) {
         case 3:
            enqueueText(getString(573), 27);
            return;
         case 4:
            queueSound(7, false);
            releaseKey(selectedNavSlot);
            // When latch 39 is set, element 18 of screen 59 is locked and elements 21 and 24 are
            // unlocked; the same block follows other closing paths.
            setModeFlagsB();
            if (commitLatch[39]) {
               setLocked(59, 18, true);
               setLocked(59, 21, false);
               setLocked(59, 24, false);
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Handles the phases of screen 78.
    */
   private static void runOptionsPhase(int phase, int param) {
      if (phase == 0) {
         setKeyVisible(indexOfKeyCode(selectedNavSlot), true);
         markKeyDirty(indexOfKeyCode(selectedNavSlot));
         setLabel(78, 2, currentLabel);
         queueSound(6, false);
         setEnabled(78, 4, true);
         setEnabled(78, 3, true);
         setEnabled(78, 5, true);
         beginLock();
         pushDepth();
      }

      if (phase == 1) {
         endLock();
         popDepth();
      }

      if (phase == 5) {
         switch(param) {
         case 3:
            enqueueText(getString(573), 28);
            return;
         case 4:
            queueSound(7, false);
            releaseKey(selectedNavSlot);
            // Param 4 reloads key map A only when latch 16 is set, while param 5 always reloads it
            // after starting tween 16.
            if (commitLatch[16]) {
               loadKeyMapA();
            }

            if (commitLatch[39]) {
               setLocked(59, 18, true);
               setLocked(59, 21, false);
               setLocked(59, 24, false);
               return;
            }
            break;
         case 5:
            releaseKey(selectedNavSlot);
            tween(16, true, false, 0);
            loadKeyMapA();
            break;
         default:
            break;
         }
      }

   }

   /**
    * Handles the phases of the exit confirmation.
    */
   private static void runExitPhase(int phase, int param) {
      if (phase == 5) {
         switch(param) {
         case 5:
            // Param 5 quits; param 6 sets element 1 of screen 16 to 0 and applies mode flags B.
            quitApp();
            break;
         case 6:
            queueSound(7, false);
            setElementValue(16, 1, 0);
            setModeFlagsB();
            break;
         default:
            break;
         }
      }

      if (phase == 1) {
         tween(15, false, false, 0);
      }

   }

   /**
    * Handles the phases of the offer list (screen 14).
    */
   private static void runDetailsPhase(int phase, int param) {
      if (phase == 0) {
         // Key map B is loaded before the offer rows are built.
         loadKeyMapB();
         setKeyVisible(14, true);
         markKeyDirty(14);
         offerName1 = GameCanvas.getOfferName(1, modeString);
         offerName2 = GameCanvas.getOfferName(2, modeString);
         offerName3 = GameCanvas.getOfferName(3, modeString);
         offerName4 = GameCanvas.getOfferName(4, modeString);
         restoreObjects(14);
         // The header strings and frames come from one of two sets, chosen by modeString being
         // "Coin".
         if (modeString == "Coin") {
            setLabel(14, 4, getString(566));
            setLabel(14, 11, getString(567));
            setLabel(14, 18, getString(568));
            setLabel(14, 25, getString(569));
         } else {
            setLabel(14, 4, getString(719));
            setLabel(14, 11, getString(720));
            setLabel(14, 18, getString(721));
            setLabel(14, 25, getString(722));
         }

         // Picks rows 0 to 3 or 4 to 7 of gridState; each value passes through formatArgs slot 0
         // into substitutePlaceholders.
         int ii = modeString == "Coin" ? 0 : 4;
         formatArgs[0] = "" + gridState[ii][0];
         String temp = substitutePlaceholders("%", formatArgs, '%');
         formatArgs[0] = "" + gridState[ii + 1][0];
         String temp1 = substitutePlaceholders("%", formatArgs, '%');
         formatArgs[0] = "" + gridState[ii + 2][0];
         String temp2 = substitutePlaceholders("%", formatArgs, '%');
         formatArgs[0] = "" + gridState[ii + 3][0];
         String temp3 = substitutePlaceholders("%", formatArgs, '%');
         setLabel(14, 5, temp);
         setLabel(14, 12, temp1);
         setLabel(14, 19, temp2);
         setLabel(14, 26, temp3);
         setWrappedText(14, 8, offerName1);
         setWrappedText(14, 15, offerName2);
         setWrappedText(14, 22, offerName3);
         setWrappedText(14, 29, offerName4);
         setSpecial(14, 7, false);
         setSpecial(14, 14, false);
         setSpecial(14, 21, false);
         setSpecial(14, 28, false);
         if (modeString == "Coin") {
            setFrame(14, 3, 14);
            setFrame(14, 10, 15);
            setFrame(14, 17, 61);
            setFrame(14, 24, 62);
            setFrame(14, 6, 0);
            setFrame(14, 13, 0);
            setFrame(14, 20, 0);
            setFrame(14, 27, 0);
         } else {
            setFrame(14, 3, 16);
            setFrame(14, 10, 17);
            setFrame(14, 17, 63);
            setFrame(14, 24, 64);
            setFrame(14, 6, 2);
            setFrame(14, 13, 2);
            setFrame(14, 20, 2);
            setFrame(14, 27, 2);
         }

         // rows of empty offers are hidden, the others are collected for layout
         visibleOfferCount = 0;
         // A name that is blank or a single space hides its whole row; visible rows record their
         // first element id, so names only for offers 1 and 3 give offerRows {2, 16} and a count
         // of 2.
         if (!isBlank(offerName1) && !offerName1.equals(" ")) {
            offerRows[visibleOfferCount] = 2;
            ++visibleOfferCount;
         } else {
            setActive(14, 2, false);
            setEnabled(14, 8, false);
            setActive(14, 3, false);
            setActive(14, 6, false);
            setSpecial(14, 4, false);
            setSpecial(14, 5, false);
            setSpecial(14, 7, false);
         }

         if (!isBlank(offerName2) && !offerName2.equals(" ")) {
            offerRows[visibleOfferCount] = 9;
            ++visibleOfferCount;
         } else {
            setActive(14, 9, false);
            setEnabled(14, 15, false);
            setActive(14, 10, false);
            setActive(14, 13, false);
            setSpecial(14, 11, false);
            setSpecial(14, 12, false);
            setSpecial(14, 14, false);
         }

         if (!isBlank(offerName3) && !offerName3.equals(" ")) {
            offerRows[visibleOfferCount] = 16;
            ++visibleOfferCount;
         } else {
            setActive(14, 16, false);
            setEnabled(14, 22, false);
            setActive(14, 17, false);
            setActive(14, 20, false);
            setSpecial(14, 18, false);
            setSpecial(14, 19, false);
            setSpecial(14, 21, false);
         }

         if (!isBlank(offerName4) && !offerName4.equals(" ")) {
            offerRows[visibleOfferCount] = 23;
            ++visibleOfferCount;
         } else {
            setActive(14, 23, false);
            setEnabled(14, 29, false);
            setActive(14, 24, false);
            setActive(14, 27, false);
            setSpecial(14, 25, false);
            setSpecial(14, 26, false);
            setSpecial(14, 28, false);
         }

         // Rows are repositioned before the button list is built from their enabled state.
         layoutChoices();
         // One extra slot is kept for element 30, which always comes last: offers 1 and 3 visible
         // give {8, 22, 30}.
         offerButtons = new int[visibleOfferCount + 1];
         int ibuttonRows = 0;
         // Each row whose button element, six ids after the row start, is enabled adds it.
         if (isEnabled(14, 8)) {
            offerButtons[ibuttonRows++] = 8;
         }

         if (isEnabled(14, 15)) {
            offerButtons[ibuttonRows++] = 15;
         }

         if (isEnabled(14, 22)) {
            offerButtons[ibuttonRows++] = 22;
         }

         if (isEnabled(14, 29)) {
            offerButtons[ibuttonRows++] = 29;
         }

         offerButtons[ibuttonRows] = 30;
      }

      if (phase == 5) {
         switch(param) {
         case 1:
            queueSound(7, false);
            setElementValue(14, 1, 0);
            setModeFlagsB();
            if (commitLatch[39]) {
               setLocked(59, 18, true);
               setLocked(59, 21, false);
               setLocked(59, 24, false);
            }
            break;
         case 8:
            // Buttons 8, 15, 22 and 29 select offers 1 to 4 and record the same number as the
            // pending index.
            GameCanvas.selectOffer(1, modeString);
            setPendingIndex(1);
            break;
         case 15:
            GameCanvas.selectOffer(2, modeString);
            setPendingIndex(2);
            break;
         case 22:
            GameCanvas.selectOffer(3, modeString);
            setPendingIndex(3);
            break;
         case 29:
            GameCanvas.selectOffer(4, modeString);
            setPendingIndex(4);
            break;
         case 30:
            // Element 30 queues a typed entry with id 18 and no text.
            enqueueTyped(18, null, -1);
            break;
         default:
            break;
         }
      }

      if (phase == 1) {
         tween(14, false, false, 0);
      }

   }

   /**
    * Moves the visible offer rows of screen 14 together so that they stay centred when some are hidden.
    */
   private static void layoutChoices() {
      // Runs only when some rows are hidden; with all four visible the layout is left as it is.
      if (visibleOfferCount < offerRows.length) {
         // Spacing is the y distance from row 1 to row 2, and the shift is half a spacing per
         // hidden row (integer division). Rows at 40 and 100 give spacing 60; with two rows
         // visible the shift is 60, so they land at 100 and 160, centred like the full four rows
         // from 40 to 220.
         int contiuneY = layerTileBuffer[14][9][3] - layerTileBuffer[14][2][3];
         int bbottom = contiuneY / 2 * (offerRows.length - visibleOfferCount);
         short anchorY = layerTileBuffer[14][2][3];

         for(int i1 = 0; i1 < visibleOfferCount; ++i1) {
            // Each row has seven elements; every one keeps its original offset from the row's
            // first element.
            for(int i2 = 0; i2 < 7; ++i2) {
               int diffY = levelEvents[14][offerRows[i1] + i2][3] - levelEvents[14][offerRows[i1]][3];
               setField(14, offerRows[i1] + i2, 3, anchorY + contiuneY * i1 + bbottom + diffY);
            }
         }
      }

   }

   /**
    * Handles the phases of the info screen that shows the first non-empty offer name.
    */
   private static void runInfoPhase(int phase, int param) {
      if (phase == 0) {
         // The button at offerButtons[targetIndex] on screen 14 is unlocked again when this screen
         // opens.
         setLocked(14, offerButtons[targetIndex], false);
         pageIndex = 0;
         pageOffset = 0;
         setKeyVisible(9, true);
         markKeyDirty(9);
         // Titles 1 to 4 are tried in turn; the first that is not blank or a single space is
         // shown, and if all are, title 4 is shown as it is.
         String temp = GameCanvas.getOfferTitle(1);
         if (isBlank(temp) || temp.equals(" ")) {
            temp = GameCanvas.getOfferTitle(2);
         }

         if (isBlank(temp) || temp.equals(" ")) {
            temp = GameCanvas.getOfferTitle(3);
         }

         if (isBlank(temp) || temp.equals(" ")) {
            temp = GameCanvas.getOfferTitle(4);
         }

         setLabel(22, 3, temp);
         queueSound(6, false);
      }

      if (phase == 5) {
         switch(param) {
         case 4:
            releaseKey(selectedNavSlot);
            // Param 4 releases the key and moves the command queue on.
            advanceQueue();
            break;
         default:
            break;
         }
      }

   }

   /**
    * Handles the phases of the confirmation dialog for the queued command.
    */
   private static void runPurchasePhase(int phase, int param) {
      if (phase == 0) {
         // The dialog text comes from currentLabel.
         setKeyVisible(10, true);
         setLabel(13, 2, currentLabel);
         queueSound(6, false);
      }

      if (phase == 5) {
         switch(param) {
         case 3:
         case 4:
            queueSound(7, false);
            releaseKey(selectedNavSlot);
            // Params 3 and 4 both run the head command when column 2 is non-negative, passing true
            // only for 3; only param 3 sets pendingRequest, and the queue advances either way.
            if (commandQueue[0][2] >= 0) {
               executeCommand(param == 3);
               if (param == 3) {
                  pendingRequest = true;
               }
            }

            advanceQueue();
            break;
         default:
            break;
         }
      }

   }
}
