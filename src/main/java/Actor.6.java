/*
 * Runs one actor's per-tick behaviour as a state machine keyed on the integer state, reading input
 * through Game's key queries and level data through Game.tileAt, where a tile column is posX / 10.
 * update() first handles the bypass modes, then dispatches on state inside nested labelled blocks.
 * Each case either finishes, falls into shared jump code, shared idle code or shared grounded
 * code, and then shared post-processing turns the per-tick capability flags into new states. Much
 * of the state is static and shared by every Actor: tile probes, key-hold counters, the hook
 * target and the capability flags.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements GameTables {

    /**
     * Position scaled by 256: spawned actors get fixedX = posX << 8, and case 130 adds multiples
     * of velX to fixedX, so velocities use this same 1/256 scale (2560 is ten position units per
     * step).
     */
    public int fixedX;
    private int fixedY;
    public int flags;
    /**
     * Starts at -1. update() only reads it, to make choices that depend on the state held before
     * the current one, such as 87, 144 and 68.
     */
    private int lastState = -1;
    /**
     * -1 means no pending state. At the end of states 74 to 76, any other value becomes the next
     * state and is reset to -1. It is forced to 0 whenever Game.waterDepth is 0.
     */
    private int gripIndex = -1;
    /**
     * Stays -1 until the first setState call; every branch of update() dispatches on it.
     */
    public int state = -1;
    /**
     * Throughout update(), frame == 1 together with cooldown == 0 marks the first tick of a state.
     * Sounds play and launch velocities are set on that tick only, so they are applied once per
     * state entry.
     */
    public int frame;
    public int cooldown;
    private int subTimer;
    /**
     * Read as four edges: indices 0 and 2 give the horizontal extent and 1 and 3 the vertical one.
     * posX is placed at the midpoint of 0 and 2 and posY at bounds[3], so the position is the
     * bottom centre.
     */
    public int[] bounds;
    public int[] attackBounds;
    public Animation sprite;
    public Actor child;
    public Actor partner;
    public Actor owner;
    public int velX;
    private int velY;
    private int accelX;
    private int accelY;
    public int posX;
    public int posY;
    public int facingX;
    /**
     * Shared by all actors; update() only ever clears it, at the end of states 117 and 118.
     */
    private static boolean actionLocked = false;
    public int rangeMax = 10;
    public boolean facingLeft;
    public int kind;
    public int action;
    public int attributes;
    public int timer;
    private int variant;
    public int linkId;
    public int anchorX;
    public int wallGrab;
    private int wallGrabSide;

    /**
     * When both paused and autoPlay are set, update() drops physics and moves the actor directly
     * from key input.
     */
    public static boolean paused;
    /**
     * When counters[1] is at or below 1, update() forces state 54 every tick; state 54 writes 0
     * there on its first tick.
     */
    public static int[] counters;
    public static Actor hunter;
    /**
     * Right after each spawn(7, 6, 23, 0xC9) call, update() configures this actor: it copies
     * position and facing, zeroes all motion, refreshes its bounds and passes it to Game.addActor.
     */
    public static Actor spawned;
    public static Actor activeNpc;
    /**
     * These tile and edge probes, ammo, the two key-hold counters and the two cell values are read
     * by update() but never assigned in this file. They must be current before each call. Their
     * compared values (2, 5, 7, 9, 12, 19, 20 and others) select states.
     */
    private static int centerTile;
    private static int leftTile;
    private static int bottomTile;
    private static int ammo;
    private static int rightEdge;
    private static int keyRightHeld;
    private static int keyLeftHeld;
    private static int leftCell;
    private static int rightCell;
    /**
     * Used as a standing condition. When it is false and hunter is null, states 12/13, 16, 17 and
     * 34/36/177 drop into startFall(0). The jump input also launches through 24 instead of 23 in
     * that case.
     */
    public static boolean canFire;
    private static boolean pushedRight;
    public static Graphics graphics;
    public static boolean gameOver;
    /**
     * Decremented by one per tick while positive, so it stops at zero and never goes negative
     * here.
     */
    private static int idleCounter;
    /**
     * Counts consecutive ticks on which velY had to be clamped to 2560; any tick under the cap
     * resets it to 0.
     */
    private static int bounceCount;
    /**
     * Incremented each tick in states 15 and 16 and reset in 17. The step-off branch requires a
     * value above 2, so the actor must spend at least three ticks in those states first.
     */
    private static int fireCharge;
    /**
     * canTurn through rollOn are per-tick capability flags. update() clears them before the
     * switch, individual cases set them, and the post-processing after the switch acts on them, so
     * a flag lasts only for the tick that set it.
     */
    private static boolean canTurn;
    private static boolean canJump;
    private static boolean dropOn;
    private static boolean swimOn;
    private static boolean canGuard;
    private static boolean slideOn;
    private static boolean jumpOn;
    private static boolean crouchOn;
    private static boolean rollOn;
    /**
     * The final block of update() stays idle while this is -1. A value of 0 leads to state 185 and
     * returns early; any positive value leads to state 187.
     */
    private static int bombState = -1;
    public static int bonusCount;
    public static boolean autoPlay = false;
    private static boolean debugOn = false;
    private static int frameCount = 0;
    private static boolean pausedFlag = false;
    /**
     * Set when state 117 times out. While it is set, states 19, 39 and 47 switch to 34, and it is
     * cleared when 34, 36 or 177 reaches its frame end.
     */
    private static boolean frozen = false;
    /**
     * Armed in state 94 by a 0x4004 press. The next launch from state 24 off a partner of kind 4
     * in state 114 uses it to jump straight up at -3328 with no horizontal speed, and then clears
     * it.
     */
    private static boolean exitOn = false;
    public static int playerIndex;
    /**
     * State 230 reads index 0 as a target x and index 1 as a target y, and writes both back to 0
     * once the target is reached.
     */
    private static int[] scratch = new int[2];
    /**
     * The actor aimed at by fireHook and pulled toward in states 122 to 124, 156 and 230. It is
     * set to null whenever its hook is released, and several states abort into a fall when it is
     * null.
     */
    public static Actor carried = null;
    /**
     * State 115 resets it to 90 on entry, and frame is derived as (90 - 30 + 10) / 20 = 3.
     */
    private static int aimAngle = 90;
    public static int cameraX;
    /**
     * With boxMode set, a 0x10020 press skips the entire tick, including the bounds refresh.
     */
    public static boolean boxMode = false;

    public static final int[] costByLevel = {
        0x12C, 0x190, 0x1F4
    };

    private Actor linkedActor = null;
    /**
     * Selects what the action key does: 0 enters state 74 or 93, 1 with ammo2 above 0 (or 8)
     * enters aiming state 115, and 2 works the hook on carried. States 42 and 45 also use 1 to
     * choose 45.
     */
    public static int comboIndex;
    public static int ammo2;
    public static int capFlags;

    /**
     * Layout: break handled jumps to the post-processing; break jumpState runs the shared jump
     * code; break idleCheck runs the tile test for state 86 and then the grounded code; break
     * groundCheck runs only the grounded code; a plain break leaves the switch into the turning
     * code. Post-processing runs only while no hazard is detected, and otherwise the method ends
     * by entering state 54. Cases that return skip the post-processing entirely.
     */
    private void update() {
        // Free-move mode: at most one direction is applied per tick, checked in order (posX down,
        // posX up, posY down, posY up), each by 20 units. Velocities are zeroed so nothing carries
        // over when the mode ends.
        if (paused && autoPlay) {
            velY = 0;
            velX = 0;
            if (Game.isKeyPressed(0x1010) || Game.isKeyHeld(0x1010)) {
                posX -= 20;
            } else if (Game.isKeyPressed(0x2040) || Game.isKeyHeld(0x2040)) {
                posX += 20;
            } else if (Game.isKeyPressed(0x4004) || Game.isKeyHeld(0x4004)) {
                posY -= 20;
            } else if (Game.isKeyPressed(0x8100) || Game.isKeyHeld(0x8100)) {
                posY += 20;
            }
            return;
        }
        if (boxMode && Game.isKeyPressed(0x10020)) {
            return;
        }
        // While gameOver is set, any of these five presses uses up the tick with no change.
        if (gameOver) {
            if (Game.isKeyPressed(0x10020) || Game.isKeyPressed(0x4004) || Game.isKeyPressed(0x0002)
                    || Game.isKeyPressed(0x0008) || Game.isKeyPressed(0x8100)) {
                return;
            }
        }
        if (idleCounter > 0) {
            idleCounter--;
        }
        // Checked before the attribute gate below, so the switch to 54 happens even while bit 16
        // would otherwise freeze the actor.
        if (counters[1] <= 1) {
            setState(54);
        }
        // Bit 16 freezes the actor unless it is already in state 54; bit 128 freezes it always.
        // Only the bounds are refreshed, and canFire is cleared for the tick.
        if (((attributes & 16) != 0 && state != 54) || ((attributes & 128) != 0)) {
            canFire = false;
            updateBounds();
            return;
        }
        // Caps falling speed at 2560 (ten units per step). bounceCount therefore measures how many
        // ticks in a row the cap was hit.
        if (velY > 2560) {
            velY = 2560;
            bounceCount++;
        } else {
            bounceCount = 0;
        }
        // In water, any attributes value above 1, including values carrying flag bits, becomes 1.
        // Out of water, 0 and 1 are raised to 2. Later checks such as attributes < 2 in the hook
        // branch depend on this split.
        if (Game.waterDepth > 0) {
            if (attributes > 1) {
                attributes = 1;
            }
        } else {
            if (attributes <= 1) {
                attributes = 2;
            }
        }
        // Passes true for states 47 and below, and false for higher states.
        moveWithSurface(state <= 47);
        canTurn = false;
        canJump = false;
        dropOn = false;
        swimOn = false;
        canGuard = false;
        slideOn = false;
        jumpOn = false;
        crouchOn = false;
        rollOn = false;
        handled: {
            groundCheck: {
                idleCheck: {
                    jumpState: {
                        // Every case must leave through one of the labels, a plain break or a
                        // return; falling off the end of a case body is only used where marked.
                        switch (state) {
                            // The idle state skips straight to the tile test for state 86 and the
                            // grounded code.
                            case 0:
                                break idleCheck;
                            case 1:
                            case 4:
                            case 10:
                            case 14:
                            case 28:
                            case 87:
                            case 141:
                                break groundCheck;
                            // The view is reset every tick. At frame end state 6 waits until
                            // partner.linkId is not 1 or Game.rideCounter equals Game.rideDelay.
                            // It then stands the actor at the partner's bottom centre, e.g.
                            // partner bounds 40 and 60 give posX 100 >> 1 = 50. For linkId 1 it
                            // also switches to rideView and restarts the counter. With no partner
                            // it goes to 149; state 7 simply returns to 0.
                            case 6:
                            case 7:
                                Game.setView(Game.normalView);
                                if (isAtFrameEnd()) {
                                    flags |= 0x40;
                                    if (state == 6) {
                                        if (partner != null) {
                                            if (partner.linkId != 1 || Game.rideCounter == Game.rideDelay) {
                                                facingLeft = (partner.variant & 1) != 0;
                                                posX = partner.bounds[0] + partner.bounds[2] >> 1;
                                                posY = partner.bounds[3];
                                                updateBounds();
                                                if (partner.linkId == 1) {
                                                    Game.setView(Game.rideView);
                                                    Game.rideCounter = 0;
                                                }
                                                setState(7);
                                                setRiding(null);
                                            }
                                        } else {
                                            setState(149);
                                        }
                                    } else {
                                        setState(0);
                                    }
                                    velX = 0;
                                }
                                break handled;
                            // Motion is frozen. A jump-type press switches to 24 but the rest of
                            // this case still runs this tick. Holding 0x17074 ends through
                            // updateGround. At frame end the actor returns to 87 or 0 depending on
                            // centerTile > 12. Ammo 14/15 facing right, or 16/17 facing left,
                            // resets motion.
                            case 8:
                                linkedActor = null;
                                velX = 0;
                                velY = 0;
                                accelY = 0;
                                if (Game.isKeyPressed(0x4004) || facingLeft && Game.isKeyPressed(0x0002)
                                        || !facingLeft && Game.isKeyPressed(0x0008)) {
                                    setState(24);
                                    child = null;
                                }
                                if (Game.isKeyHeld(0x17074)) {
                                    child = null;
                                    updateGround();
                                    break handled;
                                }
                                if (isAtFrameEnd()) {
                                    child = null;
                                    setState(centerTile > 12 ? 87 : 0);
                                    break handled;
                                }
                                if ((!facingLeft && (ammo == 14 || ammo == 15)) || (facingLeft && (ammo == 17 || ammo == 16))) {
                                    resetMotion();
                                }
                                break handled;
                            // Motion is held at zero. Letting go of 0x4004 hands control to
                            // updateGround and clears flag 0x40; at frame end 0x40 is set and the
                            // child is released.
                            case 9:
                                accelY = 0;
                                velY = 0;
                                velX = 0;
                                if (!Game.isKeyHeld(0x4004)) {
                                    updateGround();
                                    flags &= ~0x40;
                                }
                                if (isAtFrameEnd()) {
                                    flags |= 0x40;
                                    releaseChild();
                                }
                                break handled;
                            // Plays sound 12 once on entry and pushes the actor opposite to its
                            // facing at 512 per tick (facing left gives +512). At frame end it
                            // tries updateGround and falls back to updateIdle.
                            case 11:
                                if (frame == 1 && cooldown == 0) {
                                    Game.playSound(12);
                                }
                                accelY = 0;
                                velY = 0;
                                velX = 0;
                                velX = (facingLeft ? 512 : -512);
                                if (isAtFrameEnd()) {
                                    flags |= 0x40;
                                    if (!updateGround()) {
                                        updateIdle();
                                    }
                                }
                                break handled;
                            // velX halves each tick (1024, 512, 256 ...). A kind-12 child is
                            // released; any other child is kept on the actor's position and
                            // facing.
                            case 12:
                            case 13:
                                velX /= 2;
                                velY = 0;
                                accelY = 0;
                                if (child != null && child.kind == 12) {
                                    releaseChild();
                                } else if (child != null) {
                                    child.facingLeft = facingLeft;
                                    child.posX = posX;
                                    child.posY = posY;
                                }
                                if (!canFire && hunter == null) {
                                    startFall(0);
                                }
                                // Once the hold counter on the facing side reaches 19, horizontal
                                // motion stops.
                                if ((facingLeft ? keyLeftHeld : keyRightHeld) >= 19) {
                                    velX = 0;
                                }
                                if (isAtFrameEnd()) {
                                    child = null;
                                    updateGround();
                                }
                                break handled;
                            // While moving, with the counter opposite the facing side at 19 or
                            // more, the cell on the facing side picks states 163, 164 or 165;
                            // these later lift the actor by 10, 20 or 30 units. Otherwise, after
                            // three ticks here and if canStepOff() allows, the actor either takes
                            // a ladder or enters 37 rising at -1536. With nothing chosen it falls
                            // to the idle code.
                            case 15:
                                fireCharge++;
                                if (velX != 0) {
                                    int cell = facingLeft ? leftCell : rightCell;
                                    if ((facingLeft ? keyRightHeld : keyLeftHeld) >= 19) {
                                        if (cell == 1 && hunter == null) {
                                            velX = 0;
                                            velY = 0;
                                            setState(163);
                                            break handled;
                                        }
                                        if (cell == 2 && hunter == null) {
                                            velX = 0;
                                            velY = 0;
                                            setState(164);
                                            break handled;
                                        }
                                        if (cell == 3 && hunter == null) {
                                            velX = 0;
                                            velY = 0;
                                            setState(165);
                                            break handled;
                                        }
                                        if (fireCharge > 2 && canStepOff()) {
                                            if (tryLadder()) {
                                                accelY = 0;
                                                velY = 0;
                                                velX = 0;
                                                break handled;
                                            }
                                            setState(37);
                                            velX = 0;
                                            velY = -1536;
                                            break handled;
                                        }
                                    }
                                }
                                break idleCheck;
                            // Same step-up logic as 15, but it first requires canFire or a hunter.
                            // Unless Game.pendingEvent is 1 or 7, holding the facing direction
                            // keeps velX at 1664, a landing side ends through updateGround, and
                            // anything else slows into 17. With event 1 or 7 pending, the actor
                            // waits for Game.eventReady, enters 18 and consumes the event by
                            // setting it to -1.
                            case 16:
                                if (!canFire && hunter == null) {
                                    canJump = false;
                                    startFall(0);
                                    break handled;
                                }
                                fireCharge++;
                                if (velX != 0) {
                                    int cell = facingLeft ? leftCell : rightCell;
                                    if ((facingLeft ? keyRightHeld : keyLeftHeld) >= 19) {
                                        if (cell == 1 && hunter == null) {
                                            velX = 0;
                                            velY = 0;
                                            setState(163);
                                            break handled;
                                        }
                                        if (cell == 2 && hunter == null) {
                                            velX = 0;
                                            velY = 0;
                                            setState(164);
                                            break handled;
                                        }
                                        if (cell == 3 && hunter == null) {
                                            velX = 0;
                                            velY = 0;
                                            setState(165);
                                            break handled;
                                        }
                                        if (fireCharge > 2 && canStepOff()) {
                                            if (tryLadder()) {
                                                accelY = 0;
                                                velY = 0;
                                                velX = 0;
                                                break handled;
                                            }
                                            setState(37);
                                            velX = 0;
                                            velY = -1536;
                                            break handled;
                                        }
                                    }
                                }
                                canJump = true;
                                if (Game.pendingEvent != 1 && Game.pendingEvent != 7) {
                                    if (facingLeft ? Game.isKeyHeld(0x1010) : Game.isKeyHeld(0x2040)) {
                                        velX = (facingLeft ? -1664 : 1664);
                                        break handled;
                                    }
                                    if (isLandingSide()) {
                                        updateGround();
                                        break handled;
                                    }
                                    setState(17);
                                    break handled;
                                }
                                if (Game.eventReady) {
                                    setState(18);
                                    Game.clearInput();
                                    Game.eventReady = false;
                                    Game.pendingEvent = -1;
                                }
                                break handled;
                            // Applies a constant 104 acceleration against the facing direction to
                            // brake. It ends through updateGround at frame end, on a 0x3050 press,
                            // or when isLandingSide() reports contact. A pending event 1 or 7 is
                            // handled the same way as in 16.
                            case 17:
                                if (!canFire && hunter == null) {
                                    canJump = false;
                                    startFall(0);
                                    break handled;
                                }
                                fireCharge = 0;
                                canJump = true;
                                if (Game.pendingEvent != 1 && Game.pendingEvent != 7) {
                                    accelX = (facingLeft ? 104 : -104);
                                } else if (Game.eventReady) {
                                    setState(18);
                                    Game.clearInput();
                                    Game.eventReady = false;
                                    Game.pendingEvent = -1;
                                }
                                if (!isAtFrameEnd() && !Game.isKeyPressed(0x3050) && !isLandingSide()) {
                                    break handled;
                                }
                                updateGround();
                                break handled;
                            // These states get crouchOn and then run the shared jump code, so only
                            // they can reach the wall-grab branch there.
                            case 18:
                            case 21:
                            case 22:
                            case 24:
                            case 25:
                            case 40:
                                crouchOn = true;
                                break jumpState;
                            // Falling states enable turning, sliding, rolling, crouch and, with
                            // capFlags bit 2, guarding. Touching ground-type tiles lands the
                            // actor. Otherwise gravity is 768, and standing room triggers the 33
                            // transition with a one-unit nudge. Against a side, an armed grab
                            // snaps the actor and otherwise horizontal speed is trimmed. At frame
                            // end the state settles into 39.
                            case 19:
                            case 39:
                            case 47:
                                crouchOn = true;
                                canTurn = true;
                                slideOn = true;
                                rollOn = true;
                                if ((capFlags & 2) != 0) {
                                    canGuard = true;
                                }
                                // Landing is chosen when ammo or rightEdge is 12 or more, or when
                                // either ammo or rightEdge is 3 or ammo is 7. Those last cases
                                // pass true to placeOnGround.
                                if (lastState != 144 && ammo >= 12 && bottomTile >= 12 && bottomTile != 23 || ammo >= 12
                                        || rightEdge >= 12 || ammo == 7 || ammo == 3 || rightEdge == 3) {
                                    placeOnGround(ammo == 7 || ammo == 3 || rightEdge == 3);
                                } else {
                                    accelY = 768;
                                    if (canStand()) {
                                        applyAlign(33, 32);
                                        velX = 1;
                                        moveWithSurface(true);
                                        velX = 0;
                                        velY = 768;
                                        accelY = 0;
                                    } else if (isLandingSide() && canStepOff()) {
                                        // The grab needs wallGrab armed by the crouch-key block in
                                        // post-processing, pushedRight clear, a previous state
                                        // other than 144, and the opposite-side counter exactly
                                        // 20. posX snaps inside the tile column: facing left with
                                        // bounds[0] 47 gives 41, facing right with bounds[2] 53
                                        // gives 59. A helper actor is spawned and the state
                                        // becomes 148.
                                        if (crouchOn
                                                && lastState != 144
                                                && wallGrab != 0
                                                && !pushedRight
                                                && (!facingLeft ? keyLeftHeld == 20 : keyRightHeld == 20)) {
                                            wallGrab = 0;
                                            accelY = 0;
                                            accelX = 0;
                                            velY = 0;
                                            velX = 0;
                                            if (facingLeft) {
                                                posX = (bounds[0] / 10) * 10 + 1;
                                            } else {
                                                posX = (bounds[2] / 10) * 10 + 10 - 1;
                                            }
                                            spawn(7, 6, 23, 0xC9);
                                            spawned.facingLeft = facingLeft;
                                            spawned.fixedX = posX << 8;
                                            spawned.fixedY = posY << 8;
                                            spawned.posX = posX;
                                            spawned.posY = posY;
                                            spawned.velX = spawned.velY = spawned.accelX = spawned.accelY = 0;
                                            spawned.updateBounds();
                                            Game.addActor(spawned);
                                            setState(148);
                                            break handled;
                                        }
                                        // Keeps the sign of a nonzero velX but caps it at 512, so
                                        // sliding down a wall is slow.
                                        if (velX != 0) {
                                            velX = velX > 0 ? 512 : -512;
                                        }
                                    }
                                    // Once it has reached 39 the state is left unchanged by this
                                    // branch.
                                    if (state != 39 && isAtFrameEnd()) {
                                        setState(39);
                                    }
                                }
                                if (frozen) {
                                    setState(34);
                                }
                                break handled;
                            // Holds still until the wind-up ends, then launches into 21 at 1152 in
                            // the facing direction and -2560 upward; 23 does the same into 24.
                            case 20:
                                velY = 0;
                                velX = 0;
                                if (isAtFrameEnd()) {
                                    setState(21);
                                    velX = (facingLeft ? -1152 : 1152);
                                    velY = -2560;
                                }
                                break handled;
                            case 23:
                                velY = 0;
                                velX = 0;
                                if (isAtFrameEnd()) {
                                    setState(24);
                                    velX = (facingLeft ? -1152 : 1152);
                                    velY = -2560;
                                }
                                break handled;
                            // These run the jump code without crouchOn, so the wall-grab branch
                            // there never fires for them.
                            case 26:
                            case 27:
                            case 131:
                            case 132:
                                break jumpState;
                            // Remains here only while ammo is 12 to 17 or 24 to 27; any other
                            // value drops into 47.
                            case 29:
                                canJump = true;
                                if (ammo != 13 && ammo != 12 && ammo != 24 && ammo != 25 && ammo != 26 && ammo != 27
                                        && ammo != 14 && ammo != 15 && ammo != 16 && ammo != 17) {
                                    setState(47);
                                }
                                break handled;
                            // Waiting for a partner; losing it starts a fall.
                            case 31:
                                if (partner == null) {
                                    startFall(0);
                                }
                                break handled;
                            // 0x8100 drops the actor and keeps its current vertical speed.
                            case 32:
                                if (Game.isKeyPressed(0x8100)) {
                                    startFall(velY);
                                }
                                break handled;
                            // If standing room is lost the actor goes back to 32 with vertical
                            // motion stopped; frame end sets flag 0x40.
                            case 33:
                                if (!canStand()) {
                                    setState(32);
                                    velY = 0;
                                }
                                if (isAtFrameEnd()) {
                                    flags |= 0x40;
                                }
                                break handled;
                            // State 34 forces a dash at 2304 in the facing direction. Side contact
                            // stops it and realigns into the same state. At frame end the actor
                            // returns to 87 only if it came from 87, otherwise to 0. In the 0 case
                            // it calls probeSurface() and re-tests centerTile, which may still
                            // send it to 87. Frame end also clears frozen.
                            case 34:
                            case 36:
                            case 177:
                                if (!canFire && hunter == null) {
                                    canJump = false;
                                    startFall(0);
                                    break handled;
                                }
                                if (state == 34) {
                                    velX = (facingLeft ? -2304 : 2304);
                                }
                                if (isLandingSide() && velX != 0) {
                                    velX = 0;
                                    applyAlign(state, 4);
                                }
                                if (isAtFrameEnd()) {
                                    velX = 0;
                                    setState(lastState == 87 ? 87 : 0);
                                    if (state == 0) {
                                        probeSurface();
                                        if (centerTile > 12) {
                                            setState(87);
                                        }
                                    }
                                    if (frozen) {
                                        frozen = false;
                                    }
                                }
                                break handled;
                            // Without a partner these states settle through updateGround; jumping
                            // is always allowed.
                            case 35:
                            case 83:
                            case 84:
                                if (partner == null) {
                                    updateGround();
                                }
                                canJump = true;
                                break handled;
                            // Rising against a wall with the facing direction held: at frame end
                            // it scans two rows for a ledge. cy rounds the top edge to the nearest
                            // row (bounds[1] 34 gives 3, 36 gives 4). cx is the column two units
                            // past the facing edge and sideX the column next to it. Releasing the
                            // direction or starting to descend leaves for 38 with a slow 768
                            // descent.
                            case 37:
                                canTurn = true;
                                accelY = 256;
                                if ((facingLeft ? Game.isKeyHeld(0x1010) : Game.isKeyHeld(0x2040)) && velY < 0) {
                                    slideOn = true;
                                    if (isAtFrameEnd()) {
                                        boolean success = false;
                                        int cy = (bounds[1] + 5) / 10;
                                        int cx, sideX;
                                        if (facingLeft) {
                                            cx = (bounds[0] - 2) / 10;
                                            sideX = cx + 1;
                                        } else {
                                            cx = (bounds[2] + 2) / 10;
                                            sideX = cx - 1;
                                        }
                                        // cy -= offset subtracts 0 and then 1, so rows cy and cy -
                                        // 1 are tested. A ledge needs a tile of 19 or more with
                                        // empty cells above it and at sideX.
                                        for (int offset = 0; offset < 2; offset++) {
                                            cy -= offset;
                                            if (Game.tileAt(cx, cy) >= 19 && Game.tileAt(cx, cy - 1) <= 0
                                                    && Game.tileAt(sideX, cy) <= 0 && Game.tileAt(sideX, cy - 1) <= 0) {
                                                success = true;
                                                break;
                                            }
                                        }
                                        if (success && tryLadder()) {
                                            accelY = 0;
                                            velY = 0;
                                            velX = 0;
                                        }
                                    }
                                    break handled;
                                }
                                slideOn = false;
                                velX = 0;
                                velY = 768;
                                applyAlign(38, 36);
                                break handled;
                            // Hanging: up or the away-from-wall direction pushes off into 120 and
                            // spawns the same helper as the grab. A counter other than 20 means
                            // the wall is gone, so the actor falls. Ammo of 19 or more hands
                            // control to updateGround.
                            case 38:
                                if (Game.isKeyHeld(0x4004) || facingLeft && Game.isKeyHeld(0x2048)
                                        || !facingLeft && Game.isKeyHeld(0x1012)) {
                                    setState(120);
                                    spawn(7, 6, 23, 0xC9);
                                    spawned.facingLeft = facingLeft;
                                    spawned.fixedX = posX << 8;
                                    spawned.fixedY = posY << 8;
                                    spawned.posX = posX;
                                    spawned.posY = posY;
                                    spawned.velX = spawned.velY = spawned.accelX = spawned.accelY = 0;
                                    spawned.updateBounds();
                                    Game.addActor(spawned);
                                }
                                if ((facingLeft ? keyRightHeld : keyLeftHeld) != 20) {
                                    startFall(0);
                                }
                                if (ammo >= 19) {
                                    updateGround();
                                }
                                break handled;
                            // Only valid on tile 5; elsewhere the actor drops to its bottom edge
                            // in 47. posY is pinned to the middle of the row, e.g. bounds[1] 47
                            // gives 45. Action presses go to 45 (comboIndex 1) or 43. Holding the
                            // facing direction keeps moving at 768, turning flips facing, and
                            // frame end rests in 42.
                            case 41:
                                if (centerTile != 5) {
                                    posY = bounds[3];
                                    setState(47);
                                    break handled;
                                }
                                posY = (bounds[1] / 10) * 10 + 5;
                                velX = 0;
                                if (comboIndex == 1 && Game.isKeyPressed(0x10020)) {
                                    setState(45);
                                    updateBounds();
                                    updateAiming();
                                } else if (Game.isKeyPressed(0x10020)) {
                                    setState(43);
                                    break handled;
                                }
                                if (facingLeft ? Game.isKeyHeld(0x1010) : Game.isKeyHeld(0x2040)) {
                                    setState(41);
                                    velX = (facingLeft ? -768 : 768);
                                    break handled;
                                }
                                if (facingLeft ? Game.isKeyPressed(0x2040) : Game.isKeyHeld(0x1010)) {
                                    facingLeft = !facingLeft;
                                    break handled;
                                }
                                if (isAtFrameEnd()) {
                                    setState(42);
                                }
                                break handled;
                            // comboIndex 1 forces 45; otherwise tryAction(0) runs every tick and
                            // the state is held at 42. A partner of kind 17 in state 28 uses a
                            // branch without the tile-5 requirement, where up or a toward press
                            // leads to 25 and 0x8100 drops to 47.
                            case 42:
                            case 45:
                                if (comboIndex == 1) {
                                    setState(45);
                                } else {
                                    tryAction(0);
                                    setState(42);
                                }
                                if (partner != null && partner.kind == 17 && partner.state == 28) {
                                    if (state == 45) {
                                        updateAiming();
                                    }
                                    if (state != 45 && state != 46 && Game.isKeyPressed(0x10020)) {
                                        setState(43);
                                        break handled;
                                    }
                                    if (Game.isKeyHeld(0x8100)) {
                                        setState(47);
                                        break handled;
                                    }
                                    if (!Game.isKeyHeld(0x4004) && (facingLeft ? !Game.isKeyHeld(0x0002) : !Game.isKeyHeld(0x0008))) {
                                        if (facingLeft ? Game.isKeyPressed(0x2040) : Game.isKeyHeld(0x1010)) {
                                            facingLeft = !facingLeft;
                                        }
                                        break handled;
                                    }
                                    setState(25);
                                    break handled;
                                }
                                // Same tile-5 rule and mid-row snap as state 41; the facing
                                // direction resumes movement in 41.
                                if (centerTile != 5) {
                                    posY = bounds[3];
                                    setState(47);
                                    break handled;
                                }
                                posY = (bounds[1] / 10) * 10 + 5;
                                velX = 0;
                                if (state == 45) {
                                    updateAiming();
                                }
                                if (state != 45 && state != 46 && Game.isKeyPressed(0x10020)) {
                                    setState(43);
                                    break handled;
                                }
                                if (Game.isKeyHeld(0x8100)) {
                                    posY = bounds[3];
                                    setState(47);
                                    break handled;
                                }
                                if (facingLeft ? Game.isKeyHeld(0x1010) : Game.isKeyHeld(0x2040)) {
                                    setState(41);
                                    break handled;
                                }
                                if (facingLeft ? Game.isKeyPressed(0x2040) : Game.isKeyHeld(0x1010)) {
                                    facingLeft = !facingLeft;
                                }
                                break handled;
                            // Fixed actions that return to 42 when their animation ends; 46
                            // returns to 45 instead.
                            case 43:
                            case 44:
                                velX = 0;
                                if (isAtFrameEnd()) {
                                    setState(42);
                                }
                                break handled;
                            case 46:
                                if (isAtFrameEnd()) {
                                    setState(45);
                                }
                                break handled;
                            // Before frame end these wait. At frame end 48 flips facing, clears
                            // input and breaks out of the switch into the turning code. 52 flips,
                            // launches at 1024 and -512 from its new leading edge, and aligns into
                            // 47 or 24 depending on 0x0A. The others also break into the turning
                            // code.
                            case 48:
                            case 49:
                            case 51:
                            case 52:
                            case 79:
                            case 80:
                                if (isAtFrameEnd()) {
                                    if (state == 48) {
                                        facingLeft = !facingLeft;
                                        Game.clearInput();
                                        break;
                                    }
                                    if (state != 52) {
                                        break;
                                    }
                                    // The alignment mask is chosen from the facing before the
                                    // flip: 0x800 when it was left, 0x1000 when it was right.
                                    int alignMask = facingLeft ? 0x800 : 0x1000;
                                    facingLeft = !facingLeft;
                                    posX = (facingLeft ? bounds[0] : bounds[2]);
                                    velX = (facingLeft ? -1024 : 1024);
                                    velY = -512;
                                    if (!Game.isKeyHeld(0x0A) && !Game.isKeyHeld(0x0A) && !Game.isKeyPressed(0x0A) && !Game.isKeyPressed(0x0A)) {
                                        applyAlign(47, alignMask);
                                    } else {
                                        applyAlign(24, alignMask);
                                    }
                                }
                                break handled;
                            // These break out of the switch every tick, so the turning code
                            // decides their next state.
                            case 50:
                            case 78:
                                break;
                            // On its first tick it zeroes counters[1], drops the child, plays
                            // sound 8 and sets Game.playerDead. velX is quartered each tick, e.g.
                            // 1024 becomes 256. At frame end the screen changes to 12. The return
                            // skips all post-processing.
                            case 54:
                                if (frame == 1 && cooldown == 0) {
                                    counters[1] = 0;
                                    child = null;
                                    Game.playSound(8);
                                    Game.playerDead = true;
                                }
                                velX >>= 2;
                                velY = 0;
                                accelY = 0;
                                if (isAtFrameEnd()) {
                                    Game.changeScreen(12);
                                    Game.screenTimer = 0;
                                }
                                return;
                            // These do nothing here beyond the shared post-processing.
                            case 55:
                            case 56:
                            case 57:
                            case 58:
                            case 81:
                            case 102:
                            case 103:
                            case 104:
                            case 105:
                            case 106:
                            case 137:
                            case 155:
                                break handled;
                            case 60:
                                if (isAtFrameEnd()) {
                                    setState(64);
                                }
                                break handled;
                            // Runs on into the 61 code in the same tick. If 144 ended, that code's
                            // frame-end test runs again after setState(47).
                            case 144:
                                velY = 0;
                                velX = 0;
                                if (isAtFrameEnd()) {
                                    posY = bounds[3];
                                    setState(47);
                                }
                                // falls through
                            case 61:
                                // After the animation ends, holding any of 0x1F3FF starts the
                                // charge state 71; otherwise the actor rests in 64.
                                velY = 0;
                                velX = 0;
                                if (isAtFrameEnd()) {
                                    if (Game.isKeyHeld(0x1F3FF)) {
                                        setState(71);
                                    } else {
                                        setState(64);
                                    }
                                }
                                break handled;
                            case 62:
                                velY = 0;
                                velX = 0;
                                if (isAtFrameEnd()) {
                                    if (Game.isKeyHeld(0x1F3FF)) {
                                        setState(71);
                                    } else {
                                        setState(64);
                                    }
                                }
                                break handled;
                            // Presses of 0x1010 and 0x2040 set facing directly. Any of them, or
                            // 0x10020 pressed or held, moves to 62.
                            case 64:
                                if (Game.isKeyPressed(0x1010)) {
                                    facingLeft = true;
                                }
                                if (Game.isKeyPressed(0x2040)) {
                                    facingLeft = false;
                                }
                                if (!Game.isKeyPressed(0x10020) && !Game.isKeyHeld(0x10020) && !Game.isKeyPressed(0x1010)
                                        && !Game.isKeyPressed(0x2040)) {
                                    break handled;
                                }
                                setState(62);
                                break handled;
                            // Leaves for 67 unless the actor came from 68 and no up or toward key
                            // is held. jumpOn lets 0x8100 drop it in post-processing.
                            case 65:
                                if (lastState != 68 || Game.isKeyHeld(0x4004) || (facingLeft && Game.isKeyHeld(0x1012))
                                        || (!facingLeft && Game.isKeyHeld(0x2048))) {
                                    setState(67);
                                }
                                jumpOn = true;
                                break handled;
                            // timer counts down every tick. Reaching zero, or losing a tile of 12
                            // or more five units ahead at posY + 5, releases the child, moves the
                            // actor down by its own height and starts a fall. Up or toward input
                            // leaves for 67 instead.
                            case 66:
                                if (--timer == 0 || Game.tileAt((posX + (facingLeft ? -5 : 5)) / 10, (posY + 5) / 10) < 12) {
                                    releaseChild();
                                    posY += bounds[3] - bounds[1];
                                    startFall(0);
                                }
                                if (!Game.isKeyHeld(0x4004) && (!facingLeft || !Game.isKeyHeld(0x1012))
                                        && (facingLeft || !Game.isKeyHeld(0x2048))) {
                                    break handled;
                                }
                                releaseChild();
                                setState(67);
                                break handled;
                            // At frame end it steps five units forward and settles into 87 or 0
                            // depending on centerTile > 12.
                            case 67:
                                if (isAtFrameEnd()) {
                                    posX += (facingLeft ? -5 : 5);
                                    applyAlign(centerTile > 12 ? 87 : 0, 9);
                                }
                                break handled;
                            case 68:
                                if (isAtFrameEnd()) {
                                    setState(65);
                                }
                                break handled;
                            // Releasing the charge keys launches into 22, with strength set by how
                            // long the charge lasted. By frame 3: 10 forward, 10 up, 1152/-1920.
                            // By frame 8: 10 forward, 5 up, 896/-1280. Later: 15 forward,
                            // 1664/-1920. The jump code skips its launch step for state 22, so
                            // these velocities stand.
                            case 71:
                                if (Game.isKeyReleased(0x1F3FF)) {
                                    if (frame <= 3) {
                                        posX += (facingLeft ? -10 : 10);
                                        posY -= 10;
                                        velX = (facingLeft ? -1152 : 1152);
                                        velY = -1920;
                                    } else if (frame <= 8) {
                                        posX += (facingLeft ? -10 : 10);
                                        posY -= 5;
                                        velX = (facingLeft ? -896 : 896);
                                        velY = -1280;
                                    } else {
                                        posX += (facingLeft ? -15 : 15);
                                        posY = posY;
                                        velX = (facingLeft ? -1664 : 1664);
                                        velY = -1920;
                                    }
                                    setState(22);
                                    Game.clearInput();
                                }
                                break handled;
                            case 73:
                                if (isAtFrameEnd()) {
                                    applyAlign(47, 32);
                                }
                                break handled;
                            // Guarding is disabled. gripIndex decides the state that follows the
                            // animation, and in dry areas it is always 0; a -1 value means
                            // updateGround chooses.
                            case 74:
                            case 75:
                            case 76:
                                canGuard = false;
                                lookupWarp();
                                if (Game.waterDepth == 0) {
                                    gripIndex = 0;
                                }
                                if (isAtFrameEnd()) {
                                    if (gripIndex != -1) {
                                        setState(gripIndex);
                                        gripIndex = -1;
                                    } else {
                                        updateGround();
                                    }
                                }
                                break handled;
                            // Only enables jumping.
                            case 85:
                                canJump = true;
                                break handled;
                            // 86 leads to 87 and 88 leads to 1 when their animations end.
                            case 86:
                            case 88:
                                if (isAtFrameEnd()) {
                                    if (state == 86) {
                                        setState(87);
                                    } else {
                                        setState(1);
                                    }
                                }
                                break handled;
                            // Held only while the partner's bounds overlap Game.player's;
                            // otherwise the partner is dropped and the actor falls. On a kind-4
                            // partner in state 114, state 94 reads facing from 0x0002/0x0008, arms
                            // exitOn with 0x4004, enters 24 on any of these three, and falls on
                            // 0x8100.
                            case 94:
                            case 96:
                            case 97:
                                if (partner != null && (partner == null || overlaps(Game.player.bounds, partner.bounds))) {
                                    if (state == 94 && partner.kind == 4 && partner.state == 114) {
                                        velY = 0;
                                        velX = 0;
                                        if (Game.isKeyPressed(0x0002)) {
                                            facingLeft = true;
                                        }
                                        if (Game.isKeyPressed(0x0008)) {
                                            facingLeft = false;
                                        }
                                        if (Game.isKeyPressed(0x4004)) {
                                            exitOn = true;
                                        }
                                        if (Game.isKeyPressed(0x4004) || Game.isKeyPressed(0x0002) || Game.isKeyPressed(0x0008)) {
                                            setState(24);
                                        }
                                        if (Game.isKeyPressed(0x8100)) {
                                            startFall(0);
                                        }
                                    }
                                    break handled;
                                }
                                partner = null;
                                startFall(0);
                                break handled;
                            // At frame end the actor turns, pushes off at 1664, rises at -2176
                            // unless centerTile is 20 (then 0), aligns into 40, sets the partner
                            // to 21 and stops riding it.
                            case 95:
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;
                                if (partner == null) {
                                    startFall(0);
                                }
                                if (isAtFrameEnd()) {
                                    facingLeft = !facingLeft;
                                    velX = (facingLeft ? -1664 : 1664);
                                    velY = (centerTile == 20 ? 0 : -2176);
                                    applyAlign(40, 36);
                                    partner.setState(21);
                                    setRiding(null);
                                }
                                break handled;
                            // 107 returns to 102, and 108 steps 15 forward before falling in 47.
                            case 107:
                                if (isAtFrameEnd()) {
                                    setState(102);
                                }
                                break handled;
                            case 108:
                                if (isAtFrameEnd()) {
                                    posX += (facingLeft ? -15 : 15);
                                    setState(47);
                                }
                                break handled;
                            // 109 and 110 loop: 0x10020 starts 110, whose end returns to 109, with
                            // vertical motion held at zero.
                            case 109:
                                velY = 0;
                                if (Game.isKeyPressed(0x10020)) {
                                    setState(110);
                                }
                                break handled;
                            case 110:
                                velY = 0;
                                if (isAtFrameEnd()) {
                                    setState(109);
                                }
                                break handled;
                            // 111 freezes and then hands over to 112, which moves at 640 and at
                            // its end shifts 22 forward and 36 down before entering 47.
                            case 111:
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;
                                if (isAtFrameEnd()) {
                                    setState(112);
                                }
                                break handled;
                            case 112:
                                velX = (facingLeft ? -640 : 640);
                                velY = 0;
                                accelY = 0;
                                accelX = 0;
                                if (isAtFrameEnd()) {
                                    posX += (facingLeft ? -22 : 22);
                                    posY += 36;
                                    setState(47);
                                }
                                break handled;
                            // Waits until Game.exitActor carries flag 0x80. The actor then settles
                            // through updateGround, either via tryAction(0) when comboIndex is 1
                            // and ammo2 is used up, or via state 0 with input cleared.
                            case 114:
                                if ((Game.exitActor.flags & 0x80) != 0) {
                                    if (comboIndex == 1 && ammo2 <= 0) {
                                        tryAction(0);
                                        updateGround();
                                    } else {
                                        setState(0);
                                        updateGround();
                                        Game.clearInput();
                                    }
                                }
                                break handled;
                            // Aiming: each tick calls updateAiming until 0x3050 is held, which
                            // returns to 0.
                            case 115:
                                if (Game.isKeyHeld(0x3050)) {
                                    setState(0);
                                    updateGround();
                                    break handled;
                                }
                                updateAiming();
                                break handled;
                            // Returns to 114 on any even frame.
                            case 116:
                                if (frame % 2 == 0) {
                                    setState(114);
                                }
                                break handled;
                            // Timeline over frameCount. While it is at or below 22 (other than
                            // exactly 22), an effect is emitted at each animation end. At 22 the
                            // child is released. Past 30 the lock and child are released,
                            // pausedFlag and frozen are set, and the actor falls. It also shifts
                            // 10 units to whichever side has no tile 20 two and three columns out
                            // on the row above, trying left first.
                            case 117:
                                if (++frameCount > 30) {
                                    actionLocked = false;
                                    releaseChild();
                                    pausedFlag = true;
                                    frameCount = 0;
                                    frozen = true;
                                    startFall(0);
                                    if (Game.tileAt(posX / 10 - 2, posY / 10 - 1) != 20 && Game.tileAt(posX / 10 - 3, posY / 10 - 1) != 20) {
                                        posX -= 10;
                                        facingLeft = false;
                                    } else if (Game.tileAt(posX / 10 + 2, posY / 10 - 1) != 20
                                            && Game.tileAt(posX / 10 + 3, posY / 10 - 1) != 20) {
                                        posX += 10;
                                        facingLeft = true;
                                    }
                                } else if (frameCount == 22) {
                                    releaseChild();
                                } else if (frameCount <= 22 && isAtFrameEnd()) {
                                    emitEffect(8, posX, bounds[1] - 20);
                                }
                                velY = 0;
                                velX = 0;
                                if (isAtFrameEnd()) {
                                    flags |= 0x40;
                                }
                                break handled;
                            // At frame end the lock is cleared. With debugOn set the actor enters
                            // 25 once; otherwise it falls.
                            case 118:
                                velY = 0;
                                if (isAtFrameEnd()) {
                                    actionLocked = false;
                                    Game.clearInput();
                                    if (debugOn) {
                                        setState(25);
                                        debugOn = false;
                                    } else {
                                        startFall(0);
                                    }
                                }
                                break handled;
                            // Like 95 without a partner: at frame end it turns and pushes off at
                            // 1664. If centerTile is 20 the vertical speed is 0, so it falls
                            // instead of aligning into 40.
                            case 120:
                            case 148:
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;
                                if (isAtFrameEnd()) {
                                    facingLeft = !facingLeft;
                                    velX = (facingLeft ? -1664 : 1664);
                                    velY = (centerTile == 20 ? 0 : -2176);
                                    if (velY == 0) {
                                        startFall(0);
                                    } else {
                                        applyAlign(40, 36);
                                    }
                                }
                                break handled;
                            // 124 adds gravity and then shares the hook code. Without a carried
                            // target all of them abort into a fall, reset comboIndex and return,
                            // skipping post-processing.
                            case 124:
                                accelY = 768;
                                // falls through
                            case 122:
                            case 123:
                            case 156:
                                if (carried == null) {
                                    velX = 0;
                                    startFall(0);
                                    comboIndex = 0;
                                    return;
                                }
                                // State 156 without a partner just waits, stopping vertical motion
                                // while ammo is 20.
                                if (state == 156 && partner == null) {
                                    if (ammo == 20) {
                                        accelY = 0;
                                        velY = 0;
                                    }
                                    break handled;
                                }
                                // 124 pulls every tick; the others pull once, when their animation
                                // ends.
                                if (state == 124) {
                                    pullToHook();
                                    break handled;
                                }
                                if (isAtFrameEnd()) {
                                    flags |= 0x40;
                                    pullToHook();
                                }
                                break handled;
                            // Clears the active NPC and ends the carry every tick.
                            case 125:
                            case 126:
                                activeNpc = null;
                                endCarry();
                                break handled;
                            // On entry the velocity points at the partner's position extrapolated
                            // nine steps ahead, reached over eight steps. For example fixedX 2560,
                            // partner.fixedX 5120, partner.velX 256 gives (5120 + 2304 - 2560) / 8
                            // = 608. At frame end the actor leaps off in 131 at 2304 and -2560.
                            case 130:
                                if (frame == 1 && cooldown == 0) {
                                    if (partner.child != null) {
                                        partner.releaseChild();
                                    }
                                    velX = (partner.fixedX + partner.velX * 9 - fixedX) / 8;
                                    velY = (partner.fixedY + partner.velY * 9 - fixedY) / 8;
                                }
                                if (isAtFrameEnd()) {
                                    activeNpc = null;
                                    setRiding(null);
                                    setState(131);
                                    velX = (facingLeft ? -2304 : 2304);
                                    velY = -2560;
                                }
                                break handled;
                            // 134 and 135 freeze; like 136, they only set flag 0x40 at frame end.
                            // 134 and 135 also bypass the hazard test below.
                            case 134:
                            case 135:
                                velY = 0;
                                velX = 0;
                                if (isAtFrameEnd()) {
                                    flags |= 0x40;
                                }
                                break handled;
                            case 136:
                                if (isAtFrameEnd()) {
                                    flags |= 0x40;
                                }
                                break handled;
                            // Frozen. At frame end the partner's action is set one below this
                            // actor's, and the state moves to 144.
                            case 143:
                                velY = 0;
                                velX = 0;
                                if (isAtFrameEnd()) {
                                    if (partner != null) {
                                        partner.action = action - 1;
                                    }
                                    setState(144);
                                }
                                break handled;
                            // action is forced to 99 every tick; 0x8100 leads to 150, which ends
                            // in 0.
                            case 149:
                                action = 99;
                                if (Game.isKeyHeld(0x8100)) {
                                    setState(150);
                                }
                                break handled;
                            case 150:
                                if (isAtFrameEnd()) {
                                    setState(0);
                                }
                                break handled;
                            // Standing again (canFire) settles through updateGround. Otherwise,
                            // while timer counts down (18 ticks after 152 sets it) and ammo stays
                            // 3: the direction keys move into 152, and up or toward presses launch
                            // through 20. Once the timer is exhausted, or ammo changes, the actor
                            // falls and drops 11 units.
                            case 151:
                                if (canFire) {
                                    updateGround();
                                    break handled;
                                }
                                if (timer-- > 0 && ammo == 3) {
                                    if (Game.isKeyHeld(0x1010)) {
                                        facingLeft = true;
                                        setState(152);
                                        break handled;
                                    }
                                    if (Game.isKeyHeld(0x2040)) {
                                        facingLeft = false;
                                        setState(152);
                                        break handled;
                                    }
                                    if (!Game.isKeyPressed(0x4004) && (!facingLeft || !Game.isKeyPressed(0x0002))
                                            && (facingLeft || !Game.isKeyPressed(0x0008))) {
                                        break handled;
                                    }
                                    setState(20);
                                    break handled;
                                }
                                startFall(0);
                                posY += 11;
                                break handled;
                            // Moves at 1280. Leftward motion stops when keyRightHeld is 12 or more
                            // and rightward motion when keyLeftHeld is; the post-processing still
                            // acts on these states. Leaving ammo 3 starts a fall. At frame end,
                            // with no jump press, it rests in 151 with timer 18.
                            case 152:
                                velX = (facingLeft ? -1280 : 1280);
                                if (keyRightHeld >= 12 && velX < 0) {
                                    velX = 0;
                                }
                                if (keyLeftHeld >= 12 && velX > 0) {
                                    velX = 0;
                                }
                                if (canFire) {
                                    updateGround();
                                    break handled;
                                }
                                if (ammo != 3) {
                                    startFall(0);
                                    break handled;
                                }
                                if (!Game.isKeyPressed(0x4004) && (!facingLeft || !Game.isKeyPressed(0x0002))
                                        && (facingLeft || !Game.isKeyPressed(0x0008))) {
                                    if (Game.isKeyHeld(0x1010)) {
                                        facingLeft = true;
                                        setState(152);
                                    } else if (Game.isKeyHeld(0x2040)) {
                                        facingLeft = false;
                                        setState(152);
                                    }
                                    if (isAtFrameEnd()) {
                                        accelY = 0;
                                        accelX = 0;
                                        velY = 0;
                                        velX = 0;
                                        timer = 18;
                                        setState(151);
                                    }
                                    break handled;
                                }
                                setState(20);
                                break handled;
                            // 157 freezes first; all three settle through updateGround at frame
                            // end.
                            case 157:
                                accelY = 0;
                                accelX = 0;
                                velY = 0;
                                velX = 0;
                                // falls through
                            case 158:
                            case 159:
                                if (isAtFrameEnd()) {
                                    updateGround();
                                }
                                break handled;
                            // Climb-up finish: the lift is (state - 163 + 1) * 10, so 163 rises
                            // 10, 164 rises 20 and 165 rises 30. With a hunter the actor goes to
                            // just below its top instead. It then moves half its own width forward
                            // and aligns into 0.
                            case 163:
                            case 164:
                            case 165:
                                if (isAtFrameEnd()) {
                                    if (hunter == null) {
                                        posY -= (state - 163 + 1) * 10;
                                    } else {
                                        posY = hunter.bounds[1] + 1;
                                    }
                                    posX += !facingLeft ? (bounds[2] - bounds[0]) / 2 : -(bounds[2] - bounds[0]) / 2;
                                    applyAlign(0, 9);
                                }
                                break handled;
                            // 185 hands over to 186, which accelerates up at -384 and sideways at
                            // 1024. The sign comes from flags being zero or not, and the state
                            // ends in 47. 187 hands over to 188, which stops horizontal motion and
                            // ends in 0.
                            case 185:
                                if (isAtFrameEnd()) {
                                    setState(186);
                                }
                                break handled;
                            case 186:
                                velY = -512;
                                accelY = -384;
                                accelX = flags == 0 ? -1024 : 1024;
                                velX = flags == 0 ? -512 : 512;
                                if (isAtFrameEnd()) {
                                    setState(47);
                                }
                                break handled;
                            case 187:
                                if (isAtFrameEnd()) {
                                    setState(188);
                                }
                                break handled;
                            case 188:
                                velX = 0;
                                accelX = 0;
                                if (isAtFrameEnd()) {
                                    setState(0);
                                }
                                break handled;
                            // Releases the child every tick and rests in 209 at frame end.
                            case 193:
                                releaseChild();
                                if (isAtFrameEnd()) {
                                    velX = 0;
                                    velY = 0;
                                    setState(209);
                                }
                                break handled;
                            // Moving along tile 7: if the next column in the facing direction is
                            // not tile 7, motion stops in 209. 0x4004 goes to 59. 0x8100 drops
                            // below by the actor's height and falls. The direction keys keep
                            // moving at 512.
                            case 208:
                                if (facingLeft && Game.tileAt(posX / 10 - 1, posY / 10) != 7
                                        || !facingLeft && Game.tileAt(posX / 10 + 1, posY / 10) != 7) {
                                    velX = 0;
                                    setState(209);
                                    break handled;
                                }
                                if (Game.isKeyPressed(0x4004)) {
                                    setState(59);
                                    break handled;
                                }
                                if (Game.isKeyPressed(0x8100)) {
                                    posY += bounds[3] - bounds[1];
                                    startFall(0);
                                    break handled;
                                }
                                if (Game.isKeyHeld(0x1010)) {
                                    facingLeft = true;
                                    velX = -512;
                                    break handled;
                                }
                                if (Game.isKeyHeld(0x2040)) {
                                    facingLeft = false;
                                    velX = 512;
                                    break handled;
                                }
                                if (isAtFrameEnd()) {
                                    setState(209);
                                    velX = 0;
                                }
                                break handled;
                            // At frame end the same inputs choose 59, a drop or 208. A direction
                            // key facing a column without tile 7 cancels the move back into 209.
                            case 209:
                                if (isAtFrameEnd()) {
                                    flags |= 0x40;
                                    if (Game.isKeyPressed(0x4004)) {
                                        setState(59);
                                    } else if (Game.isKeyPressed(0x8100)) {
                                        posY += bounds[3] - bounds[1];
                                        startFall(0);
                                    } else if (Game.isKeyHeld(0x1010)) {
                                        facingLeft = true;
                                        setState(208);
                                        velX = -512;
                                    } else if (Game.isKeyHeld(0x2040)) {
                                        facingLeft = false;
                                        setState(208);
                                        velX = 512;
                                    }
                                    if ((Game.isKeyHeld(0x1010) || Game.isKeyHeld(0x2040))
                                            && (facingLeft && Game.tileAt(posX / 10 - 1, posY / 10) != 7
                                            || !facingLeft && Game.tileAt(posX / 10 + 1, posY / 10) != 7)) {
                                        velX = 0;
                                        setState(209);
                                    }
                                }
                                break handled;
                            // Moves toward scratch's target. Within 8 units on both axes it snaps
                            // there, falls in 47 at 512, clears the target and releases carried.
                            // Within 8 on x alone it snaps x, stops horizontally and skips the y
                            // test this tick; within 8 on y it snaps y.
                            case 230: {
                                if (carried == null) {
                                    velX = 0;
                                    startFall(0);
                                    comboIndex = 0;
                                    return;
                                }
                                int targetX = scratch[0];
                                int targetY = scratch[1];
                                if (Math.abs(posX - targetX) <= 8 && Math.abs(posY - targetY) <= 8) {
                                    posX = targetX;
                                    posY = targetY;
                                    velX = 0;
                                    velY = 512;
                                    setState(47);
                                    scratch[0] = 0;
                                    scratch[1] = 0;
                                    if (carried != null && carried.child != null) {
                                        carried.releaseChild();
                                    }
                                    carried = null;
                                    break handled;
                                }
                                if (Math.abs(posX - targetX) <= 8) {
                                    posX = targetX;
                                    velX = 0;
                                    break handled;
                                }
                                if (Math.abs(posY - targetY) <= 8) {
                                    posY = targetY;
                                    velY = 0;
                                }
                                break handled;
                            }
                            // 133 turns and shifts 10 units toward its new facing at frame end.
                            // Any other state here settles through updateGround at frame end and
                            // falls if that fails, except 174.
                            default:
                                if (state == 133 && isAtFrameEnd()) {
                                    facingLeft = !facingLeft;
                                    posX += (facingLeft ? 10 : -10);
                                }
                                if (isAtFrameEnd() && !updateGround() && state != 174) {
                                    startFall(0);
                                }
                                break handled;
                        }
                        // turning on the spot
                        if (Game.isKeyHeld(0x305A)) {
                            velY = 0;
                            if ((!facingLeft && Game.isKeyHeld(0x1012)) || (facingLeft && Game.isKeyHeld(0x2048))) {
                                setState(52);
                                break handled;
                            }
                            setState(48);
                            break handled;
                        }
                        if (Game.isKeyHeld(0x8100)) {
                            if (canFire) {
                                applyAlign(0, 8193);
                                facingLeft = !facingLeft;
                                velY = 0;
                                Game.clearInput();
                                break handled;
                            }
                            startFall(1280);
                            break handled;
                        }
                        if (Game.isKeyPressed(0x10020)) {
                            setState(79);
                            velY = 0;
                            break handled;
                        }
                        setState(50);
                        velY = 0;
                        break handled;
                    }
                    // jumping and flying
                    if (gameOver) {
                        setState(0);
                        break handled;
                    }
                    canTurn = true;
                    slideOn = true;
                    rollOn = true;
                    if (comboIndex == 2) {
                        canGuard = true;
                    }
                    accelY = 768;
                    // State 22 is skipped because state 71 has set its speeds. Horizontal speed:
                    // 27 moves back at 576, 18 at 2432, 40 at 1664, 26 at 0, others at 1152.
                    // Vertical: 132 at -2944, 40 at -2176, 18 at -3584, others at -2560.
                    if (frame == 1 && cooldown == 0 && state != 22) {
                        if (state == 27) {
                            velX = (facingLeft ? 576 : -576);
                        } else if (state == 18) {
                            velX = (facingLeft ? -2432 : 2432);
                        } else if (state == 40) {
                            velX = (facingLeft ? -1664 : 1664);
                        } else {
                            velX = (state == 26) ? 0 : (facingLeft ? -1152 : 1152);
                        }
                        velY = (state == 132) ? -2944 : ((state == 40) ? -2176 : ((state == 18) ? -3584 : -2560));
                        // Jumping off a kind-4 partner in state 114 from 24 gives a stronger jump
                        // (1536/-2944) and detaches the partner. An armed exitOn makes it vertical
                        // at -3328.
                        if (partner != null && state == 24 && partner.kind == 4 && partner.state == 114) {
                            velX = (facingLeft ? -1536 : 1536);
                            velY = -2944;
                            partner = null;
                            if (exitOn) {
                                velX = 0;
                                velY = -3328;
                                exitOn = false;
                            }
                        }
                    }
                    // Same wall grab as in the falling states, reachable only where crouchOn was
                    // set. Without a grab, these four states keep 512 of horizontal speed; a zero
                    // velX becomes -512.
                    if (isLandingSide()) {
                        if (crouchOn
                                && lastState != 144
                                && wallGrab != 0
                                && !pushedRight
                                && (!facingLeft ? keyLeftHeld == 20 : keyRightHeld == 20)) {
                            wallGrab = 0;
                            accelY = 0;
                            accelX = 0;
                            velY = 0;
                            velX = 0;
                            if (facingLeft) {
                                posX = (bounds[0] / 10) * 10 + 1;
                            } else {
                                posX = (bounds[2] / 10) * 10 + 10 - 1;
                            }
                            spawn(7, 6, 23, 0xC9);
                            spawned.facingLeft = facingLeft;
                            spawned.fixedX = posX << 8;
                            spawned.fixedY = posY << 8;
                            spawned.posX = posX;
                            spawned.posY = posY;
                            spawned.velX = spawned.velY = spawned.accelX = spawned.accelY = 0;
                            spawned.updateBounds();
                            Game.addActor(spawned);
                            setState(148);
                            break handled;
                        }
                        if (state == 24 || state == 27 || state == 18 || state == 22) {
                            velX = velX > 0 ? 512 : -512;
                        }
                    }
                    // Rising into a tile of 20 or more ends the rise.
                    if (centerTile >= 20 && velY < 0) {
                        startFall(0);
                    }
                    if (state == 131) {
                        Game.clearInput();
                    }
                    if (state == 131) {
                        slideOn = false;
                    }
                    // While descending, ammo or rightEdge of 12 or more lands the actor.
                    if (velY > 0 && ((ammo >= 12 && bottomTile >= 12 && bottomTile != 23) || ammo >= 12 || rightEdge >= 12)) {
                        placeOnGround(false);
                    }
                    // At animation end, 18 aligns into 19 and all others into 47, and surface
                    // movement is re-run for the new state.
                    if (isAtFrameEnd()) {
                        if (state == 18) {
                            applyAlign(19, 36);
                        } else {
                            applyAlign(47, 36);
                        }
                        moveWithSurface(true);
                    }
                    break handled;
                }
                // Head check for idle-like states: the row at the actor's top (posY minus its
                // height, e.g. posY 80 and height 30 give row 5) holds tile 20, and the row just
                // above posY's row (7 here) does not; the state then becomes 86.
                if (Game.tileAt(posX / 10, (posY - (bounds[3] - bounds[1])) / 10) == 20 && Game.tileAt(posX / 10, posY / 10 - 1) != 20) {
                    setState(86);
                    break handled;
                }
            }
            // standing on ground
            if (state == 87 && gameOver) {
                setState(0);
            }
            if (state == 87) {
                velX = 0;
            }
            // Holding 0x8100 tries a door first. If that fails and updateGround also fails, the
            // child is dropped, jumping is disabled and the actor falls unless the game is over.
            if (Game.isKeyHeld(0x8100) && tryDoor()) {
                child = null;
            } else if (!updateGround()) {
                child = null;
                canJump = false;
                if (!gameOver) {
                    startFall(0);
                }
            }
        }
        // A child in state 20 is dropped except while in states 117 or 12.
        if (state != 117 && state != 12 && child != null && child.state == 20) {
            child = null;
        }
        // Post-processing runs while ammo and centerTile differ from 2 and touchesHazard() is
        // false, or always in 134/135; otherwise control reaches the final lines.
        if (ammo != 2 && centerTile != 2 && !touchesHazard() || state == 134 || state == 135) {
            // Tile 6 under the centre or as ammo spawns kind 18 at this actor every tick.
            if (centerTile == 6 || ammo == 6) {
                spawnAt(18, 0, 0, this);
            }
            // Bit 8 suppresses guarding for one tick and is consumed; a zero value becomes 1.
            if ((attributes & 8) != 0) {
                canGuard = false;
                attributes &= ~8;
            } else if (attributes == 0) {
                attributes = 1;
            }
            // Bit 4 skips the whole action block for one tick and is consumed.
            if ((attributes & 4) != 0) {
                attributes &= ~4;
            } else if (canGuard) {
                // With capFlags bit 2, a carried target that finished its animation is released.
                // Then, in water, tryAction(0) runs; out of water the hook fires from the actor's
                // centre.
                if ((capFlags & 2) != 0) {
                    if (carried != null && carried.isAtFrameEnd()) {
                        carried.releaseChild();
                        carried = null;
                    }
                    if (attributes < 2) {
                        tryAction(0);
                    } else {
                        // Each sum is shifted left 7, which equals the midpoint shifted left 8:
                        // bounds 40 and 60 give 12800, i.e. 50 in fixed units.
                        fireHook(bounds[0] + bounds[2] << 7, bounds[1] + bounds[3] << 7);
                        if (carried != null) {
                            if (carried.child == null) {
                                // The carried target gets a kind-13 child once, which is kept at
                                // its bounds centre every tick. The hook is released when the
                                // target lies on the facing side and its wall value on that side
                                // is negative.
                                carried.attachChild(13, 12, 8, carried.action + 1);
                                carried.child.facingLeft = false;
                            }
                            carried.child.posX = (carried.bounds[0] + carried.bounds[2]) / 2;
                            carried.child.posY = (carried.bounds[1] + carried.bounds[3]) / 2;
                            if (carried.posX < posX && carried.wallGrab < 0 && facingLeft
                                    || carried.posX > posX && carried.wallGrabSide < 0 && !facingLeft) {
                                carried.releaseChild();
                                carried = null;
                            }
                        }
                    }
                }
                // Key 1, or 0x10020 while standing, triggers actions on Game.player, except when
                // riding a kind-8 partner in state 3.
                if ((Game.isKeyPressed(1) || Game.isKeyPressed(0x10020) && canFire)
                        && (partner == null || partner.kind != 8 || partner.state != 3)) {
                    if (Game.isKeyPressed(1)) {
                        Game.player.tryAction(2);
                    }
                    if (Game.isKeyPressed(0x10020)) {
                        Game.player.tryAction(0);
                    }
                    // comboIndex 0 freezes the actor and enters 93 from 87, 34 or 93, and enters
                    // 74 otherwise.
                    if (comboIndex == 0 && Game.isKeyPressed(0x10020)) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        setState(state != 87 && state != 34 && state != 93 ? 74 : 93);
                    } else if (comboIndex != 8 && (comboIndex != 1 || ammo2 <= 0) || state == 115 || !Game.isKeyPressed(0x10020)) {
                        // comboIndex 2 with key 1: an attached hook starts the pull (122 standing,
                        // 124 airborne); otherwise the hook is released and the actor falls with
                        // comboIndex reset. cameraX is set to 8 in both cases.
                        if (comboIndex == 2 && Game.isKeyPressed(1)) {
                            if (carried != null) {
                                if (carried.isHookAttached()) {
                                    if (canFire) {
                                        velX = 0;
                                        velY = 0;
                                        accelY = 0;
                                        setState(122);
                                    } else {
                                        setState(124);
                                    }
                                } else {
                                    carried.releaseChild();
                                    carried = null;
                                    velX = 0;
                                    startFall(0);
                                    comboIndex = 0;
                                }
                            }
                            cameraX = 8;
                        }
                    } else {
                        // Reached for comboIndex 8, or 1 with ammo2 above 0, outside state 115
                        // with 0x10020 pressed. The actor freezes and aims from 90 degrees with
                        // frame 3.
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        setState(115);
                        Game.clearInput();
                        aimAngle = 90;
                        frame = (aimAngle - 30 + 10) / 20;
                        updateBounds();
                        updateAiming();
                    }
                }
            }
            // Tiles 7 and 9 at the centre block jumping this tick.
            if (centerTile == 7 || centerTile == 9) {
                canJump = false;
            }
            if (canJump) {
                // The jump key starts 26 near a kind-16 NPC when standing or hunted. Otherwise the
                // tile above the head centre must be 12 or less and a jump-type key pressed. The
                // launch is 4 in water, 18 from 16/17, 23 from 87/34/36, and for other states 24
                // when airborne or 23 when standing. Input is cleared either way.
                if (Game.isKeyPressed(0x400E)) {
                    if (activeNpc != null && activeNpc.kind == 16 && Game.isKeyPressed(0x4004) && (canFire || hunter != null)) {
                        setState(26);
                        velY = 0;
                    } else if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 10, bounds[1] / 10 - 1) <= 12
                            && (Game.isKeyPressed(0x4004) || facingLeft && Game.isKeyPressed(0x0002)
                            || !facingLeft && Game.isKeyPressed(0x0008))) {
                        velY = 0;
                        if (Game.waterDepth > 0) {
                            setState(4);
                        } else if (state != 16 && state != 17) {
                            if (state != 87 && state != 36 && state != 34) {
                                if (!canFire && hunter == null) {
                                    setState(24);
                                } else {
                                    setState(23);
                                }
                            } else if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 10, bounds[1] / 10 - 1) <= 12) {
                                setState(23);
                            }
                        } else {
                            setState(18);
                            Game.clearInput();
                        }
                    }
                    Game.clearInput();
                } else if ((facingLeft && Game.isKeyTapped(0x2040) || !facingLeft && Game.isKeyTapped(0x1010)) && Game.waterDepth > 0) {
                    // In water, tapping the direction opposite to facing starts 27 from rest.
                    setState(27);
                    velX = 0;
                    velY = 0;
                }
            }
            // Pressing 0x8100 on ammo 7 while in 87 or 86 enters 193.
            if (ammo == 7 && (state == 87 || state == 86) && Game.isKeyPressed(0x8100)) {
                setState(193);
            }
            // Ammo 10 forces 57 with align 137. A ladder or edge grab is tried when the tile-9
            // condition fails, i.e. unless centre or left is 9 and bottom is 9. When that
            // condition holds, up or state 47 enters 57 with align 40.
            if (canTurn) {
                if (ammo == 10) {
                    applyAlign(57, 137);
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                } else if (centerTile != 9 && leftTile != 9 || bottomTile != 9) {
                    if (slideOn && (tryLadder() || tryEdgeGrab())) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                    }
                } else if (Game.isKeyPressed(0x4004) || state == 47) {
                    applyAlign(57, 40);
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                }
            }
            // jumpOn is set only by state 65; there 0x8100 drops at 1280 and releases a kind-12
            // child.
            if (jumpOn && Game.isKeyPressed(0x8100)) {
                startFall(1280);
                if (child != null && child.kind == 12) {
                    releaseChild();
                }
            }
            // In crouch-capable states, up or toward-facing keys arm wallGrab, which the grab
            // branches consume when a side is touched.
            if (crouchOn && (Game.isKeyHeld(0x4004) || Game.isKeyPressed(0x4004)
                    || facingLeft && (Game.isKeyHeld(0x2048) || Game.isKeyPressed(0x2048))
                    || !facingLeft && (Game.isKeyHeld(0x1012) || Game.isKeyPressed(0x1012)))) {
                wallGrab = 1;
                Game.clearInput();
            }
            // Rolling onto tile 5 enters 42, freezes motion and pins posY to the row middle as
            // states 41/42 require.
            if (rollOn && centerTile == 5) {
                setState(42);
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                posY = (bounds[1] / 10) * 10 + 5;
            }
            // Ammo 12, 13 or 24 to 27 always resets motion. Ammo 14 to 17 resets only with 0x8100
            // pressed. States 29, 23 and 24 are exempt.
            if ((ammo == 13 || ammo == 12 || ammo == 24 || ammo == 25 || ammo == 26 || ammo == 27
                    || ammo >= 14 && ammo <= 17 && Game.isKeyPressed(0x8100)) && state != 29 && state != 23 && state != 24) {
                resetMotion();
            }
            // With bombState active, 0x10020 starts 185 (rising, returning at once) or 187
            // (horizontal push whose sign follows flags).
            if (bombState >= 0 && Game.isKeyPressed(0x10020)) {
                if (bombState == 0) {
                    setState(185);
                    accelX = 0;
                    velX = 0;
                    velY = -512;
                    accelY = -384;
                    return;
                }
                setState(187);
                accelY = 0;
                velY = 0;
                velX = flags == 0 ? 1664 : -1664;
                accelX = flags == 0 ? 1024 : -1024;
            }
            return;
        }
        // Reached only when the hazard test above fails: motion stops vertically and the actor
        // enters state 54.
        velY = 0;
        accelY = 0;
        setState(54);
    }

}
