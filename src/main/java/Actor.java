/**
 * Keeps every game object in six slot lists, each a doubly linked chain ordered by sortKey with
 * head and tail arrays and a per-slot flag word, and drives them each frame. updateAll runs
 * per-type logic through updateSlot, drawAll paints slots 0 to 4 head to tail, and findHitType
 * tests input from the last slot's tail backwards so the topmost object is tried first. taskType
 * picks the behaviour: type 1 is a multi-part character animated from the animSets script tree and
 * steered by a ten-entry ring of small command scripts, while the other types are effects,
 * draggable items, flying shots, a thrown coin, pickups and the scrolling background. Every
 * factory builds its actor through allocActor, links it into a slot and leaves it in lastSpawned.
 * Character animation flows through changeAnim, which resets frame data and roles, then
 * advanceFrame, which binds roles from key commands and calls refreshSprites on frame 0.
 * animSets[0] has to be loaded before spawnActor, which reads its frame info.
 */
final class Actor {
    /**
     * Half the grid size; spawnActor places each new character at this point, and drawSlot uses
     * centerX for the ground sprite of the background in overlay mode.
     */
    private static int centerX = GameEngine.GRID_COLUMNS >> 1;
    private static int centerY = GameEngine.GRID_ROWS >> 1;
    /**
     * First actor of each slot, the one with the smallest sortKey at insertion time; updateSlot
     * and drawSlot start here, and remove and insertIntoSlot move it.
     */
    static Actor[] slotHeads = new Actor[6];
    /**
     * Last actor of each slot; findHitType walks backwards from here, so the actor drawn last in a
     * slot is tested first.
     */
    private static Actor[] slotTails = new Actor[6];
    /**
     * Per-slot bits: 0x1 stops updateSlot, 0x2 stops findHitType and 0x4 stops drawSlot for that
     * slot.
     */
    static int[] slotFlags = new int[6];
    /**
     * Animation script trees by set; a character reads set props[0]. Only set 0 is loaded.
     */
    static TreeNode[] animSets = new TreeNode[1];
    /**
     * Part cursors of a type 1 character, thirty allocated by spawnActor; only the first
     * spriteCount are stepped and drawn, and part i reads row i+1 of frameData.
     */
    AnimationCursor[] sprites;
    /**
     * Child index of the current animation in animSets[props[0]], or -1 before the first
     * changeAnim; advanceFrame, syncParts and the type 1 draw do nothing for the parts while it is
     * -1.
     */
    private int animIndex;
    /**
     * Row 0 keeps the animation frame counter in [0][0]. Each part row holds velocity in [0] and
     * [1], the key index in [3], position in 1/256 pixel in [4] and [5], a lock bit 0x1 in [6]
     * that keeps command 42 from changing the part's animation, and the scaled, direction-adjusted
     * pixel offset in [7] and [8].
     */
    private int[][] frameData;
    /**
     * Maps each of 17 role numbers to the part index that command 105 bound to it, or -1;
     * changeAnim clears it, so roles exist only after the first frame of an animation has run.
     */
    private int[] spriteByRole;
    private int spriteCount;
    /**
     * How many animation frames stepAll advances on this update; updateSlot recomputes it from
     * moveAccumulator, and changeAnim sets it to 1 for its single priming step.
     */
    private int pendingSteps = 1;
    /**
     * Time banked between updates, spent in whole units of GameEngine.overlayCount to decide
     * pendingSteps.
     */
    private int moveAccumulator = 0;
    /**
     * Loop animation started when the intro set up by command 106 ends, moving animMode from 0 to
     * 1.
     */
    private int savedAnimA;
    /**
     * Exit animation played before switching to any other animation while a transition is active.
     */
    private int savedAnimB;
    /**
     * Animation index saved by command 106; changeAnim will not restart it, and any real change
     * resets this to -1.
     */
    private int savedAnim = -1;
    /**
     * Animation held back behind the exit animation and started when animMode 2 ends.
     */
    private int nextAnim;
    /**
     * Transition phase: -1 none, 0 intro running after command 106, 1 loop running, 2 exit
     * running, 3 exit finished; in -1 and 3 changeAnim switches directly.
     */
    private int animMode = -1;
    /**
     * [0] is the walk animation that moveTo starts, [1] the default rest animation that resetState
     * and clearScript return to; reset sets them to 5 and 0, and setRestAnim overwrites [1].
     */
    private int[] stateVars = new int[2];
    /**
     * Character kind, handed to Screens.enterScene on click; kind 19 shifts a carried coin 35
     * pixels higher in the hand.
     */
    int kind;
    /**
     * Extra reach in pixels, added to 10, at which a chasing character in state 3 stops; the coin
     * throw sets it to 10 on the player.
     */
    private int reachA;
    /**
     * Extra reach, added to 10, within which a character in state 4 stays put; beyond it the chase
     * restarts. The coin throw sets 200, so the player holds still up to 210 pixels away.
     */
    private int reachB;
    /**
     * Linked actors removed together with this one by removeWithLinks; tailPart has to be set
     * whenever headPart is.
     */
    Actor headPart;
    Actor tailPart;
    /**
     * Countdown to the next random idle action in movement state 0; starts at 5000 and is refilled
     * with a random delay each time it runs out.
     */
    private int respawnTimer = 5000;
    /**
     * Animations picked at random for an idle or attack move; each is played through queueMove.
     */
    private static int[] attackAnims = {18, 17, 15, 12, 13, 14};
    private static int[] idleAnims = {7, 8, 0};
    private static int[] hurtAnims = {29, 30, 31};
    /**
     * Index of the next command in the running script, or -1 when no script runs; updateSlot only
     * interprets scripts while it is above -1.
     */
    private int queueHead;
    /**
     * Ring index of the running script entry; together with queueWrite it walks the ten-entry
     * ring, wrapping to 0 at 10, and the two being equal after a script ends means the ring is
     * empty.
     */
    private int queueRead;
    private int queueWrite;
    /**
     * Parallel ten-entry ring of scripts, the actor each script acts on, and its priority; a freed
     * entry holds null, null and -1.
     */
    private int[][] queuedScripts;
    private int[] queuedPriorities;
    private Actor[] queuedOwners;
    /**
     * Actor chased in movement states 3 and 4; command 5 sets it when flag 0x80 is on, command 6
     * clears it when 0x80 goes off, and clearScript clears it.
     */
    private Actor scriptTarget;
    /**
     * Animation played after a move or a one-shot animation ends; setRestAnim changes it and
     * resetState restores it from stateVars[1].
     */
    private int restAnim;
    // bits the running script waits for:
    // 0x2: animation end, 0x4: move end, 0x8: next step, 0x10: repeat count
    private int taskMask;
    // events seen since the last script step:
    // 0x2: animation ended, 0x4: move ended, 0x10: repeat count elapsed
    private int dirtyFlags;
    /**
     * Updates left for command 10; counts down each update while not negative and raises dirty bit
     * 0x10 on reaching 0. Set to 3, the wait ends on the third update after it.
     */
    private int repeatCount;
    /**
     * Priority of the script being run; while flag 0x80 is on, playScript rejects new scripts with
     * a lower priority.
     */
    private int priorityGate;
    /**
     * Set by command 16; once the current script ends, the queue stops instead of starting the
     * next entry.
     */
    private boolean scriptBlocked = false;
    /**
     * Built-in script: plays animation 23 facing right three times, advancing the owner's sprite
     * by one frame after each of the first two and removing the owner after the third.
     */
    private static int[][] fallbackScript = {{3, 23, 0, 14, 3, 23, 0, 14, 3, 23, 0, 15}};
    /**
     * Most recent actor made by a factory; some factories return it, the others leave it here for
     * the caller to read.
     */
    static Actor lastSpawned;
    /**
     * Links inside the slot list; slotIndex is -1 while the actor is in no list, which makes
     * remove a no-op and lets insertIntoSlot accept it.
     */
    Actor nextInSlot;
    private Actor prevInSlot;
    private int slotIndex = -1;
    /**
     * Shot state for type 7: [0] kind, [1] amount, [2] to [7] spline start, control and end
     * points, [8] timer, [9] flight mode, [11] to [14] registry fields, [15] owned flag, [16]
     * registry node id.
     */
    int[] params = new int[20];
    /**
     * Selects the update, draw and hit-test branch; -1 makes the next updateSlot remove the actor.
     */
    int taskType;
    /**
     * World coordinates; screenX and screenY are these minus the view origin after syncScreenPos.
     */
    int posX;
    int posY;
    /**
     * Ordering key read only when the actor is inserted; lower keys sit nearer the head and are
     * drawn first.
     */
    private int sortKey;
    /**
     * For dragged items, the world offset from the cursor captured when the drag starts; for type
     * 2 sprites, an extra screen offset added after each camera sync.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Type 1 copies screenX here after each move step; type 6 keeps the glide end x in screen
     * space here.
     */
    private int baseX;
    /**
     * Type 12 vertical speed during flight; type 6 glide y.
     */
    private int velocityY;
    /**
     * Type 2 fade time elapsed, type 6 glide start x in screen space, type 12 horizontal speed.
     */
    private int stepCounter;
    /**
     * Type 1 keeps the walk target x here; most other types use it as elapsed time.
     */
    private int timer;
    private int screenX;
    private int screenY;
    /**
     * sortKey as it was when the actor was inserted into its slot.
     */
    private int sortKeyCopy;
    /**
     * Bit set shared by all types: 0x100 blocks new scripts, 0x80 holds scriptTarget, 0x200 draws
     * an extra frame under a character, 0x20000 hides, 0x40000 marks a drag in progress, 0x100000
     * stops updateSlot stepping the sprite, 0x200000 excludes from input; item types use the low
     * bits as stage flags.
     */
    int flags;
    /**
     * props[37] movement state machine <br>
     * props[35] direction (1 or -1) <br>
     */
    int[] props;
    /**
     * Scratch rectangle filled by getBounds for the type 7 and 9 hit tests and the type 7
     * off-screen check.
     */
    private int[] bounds = new int[4];
    /**
     * Main cursor for single-sprite types; shadowSprite is a second cursor used by types 9, 11 and
     * 12, and allocActor sets it to null.
     */
    AnimationCursor sprite;
    AnimationCursor shadowSprite;

    /**
     * Sets all three suppress bits, so the slot is neither updated, hit-tested nor drawn until
     * disableSlot clears them.
     */
    static void enableSlot(int i) {
        slotFlags[i] = slotFlags[i] | 0x2;
        slotFlags[i] = slotFlags[i] | 0x4;
        slotFlags[i] = slotFlags[i] | 0x1;
    }

    /**
     * Clears the three bits, so the slot updates, draws and takes input again.
     */
    static void disableSlot(int i) {
        slotFlags[i] = slotFlags[i] & ~0x2;
        slotFlags[i] = slotFlags[i] & ~0x4;
        slotFlags[i] = slotFlags[i] & ~0x1;
    }

    /**
     * Updates slots 0 to 5 in order, so actors in lower slots act first within a frame.
     */
    static void updateAll() {
        for (int i = 0; i < 6; i++) {
            updateSlot(i);
        }
    }

    /**
     * Runs one frame of logic for each actor in a slot, head to tail, unless the slot's bit 0x1 is
     * set.
     */
    static void updateSlot(int slot) {
        if ((slotFlags[slot] & 0x1) == 0) {
            Actor next;
            for (Actor current = slotHeads[slot]; current != null; current = next) {
                // next is read before the actor runs, because remove clears nextInSlot and several
                // branches remove or move the current actor.
                next = current.nextInSlot;
                // Flag 0x100000 leaves the sprite frame to be moved elsewhere, as command 14 does
                // for the effect spawned in case 6.
                if (current.sprite != null && (current.flags & 0x100000) == 0) {
                    current.sprite.update(GameEngine.frameCount);
                }
                switch (current.taskType) {
                    case -1:
                        // Remove Actor
                        current.remove();
                        break;
                    case 1: {
                        // In game mode 1 (the area view), an actor outside the zone is skipped
                        // entirely. Its movement, script and timers all pause, and the draw pass
                        // skips it the same way.
                        if (!GameEngine.isInView(current.posX, current.posY) && GameEngine.cursorY == 1) {
                            break;
                        }
                        // Converts banked time into whole animation steps: with overlayCount 40
                        // and moveAccumulator 90, two steps run and 10 stays, then this frame's
                        // frameCount is banked for the next update.
                        current.pendingSteps = 0;
                        while (current.moveAccumulator - GameEngine.overlayCount >= 0) {
                            current.moveAccumulator -= GameEngine.overlayCount;
                            current.pendingSteps++;
                        }
                        current.moveAccumulator += GameEngine.frameCount;
                        current.stepAll();
                        // A repeatCount already at 0 drops to -1 and stays there, so bit 0x10 is
                        // raised only once per command 10.
                        if (current.repeatCount >= 0) {
                            current.repeatCount--;
                        }
                        if (current.repeatCount == 0) {
                            current.dirtyFlags |= 0x10;
                        }
                        // A script step runs only when an event the script waits for has been
                        // seen; startScript primes both masks with 0x8 so the first step runs at
                        // once.
                        if (current.queueHead > -1 && (current.taskMask & current.dirtyFlags) != 0) {
                            int[] script = current.queuedScripts[current.queueRead];
                            current.priorityGate = current.queuedPriorities[current.queueRead];
                            // Commands that leave taskMask at 8 let the loop run the next command
                            // in the same update; commands that set 2, 4 or 16 end the loop until
                            // that event arrives.
                            do {
                                // Past the last command: free the ring entry and move queueRead
                                // on, then either stop or start the next queued script, whose
                                // first command runs on the next update.
                                if (current.queueHead >= script.length) {
                                    current.queuedScripts[current.queueRead] = null;
                                    current.queuedOwners[current.queueRead] = null;
                                    current.priorityGate = current.queuedPriorities[current.queueRead];
                                    current.queuedPriorities[current.queueRead] = -1;
                                    current.queueRead += 1;
                                    if (current.queueRead == 10) {
                                        current.queueRead = 0;
                                    }
                                    // queueRead catching up with queueWrite means no script is
                                    // waiting.
                                    if (current.queueRead == current.queueWrite || current.scriptBlocked) {
                                        current.queueHead = -1;
                                        break;
                                    }
                                    current.startScript();
                                    break;
                                }
                                // Commands 0, 9, 14 and 15 read this owner, so scripts using them
                                // need a non-null owner; queueMove passes null and uses only
                                // command 3.
                                Actor owner = current.queuedOwners[current.queueRead];
                                current.taskMask = 8;
                                switch (script[current.queueHead]) {
                                    case 0: {
                                        int target;
                                        // Operand -1 walks to the owner's x, 0 walks relative to
                                        // an edge of the owner's bounds, and any other value walks
                                        // to that offset from the owner's x.
                                        switch (target = script[++current.queueHead]) {
                                            case -1:
                                                current.moveTo(owner.posX);
                                                break;
                                            case 0: {
                                                int[] ownerBounds = new int[4];
                                                owner.getBounds(ownerBounds);
                                                // getBounds gives screen coordinates. syncScreenPos
                                                // subtracts getViewX/getViewY, so adding
                                                // them here converts the bounds back to world
                                                // coordinates before comparing with posX.
                                                ownerBounds[0] += GameEngine.getViewX();
                                                ownerBounds[1] += GameEngine.getViewY();
                                                ownerBounds[2] += GameEngine.getViewX();
                                                ownerBounds[3] += GameEngine.getViewY();
                                                int distance;
                                                // The left edge is used when this actor is left of
                                                // the owner and the right edge otherwise; the gap
                                                // from this actor's x to that edge is added to the
                                                // owner's x to form the target.
                                                if (current.posX < owner.posX) {
                                                    distance = ownerBounds[0] - current.posX;
                                                } else {
                                                    distance = ownerBounds[2] - current.posX;
                                                }
                                                current.moveTo(owner.posX + distance);
                                                break;
                                            }
                                            default:
                                                current.moveTo(owner.posX + target);
                                                break;
                                        }
                                        // Waits for the move-end event raised when movement state
                                        // 1 or 2 arrives.
                                        current.taskMask = 4;
                                        break;
                                    }
                                    case 1:
                                        // block further scripts
                                        current.flags |= 0x100;
                                        break;
                                    case 2:
                                        // accept scripts again
                                        current.flags &= ~0x100;
                                        break;
                                    case 3: {
                                        // Two operands: the animation, then direction, where 0
                                        // faces right (props[35] 1) and any other value faces
                                        // left; the step then waits for the animation end.
                                        int anim = script[++current.queueHead];
                                        if (script[++current.queueHead] == 0) {
                                            current.setDirection(false);
                                        } else {
                                            current.setDirection(true);
                                        }
                                        current.changeAnim(anim, false);
                                        current.taskMask = 2;
                                        break;
                                    }
                                    case 4:
                                        // Changes the rest animation; it shows at once only while
                                        // the character is idle.
                                        current.setRestAnim(script[++current.queueHead]);
                                        break;
                                    case 5:
                                        current.flags |= script[++current.queueHead];
                                        // With flag 0x80 set, the script's owner becomes the chase
                                        // target.
                                        if ((current.flags & 0x80) != 0) {
                                            current.scriptTarget = current.queuedOwners[current.queueRead];
                                        }
                                        break;
                                    case 6:
                                        current.flags &= ~script[++current.queueHead];
                                        if ((current.flags & 0x80) == 0) {
                                            current.scriptTarget = null;
                                        }
                                        break;
                                    case 7:
                                        current.setMirrored(true);
                                        break;
                                    case 8:
                                        current.setMirrored(false);
                                        break;
                                    case 9:
                                        // Aims the weapon part at the owner, then turns the body
                                        // toward the owner's x.
                                        current.steerToward(owner.posX, owner.posY);
                                        current.faceTowards(owner.posX);
                                        break;
                                    case 10:
                                        // Waits the given number of updates through repeatCount
                                        // and dirty bit 0x10.
                                        current.repeatCount = script[++current.queueHead];
                                        current.taskMask = 16;
                                        break;
                                    case 11:
                                        // Walks to the cursor's x converted to world space.
                                        current.moveTo(GameEngine.cursorPosX + GameEngine.getViewX());
                                        current.taskMask = 4;
                                        break;
                                    case 12:
                                        // Walks to an absolute world x.
                                        current.moveTo(script[++current.queueHead]);
                                        current.taskMask = 4;
                                        break;
                                    case 13:
                                        current.remove();
                                        break;
                                    case 14:
                                        // Moves the owner's sprite start frame on by one from its
                                        // current frame.
                                        owner.sprite.setStartFrame(owner.sprite.frame + 1);
                                        break;
                                    case 15:
                                        owner.remove();
                                        break;
                                    case 16:
                                        current.scriptBlocked = true;
                                        break;
                                    default:
                                        break;
                                }
                                // Stepping past the command and clearing dirtyFlags means a
                                // waiting step needs a fresh event from a later update.
                                current.queueHead += 1;
                                current.dirtyFlags = 0;
                            } while ((current.taskMask & 8) != 0);
                        }
                        // Movement state: 0 idle, 1 walk to timer, 2 run to timer, 3 chase
                        // scriptTarget, 4 stay in reach of scriptTarget.
                        switch (current.props[37]) {
                            case 0:
                                // Idle actors count down to a random action. The next delay runs
                                // from factor*5000 to factor*20000 frameDelta units; a factor of 2
                                // gives 10000 to 40000.
                                current.respawnTimer -= GameEngine.frameCount;
                                if (current.respawnTimer < 0) {
                                    int factor = GameEngine.randomSlot();
                                    current.respawnTimer = GameEngine.randomRange(factor * 5000, factor * 20000);
                                    // props[41] picks the idle behaviour: 0 plain idle animations
                                    // with attacks, 1 and 2 rest animation 26 with hurt moves; any
                                    // other value, such as the -1 set by applyState, skips the
                                    // action.
                                    switch (current.props[41]) {
                                        case 0: {
                                            // Normal idle animation
                                            int idleIndex = GameEngine.randomRange(0, idleAnims.length);
                                            current.setRestAnim(idleAnims[idleIndex]);
                                            // Queued at priority 1, so it is refused while a
                                            // script of higher priority runs.
                                            current.queueMove(attackAnims[GameEngine.randomRange(0, attackAnims.length)], 1);
                                            break;
                                        }
                                        case 1:
                                            current.setRestAnim(26);
                                            current.queueMove(hurtAnims[GameEngine.randomRange(0, hurtAnims.length)], 1);
                                            break;
                                        case 2:
                                            current.setRestAnim(26);
                                            current.queueMove(hurtAnims[GameEngine.randomRange(0, hurtAnims.length)], 1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 1:
                                // Walking only advances while the loop animation of a transition
                                // runs (animMode 1), so the intro plays in place.
                                if (current.animMode == 1) {
                                    // Arrived when the target x is reached in the facing
                                    // direction; asking for the rest animation starts the exit
                                    // animation, and advanceFrame completes the arrival when that
                                    // ends.
                                    if ((current.props[35] == 1 && current.posX >= current.timer) || (current.props[35] == -1 && current.posX <= current.timer)) {
                                        current.changeAnim(current.restAnim, false);
                                        break;
                                    }
                                    // Speed is 9 pixels per 32 time units (frameDelta 32 moves 9).
                                    // It is clamped to the remaining distance so the actor never
                                    // passes timer.
                                    current.posX += Math.min(9 * GameEngine.frameCount >> 5, Math.abs(current.timer - current.posX)) * current.props[35];
                                    current.syncScreenPos();
                                    current.baseX = current.screenX;
                                }
                                break;
                            case 2:
                                // State 2 arrives in one step: idle, face right, rest animation
                                // and the move-end event.
                                if ((current.props[35] == 1 && current.posX >= current.timer)
                                        || (current.props[35] == -1 && current.posX <= current.timer)) {
                                    current.props[37] = 0;
                                    current.setDirection(false);
                                    current.changeAnim(current.restAnim, false);
                                    current.dirtyFlags |= 0x4;
                                    break;
                                }
                                // Running covers 14 pixels per 32 units with no clamp, so the
                                // actor can pass timer by up to one step; multiplication happens
                                // before the shift, so frameCount 40 facing left gives -560 >> 5 =
                                // -18.
                                current.posX += 14 * current.props[35] * GameEngine.frameCount >> 5;
                                current.syncScreenPos();
                                current.baseX = current.screenX;
                                break;
                            case 3:
                                // In reach when scriptTarget is within 10 + reachA on either side;
                                // animation 15 starts and state 4 holds the actor there.
                                if (current.posX + (10 + current.reachA) >= current.scriptTarget.posX && current.posX - (10 + current.reachA) <= current.scriptTarget.posX) {
                                    current.changeAnim(15, false);
                                    current.props[37] = 4;
                                    break;
                                }
                                current.faceTowards(current.scriptTarget.posX);
                                current.steerToward(current.scriptTarget.posX, current.scriptTarget.posY);
                                current.posX += 14 * current.props[35] * GameEngine.frameCount >> 5;
                                current.syncScreenPos();
                                current.baseX = current.screenX;
                                break;
                            case 4:
                                current.steerToward(current.scriptTarget.posX, current.scriptTarget.posY);
                                // State 4 uses the wider 10 + reachB range, so small target moves
                                // do not restart the chase; leaving it returns to state 3 with
                                // animation 16.
                                if (current.posX + (10 + current.reachB) >= current.scriptTarget.posX && current.posX - (10 + current.reachB) <= current.scriptTarget.posX) {
                                    break;
                                }
                                current.props[37] = 3;
                                current.faceTowards(current.scriptTarget.posX);
                                current.changeAnim(16, false);
                                break;
                            default:
                                break;
                        }
                        // Screen position and part positions are refreshed for every character not
                        // skipped as out of view.
                        current.syncScreenPos();
                        current.syncParts();
                        break;
                    }
                    case 2:
                        // Removal: an animated sprite with removeWhenDone leaves when its
                        // animation finishes; otherwise a positive lifetime in props[4] is counted
                        // against timer.
                        if (current.props[3] > 0 && current.props[7] > 0) {
                            if (current.sprite.isFinished()) {
                                current.remove();
                            }
                        } else if (current.props[4] > 0) {
                            current.timer += GameEngine.frameCount;
                            if (current.timer > current.props[4]) {
                                current.remove();
                            }
                        }
                        // With followCamera the screen position tracks the world position plus
                        // offset; without it the values set at creation stay, so they act as
                        // screen coordinates.
                        if (current.props[8] != 0) {
                            current.syncScreenPos();
                            current.screenX += current.offsetX;
                            current.screenY += current.offsetY;
                        }
                        if (current.props[3] > 0) {
                            current.sprite.x = current.screenX;
                            current.sprite.y = current.screenY;
                        }
                        // Fade: props[11] runs from props[10] to 100 over props[9] time units, so
                        // start 20 and duration 1000 give 60 at 500; afterwards both are -1 and
                        // drawSlot stops shading.
                        if (current.props[9] > 0) {
                            current.props[11] = current.props[10] + (100 - current.props[10]) * current.stepCounter / current.props[9];
                            current.stepCounter += GameEngine.frameCount;
                            if (current.stepCounter > current.props[9]) {
                                current.props[11] = -1;
                                current.props[9] = -1;
                            }
                        }
                        break;
                    case 3:
                        // props[0] 1 keeps the three layers and the backdrop fixed; any other
                        // value scrolls them with the view.
                        if (current.props[0] != 1) {
                            GameEngine.scrollLayer(0, GameEngine.getViewX(), GameEngine.getViewY());
                            GameEngine.scrollLayer(1, GameEngine.getViewX(), GameEngine.getViewY());
                            GameEngine.scrollLayer(2, GameEngine.getViewX(), GameEngine.getViewY());
                        }
                        GameEngine.updateLayer(0);
                        GameEngine.updateLayer(1);
                        GameEngine.updateLayer(2);
                        if (current.props[0] != 1) {
                            AnimationCursor backdropSprite = GameEngine.backdropSprite;
                            // The backdrop sits 740 pixels right of layer 0's x and on layer 1's y
                            // plus that layer's offset entry.
                            int backdropX = GameEngine.layerX(0, -GameEngine.getViewX()) + 740;
                            int backdropY = GameEngine.layerY(1, -GameEngine.getViewY()) + GameEngine.layerOffsets[1][7];
                            backdropSprite.x = backdropX;
                            backdropSprite.y = backdropY;
                        }
                        GameEngine.backdropSprite.update(GameEngine.frameCount);
                        break;
                    case 4:
                        // One-shot effect: removed when its animation finishes, but still
                        // positioned this frame.
                        if (current.sprite.isFinished()) {
                            current.remove();
                        }
                        current.syncScreenPos();
                        current.sprite.x = current.screenX;
                        current.sprite.y = current.screenY;
                        break;
                    case 5:
                        // Bit 0x40000 is set by findHitType when a hold starts on the item; a
                        // release ends the drag.
                        if ((current.flags & 0x40000) != 0) {
                            if (GameEngine.isReleased()) {
                                current.flags &= ~0x40000;
                            } else {
                                if (GameEngine.centerMarker != null) {
                                    GameEngine.centerMarker.remove();
                                }
                                // The item follows the cursor with the grab offset, then is
                                // clamped 20 pixels inside the view on the left, right and bottom,
                                // and at least a quarter of the rows plus 20 below the top.
                                current.posX = GameEngine.cursorPosX + GameEngine.getViewX() + current.offsetX;
                                current.posY = GameEngine.cursorPosY + GameEngine.getViewY() + current.offsetY;
                                if (current.posX > GameEngine.GRID_COLUMNS + GameEngine.getViewX() - 20) {
                                    current.posX = GameEngine.GRID_COLUMNS + GameEngine.getViewX() - 20;
                                }
                                if (current.posY > GameEngine.GRID_ROWS + GameEngine.getViewY() - 20) {
                                    current.posY = GameEngine.GRID_ROWS + GameEngine.getViewY() - 20;
                                }
                                if (current.posX < 0 + GameEngine.getViewX() + 20) {
                                    current.posX = 0 + GameEngine.getViewX() + 20;
                                }
                                if (current.posY < (GameEngine.GRID_ROWS >> 2) + GameEngine.getViewY() + 20) {
                                    current.posY = (GameEngine.GRID_ROWS >> 2) + GameEngine.getViewY() + 20;
                                }
                                current.timer += GameEngine.frameCount;
                                // Bit 0x1 means the item is over the player and bit 0x2 that
                                // onRubStart was already sent; entering needs margin 0 and staying
                                // allows margin 40, so small jitter does not toggle it.
                                if ((current.flags & 0x1) == 0) {
                                    if (GameEngine.currentNpc.hitTest(GameEngine.cursorPosX, GameEngine.cursorPosY, 0) >= 0) {
                                        if ((current.flags & 0x2) == 0) {
                                            GameEngine.onRubStart(current);
                                            current.flags |= 0x2;
                                        }
                                        current.flags |= 0x1;
                                        GameEngine.currentNpc.setRestAnim(20);
                                    }
                                } else if (GameEngine.currentNpc.hitTest(GameEngine.cursorPosX, GameEngine.cursorPosY, 40) >= 0) {
                                    long dragSpeed;
                                    long charge;
                                    // Charge grows with the squared drag speed times elapsed time
                                    // over 1000, capped at 200 per frame. A drag of dx 10, dy 0
                                    // over frameDelta 40 gives 100*40/1000 = 4.
                                    if ((charge = (dragSpeed = GameEngine.dragDx() * GameEngine.dragDx() + GameEngine.dragDy() * GameEngine.dragDy()) * GameEngine.frameCount / 1000L) > 200L) {
                                        charge = 200L;
                                    }
                                    // props[0] is the charge, capped at 5000; onChargeFull is
                                    // called on every such update while it stays at the cap.
                                    current.props[0] = (int) (current.props[0] + charge);
                                    if (current.props[0] >= 5000) {
                                        current.props[0] = 5000;
                                        GameEngine.onChargeFull();
                                    }
                                    // Every 500 time units over the player, a type 4 effect is
                                    // spawned at the item in slot 5, with a sound chosen by
                                    // hudAlpha.
                                    if (current.timer > 500) {
                                        lastSpawned = allocActor(4, 5, 0);
                                        lastSpawned.posX = current.posX;
                                        lastSpawned.posY = current.posY;
                                        lastSpawned.sortKey = 0;
                                        lastSpawned.timer = 0;
                                        lastSpawned.sprite = new AnimationCursor(GameEngine.sprites[125], lastSpawned.posX, lastSpawned.posY);
                                        lastSpawned.sprite.setAnim(0 + GameEngine.hudAlpha, 3);
                                        if (GameEngine.hudAlpha == 0) {
                                            GameEngine.playSound(31, false);
                                        } else {
                                            GameEngine.playSound(32, false);
                                        }
                                        current.timer = 0;
                                    }
                                } else if ((current.flags & 0x1) == 0x1) {
                                    current.flags &= ~0x1;
                                    GameEngine.currentNpc.setRestAnim(8);
                                }
                            }
                        }
                        current.syncScreenPos();
                        current.sprite.x = current.screenX;
                        current.sprite.y = current.screenY;
                        break;
                    case 6:
                        // First stage, while bit 0x2 is clear: drag, and drop on the player to
                        // hand the item over. Second stage: glide for 3000 time units, then
                        // remove.
                        if ((current.flags & 0x2) == 0) {
                            if ((current.flags & 0x40000) != 0) {
                                if (GameEngine.isReleased()) {
                                    current.flags &= ~0x40000;
                                    if (GameEngine.currentNpc.hitTest(GameEngine.cursorPosX, GameEngine.cursorPosY, 0) >= 0) {
                                        // The effect gets 0x100000 so updateSlot does not step its
                                        // sprite; the player's built-in script, with the effect as
                                        // owner, moves it one frame after each animation and
                                        // removes it at the end.
                                        Actor spawned = Actor.spawnSprite(GameEngine.currentNpc.posX, GameEngine.currentNpc.posY + 30, 0, 4, GameEngine.buildType, true, 4, 0, 0, false, 0, -1, true, false, -1);
                                        spawned.flags |= 0x100000;
                                        GameEngine.onDropOnPlayer(current);
                                        current.flags |= 0x2;
                                        // Runs at priority 3 with the spawned effect as owner.
                                        GameEngine.currentNpc.playScript(fallbackScript[0], spawned, 3);
                                    }
                                } else {
                                    if (GameEngine.centerMarker != null) {
                                        GameEngine.centerMarker.remove();
                                    }
                                    current.posX = GameEngine.cursorPosX + GameEngine.getViewX() + current.offsetX;
                                    current.posY = GameEngine.cursorPosY + GameEngine.getViewY() + current.offsetY;
                                    if (current.posX > GameEngine.GRID_COLUMNS + GameEngine.getViewX() - 20) {
                                        current.posX = GameEngine.GRID_COLUMNS + GameEngine.getViewX() - 20;
                                    }
                                    if (current.posY > GameEngine.GRID_ROWS + GameEngine.getViewY() - 20) {
                                        current.posY = GameEngine.GRID_ROWS + GameEngine.getViewY() - 20;
                                    }
                                    if (current.posX < 0 + GameEngine.getViewX() + 20) {
                                        current.posX = 0 + GameEngine.getViewX() + 20;
                                    }
                                    if (current.posY < (GameEngine.GRID_ROWS >> 2) + GameEngine.getViewY() + 20) {
                                        current.posY = (GameEngine.GRID_ROWS >> 2) + GameEngine.getViewY() + 20;
                                    }
                                }
                            }
                        } else if (current.timer < 3000) {
                            current.timer += GameEngine.frameCount;
                            // Start x and end x are stored in screen space and turned into world
                            // space here, so the glide moves with the view; y stays at velocityY
                            // throughout.
                            int startX = current.stepCounter + GameEngine.getViewX();
                            int startY = current.velocityY;
                            int endX = current.baseX + GameEngine.getViewX();
                            int endY = current.velocityY;
                            // Progress in 1/256: timer 1500 gives 128, so a 200 pixel span moves
                            // (200*128+128)>>8 = 100 pixels from the start.
                            int progress = (current.timer << 8) / 3000;
                            int deltaY = endY - startY;
                            int deltaX = endX - startX;
                            current.posX = (deltaX * progress + 128 >> 8) + startX;
                            current.posY = (deltaY * progress + 128 >> 8) + startY;
                        } else {
                            current.remove();
                        }
                        current.syncScreenPos();
                        current.sprite.x = current.screenX;
                        current.sprite.y = current.screenY;
                        break;
                    case 7:
                        // params[9] is the flight mode: 0 waiting, 1 flying, 2 paid out, changed
                        // through setAnimMode.
                        switch (current.params[9]) {
                            case 0: {
                                // Waits params[8] time units, or until the whole sprite is off
                                // screen, before flying.
                                if (current.params[8] > 0) {
                                    current.params[8] -= GameEngine.frameCount;
                                } else {
                                    current.setAnimMode(1);
                                }
                                current.syncScreenPos();
                                current.getBounds(current.bounds);
                                int x0 = current.bounds[0];
                                int y0 = current.bounds[1];
                                int x1 = current.bounds[2];
                                int y1 = current.bounds[3];
                                // leaves once it is off screen
                                if (GameEngine.GRID_COLUMNS < x0 || x1 < 0 || GameEngine.GRID_ROWS < y0 || y1 < 0) {
                                    current.setAnimMode(1);
                                }
                                break;
                            }
                            case 1: {
                                current.params[8] -= GameEngine.frameCount;
                                int progress;
                                // The flight lasts 800 time units. Progress scales elapsed time to
                                // 0..ANGLE_STEPS; at full it snaps to ANGLE_STEPS and pays out.
                                if ((progress = (800 - current.params[8]) * GameEngine.ANGLE_STEPS / 800) >= GameEngine.ANGLE_STEPS) {
                                    progress = GameEngine.ANGLE_STEPS;
                                    current.setAnimMode(2);
                                }
                                // The curve runs from params[2..3] via params[4..5] to
                                // params[6..7]; the point is read back from GameEngine.randomSeed
                                // and GameEngine.sampleCount.
                                GameEngine.setSplinePoint(current.params[2], current.params[3], current.params[4], current.params[5], current.params[6], current.params[7], progress);
                                current.screenX = GameEngine.randomSeed;
                                current.screenY = GameEngine.sampleCount;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 8:
                        current.syncScreenPos();
                        current.sprite.x = current.screenX;
                        current.sprite.y = current.screenY;
                        break;
                    case 9:
                        // props[5] is the state applyState last set; state 3 ends when its
                        // animation finishes.
                        switch (current.props[5]) {
                            case 3:
                                if (current.sprite.isFinished()) {
                                    // On finishing: pays out a type 1 shot with the entry's column
                                    // 14 amount, frees the actors of nodes index and index+1,
                                    // zeroes both nodes' values[5], moves the actors to their
                                    // coordinates, and returns this object to state 1.
                                    spawnShot(1, 0, PetRegistry.getEntryField(5, current.props[2], 14), current.posX, current.posY, 10000, 0, true, false);
                                    TreeNode firstNode = PetRegistry.findChildNode(current.props[3], current.props[4], 0).children[0];
                                    TreeNode secondNode = PetRegistry.findChildNode(current.props[3], current.props[4] + 1, 0).children[0];
                                    int[] firstPos = PetRegistry.computeCoords(current.props[3], current.props[4], 0);
                                    int[] secondPos = PetRegistry.computeCoords(current.props[3], current.props[4] + 1, 0);
                                    int firstId = firstNode.values[2];
                                    int secondId = secondNode.values[2];
                                    Actor first = GameEngine.enemyList[firstId];
                                    Actor second = GameEngine.enemyList[secondId];
                                    first.props[43] = 0;
                                    second.props[43] = 0;
                                    spawnSprite(first.posX, first.posY, 10, 136, 5, true, 0, 0, 0, false, -1, -1, false, true, 1);
                                    spawnSprite(second.posX, second.posY, 10, 136, 5, true, 0, 0, 0, false, -1, -1, false, true, 1);
                                    first.props[41] = 0;
                                    second.props[41] = 0;
                                    first.setRestAnim(34);
                                    second.setRestAnim(34);
                                    first.posX = firstPos[0];
                                    first.posY = firstPos[1];
                                    second.posX = secondPos[0];
                                    second.posY = secondPos[1];
                                    firstNode.values[5] = 0;
                                    secondNode.values[5] = 0;
                                    spawnSprite(first.posX, first.posY, 10, 136, 15, true, 0, 0, 0, false, -1, -1, false, true, 1);
                                    spawnSprite(second.posX, second.posY, 10, 136, 15, true, 0, 0, 0, false, -1, -1, false, true, 1);
                                    current.applyState(1);
                                }
                                break;
                            default:
                                break;
                        }
                        current.syncScreenPos();
                        current.sprite.x = current.screenX;
                        current.sprite.y = current.screenY;
                        // The shadow runs at half speed and sits 40 pixels above the main sprite.
                        current.shadowSprite.update(GameEngine.frameCount >> 1);
                        current.shadowSprite.x = current.screenX;
                        current.shadowSprite.y = current.screenY - 40;
                        break;
                    case 10:
                        current.syncScreenPos();
                        current.sprite.x = current.screenX;
                        current.sprite.y = current.screenY;
                        // props[4] 0 makes this a one-shot animation removed on finish; other
                        // values keep the actor.
                        switch (current.props[4]) {
                            case 0:
                                if (current.sprite.isFinished()) {
                                    current.remove();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11: {
                        int shadowX = 0;
                        int shadowY = 0;
                        current.shadowSprite.update(GameEngine.frameCount);
                        // Before attaching, while bit 0x2 is clear, the item is dragged and
                        // dropped on the player like case 6; after that it follows the player's
                        // role 11 part and its shadow the role 10 part.
                        if ((current.flags & 0x2) == 0) {
                            if ((current.flags & 0x40000) != 0) {
                                if (GameEngine.isReleased()) {
                                    current.flags &= ~0x40000;
                                    if (GameEngine.currentNpc.hitTest(GameEngine.cursorPosX, GameEngine.cursorPosY, 0) >= 0) {
                                        GameEngine.onAttachToPlayer(current);
                                        current.flags |= 0x2;
                                    }
                                } else {
                                    if (GameEngine.centerMarker != null) {
                                        GameEngine.centerMarker.remove();
                                    }
                                    current.posX = GameEngine.cursorPosX + GameEngine.getViewX() + current.offsetX;
                                    current.posY = GameEngine.cursorPosY + GameEngine.getViewY() + current.offsetY;
                                    if (current.posX > GameEngine.GRID_COLUMNS + GameEngine.getViewX() - 20) {
                                        current.posX = GameEngine.GRID_COLUMNS + GameEngine.getViewX() - 20;
                                    }
                                    if (current.posY > GameEngine.GRID_ROWS + GameEngine.getViewY() - 20) {
                                        current.posY = GameEngine.GRID_ROWS + GameEngine.getViewY() - 20;
                                    }
                                    if (current.posX < 0 + GameEngine.getViewX() + 20) {
                                        current.posX = 0 + GameEngine.getViewX() + 20;
                                    }
                                    if (current.posY < (GameEngine.GRID_ROWS >> 2) + GameEngine.getViewY() + 20) {
                                        current.posY = (GameEngine.GRID_ROWS >> 2) + GameEngine.getViewY() + 20;
                                    }
                                }
                            }
                        } else {
                            // The parts' screen positions plus the view origin give world
                            // positions, which syncScreenPos turns back into screen space.
                            int mainRole = GameEngine.currentNpc.spriteByRole[11];
                            current.posX = GameEngine.currentNpc.sprites[mainRole].x + GameEngine.getViewX();
                            current.posY = GameEngine.currentNpc.sprites[mainRole].y + GameEngine.getViewY();
                            int shadowRole = GameEngine.currentNpc.spriteByRole[10];
                            shadowX = GameEngine.currentNpc.sprites[shadowRole].x + GameEngine.getViewX();
                            shadowY = GameEngine.currentNpc.sprites[shadowRole].y + GameEngine.getViewY();
                        }
                        current.syncScreenPos();
                        if ((current.flags & 0x2) == 0) {
                            current.shadowSprite.x = current.screenX;
                            current.shadowSprite.y = current.screenY;
                        } else {
                            int shadowScreenX = shadowX - GameEngine.getViewX();
                            int shadowScreenY = shadowY - GameEngine.getViewY();
                            current.shadowSprite.x = shadowScreenX;
                            current.shadowSprite.y = shadowScreenY;
                        }
                        current.sprite.x = current.screenX;
                        current.sprite.y = current.screenY;
                        break;
                    }
                    case 12:
                        // Coin stages kept in flags: 0x1 waiting to be dragged to the player, 0x8
                        // carried while the player walks left, 0x4 aiming, 0x2 flying, 0x10
                        // landed.
                        if ((current.flags & 0x1) != 0) {
                            if ((current.flags & 0x40000) != 0) {
                                if (GameEngine.isReleased()) {
                                    current.flags &= ~0x40000;
                                    if (GameEngine.currentNpc.hitTest(GameEngine.cursorPosX, GameEngine.cursorPosY, 0) >= 0) {
                                        GameEngine.onHandToPlayer(current);
                                        // Handed over: the stage moves from 0x1 to 0x8 and the
                                        // player walks to x 50.
                                        current.flags &= ~0x1;
                                        current.flags |= 0x8;
                                        GameEngine.currentNpc.moveTo(50);
                                        // remove sets slotIndex to -1 first, so insertIntoSlot
                                        // accepts the coin and moves it to slot 4; updateSlot
                                        // already read next, so the walk of this slot carries on.
                                        current.remove();
                                        insertIntoSlot(current, 4);
                                    }
                                    // A release away from the player leaves the coin where it is.
                                    break;
                                }
                                if (GameEngine.centerMarker != null) {
                                    GameEngine.centerMarker.remove();
                                }
                                current.posX = GameEngine.cursorPosX + GameEngine.getViewX() + current.offsetX;
                                current.posY = GameEngine.cursorPosY + GameEngine.getViewY() + current.offsetY;
                                if (current.posX > GameEngine.GRID_COLUMNS + GameEngine.getViewX() - 20) {
                                    current.posX = GameEngine.GRID_COLUMNS + GameEngine.getViewX() - 20;
                                }
                                if (current.posY > GameEngine.GRID_ROWS + GameEngine.getViewY() - 20) {
                                    current.posY = GameEngine.GRID_ROWS + GameEngine.getViewY() - 20;
                                }
                                if (current.posX < 0 + GameEngine.getViewX() + 20) {
                                    current.posX = 0 + GameEngine.getViewX() + 20;
                                }
                                if (current.posY < (GameEngine.GRID_ROWS >> 2) + GameEngine.getViewY() + 20) {
                                    current.posY = (GameEngine.GRID_ROWS >> 2) + GameEngine.getViewY() + 20;
                                }
                            }
                        } else if ((current.flags & 0x8) != 0) {
                            // The view follows the player, and the coin sits at the player's role
                            // 14 part, shifted 20 left and 20 down.
                            Screens.centerViewportAt(GameEngine.currentNpc.posX, GameEngine.currentNpc.posY);
                            int handRole = GameEngine.currentNpc.spriteByRole[14];
                            current.posX = GameEngine.currentNpc.sprites[handRole].x + GameEngine.getViewX();
                            current.posY = GameEngine.currentNpc.sprites[handRole].y + GameEngine.getViewY();
                            switch (GameEngine.currentNpc.kind) {
                                case 19:
                                    current.posX = current.posX;
                                    current.posY -= 35;
                                    break;
                                default:
                                    break;
                            }
                            current.posX -= 20;
                            current.posY += 20;
                            // At x 50 the carry ends: the coin moves 250 right and 150 up, aiming
                            // starts, and the centre marker pair is created on first use or
                            // unhidden and moved on later throws.
                            if (GameEngine.currentNpc.posX <= 50) {
                                current.flags &= ~8;
                                current.flags |= 4;
                                GameEngine.setBossState(0);
                                current.posX += 250;
                                current.posY -= 150;
                                if (GameEngine.sideSprites[5] == null) {
                                    GameEngine.centerMarker = Actor.spawnSprite(current.posX, current.posY, 10, 136, 50, true, 3, 0, 0, false, -1, -1, false, true, -1);
                                    GameEngine.sideSprites[5] = Actor.spawnSprite(current.posX, current.posY, 10, 136, 243, false, 3, 0, 0, false, -1, -1, false, false, -1);
                                } else {
                                    GameEngine.centerMarker.setHidden(false);
                                    GameEngine.sideSprites[5].setHidden(false);
                                    GameEngine.centerMarker.posX = current.posX;
                                    GameEngine.centerMarker.posY = current.posY;
                                    GameEngine.sideSprites[5].posX = current.posX;
                                    GameEngine.sideSprites[5].posY = current.posY;
                                }
                            }
                        } else if ((current.flags & 0x4) != 0) {
                            GameEngine.updateAiming();
                            if ((current.flags & 0x40000) != 0) {
                                if (GameEngine.isReleased()) {
                                    current.flags &= ~0x40000;
                                    // Releasing with the coin exactly on the marker does not throw
                                    // and sets aim state 2 instead.
                                    if (current.posX != GameEngine.centerMarker.posX || current.posY != GameEngine.centerMarker.posY) {
                                        GameEngine.centerMarker.setHidden(true);
                                        GameEngine.sideSprites[5].setHidden(true);
                                        current.flags &= ~0x4;
                                        current.flags |= 0x2;
                                        if (GameEngine.hudAlpha == 0) {
                                            GameEngine.playSound(41, false);
                                        } else {
                                            GameEngine.playSound(42, false);
                                        }
                                        GameEngine.sideSprites[1].setHidden(true);
                                        GameEngine.sideSprites[2].setHidden(true);
                                        GameEngine.sideSprites[3].setHidden(true);
                                        GameEngine.sideSprites[4].setHidden(true);
                                        // Launch speed is the pull times 3 in x and times 4 in y:
                                        // a coin 100 left of and 50 below the marker gets 300 and
                                        // -200.
                                        current.stepCounter = (GameEngine.centerMarker.posX - current.posX) * 3;
                                        current.velocityY = GameEngine.centerMarker.posY - current.posY << 2;
                                        // The player chases the coin in state 3, stops within 20
                                        // pixels and holds while within 210.
                                        Actor player = GameEngine.currentNpc;
                                        player.reachA = 10;
                                        player.reachB = 200;
                                        player.scriptTarget = current;
                                        player.props[37] = 3;
                                        player.faceTowards(player.scriptTarget.posX);
                                        player.changeAnim(16, false);
                                        // Clearing 0x100000 lets the coin's sprite animate during
                                        // flight.
                                        current.flags &= ~0x100000;
                                        current.timer = 0;
                                    } else {
                                        GameEngine.setAimState(2);
                                    }
                                } else {
                                    int dx = GameEngine.cursorPosX + GameEngine.getViewX() + current.offsetX - GameEngine.centerMarker.posX;
                                    int dy = GameEngine.cursorPosY + GameEngine.getViewY() + current.offsetY - GameEngine.centerMarker.posY;
                                    // Pull is limited to a 200 pixel circle, 40000 being 200
                                    // squared; beyond it the coin is placed on the circle along
                                    // the same angle, using the sine table in 1/256 units.
                                    int distanceSquared = dx * dx + dy * dy;
                                    int angle = GameEngine.atan2Angle(dx, dy);
                                    if (distanceSquared < 40000) {
                                        current.posX = dx + GameEngine.centerMarker.posX;
                                        current.posY = dy + GameEngine.centerMarker.posY;
                                    } else {
                                        current.posX = (200 * GameEngine.sinLookup(angle) + 128 >> 8) + GameEngine.centerMarker.posX;
                                        current.posY = (200 * GameEngine.sinLookup(GameEngine.QUARTER_TURN - angle) + 128 >> 8) + GameEngine.centerMarker.posY;
                                    }
                                    // The coin may only sit left of and below the marker, so every
                                    // throw goes right and up.
                                    if (current.posX > GameEngine.centerMarker.posX) {
                                        current.posX = GameEngine.centerMarker.posX;
                                    }
                                    if (current.posY < GameEngine.centerMarker.posY) {
                                        current.posY = GameEngine.centerMarker.posY;
                                    }
                                    int pullX = current.posX - GameEngine.centerMarker.posX;
                                    int pullY = current.posY - GameEngine.centerMarker.posY;
                                    // Four band sprites sit on the far side of the marker at 1,
                                    // 3/4, 1/2 and 1/4 of the pull length; with length 200 they
                                    // are 200, 150, 100 and 50 pixels out.
                                    if (pullX == 0 && pullY == 0) {
                                        GameEngine.sideSprites[1].posX = GameEngine.centerMarker.posX;
                                        GameEngine.sideSprites[1].posY = GameEngine.centerMarker.posY;
                                        GameEngine.sideSprites[2].posX = GameEngine.centerMarker.posX;
                                        GameEngine.sideSprites[2].posY = GameEngine.centerMarker.posY;
                                        GameEngine.sideSprites[3].posX = GameEngine.centerMarker.posX;
                                        GameEngine.sideSprites[3].posY = GameEngine.centerMarker.posY;
                                        GameEngine.sideSprites[4].posX = GameEngine.centerMarker.posX;
                                        GameEngine.sideSprites[4].posY = GameEngine.centerMarker.posY;
                                    } else {
                                        int pullAngle = GameEngine.atan2Angle(pullX, pullY);
                                        // The length comes from scaleLookup of the unclamped
                                        // squared distance and is capped at 200.
                                        int length = GameEngine.scaleLookup(distanceSquared);
                                        if (length > 200) {
                                            length = 200;
                                        }
                                        int sinA = GameEngine.sinLookup(pullAngle);
                                        int cosA = GameEngine.sinLookup(GameEngine.QUARTER_TURN - pullAngle);
                                        GameEngine.sideSprites[1].posX = -(length * sinA + 128 >> 8) + GameEngine.centerMarker.posX;
                                        GameEngine.sideSprites[1].posY = -(length * cosA + 128 >> 8) + GameEngine.centerMarker.posY;
                                        GameEngine.sideSprites[2].posX = -(((length >> 1) + (length >> 2)) * sinA + 128 >> 8) + GameEngine.centerMarker.posX;
                                        GameEngine.sideSprites[2].posY = -(((length >> 1) + (length >> 2)) * cosA + 128 >> 8) + GameEngine.centerMarker.posY;
                                        GameEngine.sideSprites[3].posX = -((length >> 1) * sinA + 128 >> 8) + GameEngine.centerMarker.posX;
                                        GameEngine.sideSprites[3].posY = -((length >> 1) * cosA + 128 >> 8) + GameEngine.centerMarker.posY;
                                        GameEngine.sideSprites[4].posX = -((length >> 2) * sinA + 128 >> 8) + GameEngine.centerMarker.posX;
                                        GameEngine.sideSprites[4].posY = -((length >> 2) * cosA + 128 >> 8) + GameEngine.centerMarker.posY;
                                    }
                                }
                            }
                        } else if ((current.flags & 0x2) != 0) {
                            // (frameDelta<<8)/1000 is the frame's share of a second in 1/256;
                            // frameDelta 40 gives 10. Position advances by speed times that,
                            // rounded. The same share added to velocityY acts as gravity.
                            current.posX += current.stepCounter * ((GameEngine.frameCount << 8) / 1000) + 128 >> 8;
                            // Velocity is raised before y moves: at share 10, -200 becomes -190,
                            // then y moves (-1900+128)>>8 = -7.
                            current.velocityY += 1 * ((GameEngine.frameCount << 8) / 1000);
                            current.posY += current.velocityY * ((GameEngine.frameCount << 8) / 1000) + 128 >> 8;
                            // Bit 0x20 is set once the coin is at or above y 430, and only then
                            // does reaching 430 count as landing, so a throw starting below the
                            // line is not caught at once. Landing clamps y, freezes the sprite and
                            // uses up one throw in props[2].
                            if (current.posY >= 430 && (current.flags & 0x20) != 0) {
                                current.flags &= ~0x2;
                                current.flags |= 0x10;
                                current.flags |= 0x100000;
                                current.timer = 0;
                                current.posY = 430;
                                --current.props[2];
                            } else if (current.posY <= 430 && (current.flags & 0x20) == 0) {
                                current.flags |= 0x20;
                            }
                            Screens.centerViewportAt(current.posX, current.posY);
                        } else if ((current.flags & 0x10) != 0) {
                            current.shadowSprite.update(GameEngine.frameCount);
                            // The landed coin waits for the player to reach it (state 4) and pulls
                            // the player onto its x; after 2000 units it starts the next carry if
                            // throws remain, otherwise idles the player and calls onThrowsDone.
                            if (GameEngine.currentNpc.props[37] == 4) {
                                GameEngine.currentNpc.posX = current.posX;
                                current.timer += GameEngine.frameCount;
                                if (current.timer >= 2000) {
                                    if (current.props[2] > 0) {
                                        current.shadowSprite.setAnim(3, 2);
                                        current.flags &= ~0x10;
                                        current.flags |= 8;
                                        GameEngine.currentNpc.moveTo(50);
                                    } else {
                                        GameEngine.currentNpc.props[37] = 0;
                                        GameEngine.onThrowsDone();
                                        current.flags &= ~0x10;
                                    }
                                }
                            }
                        }
                        break;
                    case 13:
                        if (GameEngine.sideSprites != null) {
                            // Collected when sideSprites[0] is within 40 pixels on both axes; the
                            // cell removes itself, and type 0 cells count into its props[0], type
                            // 1 into props[1].
                            if (GameEngine.sideSprites[0].posX >= current.posX - 40) {
                                if (GameEngine.sideSprites[0].posX <= current.posX + 40) {
                                    if (GameEngine.sideSprites[0].posY >= current.posY - 40) {
                                        if (GameEngine.sideSprites[0].posY <= current.posY + 40) {
                                            current.remove();
                                            switch (current.props[0]) {
                                                case 0:
                                                    GameEngine.playSound(9, false);
                                                    GameEngine.sideSprites[0].props[0]++;
                                                    break;
                                                case 1:
                                                    GameEngine.playSound(9, false);
                                                    GameEngine.sideSprites[0].props[1]++;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        current.syncScreenPos();
                        current.sprite.x = current.screenX;
                        current.sprite.y = current.screenY;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws slots 0 to 4 in order; slot 5 is left out of this pass.
     */
    static void drawAll() {
        for (int i = 0; i < 5; ++i) {
            drawSlot(i);
        }
    }

    static void drawSlot(int slot) {
        if ((slotFlags[slot] & 0x4) != 0x0) {
            return;
        }
        // Head to tail, so lower sortKey actors are painted first and end up underneath.
        for (Actor current = slotHeads[slot]; current != null; current = current.nextInSlot) {
            if ((current.flags & 0x20000) == 0x0) {
                switch (current.taskType) {
                    case 1:
                        if (!GameEngine.isInView(current.posX, current.posY) && GameEngine.cursorY == 1) {
                            break;
                        }
                        if (current.animIndex != -1) {
                            // Flag 0x200 draws frame 68 of sheet 136 20 pixels below the
                            // character's position, before its parts.
                            if ((current.flags & 0x200) != 0x0) {
                                GameEngine.sprites[136].drawFrame(GameEngine.graphics, 68, current.screenX, current.screenY + 20, 0, 0, 0);
                            }
                            // Each part is drawn at the character's screen position plus its
                            // frameData offset, unless its cursor has flag 0x800000.
                            current.syncParts();
                            for (int j = 0; j < current.spriteCount; ++j) {
                                AnimationCursor part = current.sprites[j];
                                int[] partData = current.frameData[j + 1];
                                part.x = current.screenX + partData[7];
                                part.y = current.screenY + partData[8];
                                if ((part.flags & 0x800000) == 0x0) {
                                    part.draw();
                                }
                            }
                            int alert;
                            // props[42] is an alert index, -1 for none. Table column 15 chooses
                            // the anchor: role 6 and frame point 0/1, or role 1 and point 2/3.
                            // Game mode 1 draws columns 1/2, other modes columns 16/17.
                            if ((alert = current.props[42]) >= 0) {
                                int role;
                                if (PetRegistry.getEntryField(4, alert, 15) == 1) {
                                    role = current.spriteByRole[6];
                                } else {
                                    role = current.spriteByRole[1];
                                }
                                AnimationCursor anchor;
                                // role is -1 when the anchor part is not bound in this animation,
                                // and then no alert is drawn.
                                int[] frameRect = (role >= 0) ? (anchor = current.sprites[role]).effect.getFrameData(anchor.anim, anchor.frame, null, 0, -1) : null;
                                if (frameRect == null) {
                                    break;
                                }
                                int anchorX;
                                int anchorY;
                                if (PetRegistry.getEntryField(4, alert, 15) == 1) {
                                    anchorX = frameRect[0];
                                    anchorY = frameRect[1];
                                } else {
                                    anchorX = frameRect[2];
                                    anchorY = frameRect[3];
                                }
                                int[] roleData = current.frameData[role + 1];
                                if (GameEngine.cursorY == 1) {
                                    GameEngine.sprites[PetRegistry.getEntryField(4, alert, 1)].drawFrame(GameEngine.graphics, PetRegistry.getEntryField(4, alert, 2), anchorX + current.screenX + roleData[7], anchorY + current.screenY + roleData[8], 0, 0, 0);
                                    break;
                                }
                                GameEngine.sprites[PetRegistry.getEntryField(4, alert, 16)].drawFrame(GameEngine.graphics, PetRegistry.getEntryField(4, alert, 17), anchorX + current.screenX + roleData[7], anchorY + current.screenY + roleData[8], 0, 0, 0);
                            }
                        }
                        break;
                    case 2:
                        // A positive fade value sets shade flag 13 with that value only around
                        // this draw.
                        if (current.props[11] > 0) {
                            GameEngine.setFlag(13);
                            GameEngine.shadeTable[13][1] = current.props[11];
                        }
                        // The sprite is only drawn while GameEngine.frameSpeed is 0.
                        if (GameEngine.frameSpeed == 0) {
                            if (current.props[3] > 0) {
                                current.sprite.x = current.screenX;
                                current.sprite.y = current.screenY;
                                current.sprite.draw();
                            } else if (current.props[5] > 0) {
                                GameEngine.overlaySprites[current.props[0]].drawFrame(GameEngine.graphics, current.props[1], current.screenX, current.screenY, 0, 0, 0);
                            } else {
                                GameEngine.sprites[current.props[0]].drawFrame(GameEngine.graphics, current.props[1], current.screenX, current.screenY, 0, 0, 0);
                            }
                        }
                        if (current.props[11] > 0) {
                            GameEngine.clearFlag(13);
                        }
                        break;
                    case 3:
                        GameEngine.draw(GameEngine.graphics, 0);
                        GameEngine.draw(GameEngine.graphics, 1);
                        GameEngine.draw(GameEngine.graphics, 2);
                        GameEngine.backdropSprite.draw();
                        // In overlay mode the ground sprite is drawn at centerX, 465.
                        if (current.props[0] == 1) {
                            GameEngine.sprites[310].drawFrame(GameEngine.graphics, 0, centerX, 465, 0, 0, 0);
                        }
                        break;
                    case 4:
                        current.sprite.draw();
                        break;
                    case 5:
                        current.sprite.draw();
                        break;
                    case 6:
                        current.sprite.draw();
                        break;
                    case 7:
                        current.sprite.x = current.screenX;
                        current.sprite.y = current.screenY;
                        current.sprite.draw();
                        break;
                    case 8:
                        if (GameEngine.frameSpeed == 0) {
                            current.sprite.draw();
                        }
                        break;
                    case 9:
                        // Types 9 and 10 draw only when in view; type 9 draws its shadow only in
                        // state 0.
                        if (GameEngine.isInView(current.posX, current.posY)) {
                            current.sprite.draw();
                            switch (current.props[5]) {
                                case 0:
                                    current.shadowSprite.draw();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 10:
                        if (GameEngine.isInView(current.posX, current.posY)) {
                            current.sprite.draw();
                        }
                        break;
                    case 11:
                        current.shadowSprite.draw();
                        current.sprite.draw();
                        break;
                    case 12:
                        current.syncScreenPos();
                        current.sprite.x = current.screenX;
                        current.sprite.y = current.screenY;
                        current.sprite.draw();
                        current.shadowSprite.x = current.screenX;
                        current.shadowSprite.y = current.screenY;
                        // The coin's shadow shows only after landing.
                        if ((current.flags & 0x10) != 0x0) {
                            current.shadowSprite.draw();
                        }
                        break;
                    case 13:
                        current.sprite.draw();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the first actor with that taskType, searching slots 0 to 5 and each list head to
     * tail, or null.
     */
    static Actor findByType(int type) {
        for (int i = 0; i < 6; i++) {
            Actor candidate = slotHeads[i];
            Actor match;
            while (true) {
                if (candidate == null) {
                    match = null;
                    break;
                } else if (candidate.taskType == type) {
                    match = candidate;
                    break;
                }
                candidate = candidate.nextInSlot;
            }

            if (match != null) return match;
        }
        return null;
    }

    /**
     * First actor of the slot, or null when it is empty.
     */
    static Actor firstInLayer(int slot) {
        return slotHeads[slot];
    }

    /**
     * The actor's screen position as {x, y}.
     */
    static int[] screenPosition(Actor actor) {
        return new int[]{actor.screenX, actor.screenY};
    }

    /**
     * Reads animation script set id from the open pack.
     */
    static void loadAnimSet(int id) {
        animSets[id] = TreeNode.build(id);
    }

    static void destroyAll() {
        for (int i = 0; i < 6; i++) {
            destroySlot(i);
        }
    }

    /**
     * Removing the head makes the next actor the head, so the loop ends when the slot is empty.
     */
    static void destroySlot(int slot) {
        while (slotHeads[slot] != null) slotHeads[slot].remove();
    }

    /**
     * Links an unlinked actor into a slot sorted by sortKey. It goes before the first actor whose
     * key is not smaller, so among equal keys the newest is first: keys 0, 10, 20 with a new 10
     * become 0, new 10, 10, 20. An actor in another slot has to be removed first; one already in
     * this slot is left as is.
     */
    private static void insertIntoSlot(Actor actor, int slot) {
        if (actor.slotIndex == slot) {
            return;
        }
        actor.slotIndex = slot;
        actor.sortKeyCopy = actor.sortKey;
        Actor previous = null;
        Actor nextInSlot = slotHeads[slot];
        while (nextInSlot != null && actor.sortKeyCopy > nextInSlot.sortKey) {
            previous = nextInSlot;
            nextInSlot = nextInSlot.nextInSlot;
        }
        actor.prevInSlot = previous;
        actor.nextInSlot = nextInSlot;
        if (previous == null) {
            slotHeads[slot] = actor;
        } else {
            previous.nextInSlot = actor;
        }
        if (nextInSlot != null) {
            nextInSlot.prevInSlot = actor;
        } else {
            slotTails[slot] = actor;
        }
    }

    /**
     * Unlinks the actor and fixes the head or tail; a second call does nothing because slotIndex
     * is then -1.
     */
    final void remove() {
        if (slotIndex == -1) {
            return;
        }
        if (prevInSlot != null) {
            prevInSlot.nextInSlot = nextInSlot;
        } else {
            slotHeads[slotIndex] = nextInSlot;
        }
        if (nextInSlot != null) {
            nextInSlot.prevInSlot = prevInSlot;
        } else {
            slotTails[slotIndex] = prevInSlot;
        }
        slotIndex = -1;
        nextInSlot = null;
        prevInSlot = null;
    }

    /**
     * Finds the topmost actor taking the current input and returns its taskType, or -1. Slots are
     * tried from 5 down to 0, each from tail to head. Some branches act without reporting a hit,
     * as case 8 does when it queues a message.
     */
    static int findHitType() {
        for (int i = 5; i >= 0; --i) {
            Actor found = null;
            // Slots with bit 0x2 set are skipped entirely.
            if ((slotFlags[i] & 0x2) == 0x0) {
                for (Actor current = slotTails[i]; current != null; current = current.prevInSlot) {
                    boolean hit = false;
                    // GameEngine.blocked or actor flag 0x200000 excludes actors from input.
                    if (!GameEngine.blocked && (current.flags & 0x200000) == 0x0) {
                        switch (current.taskType) {
                            case 1:
                                if (GameEngine.isInView(current.posX, current.posY)
                                        && current.hitTest(GameEngine.cursorPosX, GameEngine.cursorPosY, 0) != -1 && GameEngine.isClicked()) {
                                    // In the area view, clicking a free character (props[43] 0)
                                    // enters its scene with its props[39] and props[40].
                                    if (GameEngine.cursorY == 1 && current.props[43] == 0) {
                                        GameEngine.playSound(8, false);
                                        GameEngine.levelGems = current.props[39];
                                        GameEngine.eatenGems = current.props[40];
                                        Screens.enterScene(current.kind, GameEngine.levelGems, GameEngine.eatenGems, 0);
                                    }
                                    hit = true;
                                }
                                break;
                            case 5: {
                                // A 40 pixel box around the screen position: a tap counts as a
                                // hit, a hold starts a drag and records the offset to the cursor
                                // in world space, and a release counts as a hit.
                                boolean inRange = GameEngine.cursorPosX >= current.screenX - 40 && GameEngine.cursorPosX <= current.screenX + 40
                                        && GameEngine.cursorPosY >= current.screenY - 40 && GameEngine.cursorPosY <= current.screenY + 40;
                                if (inRange && GameEngine.isTapped()) {
                                    hit = true;
                                } else if (inRange && GameEngine.isHeld()) {
                                    current.flags |= 0x40000;
                                    current.offsetX = current.posX - (GameEngine.cursorPosX + GameEngine.getViewX());
                                    current.offsetY = current.posY - (GameEngine.cursorPosY + GameEngine.getViewY());
                                    hit = true;
                                } else {
                                    hit = inRange && GameEngine.isReleased();
                                }
                                break;
                            }
                            case 6: {
                                boolean inRange = GameEngine.cursorPosX >= current.screenX - 40 && GameEngine.cursorPosX <= current.screenX + 40
                                        && GameEngine.cursorPosY >= current.screenY - 40 && GameEngine.cursorPosY <= current.screenY + 40;
                                // While bit 0x1 is set the item ignores input.
                                if ((current.flags & 0x1) != 0x0) {
                                    break;
                                }
                                if (inRange && GameEngine.isTapped()) {
                                    hit = true;
                                } else if (inRange && GameEngine.isHeld()) {
                                    current.flags |= 0x40000;
                                    current.offsetX = current.posX - (GameEngine.cursorPosX + GameEngine.getViewX());
                                    current.offsetY = current.posY - (GameEngine.cursorPosY + GameEngine.getViewY());
                                    hit = true;
                                }
                                break;
                            }
                            case 7:
                                switch (current.params[9]) {
                                    case 0:
                                        current.getBounds(current.bounds);
                                        // Tapping a waiting shot launches it early, with a sound
                                        // chosen by its kind.
                                        if (GameEngine.isTapped() && GameEngine.cursorPosX >= current.bounds[0] && GameEngine.cursorPosX <= current.bounds[2] && GameEngine.cursorPosY >= current.bounds[1] && GameEngine.cursorPosY <= current.bounds[3]) {
                                            current.setAnimMode(1);
                                            switch (current.params[0]) {
                                                case 0:
                                                    GameEngine.playSound(9, false);
                                                    break;
                                                case 2:
                                                    GameEngine.playSound(17, false);
                                                    break;
                                                case 3:
                                                    GameEngine.playSound(9, false);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            hit = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 8: {
                                // The pickup belongs to the actor of its node. The menu opens only
                                // when the save root's values[4] is positive (set when the
                                // tutorial ends) and that actor is not busy (props[43] != 1); if
                                // it is busy, a message is queued instead.
                                TreeNode child = PetRegistry.findChildNode(current.props[1], current.props[2], 0).children[0];
                                Actor owner = GameEngine.enemyList[child.values[2]];
                                boolean inRange = GameEngine.cursorPosX >= current.screenX - 40 && GameEngine.cursorPosX <= current.screenX + 40
                                        && GameEngine.cursorPosY >= current.screenY - 40 && GameEngine.cursorPosY <= current.screenY + 40;
                                if (inRange && GameEngine.isTapped()) {
                                    if (PetRegistry.getRootNode().values[4] > 0 && owner.props[43] != 1) {
                                        GameEngine.playSound(8, false);
                                        GameEngine.levelGems = current.props[1];
                                        GameEngine.eatenGems = current.props[2];
                                        GameEngine.spawnIndex = current.props[3];
                                        // Pickup mode maps to beginLevel's second argument: 3 to
                                        // 3, 2 to 2, 1 to 0 and 0 to 1.
                                        if (current.props[0] == 3) {
                                            PetRegistry.beginLevel(current.props[3], 3);
                                        } else if (current.props[0] == 2) {
                                            PetRegistry.beginLevel(current.props[3], 2);
                                        } else if (current.props[0] == 1) {
                                            PetRegistry.beginLevel(current.props[3], 0);
                                        } else if (current.props[0] == 0) {
                                            PetRegistry.beginLevel(current.props[3], 1);
                                        }
                                        hit = true;
                                        break;
                                    }
                                    if (PetRegistry.getRootNode().values[4] > 0) {
                                        GameEngine.queueMessage(7, GameEngine.getString(132), -1, null);
                                    }
                                    break;
                                }
                                // A hold in range counts as a hit without acting.
                                hit = inRange && GameEngine.isHeld();
                                break;
                            }
                            case 9:
                                current.getBounds(current.bounds);
                                // A click on an object in state 0 plays sound 48 and switches it
                                // to state 3 through applyState.
                                if (GameEngine.isClicked() && GameEngine.cursorPosX >= current.bounds[0] && GameEngine.cursorPosX <= current.bounds[2] && GameEngine.cursorPosY >= current.bounds[1] && GameEngine.cursorPosY <= current.bounds[3]) {
                                    switch (current.props[5]) {
                                        case 0:
                                            GameEngine.playSound(48, false);
                                            current.applyState(3);
                                            hit = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 10:
                                current.getBounds(current.bounds);
                                // Only refreshes bounds; a type 10 actor does not report a hit.
                                break;
                            case 11: {
                                boolean inRange = GameEngine.cursorPosX >= current.screenX - 40 && GameEngine.cursorPosX <= current.screenX + 40
                                        && GameEngine.cursorPosY >= current.screenY - 40 && GameEngine.cursorPosY <= current.screenY + 40;
                                // A drag starts only while bit 0x1 is clear.
                                if ((current.flags & 0x1) == 0x0 && inRange && GameEngine.isHeld()) {
                                    current.flags |= 0x40000;
                                    current.offsetX = current.posX - (GameEngine.cursorPosX + GameEngine.getViewX());
                                    current.offsetY = current.posY - (GameEngine.cursorPosY + GameEngine.getViewY());
                                    hit = true;
                                }
                                break;
                            }
                            case 12: {
                                boolean inRange = GameEngine.cursorPosX >= current.screenX - 40 && GameEngine.cursorPosX <= current.screenX + 40
                                        && GameEngine.cursorPosY >= current.screenY - 40 && GameEngine.cursorPosY <= current.screenY + 40;
                                // Goes on only for a coin waiting to be dragged (0x1) or aiming
                                // (0x4) that is held in range and not tapped.
                                if ((current.flags & 0x1) == 0x0 && (current.flags & 0x4) == 0x0 || inRange && GameEngine.isTapped()
                                        || (!inRange || !GameEngine.isHeld())) {
                                    break;
                                }
                                current.flags |= 0x40000;
                                current.offsetX = current.posX - (GameEngine.cursorPosX + GameEngine.getViewX());
                                current.offsetY = current.posY - (GameEngine.cursorPosY + GameEngine.getViewY());
                                if ((current.flags & 0x4) != 0x0) {
                                    // A hold while aiming begins the aim at the coin's position
                                    // and shows the four band sprites.
                                    GameEngine.startAim(current.posX, current.posY);
                                    GameEngine.setAimState(0);
                                    GameEngine.sideSprites[1].setHidden(false);
                                    GameEngine.sideSprites[2].setHidden(false);
                                    GameEngine.sideSprites[3].setHidden(false);
                                    GameEngine.sideSprites[4].setHidden(false);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (hit) {
                        found = current;
                        break;
                    }
                }
            }
            if (found != null) {
                return found.taskType;
            }
        }
        return -1;
    }

    /**
     * World to screen by subtracting the view origin.
     */
    private void syncScreenPos() {
        screenX = posX - GameEngine.getViewX();
        screenY = posY - GameEngine.getViewY();
    }

    /**
     * Fills out with the sprite's current frame rectangle in screen space; with no sprite, or on
     * any exception, out keeps its old values.
     */
    public final void getBounds(int[] out) {
        if (sprite != null) {
            try {
                sprite.effect.getBounds(out, sprite.anim, sprite.frame, screenX, screenY, sprite.flags);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Makes a type 1 character at the grid centre in the given slot with 44 props, facing right,
     * idle and with no alert; animIndex stays -1 until reset or changeAnim, so it is not drawn
     * before that.
     */
    public static Actor spawnActor(int slot, int kind) {
        lastSpawned = allocActor(1, slot, 0);
        lastSpawned.props = new int[44];
        GameEngine.clearArray(lastSpawned.props, 0);
        lastSpawned.props[35] = 1;
        lastSpawned.props[38] = -1;
        lastSpawned.props[37] = 0;
        lastSpawned.props[34] = 0;
        lastSpawned.props[33] = -4;
        lastSpawned.props[42] = -1;
        lastSpawned.props[43] = 0;
        lastSpawned.posX = centerX;
        lastSpawned.posY = centerY;
        lastSpawned.kind = kind;
        lastSpawned.flags = 0;
        lastSpawned.animIndex = -1;
        lastSpawned.spriteByRole = new int[17];
        // Ten-entry script ring, allocated before resetState clears it.
        lastSpawned.queuedScripts = new int[10][];
        lastSpawned.queuedOwners = new Actor[10];
        lastSpawned.queuedPriorities = new int[10];
        lastSpawned.resetState();
        lastSpawned.sprites = new AnimationCursor[30];
        for (int i = 0; i < lastSpawned.sprites.length; ++i) {
            lastSpawned.sprites[i] = new AnimationCursor();
        }
        // Frame data comes from set props[0], which is 0 here, so animSets[0] must be loaded
        // first.
        lastSpawned.frameData = animSets[lastSpawned.props[0]].getInfo(0);
        return lastSpawned;
    }

    /**
     * Sets walk animation 5 and rest animation 0, forces animation 0 from its first frame, rebinds
     * part sheets and drops any script. changeAnim runs first so the roles that refreshSprites
     * checks are bound.
     */
    public final void reset() {
        stateVars[0] = 5;
        stateVars[1] = 0;
        changeAnim(stateVars[1], true);
        refreshSprites();
        clearScript();
    }

    public final void clearFlag400() {
        flags &= ~0x400;
    }

    /**
     * Runs pendingSteps frames; if a frame throws, the rest animation restarts from its first
     * frame.
     */
    private void stepAll() {
        try {
            for (int n = 0; n < pendingSteps; ++n) {
                advanceFrame();
            }
        } catch (Exception ex) {
            changeAnim(restAnim, true);
        }
    }

    /**
     * Does nothing when unchanged; the new value also becomes the default rest animation that
     * resetState restores.
     */
    public final void setRestAnim(int n) {
        if (restAnim != n) {
            restAnim = n;
            stateVars[1] = n;
            if (props[37] == 0) {
                changeAnim(restAnim, false);
            }
        }
    }

    /**
     * Advances the character's animation by one frame: moves each part, runs the key commands due
     * on this frame, steps the part sprites, and at the end of the animation wraps and handles
     * transitions. Returns the new frame, or -1 with no animation.
     */
    private int advanceFrame() {
        try {
            if (animIndex == -1) {
                return -1;
            }
            TreeNode anim = animSets[props[0]].children[animIndex];
            int frame = frameData[0][0];
            for (int i = 0; i < anim.childCount; ++i) {
                int[] part = frameData[i + 1];
                // Part positions and velocities are in 1/256 pixel; the offset is scaled by
                // frameScale/256 and then turned into whole pixels, rounding each time, with x
                // mirrored by props[35]. With frameScale 256, part[4] 2560 and facing left,
                // part[7] is -10.
                part[4] += part[0];
                part[5] += part[1];
                part[7] = (int) ((long) GameEngine.frameScale * (props[35] * part[4]) + 128 >> 8) + 128 >> 8;
                part[8] = (int) ((long) GameEngine.frameScale * part[5] + 128 >> 8) + 128 >> 8;
                // A key is due when the frame counter equals its values[0]; part[3] then moves to
                // the next key, wrapping to 0 after the last.
                if (part[3] != -1 && frame == anim.children[i].children[part[3]].values[0]) {
                    TreeNode key = anim.children[i].children[part[3]];
                    for (int j = 0; j < key.childCount; ++j) {
                        // Each key holds a list of commands, run in order.
                        TreeNode command = key.children[j];
                        switch (command.values[0]) {
                            case 41:
                                // Command 41 sets the part's position and velocity together.
                                part[7] = GameEngine.frameScale * props[35] * command.values[1] + 128 >> 8;
                                part[8] = GameEngine.frameScale * command.values[2] + 128 >> 8;
                                part[0] = command.values[3];
                                part[1] = command.values[4];
                                part[4] = command.values[1] << 8;
                                part[5] = command.values[2] << 8;
                                break;
                            case 42:
                                // Command 42 changes the part's animation unless the part is
                                // locked by bit 0x1 of part[6].
                                if ((part[6] & 0x1) == 0x0) {
                                    sprites[i].setAnim(command.values[1], -1);
                                }
                                break;
                            case 43:
                                sprites[i].flags |= command.values[1];
                                // Commands 43 and 44 set or clear sprite flags; when facing left
                                // the mirror bit 0x1 is toggled back, so the change stays relative
                                // to the facing.
                                if (props[35] == -1 && (command.values[1] & 0x1) != 0x0) {
                                    sprites[i].flags ^= 0x1;
                                }
                                break;
                            case 44:
                                sprites[i].flags &= ~command.values[1];
                                if (props[35] == -1 && (command.values[1] & 0x1) != 0x0) {
                                    sprites[i].flags ^= 0x1;
                                }
                                break;
                            case 105:
                                // Command 105 binds the part to a role: it takes over the link of
                                // the part that held the role, then gets a sheet chosen by role
                                // and props; body and arm roles also lock the part's animation.
                                if (command.values[1] != -1) {
                                    if (spriteByRole[command.values[1]] != -1) {
                                        sprites[i].link = sprites[spriteByRole[command.values[1]]].link;
                                    }
                                    spriteByRole[command.values[1]] = i;
                                    int sheetIndex;
                                    switch (command.values[1]) {
                                        case 0:
                                            sheetIndex = GameEngine.enemyIndex + props[1];
                                            break;
                                        case 1:
                                            sheetIndex = GameEngine.bodySheetIndex;
                                            part[6] |= 1;
                                            break;
                                        case 2:
                                            sheetIndex = GameEngine.partSheetIndex + props[5];
                                            break;
                                        case 3:
                                            sheetIndex = GameEngine.partSheetIndex + props[7];
                                            break;
                                        case 4:
                                            sheetIndex = GameEngine.partSheetIndex + props[9];
                                            break;
                                        case 5:
                                            sheetIndex = GameEngine.partSheetIndex + props[11];
                                            break;
                                        case 6:
                                            sheetIndex = GameEngine.weaponSheetIndex + props[13];
                                            break;
                                        case 8:
                                        case 16:
                                            sheetIndex = GameEngine.armSheetIndex;
                                            part[6] |= 1;
                                            break;
                                        case 9:
                                            sheetIndex = GameEngine.extraSheetIndex + props[17];
                                            break;
                                        case 10:
                                            sheetIndex = GameEngine.partSheetIndex + props[19];
                                            break;
                                        case 11:
                                            sheetIndex = GameEngine.partSheetIndex + props[21];
                                            break;
                                        case 12:
                                            sheetIndex = GameEngine.partSheetIndex + props[23];
                                            break;
                                        case 13:
                                            sheetIndex = GameEngine.partSheetIndex + props[25];
                                            break;
                                        case 14:
                                            sheetIndex = GameEngine.topSheetIndex + props[27];
                                            break;
                                        case 15:
                                            sheetIndex = GameEngine.enemyIndex + props[29];
                                            break;
                                        default:
                                            sheetIndex = GameEngine.enemyIndex;
                                            break;
                                    }
                                    // Only a changed sheet resets the part to animation 0.
                                    if (GameEngine.sprites[sheetIndex] != sprites[i].effect) {
                                        sprites[i].setSheet(GameEngine.sprites[sheetIndex]);
                                        sprites[i].setAnim(0, -1);
                                    }
                                    // The mirror flag follows the facing, replacing any other
                                    // flags on the part.
                                    if (props[35] == -1) {
                                        sprites[i].flags = 1;
                                        break;
                                    }
                                    sprites[i].flags = 0;
                                }
                                break;
                            case 106:
                                // Command 106 starts a transition: savedAnimA becomes the loop and
                                // savedAnimB the exit.
                                savedAnim = animIndex;
                                savedAnimA = command.values[1];
                                savedAnimB = command.values[2];
                                animMode = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    if (part[3] < anim.children[i].childCount - 1) {
                        ++part[3];
                    } else {
                        part[3] = 0;
                    }
                }
                sprites[i].update(GameEngine.frameCount);
            }
            // Frame 0 runs after the first keys bound the roles, so the bound parts get their
            // sheets and links here.
            if (frame == 0) {
                refreshSprites();
            }
            // An animation with values[3] 10 shows frames 0 to 10, then wraps and raises dirty bit
            // 0x2.
            if (frame >= anim.values[3]) {
                frame = 0;
                dirtyFlags |= 2;
                switch (animMode) {
                    // With no transition, an idle character returns to its rest animation.
                    case -1:
                    case 3:
                        switch (props[37]) {
                            case 0:
                                changeAnim(restAnim, false);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 0:
                        // Intro ended: the loop animation starts from its first frame.
                        animMode = 1;
                        changeAnim(savedAnimA, true);
                        break;
                    case 2:
                        // Exit ended: a walking character (state 1) completes its arrival at timer
                        // and raises move end, then the held-back animation starts.
                        animMode = 3;
                        switch (props[37]) {
                            case 1:
                                if (animMode == 3) {
                                    setDirection(false);
                                    posX = timer;
                                    props[37] = 0;
                                    dirtyFlags |= 4;
                                }
                                break;
                            default:
                                break;
                        }
                        changeAnim(nextAnim, true);
                        break;
                    default:
                        break;
                }
            } else {
                frame++;
            }
            frameData[0][0] = frame;
            return frame;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * A target at or left of the actor turns it to face left.
     */
    private void faceTowards(int n) {
        setDirection(n - posX <= 0);
    }

    /**
     * Starts walking to target unless it is already walking toward a target ahead. Walking right
     * from x 100, a new target 300 only updates timer, while 50 restarts the walk facing left.
     */
    private void moveTo(int target) {
        timer = target;
        if (props[37] != 1 || (posX - target) * props[35] >= 0) {
            props[37] = 1;
            faceTowards(timer);
            changeAnim(stateVars[0], false);
        }
    }

    /**
     * Uses flag 0x2 and the lock bit in frameData for the role 6 part; does nothing when that role
     * is unbound.
     */
    private void setMirrored(boolean mirrored) {
        if (hasPart(6)) {
            if (mirrored) {
                flags |= 0x2;
                frameData[spriteByRole[6]][6] |= 0x1;
                return;
            }
            flags &= ~0x2;
            frameData[spriteByRole[6]][6] &= ~0x1;
        }
    }

    /**
     * Picks one of eight weapon animations, 2 to 9, from the angle to (x, y) plus
     * GameEngine.zoneIndex divided by 32; facing left mirrors the sector as 4 minus it, wrapped by
     * & 7.
     */
    private void steerToward(int x, int y) {
        if (hasPart(6)) {
            AnimationCursor weapon = sprites[spriteByRole[6]];
            int direction;
            if (hasPart(6)) {
                direction = GameEngine.atan2Angle(x - weapon.x, weapon.y - y) + GameEngine.zoneIndex >> 5;
                if (props[35] == -1) {
                    direction = 4 - direction;
                }
                direction &= 0x7;
            } else {
                direction = 0;
            }
            weapon.setAnim(direction + 2, -1);
        }
    }

    /**
     * Returns 0 if (x, y) lies in the role 0 part's frame 0 box, 1 if in the role 1 part's, else
     * -1; margin widens each box by half its value on every side. Missing parts or any exception
     * give -1.
     */
    private int hitTest(int x, int y, int margin) {
        int[] array = new int[4];
        int[] array2 = new int[4];
        int halfMargin = margin >> 1;
        try {
            if (hasPart(0)) {
                AnimationCursor head = sprites[spriteByRole[0]];
                head.effect.getBounds(array, head.anim, 0, head.x, head.y, head.flags);
                if (x >= array[0] - halfMargin && x <= array[2] + halfMargin && y >= array[1] - halfMargin && y <= array[3] + halfMargin) {
                    return 0;
                }
            }
            if (!hasPart(1)) {
                return -1;
            }
            AnimationCursor body = sprites[spriteByRole[1]];
            body.effect.getBounds(array2, body.anim, 0, body.x, body.y, body.flags);
            if (x < array2[0] - halfMargin || x > array2[2] + halfMargin || y < array2[1] - halfMargin || y > array2[3] + halfMargin) {
                return -1;
            }
            return 1;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Places each active part at the screen position plus its offset.
     */
    private void syncParts() {
        if (animIndex == -1) {
            return;
        }
        for (int i = 0; i < spriteCount; i++) {
            AnimationCursor part = sprites[i];
            int[] array = frameData[i + 1];
            part.x = screenX + array[7];
            part.y = screenY + array[8];
        }
    }

    /**
     * Toggles the mirror bit of all active parts and re-steps, so offsets are recomputed with the
     * new props[35] that setDirection stored first.
     */
    private void flipParts() {
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].flags ^= 0x1;
        }
        stepAll();
    }

    /**
     * true faces left (props[35] -1) and false faces right; parts flip only on a real change.
     */
    private void setDirection(boolean b) {
        if (b) {
            if (props[35] != -1) {
                props[35] = -1;
                flipParts();
            }
        } else if (props[35] != 1) {
            props[35] = 1;
            flipParts();
        }
    }

    /**
     * Stores the alert index drawn by drawSlot; when frameScale is not 256 it also switches effect
     * 47 on or off.
     */
    public final void setAlert(int n) {
        props[42] = n;
        if (GameEngine.frameScale != 256) {
            if (n == -1) {
                GameEngine.setEffect(47, -1, -1, -1);
                return;
            }
            GameEngine.setEffect(47, 1, -1, -1);
        }
    }

    private void resetAnim() {
        savedAnimA = -1;
        savedAnimB = -1;
        nextAnim = -1;
        animMode = -1;
    }

    /**
     * Switches the animation. During a transition (animMode 0, 1 or 2), a request other than the
     * loop or exit plays the exit first and keeps the request in nextAnim: with loop 10 and exit
     * 11 saved, changeAnim(4) plays 11 and starts 4 when 11 ends.
     */
    private void changeAnim(int newAnim, boolean resetFrame) {
        switch (animMode) {
            case -1:
            case 3:
                resetAnim();
                break;
            default:
                if (newAnim != savedAnimA && newAnim != savedAnimB) {
                    nextAnim = newAnim;
                    newAnim = savedAnimB;
                    animMode = 2;
                }
                break;
        }
        // An unchanged animation is not restarted unless resetFrame is set, and neither is the one
        // saved by command 106.
        if ((animIndex != newAnim && savedAnim != newAnim) || resetFrame) {
            animIndex = newAnim;
            savedAnim = -1;
            // Parts are rewound, frame data refilled and roles cleared, then one frame runs so the
            // first keys bind the roles again.
            spriteCount = animSets[props[0]].children[animIndex].childCount;
            for (int i = 0; i < spriteCount; i++) {
                sprites[i].rewind();
            }
            animSets[props[0]].fillChildInfo(frameData, newAnim);
            for (int i = 0; i < spriteByRole.length; i++) {
                spriteByRole[i] = -1;
            }
            pendingSteps = 1;
            stepAll();
        }
    }

    /**
     * Re-applies sheets and animations of roles 14, 6, 1, 8 and 16 from the current props, then
     * copies each role's link from props[2 * role + 2], so role 8 reads props[16] and role 16
     * props[32].
     */
    public final void refreshSprites() {
        if (hasPart(14)) {
            // Keeps the current animation while swapping the sheet.
            int anim = sprites[spriteByRole[14]].anim;
            sprites[spriteByRole[14]].setSheet(GameEngine.sprites[GameEngine.topSheetIndex + props[27]]);
            sprites[spriteByRole[14]].setAnim(anim, -1);
        }
        if (hasPart(6)) {
            int anim = sprites[spriteByRole[6]].anim;
            sprites[spriteByRole[6]].setSheet(GameEngine.sprites[GameEngine.weaponSheetIndex + props[13]]);
            sprites[spriteByRole[6]].setAnim(anim, -1);
        }
        if (hasPart(1)) {
            sprites[spriteByRole[1]].setSheet(GameEngine.sprites[GameEngine.bodySheetIndex]);
        }
        if (hasPart(1)) {
            sprites[spriteByRole[1]].setAnim(props[3], -1);
        }
        if (hasPart(8)) {
            sprites[spriteByRole[8]].setSheet(GameEngine.sprites[GameEngine.armSheetIndex]);
        }
        if (hasPart(8)) {
            sprites[spriteByRole[8]].setAnim(props[15], -1);
        }
        if (hasPart(16)) {
            sprites[spriteByRole[16]].setSheet(GameEngine.sprites[GameEngine.armSheetIndex]);
        }
        if (hasPart(16)) {
            sprites[spriteByRole[16]].setAnim(props[31], -1);
        }

        bindPart(0, 2);
        bindPart(1, 4);
        bindPart(2, 6);
        bindPart(3, 8);
        bindPart(4, 10);
        bindPart(5, 12);
        bindPart(6, 14);
        bindPart(8, 16);
        bindPart(9, 18);
        bindPart(10, 20);
        bindPart(11, 22);
        bindPart(12, 24);
        bindPart(13, 26);
        bindPart(14, 28);
        bindPart(15, 30);
        bindPart(16, 32);
    }

    private void bindPart(int role, int propIndex) {
        if (hasPart(role)) {
            sprites[spriteByRole[role]].link = props[propIndex];
        }
    }

    private boolean hasPart(int spriteIndex) {
        return spriteByRole[spriteIndex] >= 0;
    }

    /**
     * Takes screen coordinates and stores world coordinates.
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        posX += GameEngine.getViewX();
        posY += GameEngine.getViewY();
    }

    /**
     * Values copied into GameEngine.levelGems and eatenGems when the character is clicked in the
     * area view.
     */
    public final void setTarget(int target, int target2) {
        props[39] = target;
        props[40] = target2;
    }

    /**
     * Removes both linked parts when headPart is set, then this actor.
     */
    public final void removeWithLinks() {
        if (headPart != null) {
            headPart.remove();
            tailPart.remove();
        }
        remove();
    }

    /**
     * Empties the script ring, returns to the default rest animation and clears flags 0x100 and
     * 0x80.
     */
    void resetState() {
        queueHead = -1;
        queueWrite = (queueRead = 0);
        restAnim = stateVars[1];
        flags &= ~0x180;
        for (int i = 0; i < 10; i++) {
            queuedScripts[i] = null;
            queuedOwners[i] = null;
            queuedPriorities[i] = -1;
        }
    }

    /**
     * Appends to the ring and wraps at ten; with no full check, an eleventh entry written before
     * any is consumed overwrites the oldest.
     */
    private void queueScript(int[] script, Actor owner, int priority) {
        queuedScripts[queueWrite] = script;
        queuedOwners[queueWrite] = owner;
        queuedPriorities[queueWrite] = priority;
        ++queueWrite;
        if (queueWrite == 10) {
            queueWrite = 0;
        }
    }

    /**
     * Drops all scripts and the chase target, stops movement and any transition, and returns to
     * the default rest animation.
     */
    private void clearScript() {
        scriptTarget = null;
        resetState();
        props[37] = 0;
        resetAnim();
        changeAnim(stateVars[1], false);
    }

    /**
     * Runs a script on this actor. Ignored when null, when flag 0x100 blocks scripts, or when the
     * same script for the same owner already runs. While flag 0x80 holds a target, priorities
     * below the gate are refused. Otherwise a running script of higher priority wins, and an equal
     * or higher new one clears everything and starts: priority 3 replaces a running 1, while 1
     * does not replace 3.
     */
    private void playScript(int[] script, Actor owner, int priority) {
        if (script == null) return;
        if ((flags & 0x100) != 0) return;
        if (queueHead > -1) {
            boolean same = true;
            int[] running = queuedScripts[queueRead];
            if (running.length == script.length) {
                for (int i = 0; i < running.length; i++) {
                    if (running[i] != script[i]) {
                        same = false;
                        break;
                    }
                }
            } else {
                same = false;
            }
            // A script starting with command 11 is accepted again even when identical, so it can
            // restart toward a new cursor position.
            if (same && queuedOwners[queueRead] == owner && script[0] != 11) return;
        }
        // With a held target, an accepted script first queues an empty entry for the target at the
        // current gate priority.
        if ((flags & 0x80) != 0) {
            if (priority < priorityGate) return;
            queueScript(null, scriptTarget, priorityGate);
        } else if (queueHead > -1) {
            if (priority < queuedPriorities[queueRead]) {
                if (priority == queuedPriorities[queueRead]) {
                    queueScript(script, owner, priority);
                }
                return;
            }
            clearScript();
        }
        queueScript(script, owner, priority);
        startScript();
    }

    /**
     * Primes both masks with 0x8 so the next update runs the first command at once.
     */
    private void startScript() {
        queueHead = 0;
        taskMask = 8;
        dirtyFlags = 8;
    }

    /**
     * One-command script: play anim facing right, with no owner.
     */
    public final void queueMove(int anim, int priority) {
        playScript(new int[]{3, anim, 0}, null, priority);
    }

    private static Actor createById(int slot) {
        return allocActor(2, slot, 0);
    }

    /**
     * Camera-following type 2 sprite with no fade; passes flag false and lifetime -1 on.
     */
    public static Actor spawnSprite(int posX, int posY, int sortKey, int sheetId, int anim, boolean hasSprite, int slot, int offsetX, int offsetY, boolean flag, int param6, int lifetime, boolean useAltSheets, boolean removeWhenDone, int animLoop) {
        return spawnSpriteEx(posX, posY, sortKey, sheetId, anim, hasSprite, slot, offsetX, offsetY, false, param6, -1, useAltSheets, removeWhenDone, animLoop, true);
    }

    /**
     * Short form with zero offsets.
     */
    public static Actor spawnSprite(int posX, int posY, int sortKey, int sheetId, int anim, boolean hasSprite, int slot, int param6, boolean useAltSheets, boolean removeWhenDone, int animLoop) {
        return spawnSprite(posX, posY, sortKey, sheetId, anim, hasSprite, slot, 0, 0, false, param6, -1, useAltSheets, removeWhenDone, animLoop);
    }

    public static Actor spawnSpriteEx(int posX, int posY, int sortKey, int sheetId, int anim, boolean hasSprite, int slot, int offsetX, int offsetY, boolean flag, int param6, int lifetime, boolean useAltSheets, boolean removeWhenDone, int animLoop, boolean followCamera) {
        return createSprite(posX, posY, sortKey, sheetId, anim, hasSprite, slot, offsetX, offsetY, flag, param6, lifetime, useAltSheets, removeWhenDone, animLoop, followCamera, -1, -1);
    }

    /**
     * Builds a type 2 sprite. props: [0] sheet, [1] animation, [2] flag, [3] has sprite, [4]
     * lifetime, [5] alternate sheets, [6] param6, [7] remove when done, [8] follow camera, [9]
     * fade duration, [10] fade start, [11] current fade.
     */
    public static Actor createSprite(int posX, int posY, int sortKey, int sheetId, int anim, boolean hasSprite, int slot, int offsetX, int offsetY, boolean flag, int param6, int lifetime, boolean useAltSheets, boolean removeWhenDone, int animLoop, boolean followCamera, int fadeStart, int fadeDuration) {
        lastSpawned = createById(slot);
        lastSpawned.posX = posX;
        lastSpawned.posY = posY;
        lastSpawned.sortKey = sortKey;
        lastSpawned.timer = 0;
        lastSpawned.stepCounter = 0;
        lastSpawned.props = new int[12];
        lastSpawned.props[2] = flag ? 1 : 0;
        lastSpawned.props[1] = anim;
        lastSpawned.props[0] = sheetId;
        lastSpawned.props[3] = hasSprite ? 1 : 0;
        lastSpawned.props[4] = lifetime;
        lastSpawned.props[5] = useAltSheets ? 1 : 0;
        lastSpawned.props[6] = param6;
        lastSpawned.props[7] = removeWhenDone ? 1 : 0;
        lastSpawned.props[8] = followCamera ? 1 : 0;
        if (lastSpawned.props[3] > 0) {
            lastSpawned.sprite = new AnimationCursor(GameEngine.sprites[sheetId], lastSpawned.posX, lastSpawned.posY);
            lastSpawned.sprite.setAnim(anim, animLoop);
        }
        lastSpawned.offsetX = offsetX;
        lastSpawned.offsetY = offsetY;
        // The screen position starts as the given position plus offset; without followCamera
        // updateSlot leaves it unchanged afterwards.
        lastSpawned.screenX = lastSpawned.posX;
        lastSpawned.screenY = lastSpawned.posY;
        lastSpawned.screenX += lastSpawned.offsetX;
        lastSpawned.screenY += lastSpawned.offsetY;
        lastSpawned.props[9] = fadeDuration;
        lastSpawned.props[10] = fadeStart;
        lastSpawned.props[11] = lastSpawned.props[10];
        return lastSpawned;
    }

    /**
     * Background actor of type 3 in slot 2 with key 1000; overlay true keeps it from scrolling and
     * adds the ground sprite.
     */
    public static void spawnTimer(boolean overlay) {
        lastSpawned = allocActor(3, 2, 0);
        lastSpawned.sortKey = 1000;
        lastSpawned.screenX = 0;
        lastSpawned.screenY = 0;
        GameEngine.initLayer(2);
        GameEngine.initLayer(1);
        lastSpawned.props = new int[1];
        lastSpawned.props[0] = overlay ? 1 : 0;
    }

    /**
     * Registered type 0 shot in slot 1 with the given amount and position and -1 for every
     * registry link.
     */
    public static Actor spawnEffect(int slot, int type, int amount, int posX, int posY, boolean register) {
        return spawnShotEx(1, 0, amount, posX, posY, -1, -1, -1, -1, true, false);
    }

    /**
     * Registered effect of the given amount at a position; slot 1, type 0, as spawnEffect.
     */
    public static Actor spawnEffect(int amount, int posX, int posY) {
        return spawnEffect(1, 0, amount, posX, posY, true);
    }

    public static Actor spawnShot(int slot, int type, int amount, int posX, int posY, int delay, int owned, boolean register) {
        return spawnShot(slot, type, amount, posX, posY, delay, owned, register, false);
    }

    /**
     * Type 7 shot in slot 1 at a world position, animation chosen by kind, waiting delay units
     * before flying; register also records a unit node and keeps its id so payout can remove it.
     */
    public static Actor spawnShot(int slot, int type, int amount, int posX, int posY, int delay, int owned, boolean register, boolean bonus) {
        lastSpawned = allocActor(7, 1, 0);
        lastSpawned.posX = posX;
        lastSpawned.posY = posY;
        lastSpawned.sprite = new AnimationCursor(GameEngine.sprites[4], 0, 0);
        int anim = 0;
        if (type == 0) {
            anim = 18;
        } else if (type == 2) {
            anim = 21;
        } else if (type == 3) {
            anim = 26;
        }
        lastSpawned.sprite.setAnim(anim, 1);
        lastSpawned.params[0] = type;
        lastSpawned.params[1] = amount;
        lastSpawned.params[8] = delay;
        lastSpawned.params[9] = 0;
        lastSpawned.params[10] = 0;
        lastSpawned.params[15] = owned;
        if (register) {
            TreeNode node = PetRegistry.createUnitNode(type, amount, posX, posY, 0, -1, -1, -1, delay, owned);
            lastSpawned.params[16] = node.values[0];
        }
        GameEngine.playSound(4, false);
        return lastSpawned;
    }

    /**
     * Like spawnShot but with a chosen slot, bonus animations and registry links in params[11] to
     * [14]; the shot is always marked owned.
     */
    public static Actor spawnShotEx(int slot, int type, int amount, int posX, int posY, int flag, int group, int index, int ownerTag, boolean register, boolean bonus) {
        lastSpawned = allocActor(7, slot, 0);
        lastSpawned.posX = posX;
        lastSpawned.posY = posY;
        lastSpawned.sprite = new AnimationCursor(GameEngine.sprites[4], 0, 0);
        int anim = 0;
        if (type == 0) {
            anim = bonus ? 38 : 18;
        } else if (type == 2) {
            anim = bonus ? 37 : 21;
        } else if (type == 3) {
            anim = 26;
        }
        lastSpawned.sprite.setAnim(anim, 1);
        lastSpawned.params[0] = type;
        lastSpawned.params[1] = amount;
        // Until the root's values[4] is positive the delay is 2500; after that it is 1000 +
        // nextInt() % 1000, which is 1 to 1999 because Java's % keeps the dividend's sign.
        if (!(PetRegistry.getRootNode().values[4] > 0)) {
            lastSpawned.params[8] = 2500;
        } else {
            lastSpawned.params[8] = 1000 + GameEngine.random.nextInt() % 1000;
        }
        lastSpawned.params[9] = 0;
        lastSpawned.params[11] = flag;
        lastSpawned.params[12] = group;
        lastSpawned.params[13] = index;
        lastSpawned.params[14] = ownerTag;
        lastSpawned.params[10] = 0;
        lastSpawned.params[15] = 1;
        if (register) {
            TreeNode node = PetRegistry.createUnitNode(type, amount, posX, posY, lastSpawned.params[11], lastSpawned.params[12], lastSpawned.params[13], lastSpawned.params[14], lastSpawned.params[8], lastSpawned.params[15]);
            lastSpawned.params[16] = node.values[0];
        }
        GameEngine.playSound(4, false);
        return lastSpawned;
    }

    public static Actor spawnShotEx(int slot, int type, int amount, int posX, int posY, int flag, int group, int index, int ownerTag, boolean register) {
        return spawnShotEx(slot, type, amount, posX, posY, flag, group, index, ownerTag, register, false);
    }

    /**
     * Changes the shot's flight mode once; asking for the current mode again only rewrites
     * params[9].
     */
    private void setAnimMode(int mode) {
        if (mode != params[9]) {
            switch (mode) {
                case 1: {
                    int type = params[0];
                    int anim = 0;
                    if (type == 0) {
                        anim = 8;
                    } else if (type == 2) {
                        anim = 9;
                    } else if (type == 3) {
                        anim = 28;
                    }
                    sprite.setAnim(anim, -1);
                    // Sets up the 800 unit flight: start at the current screen point, end at an
                    // anchor from animFrames for kinds 0 and 2, or 50 pixels above the linked
                    // node's screen position for kind 3.
                    params[8] = 800;
                    syncScreenPos();
                    params[2] = screenX;
                    params[3] = screenY;
                    if (type == 0) {
                        params[6] = GameEngine.animFrames[4][6][2];
                        params[7] = GameEngine.animFrames[4][6][3];
                    } else if (type == 2) {
                        params[6] = GameEngine.animFrames[4][9][2];
                        params[7] = GameEngine.animFrames[4][9][3];
                    } else if (type == 3) {
                        int[] pos = PetRegistry.computeCoords(params[12], params[13], 0);
                        params[6] = GameEngine.toScreenX(pos[0]);
                        params[7] = GameEngine.toScreenY(pos[1]) - 50;
                    }
                    int startX = params[2];
                    int startY = params[3];
                    int endX = params[6];
                    int endY = params[7];
                    // The control point lies a quarter of the way in x and three quarters in y:
                    // start (100, 400) and end (20, 40) give (80, 130), so the curve rises first
                    // and then slides across.
                    params[4] = startX + (endX - startX >> 2);
                    params[5] = startY + (3 * (endY - startY) >> 2);
                    break;
                }
                case 2: {
                    // Payout on arrival when the amount is positive: kinds other than 3 add to the
                    // stat and show "+ amount"; kind 3 shows "- amount" and takes it off the
                    // node's values[4], which is set to 10 when it reaches 0 or below. Owned kind
                    // 2 shots also add pet progress.
                    if (params[1] > 0) {
                        int type = params[0];
                        int style = 0;
                        if (type == 0) {
                            style = 14;
                        } else if (type == 2) {
                            style = 9;
                        } else if (type == 3) {
                            style = 14;
                        }
                        if (params[0] != 3) {
                            Screens.spawnFloatingText(new StringBuffer().append("+ ").append(GameEngine.formatNumber(params[1], GameEngine.weatherType, "\u00a0")).toString(),
                                    1000, screenX + 60, screenY + 30, style);
                            GameEngine.applyStat(params[0], params[1], false);
                        } else {
                            Screens.spawnFloatingText(new StringBuffer().append("- ").append(SoundRegistry.formatNumber(params[1])).toString(), 5000,
                                    screenX + 60, screenY + 30, style);
                            PetRegistry.findChildNode(params[12], params[13], 0).children[0].values[4] -= params[1];
                            if (PetRegistry.findChildNode(params[12], params[13], 0).children[0].values[4] <= 0) {
                                PetRegistry.findChildNode(params[12], params[13], 0).children[0].values[4] = 10;
                            }
                        }
                        if (params[0] == 2 && params[15] == 1) {
                            Screens.addPetProgress(params[12], params[13], params[14], params[1]);
                        }
                    }
                    // The registry node and the actor are removed at the end of every flight, paid
                    // or not.
                    PetRegistry.getCurrentPlayerNode().removeChild(params[16], 13);
                    remove();
                    break;
                }
                default:
                    break;
            }
        }
        params[9] = mode;
    }

    public static void spawnChargeItem(int posX, int posY) {
        // Type 5 charge item in slot 5 with key 1000 and charge 0 in props[0].
        lastSpawned = allocActor(5, 5, 0);
        lastSpawned.posX = posX;
        lastSpawned.posY = posY;
        lastSpawned.sortKey = 1000;
        lastSpawned.timer = 0;
        lastSpawned.props = new int[1];
        lastSpawned.props[0] = 0;
        lastSpawned.sprite = new AnimationCursor(GameEngine.sprites[4], lastSpawned.posX, lastSpawned.posY);
        lastSpawned.sprite.setAnim(GameEngine.buildType, -1);
    }

    /**
     * Type 6 item in slot 5, dragged until dropped on the player; then it glides from startX to
     * endX, both screen x, at y.
     */
    public static void spawnMover(int posX, int posY, int startX, int endX, int y) {
        Actor actor = allocActor(6, 5, 0);
        lastSpawned = actor;
        actor.flags &= ~0x40000;
        lastSpawned.flags &= ~0x2;
        lastSpawned.flags &= ~0x1;
        lastSpawned.flags |= 0x100000;
        lastSpawned.timer = 0;
        lastSpawned.stepCounter = startX;
        lastSpawned.velocityY = y;
        lastSpawned.baseX = endX;
        lastSpawned.posX = posX;
        lastSpawned.posY = posY;
        lastSpawned.sortKey = 1000;
        lastSpawned.timer = 0;
        lastSpawned.props = new int[2];
        lastSpawned.props[1] = 0;
        lastSpawned.sprite = new AnimationCursor(GameEngine.overlaySprites[4], lastSpawned.posX, lastSpawned.posY);
        lastSpawned.sprite.setAnim(GameEngine.buildType, -1);
    }

    public static Actor spawnPickup(int posX, int posY, int mode, int group, int index, int slot) {
        // Type 8 pickup in slot 0 for a registry node; props hold mode, group, index and the value
        // passed to beginLevel and stored in spawnIndex.
        lastSpawned = allocActor(8, 0, 0);
        lastSpawned.posX = posX;
        lastSpawned.posY = posY;
        lastSpawned.props = new int[4];
        lastSpawned.props[0] = mode;
        lastSpawned.props[1] = group;
        lastSpawned.props[2] = index;
        lastSpawned.props[3] = slot;
        lastSpawned.sprite = new AnimationCursor(GameEngine.overlaySprites[0], lastSpawned.posX, lastSpawned.posY);
        lastSpawned.sprite.setAnim(7, 1);
        return lastSpawned;
    }

    /**
     * Type 9 object at the registry position of (group, index); kind 3 gets key 100 and others
     * -100, so kind 3 sorts after key 0 actors in slot 0 and draws over them.
     */
    public static void spawnBullet(int group, int index, int kind, int id, int state) {
        if (kind == 3) {
            lastSpawned = allocActor(9, 0, 100);
        } else {
            lastSpawned = allocActor(9, 0, -100);
        }
        int[] pos = PetRegistry.computeCoords(group, index, 4);
        lastSpawned.posX = pos[0];
        lastSpawned.posY = pos[1];
        lastSpawned.props = new int[6];
        lastSpawned.props[2] = kind;
        lastSpawned.props[1] = id;
        lastSpawned.props[3] = group;
        lastSpawned.props[4] = index;
        lastSpawned.props[5] = state;
        lastSpawned.timer = 0;
        // Sheet, animation and link come from the kind's entry, columns 17 to 19; the shadow uses
        // sheet 136 animation 6.
        int lookupTable = PetRegistry.getEntryField(5, kind, 17);
        int lookupTable2 = PetRegistry.getEntryField(5, kind, 18);
        int lookupTable3 = PetRegistry.getEntryField(5, kind, 19);
        lastSpawned.sprite = new AnimationCursor(GameEngine.sprites[lookupTable], lastSpawned.posX, lastSpawned.posY);
        lastSpawned.sprite.setAnim(lookupTable2, -1);
        lastSpawned.sprite.link = lookupTable3;
        lastSpawned.shadowSprite = new AnimationCursor(GameEngine.sprites[136], lastSpawned.posX, lastSpawned.posY);
        lastSpawned.shadowSprite.setAnim(6, -1);
    }

    /**
     * First type 9 actor whose props[1] equals id, searched in the same order as findByType.
     */
    static Actor findByTypeAndId(int id) {
        for (int i = 0; i < 6; i++) {
            Actor candidate = slotHeads[i];
            Actor match;
            while (true) {
                if (candidate == null) {
                    match = null;
                    break;
                } else if (candidate.taskType == 9 && candidate.props[1] == id) {
                    match = candidate;
                    break;
                }
                candidate = candidate.nextInSlot;
            }

            if (match != null) return match;
        }
        return null;
    }

    /**
     * Sets the object's state and rebuilds its sprite from the kind's table entry for states 0, 1
     * and 3; every state is then stored in the node and props[5], and the map is refreshed.
     */
    public final void applyState(int state) {
        TreeNode node = PetRegistry.findChildNode(props[3], props[4], 4);
        switch (state) {
            case 0: {
                int sheet = PetRegistry.getEntryField(5, props[2], 17);
                int anim = PetRegistry.getEntryField(5, props[2], 18);
                int link = PetRegistry.getEntryField(5, props[2], 19);
                sprite = new AnimationCursor(GameEngine.sprites[sheet], posX, posY);
                sprite.setAnim(anim, -1);
                sprite.link = link;
                break;
            }
            case 1: {
                int sheet = PetRegistry.getEntryField(5, props[2], 17);
                int anim = PetRegistry.getEntryField(5, props[2], 18);
                int link = PetRegistry.getEntryField(5, props[2], 19);
                sprite = new AnimationCursor(GameEngine.sprites[sheet], posX, posY);
                sprite.setAnim(anim, -1);
                sprite.link = link;
                break;
            }
            // State 3 uses columns 20 to 22 and 16, marks the actors of nodes index and index+1
            // busy (props[43] 1), moves them to coordinate sets 5 and 6, stops their idle actions
            // (props[41] -1) and gives them rest animations from the pose: pose 1 gives 37 and 38.
            case 3: {
                int sheet = PetRegistry.getEntryField(5, props[2], 20);
                int anim = PetRegistry.getEntryField(5, props[2], 21);
                int link = PetRegistry.getEntryField(5, props[2], 22);
                int animLoop = PetRegistry.getEntryField(5, props[2], 16);
                sprite = new AnimationCursor(GameEngine.sprites[sheet], posX, posY);
                sprite.setAnim(anim, animLoop);
                sprite.link = link;
                TreeNode firstNode = PetRegistry.findChildNode(props[3], props[4], 0).children[0];
                TreeNode secondNode = PetRegistry.findChildNode(props[3], props[4] + 1, 0).children[0];
                int[] firstPos = PetRegistry.computeCoords(props[3], props[4], 5);
                int[] secondPos = PetRegistry.computeCoords(props[3], props[4], 6);
                int firstId = firstNode.values[2];
                int secondId = secondNode.values[2];
                Actor first = GameEngine.enemyList[firstId];
                Actor second = GameEngine.enemyList[secondId];
                first.props[43] = 1;
                second.props[43] = 1;
                spawnSprite(first.posX, first.posY, 10, 136, 5, true, 0, 0, 0, false, -1, -1, false, true, 1);
                spawnSprite(second.posX, second.posY, 10, 136, 5, true, 0, 0, 0, false, -1, -1, false, true, 1);
                first.posX = firstPos[0];
                first.posY = firstPos[1];
                second.posX = secondPos[0];
                second.posY = secondPos[1];
                int pose = PetRegistry.getEntryField(5, props[2], 15);
                first.props[41] = -1;
                second.props[41] = -1;
                first.setRestAnim(35 + (pose << 1));
                second.setRestAnim(36 + (pose << 1));
                spawnSprite(first.posX, first.posY, 10, 136, 15, true, 0, 0, 0, false, -1, -1, false, true, 1);
                spawnSprite(second.posX, second.posY, 10, 136, 15, true, 0, 0, 0, false, -1, -1, false, true, 1);
                // Clears bit 0x80 in both nodes' values[9].
                firstNode.values[9] &= ~0x80;
                secondNode.values[9] &= ~0x80;
                break;
            }
            default:
                break;
        }
        node.children[0].values[2] = state;
        props[5] = state;
        GameEngine.refreshMap();
    }

    /**
     * Type 10 effect in slot 1 at the node's position. Spawns an income shot right of the owner
     * and a cost shot left of it costing costPercent of the node's values[4], so 500 at 20 percent
     * is 100. The owner then plays a random attack at priority 3, rests on animation 8 and waits
     * 5000 to 20000 before the next idle action.
     */
    public static void spawnEnemyGroup(int ownerId, int ownerTag, int kind, int reserved, int group, int index) {
        lastSpawned = allocActor(10, 1, 0);
        int[] pos = PetRegistry.computeCoords(group, index, 0);
        lastSpawned.posX = pos[0];
        lastSpawned.posY = pos[1];
        lastSpawned.props = new int[7];
        lastSpawned.props[1] = kind;
        lastSpawned.props[2] = ownerId;
        lastSpawned.props[3] = ownerTag;
        lastSpawned.props[4] = 0;
        lastSpawned.props[5] = group;
        lastSpawned.props[6] = index;
        lastSpawned.sortKey = 0;
        lastSpawned.timer = 0;
        int sheet = PetRegistry.getEntryField(3, kind, 1);
        int anim = PetRegistry.getEntryField(3, kind, 2);
        int link = PetRegistry.getEntryField(3, kind, 3);
        lastSpawned.sprite = new AnimationCursor(GameEngine.sprites[sheet], lastSpawned.posX, lastSpawned.posY);
        lastSpawned.sprite.setAnim(anim, 1);
        lastSpawned.sprite.link = link;
        int income = PetRegistry.getEntryField(3, kind, 14);
        int costPercent = PetRegistry.getEntryField(3, kind, 15);
        int cost = PetRegistry.findChildNode(group, index, 0).children[0].values[4] * costPercent / 100;
        // Offsets are 70 + nextInt() % 50, so 21 to 119 pixels.
        int incomeOffset = 70 + GameEngine.random.nextInt() % 50;
        int costOffset = 70 + GameEngine.random.nextInt() % 50;
        if (income > 0) {
            spawnShotEx(1, 2, income, GameEngine.enemyList[ownerId].posX + incomeOffset, GameEngine.enemyList[ownerId].posY + 15, 1, group, index, ownerTag, true, false);
        }
        if (costPercent > 0) {
            spawnShotEx(1, 3, cost, GameEngine.enemyList[ownerId].posX - costOffset, GameEngine.enemyList[ownerId].posY + 15, 1, group, index, ownerTag, true, false);
        }
        GameEngine.enemyList[ownerId].props[41] = 0;
        GameEngine.enemyList[ownerId].queueMove(attackAnims[GameEngine.randomRange(0, attackAnims.length)], 3);
        GameEngine.enemyList[ownerId].respawnTimer = GameEngine.randomRange(5000, 20000);
        GameEngine.enemyList[ownerId].setRestAnim(8);
        PetRegistry.findChildNode(group, index, 0).children[0].values[5] = -10000;
    }

    /**
     * Type 11 item in slot 5 with key 1000; hudAlpha 0 to 2 picks the link of its sprite and
     * shadow.
     */
    public static void spawnTower(int posX, int posY) {
        Actor actor = allocActor(11, 5, 0);
        lastSpawned = actor;
        actor.flags &= ~0x40000;
        lastSpawned.flags &= ~0x1;
        lastSpawned.timer = 0;
        lastSpawned.posX = posX;
        lastSpawned.posY = posY;
        lastSpawned.sortKey = 1000;
        lastSpawned.timer = 0;
        lastSpawned.props = new int[2];
        lastSpawned.props[1] = 0;
        lastSpawned.sprite = new AnimationCursor(GameEngine.overlaySprites[312], lastSpawned.posX, lastSpawned.posY);
        lastSpawned.sprite.setAnim(GameEngine.buildType, -1);
        lastSpawned.shadowSprite = new AnimationCursor(GameEngine.overlaySprites[312], lastSpawned.posX, lastSpawned.posY);
        lastSpawned.shadowSprite.setAnim(GameEngine.itemShadowAnim, -1);
        switch (GameEngine.hudAlpha) {
            case 0: {
                lastSpawned.sprite.link = 0;
                lastSpawned.shadowSprite.link = 0;
                break;
            }
            case 1: {
                lastSpawned.sprite.link = 1;
                lastSpawned.shadowSprite.link = 1;
                break;
            }
            case 2: {
                lastSpawned.sprite.link = 2;
                lastSpawned.shadowSprite.link = 2;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Type 12 coin in slot 5 starting in stage 0x1 with a frozen sprite and the landing line not
     * yet crossed; hudAlpha 0 to 2 gives the link and 1 to 3 throws in props[2].
     */
    public static void spawnCoin(int posX, int posY) {
        Actor actor = allocActor(12, 5, 0);
        lastSpawned = actor;
        actor.flags &= ~0x40000;
        lastSpawned.flags |= 0x1;
        lastSpawned.flags &= ~0x2;
        lastSpawned.flags |= 0x100000;
        lastSpawned.flags &= ~0x20;
        lastSpawned.timer = 0;
        lastSpawned.posX = posX;
        lastSpawned.posY = posY;
        lastSpawned.sortKey = 1000;
        lastSpawned.props = new int[3];
        lastSpawned.props[0] = 0;
        lastSpawned.props[1] = 0;
        lastSpawned.sprite = new AnimationCursor(GameEngine.overlaySprites[15], lastSpawned.posX, lastSpawned.posY);
        lastSpawned.sprite.setAnim(GameEngine.buildType, -1);
        lastSpawned.shadowSprite = new AnimationCursor(GameEngine.overlaySprites[313], lastSpawned.posX, lastSpawned.posY);
        lastSpawned.shadowSprite.setAnim(3, 2);
        switch (GameEngine.hudAlpha) {
            case 0: {
                lastSpawned.sprite.link = 0;
                lastSpawned.props[2] = 1;
                break;
            }
            case 1: {
                lastSpawned.sprite.link = 1;
                lastSpawned.props[2] = 2;
                break;
            }
            case 2: {
                lastSpawned.sprite.link = 2;
                lastSpawned.props[2] = 3;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Type 13 cell in slot 4; cell types 0 and 1 choose the sprite, and any other type leaves
     * sprite null.
     */
    private static void spawnWaveCell(int posX, int posY, int cellType) {
        Actor actor = allocActor(13, 4, 0);
        lastSpawned = actor;
        actor.timer = 0;
        lastSpawned.posX = posX;
        lastSpawned.posY = posY;
        lastSpawned.sortKey = 1000;
        lastSpawned.props = new int[1];
        lastSpawned.props[0] = cellType;
        if (cellType == 0) {
            lastSpawned.sprite = new AnimationCursor(GameEngine.overlaySprites[4], lastSpawned.posX, lastSpawned.posY);
            lastSpawned.sprite.setAnim(8, -1);
        }
        if (cellType == 1) {
            lastSpawned.sprite = new AnimationCursor(GameEngine.overlaySprites[15], lastSpawned.posX, lastSpawned.posY);
            lastSpawned.sprite.setAnim(2, -1);
        }
    }

    /**
     * Spawns a grid from the screen width minus one cell width, rightward, starting at y 100. Wave 0
     * picks special cells by random index, and repeated picks give fewer distinct special cells.
     * Waves 1 and 2 roll a percentage chance per cell.
     */
    static void spawnWave(int waveType, int reserved) {
        int rows = 0;
        int cols = 0;
        int cellWidth = 60;
        int cellHeight = 60;
        int specialChance = -1;
        int specialCount = 0;
        int[] specialCells = null;
        switch (waveType) {
            case 0:
                // Grid size, cell size and special count or chance come from viewBounds rows 44 to
                // 56 for wave 0, 46 to 57 for wave 1 and 48 to 58 for wave 2.
                rows = GameEngine.viewBounds[44][0];
                cols = GameEngine.viewBounds[45][0];
                cellWidth = GameEngine.viewBounds[50][0];
                cellHeight = GameEngine.viewBounds[51][0];
                specialCells = new int[specialCount = GameEngine.viewBounds[56][0]];
                for (int i = 0; i < specialCount; ++i) {
                    specialCells[i] = GameEngine.randomRange(0, rows * cols);
                }
                break;
            case 1:
                rows = GameEngine.viewBounds[46][0];
                cols = GameEngine.viewBounds[47][0];
                cellWidth = GameEngine.viewBounds[52][0];
                cellHeight = GameEngine.viewBounds[53][0];
                specialChance = GameEngine.viewBounds[57][0];
                break;
            case 2:
                rows = GameEngine.viewBounds[48][0];
                cols = GameEngine.viewBounds[49][0];
                cellWidth = GameEngine.viewBounds[54][0];
                cellHeight = GameEngine.viewBounds[55][0];
                specialChance = GameEngine.viewBounds[58][0];
                break;
            default:
                break;
        }
        int startX;
        // Each row starts one cell width left of GRID_COLUMNS and steps right: with GRID_COLUMNS
        // 480 and cells of 60, columns sit at 420, 480, 540 and so on.
        int x = startX = 0 + (GameEngine.GRID_COLUMNS - cellWidth);
        int y = 100;
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                if (waveType == 0) {
                    boolean special = false;
                    for (int k = 0; k < specialCount; ++k) {
                        // Cells are numbered row by row, so in a 3-column grid row 1, column 2 is
                        // cell 5.
                        if (specialCells[k] == row * cols + col) {
                            special = true;
                        }
                    }
                    if (special) {
                        spawnWaveCell(x, y, 1);
                    } else {
                        spawnWaveCell(x, y, 0);
                    }
                } else if (GameEngine.randomRange(0, 100) < specialChance) {
                    spawnWaveCell(x, y, 1);
                    ++specialCount;
                } else {
                    spawnWaveCell(x, y, 0);
                }
                x += cellWidth;
            }
            y += cellHeight;
            x = startX;
        }
    }

    /**
     * Creates an actor with the given type and key, linked into the slot unless slot is below 0.
     */
    private static Actor allocActor(int type, int slot, int sortKey) {
        Actor actor = new Actor();
        actor.taskType = type;
        actor.sortKey = sortKey;
        if (slot > -1) {
            insertIntoSlot(actor, slot);
        }
        actor.shadowSprite = null;
        return actor;
    }

    /**
     * Hidden actors are skipped by drawSlot but are still updated and hit-tested.
     */
    public final void setHidden(boolean hidden) {
        if (hidden) {
            flags |= 0x20000;
            return;
        }
        flags &= ~0x20000;
    }
}
