/**
 * Routes key and touch input to a stack of on-screen items, numbered by index, that share static
 * state. Per-item arrays keyed by that index say which items are active (flags), which code to
 * pass on (actionCodes) and whether an item hides all later ones (bit value 2 of actionFlags). A
 * single list cursor, targetIndex, points into buttonIds. dispatchKey walks the items from index 0
 * upward: each active item first moves its highlight or sets nextAction from the current key code,
 * then the key becomes an action number, and the first non-negative one goes to queueAction.
 * sendUpdateEvents walks the same items with a similar stopping rule and sends each an update
 * event.
 */
public final class GameScreen extends GameCanvas
{

	/**
	 * Fixed once when the class is initialised, because the field is static final.
	 */
	static final int screenWidth = ScreenMetrics.width;
	private static boolean paused = false;
	private static String statusText;
	private static String message;
	private int frameCounter = 0;
	public static int gameMode = 0;
	/**
	 * Per-item code handed to queueAction and handleEvent, indexed by the same item number as
	 * flags and actionFlags.
	 */
	private static int[] actionCodes;
	/**
	 * Marks which items are active; both stages of dispatchKey act only on an item whose entry is
	 * true.
	 */
	static boolean[] flags = null;
	/**
	 * Read by sendUpdateEvents instead of flags when it decides where its walk stops.
	 */
	private static boolean[] visibleFlags = null;
	private static int[] actionSlots = null;
	/**
	 * Per-item bit set; bit value 2 ends both walks at that item, so higher-numbered items get
	 * neither the key nor the update.
	 */
	private static int[] actionFlags = null;
	/**
	 * Must be zero or less for key 18 to give action 7 under isFlagSet(4, 7).
	 */
	private static int actionDelay;
	public static int[] counters = new int[4];
	private static int[][][][] cellLayers;
	private static boolean paused2 = false;
	private static int hitCount = 0;
	private static int columnCount = 0;

	private static boolean active2;

	private static boolean confirmed;

	private static boolean gameStarted;

	private static int fadeDelay2 = 0;
	static boolean anyFlag = false;
	private static int bankKey;
	private static int bankLevel;
	private static byte[][] commandBytes;

	private static boolean active3;
	private static boolean isFrozen;
	static int drawMode;

	/**
	 * Counts the item visits whose navigation is skipped; dispatchKey lowers it once for each
	 * active, unblocked item it meets, so one call can use up more than one step.
	 */
	private static int cooldown;


	/**
	 * Read only by item 48: when it is 2 and the cursor leaves entry 2 backwards, it drops to 1.
	 */
	private static int dropCount;
	private static int pendingKey;
	/**
	 * Ids of the entries in the list the current item shows; targetIndex (animStep2 for item 40)
	 * indexes it, and its ids are what setItemSelected highlights and what select keys queue.
	 */
	private static int[] buttonIds;

	/**
	 * Key code dispatchKey interprets; paired codes such as 3/10, 4/12, 1/8 and 2/14 step a list
	 * cursor, while 5, 11, 17, 18 and 19 lead to actions, depending on the item.
	 */
	static int pendingAction3;


	private static int currentCmdType;
	/**
	 * Shared cursor into buttonIds; reset to 0 after a queued action unless item 39, 37, 32 or 11
	 * is active or paused is set.
	 */
	private static int targetIndex;
	/**
	 * Separate cursor into buttonIds used only by item 40; entry 1 + animStep2 of item 71 follows
	 * it.
	 */
	private static int animStep2;

	private static int buyState;

	/**
	 * While true, item 40 ignores every key but 18 and queues nothing; key 18 with isActive()
	 * clears it.
	 */
	private static boolean chainPending;

	private static int confirmedIndex;

	/**
	 * Action chosen in the navigation stage and then taken, and reset to -1, by the action stage;
	 * -1 means none.
	 */
	private static int nextAction;
	static int targetX;
	static int targetY;
	static boolean cursorVisible;


	/**
	 * Inclusive left, top, right, bottom of the area that gives item 47 action 9 when targetX and
	 * targetY fall inside it.
	 */
	private static int[] rectBounds;

	/**
	 * Same layout as rectBounds; gives action 10, and is tested only when the point lies outside
	 * rectBounds.
	 */
	private static int[] rectOffsets;

	/**
	 * When set, item 40 swaps buttonIds for the fixed list {6, 8, 10, 12, 14} on its next key and
	 * clears this field, so the swap happens once.
	 */
	private static boolean hasSound;

	/**
	 * Together with restorePending, puts item 39's cursor back on the entry last confirmed, once,
	 * on the next key item 39 handles.
	 */
	private static int savedCursor;
	private static boolean restorePending;

	// Handles the pending key for the topmost active item and dispatches the resulting action.
	private static void dispatchKey()
	{
		// Cleared on every call so an action chosen by an earlier call is never queued by this
		// one.
		nextAction = -1;
		// Becomes 1 only when the walk ends at an item whose actionFlags bit 2 is set; it stays 0
		// when the walk ends by queuing an action or by reaching actionCount.
		int stopped = 0;
		int index;
		for (index = 0; index < actionCount; index++)
		{
			// isBlocked and active3 gate only this navigation stage; the action stage further down
			// still runs for a blocked item.
			if (flags[index] && !isBlocked(index) && !active3)
			{
				// A pending cooldown takes the place of navigation for this item.
				if (cooldown > 0)
				{
					cooldown--;
				} else
				{
					// The label lets case 32 leave the whole switch and so skip the shared
					// nextAction = 11 at its end.
					keyHandling:
					switch (index)
					{
						case 1:
							switch (pendingAction3)
							{
								case 18:
									nextAction = 4;
									break;
								default:
									break;
							}
							break;
						case 3:
							// Each list item follows one pattern: clear the highlight on the
							// current entry, step targetIndex between 0 and the last entry, then
							// highlight the new one. The sound is skipped when the cursor already
							// sits on the end it moves toward. Here codes 3/10 step forward, while
							// item 5 uses the same codes to step backward.
							switch (pendingAction3)
							{
								case 3:
								case 10:
									if (targetIndex != buttonIds.length - 1)
									{
										playSound(-1, false);
									}
									setItemSelected(9, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), true);
									setItemSelected(9, buttonIds[targetIndex], true);
									break;
								case 4:
								case 12:
									if (targetIndex != 0)
									{
										playSound(-1, false);
									}
									setItemSelected(9, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), false);
									setItemSelected(9, buttonIds[targetIndex], true);
									break;
								default:
									break;
							}
							break;
						case 5:
							switch (pendingAction3)
							{
								case 3:
								case 10:
									if (targetIndex != 0)
									{
										playSound(-1, false);
									}
									setItemSelected(63, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), false);
									setItemSelected(63, buttonIds[targetIndex], true);
									break;
								case 4:
								case 12:
									if (targetIndex != buttonIds.length - 1)
									{
										playSound(-1, false);
									}
									setItemSelected(63, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), true);
									setItemSelected(63, buttonIds[targetIndex], true);
									break;
								default:
									break;
							}
							break;
						case 6:
							switch (pendingAction3)
							{
								case 3:
								case 10:
									if (targetIndex != 0)
									{
										playSound(-1, false);
									}
									setItemSelected(25, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), false);
									setItemSelected(25, buttonIds[targetIndex], true);
									break;
								case 4:
								case 12:
									if (targetIndex != buttonIds.length - 1)
									{
										playSound(-1, false);
									}
									setItemSelected(25, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), true);
									setItemSelected(25, buttonIds[targetIndex], true);
									break;
								case 18:
									nextAction = 2;
									break;
								default:
									break;
							}
							break;
						case 8:
							switch (pendingAction3)
							{
								case 1:
								case 8:
									if (targetIndex != 0)
									{
										playSound(-1, false);
									}
									setItemSelected(23, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), false);
									setItemSelected(23, buttonIds[targetIndex], true);
									break;
								case 2:
								case 14:
									if (targetIndex != buttonIds.length - 1)
									{
										playSound(-1, false);
									}
									setItemSelected(23, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), true);
									setItemSelected(23, buttonIds[targetIndex], true);
									break;
								default:
									break;
							}
							break;
						case 9:
							switch (pendingAction3)
							{
								case 11:
								case 18:
									nextAction = 4;
									break;
								default:
									break;
							}
							break;
						case 10:
							switch (pendingAction3)
							{
								case 18:
									nextAction = 4;
									break;
								case 19:
									nextAction = 3;
									break;
								default:
									break;
							}
							break;
						case 11:
							switch (pendingAction3)
							{
								case 18:
									nextAction = 4;
									break;
								default:
									break;
							}
							break;
						case 12:
							switch (pendingAction3)
							{
								case 1:
								case 8:
									if (targetIndex != 0)
									{
										playSound(-1, false);
									}
									setItemSelected(78, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), false);
									setItemSelected(78, buttonIds[targetIndex], true);
									break;
								case 2:
								case 14:
									if (targetIndex != buttonIds.length - 1)
									{
										playSound(-1, false);
									}
									setItemSelected(78, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), true);
									setItemSelected(78, buttonIds[targetIndex], true);
									break;
								case 18:
									nextAction = 4;
									break;
								default:
									break;
							}
							break;
						case 14:
							switch (pendingAction3)
							{
								case 1:
								case 8:
									if (targetIndex != 0)
									{
										playSound(-1, false);
									}
									// Item 14 also sets a frame per entry: slot id - 6 gets frame
									// 58 when the entry is left and 138 when it is entered, so
									// entry 8 uses slot 2. Entry 30 takes slot 23 when left, one
									// below its id - 6.
									setItemSelected(14, buttonIds[targetIndex], false);
									if (buttonIds[targetIndex] != 30)
									{
										setItemFrame(14, buttonIds[targetIndex] - 6, 58);
									} else
									{
										setItemFrame(14, buttonIds[targetIndex] - 6 - 1, 58);
									}
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), false);
									setItemSelected(14, buttonIds[targetIndex], true);
									setItemFrame(14, buttonIds[targetIndex] - 6, 138);
									break;
								case 2:
								case 14:
									// Moving forward does nothing while entry 30 is highlighted,
									// and entry 30 gets no 138 frame when reached, so it acts as a
									// stop at that end.
									if (buttonIds[targetIndex] != 30)
									{
										playSound(-1, false);
										setItemSelected(14, buttonIds[targetIndex], false);
										setItemFrame(14, buttonIds[targetIndex] - 6, 58);
										targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), true);
										setItemSelected(14, buttonIds[targetIndex], true);
										if (buttonIds[targetIndex] != 30)
										{
											setItemFrame(14, buttonIds[targetIndex] - 6, 138);
										}
									}
									break;
								case 18:
									nextAction = 1;
									break;
								default:
									break;
							}
							break;
						case 16:
							switch (pendingAction3)
							{
								case 6:
									nextAction = 6;
									break;
								case 7:
									nextAction = 7;
									break;
								case 8:
									nextAction = 8;
									break;
								case 9:
									nextAction = 9;
									break;
								case 10:
									nextAction = 10;
									break;
								case 11:
									nextAction = 11;
									break;
								case 12:
									nextAction = 12;
									break;
								case 13:
									nextAction = 13;
									break;
								case 14:
									nextAction = 14;
									break;
								case 15:
									nextAction = 15;
									break;
								case 16:
									nextAction = 17;
									break;
								case 17:
									nextAction = 3;
									break;
								case 18:
									nextAction = 5;
									break;
								case 19:
									nextAction = 4;
									break;
								default:
									break;
							}
							break;
						case 18:
							switch (pendingAction3)
							{
								case 3:
								case 10:
									if (targetIndex != 0)
									{
										playSound(-1, false);
									}
									setItemSelected(41, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), false);
									setItemSelected(41, buttonIds[targetIndex], true);
									break;
								case 4:
								case 12:
									if (targetIndex != buttonIds.length - 1)
									{
										playSound(-1, false);
									}
									setItemSelected(41, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), true);
									setItemSelected(41, buttonIds[targetIndex], true);
									break;
								case 18:
									nextAction = 11;
									break;
								default:
									break;
							}
							break;
						case 24:
							if (isActive())
							{
								switch (pendingAction3)
								{
									case 3:
									case 10:
										if (targetIndex != 0)
										{
											playSound(-1, false);
										}
										setItemSelected(30, buttonIds[targetIndex], false);
										targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), false);
										setItemSelected(30, buttonIds[targetIndex], true);
										break;
									case 4:
									case 12:
										if (targetIndex != buttonIds.length - 1)
										{
											playSound(-1, false);
										}
										setItemSelected(30, buttonIds[targetIndex], false);
										targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), true);
										setItemSelected(30, buttonIds[targetIndex], true);
										break;
									case 18:
										nextAction = 7;
										break;
									default:
										break;
								}
							}
							break;
						case 31:
							if (isActive())
							{
								switch (pendingAction3)
								{
									case 3:
									case 10:
										// Unlike the other lists, the sound plays even when the
										// cursor is already on the end it moves toward.
										playSound(-1, false);
										setItemSelected(61, buttonIds[targetIndex], false);
										targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), false);
										setItemSelected(61, buttonIds[targetIndex], true);
										break;
									case 4:
									case 12:
										playSound(-1, false);
										setItemSelected(61, buttonIds[targetIndex], false);
										targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), true);
										setItemSelected(61, buttonIds[targetIndex], true);
										break;
									case 18:
										nextAction = 3;
										break;
									default:
										break;
								}
							}
							break;
						case 32:
							// While inactive, only key 18 with paused2, hitCount 38 and
							// columnCount 11 reaches nextAction = 11; every other key leaves the
							// switch with nextAction unset or reset.
							if (!isActive())
							{
								switch (pendingAction3)
								{
									case 18:
										if (paused2 && hitCount == 38 && columnCount == 11)
										{
											break;
										}
										nextAction = -1;
										break keyHandling;
									default:
										break keyHandling;
								}
							} else
							{
								switch (pendingAction3)
								{
									case 3:
									case 10:
										if (targetIndex != 0)
										{
											playSound(-1, false);
										}
										setItemSelected(38, buttonIds[targetIndex], false);
										targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), false);
										setItemSelected(38, buttonIds[targetIndex], true);
										break keyHandling;
									case 4:
									case 12:
										if (targetIndex != (byte) buttonIds.length - 1)
										{
											playSound(-1, false);
										}
										setItemSelected(38, buttonIds[targetIndex], false);
										targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), true);
										setItemSelected(38, buttonIds[targetIndex], true);
										break keyHandling;
									case 18:
										// Key 18 while active also falls through to nextAction =
										// 11.
										break;
									default:
										break keyHandling;
								}
							}
							nextAction = 11;
							break;
						case 33:
							switch (pendingAction3)
							{
								case 18:
									nextAction = 38;
									break;
								default:
									break;
							}
							break;
						case 37:
							switch (pendingAction3)
							{
								case 18:
									nextAction = 2;
									break;
								default:
									break;
							}
							break;
						case 39:
							// Return to the entry that was confirmed last time
							if (restorePending)
							{
								targetIndex = savedCursor;
								restorePending = false;
							}
							switch (pendingAction3)
							{
								case 3:
								case 10:
									// This list does nothing at either end. Entries 36 and 35 of
									// panel 59 show whether the cursor can still move toward the
									// first or the last entry: 36 hides on reaching entry 0 and 35
									// on reaching the last one.
									if (targetIndex > 0)
									{
										if (targetIndex == buttonIds.length - 1)
										{
											setItemVisible(59, 35, true);
										}
										playSound(-1, false);
										setItemSelected(59, buttonIds[targetIndex], false);
										// refreshMenuItem gets both the entry being left and the
										// one reached.
										refreshMenuItem(targetIndex);
										refreshMenuItem(targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), false));
										setItemSelected(59, buttonIds[targetIndex], true);
										if (targetIndex == 0)
										{
											setItemVisible(59, 36, false);
										}
									}
									break;
								case 4:
								case 12:
									if (targetIndex < buttonIds.length - 1)
									{
										if (targetIndex == 0)
										{
											setItemVisible(59, 36, true);
										}
										playSound(-1, false);
										setItemSelected(59, buttonIds[targetIndex], false);
										refreshMenuItem(targetIndex);
										refreshMenuItem(targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), true));
										setItemSelected(59, buttonIds[targetIndex], true);
										if (targetIndex == buttonIds.length - 1)
										{
											setItemVisible(59, 35, false);
										}
									}
									break;
								case 17:
									// Confirming maps the entry id to an action: id 18 gives 28,
									// id 21 gives 29, anything else 30. The position is kept so
									// the next key handled here starts from it.
									playSound(-1, false);
									if (buttonIds[targetIndex] == 18)
									{
										nextAction = 28;
										confirmedIndex = targetIndex;
									} else if (buttonIds[targetIndex] == 21)
									{
										nextAction = 29;
										confirmedIndex = targetIndex;
									} else
									{
										nextAction = 30;
										confirmedIndex = targetIndex;
									}
									savedCursor = confirmedIndex;
									restorePending = true;
									break;
								case 18:
									nextAction = 2;
									break;
								default:
									break;
							}
							break;
						case 40:
							// Once chainPending is set, item 40 ignores every key but 18 here.
							if (chainPending && pendingAction3 != 18)
							{
								break;
							}
							// The item-71 entry for the current step is hidden before moving; the
							// action stage may show the entry for the step then current.
							setItemVisible(71, 1 + animStep2, false);
							if (hasSound)
							{
								buttonIds = new int[]{6, 8, 10, 12, 14};
								hasSound = false;
							}
							switch (pendingAction3)
							{
								case 1:
								case 8:
									{
										// Item 40 moves animStep2 rather than targetIndex. When
										// the highlighted id changes, it offers the new id as
										// nextAction; stepping from entry 0 to entry 1 of {6, 8,
										// 10, 12, 14} sets nextAction to 8.
										if (0 != buttonIds[animStep2] && animStep2 != 0)
										{
											playSound(-1, false);
										}
										int previous = buttonIds[animStep2];
										setItemSelected(71, buttonIds[animStep2], false);
										animStep2 = stepIndex(animStep2, 0, (byte) (buttonIds.length - 1), false);
										setItemSelected(71, buttonIds[animStep2], true);
										if (previous != buttonIds[animStep2])
										{
											nextAction = buttonIds[animStep2];
										}
										break;
									}
								case 2:
								case 14:
									{
										if (0 != buttonIds[animStep2] && animStep2 != buttonIds.length - 1)
										{
											playSound(-1, false);
										}
										int previous = buttonIds[animStep2];
										setItemSelected(71, buttonIds[animStep2], false);
										animStep2 = stepIndex(animStep2, 0, (byte) (buttonIds.length - 1), true);
										setItemSelected(71, buttonIds[animStep2], true);
										if (previous != buttonIds[animStep2])
										{
											nextAction = buttonIds[animStep2];
										}
										break;
									}
								// Key 18 while active ends the chain: nextAction becomes 0,
								// chainPending is cleared and panel 47 opens, so the action stage
								// can then pick up 0.
								case 18:
									if (isActive())
									{
										nextAction = 0;
										chainPending = false;
										openPanel(47, true, true, 0);
									}
									break;
								default:
									break;
							}
							break;
						case 41:
							handlePopupInput();
							break;
						case 42:
							handlePopupInput();
							break;
						case 43:
							handleDialogInput();
							break;
						case 44:
							handleDialogInput();
							break;
						case 45:
							handleDialogInput();
							break;
						case 48:
							switch (pendingAction3)
							{
								case 3:
								case 10:
									if (targetIndex != 0)
									{
										playSound(-1, false);
										// Leaving entry 2 backwards while dropCount is 2 rewrites
										// item 48's slot to 3, hides entry 10 of panel 5 and sets
										// pendingKey to 5. With dropCount at 1 it does not repeat.
										// At entry 0 a backward key changes nothing.
										if (targetIndex == dropCount && dropCount == 2)
										{
											actionSlots[48] = 3;
											setItemVisible(5, 10, false);
											pendingKey = 5;
											dropCount = 1;
										}
										setItemSelected(5, buttonIds[targetIndex], false);
										targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), false);
										setItemSelected(5, buttonIds[targetIndex], true);
									}
									break;
								case 4:
								case 12:
									if (targetIndex != buttonIds.length - 1)
									{
										playSound(-1, false);
									}
									setItemSelected(5, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), true);
									setItemSelected(5, buttonIds[targetIndex], true);
									break;
								default:
									break;
							}
							break;
						case 49:
							switch (pendingAction3)
							{
								case 1:
								case 8:
									if (targetIndex != 0)
									{
										playSound(-1, false);
									}
									setItemSelected(6, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), false);
									setItemSelected(6, buttonIds[targetIndex], true);
									break;
								case 2:
								case 14:
									if (targetIndex != buttonIds.length - 1)
									{
										playSound(-1, false);
									}
									setItemSelected(6, buttonIds[targetIndex], false);
									targetIndex = stepIndex(targetIndex, 0, (byte) (buttonIds.length - 1), true);
									setItemSelected(6, buttonIds[targetIndex], true);
									break;
								default:
									break;
							}
							break;
						default:
							break;
					}
				}
			}
			// Action stage. Index 4 never queues here. The check reads cooldown after the
			// navigation stage may have lowered it, so an item whose decrement reaches zero is
			// still handled in the same pass.
			if (flags[index] && index != 4 && cooldown <= 0)
			{
				// While isActive() is false, item 38 queues nothing; it still gets the event sent
				// after the loop.
				if (!isActive() && index == 38)
				{
					if ((actionFlags[index] & 2) != 0)
					{
						stopped = 1;
						break;
					}
					continue;
				}
				int item = index;
				int action;
				// A frozen screen turns every key into -1, so nothing is queued.
				if (!isFrozen)
				{
					if (item == 47)
					{
						if (!anyFlag)
						{
							// Key 18 on item 47 gives 0. It gives -1 when the screen is inactive
							// with paused2, hitCount not 3 and columnCount not 0. It also gives -1
							// when cursorVisible and item 49 are off and item 48 is either off or
							// items 20, 19 and 17 are all on.
							if (pendingAction3 == 18)
							{
								action = !isActive() && paused2 && hitCount != 3 && columnCount != 0 || cooldown > 0 ? -1
										: !cursorVisible && !flags[49] && (!flags[48] || flags[20] && flags[19] && flags[17]) ? -1 : 0;
							} else if (pendingAction3 != 19)
							{
								if (!anyFlag && !flags[49] && !flags[48])
								{
									if (!isActive())
									{
										action = -1;
									} else if (flags[47])
									{
										// Pick the action from the touched area
										if (targetX >= rectBounds[0] && targetX <= rectBounds[2] && targetY >= rectBounds[1] && targetY <= rectBounds[3])
										{
											// Worked example: with rectBounds {10, 20, 50, 60}, a
											// touch at (50, 20) lies on the inclusive edge and
											// gives 9; a point outside both rectangles gives -1.
											action = 9;
										} else if (targetX >= rectOffsets[0] && targetX <= rectOffsets[2] && targetY >= rectOffsets[1] && targetY <= rectOffsets[3])
										{
											action = 10;
										} else
										{
											action = -1;
										}
									} else
									{
										action = -1;
									}
								} else
								{
									action = -1;
								}
							} else if (isFlagSet(3, 1) && isActive())
							{
								// Key 19 needs isFlagSet(3, 1) and isActive(), and gives 1 only
								// when drawMode is 0 and cursorVisible, item 49 or item 48 is on.
								action = !cursorVisible && !flags[49] && !flags[48] || drawMode != 0 ? -1 : 1;
							} else
							{
								action = -1;
							}
						} else
						{
							action = -1;
						}
					} else if (item == 40)
					{
						// Item 40 while inactive and paused2: buyState 1 queues 8 and moves to 2
						// with chainPending set; other values advance buyState on keys 11 or 5 and
						// set chainPending with nothing queued.
						if (!isActive() && paused2 && buyState == 1)
						{
							buyState++;
							chainPending = true;
							playSound(-1, false);
							action = 8;
						} else if (buyState != 1 && !isActive() && paused2 && (pendingAction3 == 11 || pendingAction3 == 5))
						{
							if (++buyState == 2)
							{
								action = 8;
							} else
							{
								chainPending = true;
								action = -1;
							}
						} else if (!chainPending)
						{
							// Outside a chain, item 40 passes on the nextAction its navigation
							// set. When active, keys 11, 5, 4 and 12 also start a chain and show
							// the item-71 entry for the current step.
							currentCmdType = -1;
							if (isActive() && (pendingAction3 == 11 || pendingAction3 == 5 || pendingAction3 == 4 || pendingAction3 == 12))
							{
								if (isActive())
								{
									chainPending = true;
								}
								setItemVisible(71, 1 + animStep2, true);
								playSound(-1, false);
							}
							int pending = nextAction;
							nextAction = -1;
							action = pending;
						} else
						{
							action = -1;
						}
					} else if (item == 11 && (pendingAction3 == 11 || pendingAction3 == 5))
					{
						action = 3;
					} else if (pendingAction3 == 18 && isFlagSet(4, 7) && actionDelay <= 0 && item != 21)
					{
						action = isActive() ? 7 : -1;
					} else if (item == 28 && !flags[48])
					{
						action = 0;
					} else if (fadeDelay2 > 0 && gameMode == 2 && (pendingAction3 == 11 || pendingAction3 == 5) && !flags[23] && flags[48])
					{
						playSound(6, false);
						resetSelection(0);
						action = -1;
					} else if (pendingAction3 != 11 && pendingAction3 != 5 || item == 16 || item == 2 || item == 46)
					{
						if (pendingAction3 == 18 || pendingAction3 == 19 || pendingAction3 == 16 || pendingAction3 == 17 || pendingAction3 == 6 || pendingAction3 == 7 || pendingAction3 == 8
								|| pendingAction3 == 9 || pendingAction3 == 10 || pendingAction3 == 11 || pendingAction3 == 12 || pendingAction3 == 13 || pendingAction3 == 14
								|| pendingAction3 == 15)
						{
							int pending = nextAction;
							nextAction = -1;
							action = pending;
						} else
						{
							action = -1;
						}
					} else if (!isActive())
					{
						if ((paused2 || flags[23] || flags[26]) && (!flags[32] || columnCount != 11))
						{
							action = buttonIds[targetIndex];
						} else
						{
							action = -1;
						}
					} else if (item != 38)
					{
						action = buttonIds[targetIndex];
					} else
					{
						action = -1;
					}
				} else
				{
					action = -1;
				}
				int chosen = action;
				if (action >= 0)
				{
					// Only the first item that yields an action queues one per call; the break
					// below ends the walk with stopped still 0.
					queueAction(actionCodes[index], chosen);
					// If isFrozen is set by now, the call ends without resetting the cursor or
					// sending item 38 its event.
					if (isFrozen)
					{
						return;
					}
					if (!flags[39] && !flags[37] && !flags[32] && !paused && !flags[11])
					{
						targetIndex = 0;
					}
					break;
				}
			}
			// An active item with actionFlags bit 2 hides every later item from this key.
			if (flags[index] && (actionFlags[index] & 2) != 0)
			{
				stopped = 1;
				break;
			}
		}
		// Item 38 gets event 5 when the walk was not stopped by bit 2, or was stopped at item 38
		// or later; a queued action leaves stopped at 0, so the event still fires then.
		if (flags[38] && (stopped == 0 || index >= 38))
		{
			handleEvent(actionCodes[38], 5, -1);
		}
	}

	// Sends the update event to every active item down to the first one that blocks the rest.
	private static void sendUpdateEvents()
	{
		for (int i = 0; i < actionCount; i++)
		{
			int item = i;
			// Blocked items get no event but still take part in the stop test below.
			if (flags[item] && !isBlocked(item))
			{
				handleEvent(actionCodes[item], 2, 0);
			}
			// Unlike dispatchKey, the stop test reads visibleFlags, so a visible item with bit 2
			// ends the walk even when flags marks it inactive; an active item at that point has
			// already had its event.
			if (visibleFlags[i] && (actionFlags[i] & 2) != 0)
			{
				break;
			}
		}
	}
}
