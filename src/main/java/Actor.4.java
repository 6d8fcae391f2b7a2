/*
 * Runs the per-frame life of one game object: its fixed-point motion, its hit boxes and a state
 * machine picked by kind. update2 first moves the actor, then runs the behaviour for its kind,
 * then refreshes bounds when dirty and copies facingLeft into flags. Kinds 5, 7, 9, 18 and 19 run
 * inline; the other kinds go to their own methods. The behaviours share state through Game.player,
 * Game.inputLock, Game.cameraX and the static fields here, so one actor's update can move, lock or
 * hurt the player and change what other actors see later in the same frame. Velocities set during
 * behaviour code only take effect on the next call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one object in the world; the static fields below are shared by every actor and
 * by Game.
 */
public final class Actor implements GameTables {
    /**
     * Horizontal position scaled by 256; posX is its integer part after each integration, so
     * fixedX 2688 gives posX 10 with half a unit left over.
     */
    public int fixedX;
    private int fixedY;
    /**
     * Bit 0 always mirrors facingLeft after update2. The kind-9 code sets bit 0x10 while
     * attributes is non-zero and clears it when it is zero, guard state 4 also sets it, terminal
     * states 11 (guard) and 5 (hopper) set 0x40, and kind-9 states 0, 17 and 67 set 0x80 when
     * their animation ends.
     */
    public int flags;
    /**
     * Starts at -1; the kind-9 code compares it with 8, 85 and 86 to react to the state the enemy
     * came from.
     */
    private int lastState = -1;
    /**
     * Starts at -1. The meaning of each value depends on kind, so the same number leads to
     * different code in each branch of update2.
     */
    public int state = -1;
    /**
     * Animation frame index; kind-9 states 11, 15, 13 and 14 only act once it reaches 3.
     */
    public int frame;
    /**
     * Hit box laid out as {left, top, right, bottom} in world units: entries 0 and 2 are divided
     * by 10 for tile columns, entries 1 and 3 for tile rows, and (left + right) >> 1 gives the
     * horizontal centre.
     */
    public int[] bounds;
    /**
     * Same layout as bounds. A box whose left equals its right has no width, and the checks below
     * treat that as no active attack.
     */
    public int[] attackBounds;
    public int[] altBounds;
    /**
     * When true, update2 recomputes bounds after the behaviour code has moved the actor.
     */
    private boolean dirty;
    public Animation sprite;
    /**
     * Actor created by or attached to this one. Many states clear it or call releaseChild when
     * their animation ends, and the kind-9 code clears it on the frame after leaving state 8.
     */
    public Actor child;
    /**
     * Linked actor, looked up from linkId through Game.findActor the first time state 33 or 39
     * needs it.
     */
    public Actor partner;
    /**
     * Velocity per frame in the same 1/256 units as fixedX: 1024 moves 4 units, 512 moves 2 and
     * 384 moves 1.5.
     */
    public int velX;
    private int velY;
    /**
     * Acceleration in 1/256 units per frame squared; update2 uses it once and then zeroes it.
     */
    private int accelX;
    private int accelY;
    /**
     * Integer position. Code outside the physics may write it directly, and update2 folds such
     * writes back into fixedX before it integrates.
     */
    public int posX;
    public int posY;
    public int cooldown2 = 10;
    /**
     * Copied into bit 0 of flags at the end of every update2.
     */
    public boolean facingLeft;
    public int animFrame;
    /**
     * Selects the branch in update2. Kinds with no case (14, 20, 23 and any other) still get
     * physics, the bounds refresh and the facing bit.
     */
    public int kind;
    public int action;
    /**
     * For kind-9 enemies, zero or non-zero selects which player reaction runs after the state
     * switch and whether bit 0x10 is cleared or set. The player's own value is read too: at 1 or
     * below it lets enemies release Game.inputLock, and above 2 it enables the applyAction(32)
     * check.
     */
    public int attributes;
    /**
     * Recomputed every frame by chooseAttackMode for kind-9 enemies. Value 6 enables the grab from
     * above in states 2 and 3, and value 0 changes how state 32 exits.
     */
    private int contactType;
    /**
     * Counter. Enemy contact sets the player's value to 3, an enemy's is cleared when it is forced
     * into state 23 or 5, and hopper landings and kind-9 state 41 branch on whether it is above
     * zero.
     */
    public int dirty2;
    /**
     * Set the first frame a kind-9 enemy is in state 3 and never cleared here, so from then on the
     * patrol turning logic runs in state 2 as well.
     */
    private boolean stalking = false;
    /**
     * General countdown, reloaded by many states (20, 15, 30, 10) and tested with post-decrement,
     * so a value n lasts n + 1 or n + 2 frames depending on whether the test is < 0 or <= 0.
     */
    public int timer;
    private int counter2;
    /**
     * Left patrol limit for kind 9. States 2 and 3 read it in tiles relative to anchorX, while
     * states 85 and 86 compare it directly with posX.
     */
    private int airTimer;
    /**
     * Right patrol limit, read the same two ways as airTimer.
     */
    public int rangeMax;
    public int variant;
    /**
     * Patrol origin for kind-9 states 2 and 3. States 35, 11 and 12 also use it as a countdown.
     */
    public int anchorX;
    /**
     * For kind 5, -1 makes a touch trigger event 15 and any other value is the item id passed to
     * Game.itemFor. For kind 9, only zero allows the grab in states 2 and 3.
     */
    private int repeatCount;
    /**
     * Id passed to Game.findActor. States 2 and 3 only look it up when it is positive, and states
     * 33 and 39 skip it at -1.
     */
    private int linkId;
    /**
     * Selects the player state (134 or 135) and the enemy state (13 or 14) for the launch in
     * states 11 and 15.
     */
    private int extra;
    /**
     * Index 1 must be positive for a kind-5 state-4 pickup with repeatCount -1 to trigger event
     * 15.
     */
    public static int[] counters;
    /**
     * Non-null is one of the conditions that let a kind-5 state-8 pickup be collected.
     */
    public static Actor hunter;
    /**
     * Guard state 4 reads this right after calling spawn and uses it to set up and register the
     * new actor.
     */
    public static Actor spawned;
    /**
     * Set to the kind-9 enemy in state 6. It is cleared when an enemy enters state 30 or finishes
     * a reset.
     */
    public static Actor activeNpc;
    /**
     * Compared with 20 in kind-9 states 13 and 14, where it shifts the enemy and the player one
     * tile (10 units) right; keyLeftHeld does the same to the left.
     */
    private static int keyRightHeld;
    private static int keyLeftHeld;
    /**
     * One of the conditions that let a kind-5 state-8 pickup be collected.
     */
    public static boolean canFire;
    public static final int[] dirTable = {0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, -1, -1, 48, 50, -1, -1, -1, -1};
    public static Graphics graphics;
    /**
     * Must be 0 for a kind-9 enemy's attack box in states 12 and 16 to hurt the player.
     */
    private int animIndex = 0;
    public static boolean paused2 = false;
    /**
     * When true, states 85 and 86 run the close-range combat checks; otherwise they only watch for
     * the player within 128 units ahead.
     */
    public static boolean gameOver;
    /**
     * Read on a linked kind-24 actor by kind-9 states 2 and 3; cleared whenever event 12 is fired
     * from states 8, 85 or 86.
     */
    private boolean moving;
    /**
     * States 85 and 86 read it as 1 or 2 and set it to 5 when a phase-2 outcome fires.
     */
    private static int combatPhase;
    /**
     * Set to 4 when the player holds key 65568 inside the phase-1 window of states 85 and 86.
     */
    private static int hitPhase;
    public static int bonusCount;
    public static boolean autoPlay = false;
    private static int frameCount = 0;
    /**
     * Read by state 28: when set, the enemy goes to state 6 and the flag is cleared, so one
     * setting ends one hold.
     */
    private static boolean pausedFlag = false;
    public static int cameraY;
    public static Actor focus = null;
    public static int cash;
    public static boolean boss;
    public static int player;
    /**
     * While true, kind-9 enemies skip their final alignToGround; state 8 clears it when alarmSet
     * is on.
     */
    private static boolean alarmOn = false;
    /**
     * Enables the alarm reset in kind-9 state 8: alarmOn is cleared, event 13 fires and
     * Game.eventTimer is zeroed.
     */
    private static boolean alarmSet = false;
    public static boolean bossMode = false;
    public static boolean boxMode = false;
    public static final int[] costByLevel = {300, 400, 500};
    public static final int[] dashDistances = {150, 200, 250};
    private boolean active2 = false;
    public static boolean debugMode = false;
    public static int counter;
    public static final int[] actors = {15, 10, 5};
    public static final int[] actorCount = {15, 10, 5};
    /**
     * Must be 0 for the launch in kind-9 states 11 and 15.
     */
    public static int comboIndex;
    public static int ammo2;
    public static int mapH;
    public static int jumpsLeft;

    /** Per-frame update: fixed-point (8-bit fraction) physics integration, then behaviour dispatch by kind. */
    public final void update2() {
        // Folds any direct write to posX into the fixed value: the gap between posX and the
        // integer part of fixedX is shifted up 8 bits and added, which keeps the fraction.
        // Example: fixedX 2688 (10.5) with posX set to 14 adds (14 - 10) << 8 = 1024, giving 3712
        // (14.5). Without this step the next assignment to posX would undo the write.
        fixedX += this.posX - (fixedX >> 8) << 8;
        fixedY += posY - (fixedY >> 8) << 8;
        // Velocity moves the actor before acceleration changes it, so acceleration set during this
        // frame's behaviour first affects position on the next frame.
        fixedX += velX;
        fixedY += velY;
        velX += accelX;
        velY += accelY;
        // Acceleration is used once and then cleared, so a steady pull must be written every
        // frame. States that set velY and accelY on every frame move at the set speed alone,
        // because velY is overwritten again before it is next used.
        accelX = 0;
        accelY = 0;
        // Behaviour code below sees the integer position after this frame's movement.
        this.posX = fixedX >> 8;
        posY = fixedY >> 8;
        // break dispatch jumps straight to the bounds refresh and facing-bit update, skipping
        // everything else in the kind branch, including the shared checks that follow the kind-9
        // state switch.
        dispatch: switch (kind) {
            case 0:
                update();
                break;
            case 1:
                updateBehavior();
                break;
            case 2:
                saveToSlot();
                break;
            case 3:
                updateState4();
                break;
            case 4:
                updateState();
                break;
            case 5: {
                // Kind 5 reacts to player contact: state 4 either fires event 15 or gives an item,
                // state 8 gives an item only under extra conditions, and state 10 fires event 12
                // on every frame it stays in that state.
                Actor self = this;
                switch (self.state) {
                    case 4:
                        if (overlaps(Game.player.bounds, self.bounds)) {
                            if (self.repeatCount == -1) {
                                // Only fires when the player is not in state 54 and counters[1] is
                                // positive. The pickup is not removed, so the event can fire again
                                // on each overlapping frame.
                                if (Game.player.state != 54 && counters[1] > 0) {
                                    Game.triggerEvent(15);
                                }
                            } else {
                                // Adding the item and removing the actor in the same frame means a
                                // single touch collects it once.
                                Game.addItem(Game.itemFor(self.repeatCount));
                                Game.removeActor(self);
                            }
                        }
                        break;
                    case 8:
                        if (overlaps(Game.player.bounds, self.bounds)) {
                            // Collected only when canFire is set, hunter exists, or the player is
                            // in state 33 or 61. Otherwise overlapping does nothing.
                            if ((canFire || hunter != null || Game.player.state == 33 || Game.player.state == 61)) {
                                // The player takes the pickup's facing, with bit 0 of flags set to
                                // match at once instead of waiting for the player's own update.
                                Game.player.facingLeft = self.facingLeft;
                                if (self.facingLeft) {
                                    Game.player.flags |= 1;
                                } else {
                                    Game.player.flags &= ~1;
                                }
                                Game.addItem(Game.itemFor(self.repeatCount));
                                Game.removeActor(self);
                            }
                        }
                        break;
                    case 10:
                        Game.triggerEvent(12);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 6:
                updateHeld();
                break;
            case 7: {
                Actor self = this;
                // Kind 7 does nothing in state 11. In state 10 it hurts the player with
                // applyAction(4) on every frame they overlap, and in any state but 11 it removes
                // itself when its animation ends.
                if (state != 11) {
                    if (self.state == 10) {
                        // Bounds are refreshed before the overlap test because physics has just
                        // moved the actor.
                        self.updateBounds();
                        if (overlaps(self.bounds, Game.player.bounds)) {
                            Game.player.applyAction(4, 0, 0, self);
                        }
                    }
                    if (self.isAtFrameEnd()) {
                        Game.removeActor(self);
                    }
                }
                break;
            }
            case 8:
                applyStateEffects();
                break;
            case 9:
            case 18:
            case 19: {
                Actor self = this;
                // Refreshes bounds once for kinds 9, 18 and 19, since all three read them for tile
                // and overlap checks.
                updateBounds();

                // Arrow cases keep the three kinds apart with no fall-through. A plain break
                // inside a state case leaves only the state switch and runs that kind's shared
                // checks; break dispatch skips them.
                switch (self.kind) {
                    case 9 -> {
                        Actor enemy = self;
                        self.velX = 0;
                        // Per-frame switches for the shared checks after the state switch:
                        // stateReset releases player input, throwState lets the player's attack
                        // hit this enemy, and checkNear and checkContact choose which
                        // player-contact tests run.
                        boolean stateReset = false;
                        boolean checkAttack = true;
                        boolean throwState = false;
                        boolean checkContact = false;
                        boolean checkNear = false;
                        // An enemy facing away from the player starts with both contact tests on;
                        // states may then override them.
                        if (!enemy.isFacing(Game.player)) {
                            checkNear = true;
                            checkContact = true;
                        }

                        // Must run before the state switch, because states 2, 3 and 32 and the
                        // final attributes check branch on contactType.
                        enemy.contactType = enemy.chooseAttackMode();
                        switch (enemy.state) {
                            // Idle or spent states: stops the enemy, drops child without releasing
                            // it, marks attributes 2, sets 0x80 when the animation ends, and skips
                            // all shared checks.
                            case 0, 17, 67: {
                                if (enemy.child != null) {
                                    enemy.child = null;
                                }

                                enemy.velX = 0;
                                enemy.velY = 0;
                                enemy.attributes = 2;
                                if (enemy.isAtFrameEnd()) {
                                    enemy.flags |= 0x80;
                                }
                                break dispatch;
                            }
                            // Faces the player only while attributes is 0 (facingLeft becomes true
                            // when the player is to the right), then moves 4 units per frame
                            // toward that side and falls into state 30 when the animation ends.
                            case 1, 31: {
                                if (enemy.attributes == 0) {
                                    enemy.facingLeft = Game.player.posX - enemy.posX > 0;
                                }

                                if (enemy.state == 31) {
                                    enemy.velX = enemy.facingLeft ? 1024 : -1024;
                                } else {
                                    enemy.velX = enemy.facingLeft ? 1024 : -1024;
                                }

                                if (enemy.isAtFrameEnd()) {
                                    enemy.setState(30);
                                }
                                break dispatch;
                            }
                            case 2, 3: {
                                // A positive linkId whose actor is kind 24 and still moving
                                // switches the enemy to state 85 when airTimer is below rangeMax,
                                // or 86 otherwise. findActor is called twice, so both calls must
                                // find the same actor.
                                if (enemy.linkId > 0 && Game.findActor(enemy.linkId).kind == 24 && Game.findActor(enemy.linkId).moving) {
                                    enemy.setState(enemy.airTimer < enemy.rangeMax ? 85 : 86);
                                    break;
                                }

                                enemy.attributes = 0;
                                // Entering state 3 turns on stalking, sets a 2-unit walk in the
                                // facing direction and reloads the 20-frame turn delay.
                                if (enemy.state == 3) {
                                    enemy.stalking = true;
                                    enemy.velX = enemy.facingLeft ? -512 : 512;
                                    enemy.timer = 20;
                                }

                                // Example: anchorX 200 and airTimer 5 while facing left at posX
                                // 140 gives (140 - 200) / 10 = -6, below -5, so the enemy must
                                // turn.
                                if (enemy.stalking) {
                                    int minRange = enemy.airTimer;
                                    int maxRange = enemy.rangeMax;
                                    // turn around at walls, edges or the ends of the patrol range
                                    boolean mustTurn = enemy.hasWallAhead() || !enemy.isWallBeside()
                                            || (enemy.posX - enemy.anchorX) / 10 < -minRange && enemy.facingLeft
                                            || (enemy.posX - enemy.anchorX) / 10 > maxRange && !enemy.facingLeft;
                                    if (mustTurn) {
                                        // The enemy is held in state 2 while timer counts down
                                        // from 20. Once it runs out, the enemy reverses, enters
                                        // state 3 again and gets a fresh 20.
                                        enemy.setState(2);
                                        if (enemy.timer > 0) {
                                            --enemy.timer;
                                        } else {
                                            enemy.timer = 20;
                                            enemy.setState(3);
                                            enemy.facingLeft = !enemy.facingLeft;
                                        }
                                    }
                                }

                                // Grab from above: needs contactType 6, the player in state 26,
                                // 24, 47 or 39, and the player's bottom above the enemy's vertical
                                // centre. Example: enemy top 100 and bottom 140 give a centre of
                                // 120, so a player bottom of 115 qualifies.
                                checkNear = true;
                                if (enemy.contactType == 6 && (Game.player.state == 26 || Game.player.state == 24 || Game.player.state == 47 || Game.player.state == 39) && Game.player.bounds[3] < enemy.bounds[1] + enemy.bounds[3] >> 1) {
                                    // With repeatCount 0, the player goes into state 117 and is
                                    // pinned to the enemy's top centre. The fixed values are
                                    // rewritten too, so no leftover fraction moves the player off
                                    // that point, and the enemy enters state 28 to keep holding.
                                    if (enemy.repeatCount == 0) {
                                        Game.player.setState(117);
                                        frameCount = 0;
                                        enemy.velY = 0;
                                        enemy.velX = 0;
                                        Game.player.posY = enemy.bounds[1];
                                        Game.player.posX = enemy.bounds[0] + enemy.bounds[2] >> 1;
                                        Game.player.fixedY = Game.player.posY << 8;
                                        Game.player.fixedX = Game.player.posX << 8;
                                        enemy.setState(28);
                                    }

                                    // Whether or not the grab happened, this frame skips the
                                    // enemy's own attack-box hit.
                                    checkAttack = false;
                                }

                                // Leaves attributes unchanged unless the enemy is in state 28 or
                                // an attack attempt succeeds. tryAttack on the player only runs
                                // when active2 is false, and tryAttack on the second player only
                                // runs when that player is in state 6 or 12, so both have
                                // short-circuit side effects.
                                if (enemy.state != 28 && (enemy.active2 || !enemy.tryAttack(Game.player))
                                        && (Game.secondPlayer == null || Game.secondPlayer.state != 6 && Game.secondPlayer.state != 12 || !enemy.tryAttack(Game.secondPlayer))) {
                                    break;
                                }

                                enemy.attributes = 1;
                                break;
                            }
                            case 4, 26: {
                                // Charge states: state 4 moves 4 units per frame and state 26
                                // moves 2. Touching the player ends the charge in state 27 with
                                // timer 3; otherwise updateKnockback runs each frame.
                                enemy.moveWithSurface(true);
                                checkContact = true;
                                checkNear = false;
                                throwState = true;
                                if (enemy.state == 4) {
                                    enemy.velX = enemy.facingLeft ? -1024 : 1024;
                                } else {
                                    enemy.velX = enemy.facingLeft ? -512 : 512;
                                }

                                if (overlaps(Game.player.bounds, enemy.bounds)) {
                                    enemy.timer = 3;
                                    enemy.setState(27);
                                    break;
                                }

                                enemy.updateKnockback();
                                break;
                            }
                            case 6: {
                                // While this enemy is in state 6 it is the shared activeNpc, and
                                // updateKnockback runs only once the animation ends, after timer
                                // is zeroed.
                                activeNpc = enemy;
                                checkContact = true;
                                throwState = true;
                                if (enemy.isAtFrameEnd()) {
                                    enemy.timer = 0;
                                    enemy.updateKnockback();
                                }
                                break;
                            }
                            case 8: {
                                // Leaving a chase in state 85 or 86 for state 8 fires event 12 and
                                // stops the linked motion flag. Because lastState is read, this
                                // runs on every frame of state 8 that still follows such a state.
                                if (enemy.lastState == 85 || enemy.lastState == 86) {
                                    Game.triggerEvent(12);
                                    enemy.moving = false;
                                }

                                enemy.spawnLinked(20, enemy.facingLeft, enemy.posX, enemy.posY);
                                if (alarmSet) {
                                    alarmOn = false;
                                    Game.triggerEvent(13);
                                    Game.eventTimer = 0;
                                }

                                enemy.attributes = 1;
                                // Pushes the enemy 1.5 units against its facing, only when the
                                // cells in the row just above its feet at both box edges have
                                // codes below 12. Example: bounds[3] 140 gives row 13.
                                if (Game.tileAt(enemy.bounds[0] / 10, enemy.bounds[3] / 10 - 1) < 12 && Game.tileAt(enemy.bounds[2] / 10, enemy.bounds[3] / 10 - 1) < 12) {
                                    enemy.velX = enemy.facingLeft ? 384 : -384;
                                }

                                if (enemy.isAtFrameEnd()) {
                                    enemy.child = null;
                                    enemy.setState(27);
                                }
                                break;
                            }
                            // Counter window. If the player, in state 9, facing the enemy and
                            // inside its attack box, presses key 49412, the player gets
                            // applyAction(34), counter2 becomes -1 (later passed into the enemy's
                            // own hits), and the enemy goes to 21 from state 12 or to 22
                            // otherwise.
                            case 9, 12, 16: {
                                checkAttack = true;
                                checkContact = true;
                                checkNear = false;
                                throwState = true;
                                boolean wasFacingLeft = enemy.facingLeft;
                                enemy.velX = 0;
                                if (overlaps(Game.player.bounds, enemy.attackBounds) && Game.player.state == 9 && Game.player.isFacing(enemy) && Game.isKeyPressed(49412)) {
                                    Game.player.applyAction(34, 0, 0, enemy);
                                    enemy.counter2 = -1;
                                    if (enemy.state == 12) {
                                        enemy.setState(21);
                                    } else {
                                        enemy.setState(22);
                                    }
                                }

                                // Ending the animation always releases child, enters state 27 and
                                // reloads a 20-frame timer, whether or not a counter happened.
                                if (enemy.isAtFrameEnd()) {
                                    enemy.releaseChild();
                                    enemy.setState(27);
                                    enemy.timer = 20;
                                }
                                break;
                            }
                            case 11, 15: {
                                // These states need tile code 20 one column to the right of the
                                // enemy; without it the enemy goes straight to 12 (from 11) or 16
                                // (from 15).
                                if (Game.tileAt(enemy.posX / 10 + 1, enemy.posY / 10) != 20) {
                                    if (enemy.state == 11) {
                                        enemy.setState(12);
                                    } else {
                                        enemy.setState(16);
                                    }
                                    break dispatch;
                                }

                                checkContact = true;
                                // Within 60 units, from frame 3 on and while child is still null,
                                // spawnEffect(13, 57) runs. The first time, if Game flag 1 is set,
                                // the flag is cleared and a successful runScript fires event 21.
                                if (enemy.child == null && Math.abs(enemy.posX - Game.player.posX) < 60 && enemy.frame >= 3) {
                                    if (Game.hasFlag(1)) {
                                        Game.clearFlag(1);
                                        if (Game.runScript(0, 0, 50, -1)) {
                                            Game.triggerEvent(21);
                                        }
                                    }

                                    enemy.spawnEffect(13, 57);
                                }

                                // The launch needs an existing child, the player within 60 units,
                                // not in state 65, 66 or 47, holding key 33024, and comboIndex 0.
                                // The player is turned to face the enemy and pushed 5 units per
                                // frame toward it.
                                if (enemy.child != null && Math.abs(enemy.posX - Game.player.posX) < 60 && Game.player.state != 65 && Game.player.state != 66 && Game.player.state != 47 && Game.isKeyDown(33024) && comboIndex == 0) {
                                    if (!Game.player.isFacing(enemy)) {
                                        Game.player.facingLeft = !Game.player.facingLeft;
                                    }

                                    Game.player.velX = Game.player.facingLeft ? -1280 : 1280;
                                    enemy.releaseChild();
                                    enemy.spawnEffect(14, 45);
                                    Game.player.setState(enemy.extra == 0 ? 134 : 135);
                                    enemy.setState(enemy.extra == 0 ? 13 : 14);
                                    break dispatch;
                                }

                                if (enemy.isAtFrameEnd()) {
                                    enemy.spawnEffect(15, 45);
                                    if (enemy.state == 11) {
                                        enemy.setState(12);
                                    } else {
                                        enemy.setState(16);
                                    }
                                }
                                break;
                            }
                            case 13, 14: {
                                enemy.moveWithSurface(true);
                                // From frame 3 the player is glued to the enemy. A key counter of
                                // exactly 20 moves both one tile, the compound assignment moving
                                // the enemy first and then copying its x to the player, and the
                                // camera is kept 64 units left of the player.
                                if (enemy.frame >= 3) {
                                    enemy.releaseChild();
                                    Game.player.posX = enemy.posX;
                                    Game.player.posY = enemy.posY;
                                    // Called again after the player was moved, so the enemy is
                                    // adjusted against the surface a second time this frame.
                                    enemy.moveWithSurface(true);
                                    if (keyRightHeld == 20) {
                                        Game.player.posX = enemy.posX += 10;
                                    } else if (keyLeftHeld == 20) {
                                        Game.player.posX = enemy.posX -= 10;
                                    }

                                    Game.cameraX = Game.player.posX - 64;
                                }

                                // On the last frame the enemy plays sound 7, clears dirty2, goes
                                // to state 23 and hands the player applyAction(6, 133, ...) at the
                                // enemy's x, then both release their children.
                                if (enemy.isAtFrameEnd()) {
                                    Game.playSound(7);
                                    enemy.releaseChild();
                                    enemy.dirty2 = 0;
                                    enemy.setState(23);
                                    Game.player.applyAction(6, 133, enemy.posX, enemy);
                                    Game.player.releaseChild();
                                    break dispatch;
                                }
                                break;
                            }
                            case 19: {
                                if (enemy.isAtFrameEnd()) {
                                    // Recovery after being hit: updateKnockback runs only when the
                                    // hit animation ends.
                                    enemy.updateKnockback();
                                }
                                break;
                            }
                            case 20: {
                                // Forces the player into state 11 on every frame of this state,
                                // not just on entry.
                                Game.player.setState(11);
                                if (enemy.isAtFrameEnd()) {
                                    enemy.setState(27);
                                    enemy.attributes = 1;
                                }
                                break;
                            }
                            case 21, 22: {
                                enemy.moveWithSurface(true);
                                checkContact = true;
                                enemy.timer = 20;
                                // The column checked is the one on the side away from facing.
                                // Example: posX 57 facing left gives column 5 + 1 = 6.
                                int column = enemy.posX / 10 + (enemy.facingLeft ? 1 : -1);
                                boolean blocked = false;

                                // look for solid tiles up to three rows above the next column
                                for (int row = 1; row <= 3; ++row) {
                                    if (Game.tileAt(column, enemy.posY / 10 - row) >= 12) {
                                        blocked = true;
                                        break;
                                    }
                                }

                                // Drifts 1.5 units per frame only when none of the three cells
                                // above the checked column has a code of 12 or more.
                                if (!blocked) {
                                    enemy.velX = enemy.facingLeft ? 384 : -384;
                                }

                                if (enemy.isAtFrameEnd()) {
                                    enemy.setState(27);
                                }
                                break;
                            }
                            case 23: {
                                checkNear = true;
                                // At the end of the animation the enemy stands up: state 1 if its
                                // cell has code 19, else state 0. A plain break lets the shared
                                // checks run with stateReset set, which frees activeNpc and
                                // possibly player input.
                                if (enemy.isAtFrameEnd()) {
                                    enemy.releaseChild();
                                    stateReset = true;
                                    if (Game.tileAt(enemy.posX / 10, enemy.posY / 10) == 19) {
                                        enemy.setState(1);
                                    } else {
                                        enemy.setState(0);
                                    }
                                    break;
                                }

                                // While the animation is still playing, all shared checks are
                                // skipped.
                                break dispatch;
                            }
                            // Same ending as state 23 with sound 7, except that the enemy turns
                            // around when it returns to state 0 and releases no child.
                            case 25, 63: {
                                if (enemy.isAtFrameEnd()) {
                                    Game.playSound(7);
                                    stateReset = true;
                                    if (Game.tileAt(enemy.posX / 10, enemy.posY / 10) == 19) {
                                        enemy.setState(1);
                                    } else {
                                        enemy.facingLeft = !enemy.facingLeft;
                                        enemy.setState(0);
                                    }
                                    break;
                                }

                                break dispatch;
                            }
                            case 27: {
                                enemy.moveWithSurface(true);
                                enemy.releaseChild();
                                // Slides 2 units against its facing only when both box edges have
                                // cells below code 12 in the two rows above its feet.
                                if ((Game.tileAt(enemy.bounds[0] / 10, enemy.bounds[3] / 10 - 1) < 12 && Game.tileAt(enemy.bounds[2] / 10, enemy.bounds[3] / 10 - 1) < 12 && Game.tileAt(enemy.bounds[0] / 10, enemy.bounds[3] / 10 - 2) < 12 && Game.tileAt(enemy.bounds[2] / 10, enemy.bounds[3] / 10 - 2) < 12)) {
                                    enemy.velX = enemy.facingLeft ? 512 : -512;
                                }

                                checkContact = true;
                                checkNear = false;
                                enemy.updateKnockback();
                                // Cleared after updateKnockback, so the player's attack cannot hit
                                // an enemy in this state.
                                throwState = false;
                                break;
                            }
                            case 28: {
                                // pausedFlag breaks the hold: the enemy goes to state 6 and the
                                // flag is consumed.
                                if (pausedFlag) {
                                    enemy.setState(6);
                                    checkNear = false;
                                    pausedFlag = false;
                                    break;
                                }

                                checkNear = true;
                                // While holding, input stays locked for 60 frames from this frame
                                // on and the player is pinned to the enemy's top centre, with the
                                // fixed values rewritten the same way as at the grab.
                                Game.inputLock = 60;
                                Actor held = Game.player;
                                Game.player.velY = 0;
                                held.velX = 0;
                                Game.player.posY = enemy.bounds[1];
                                Game.player.posX = enemy.bounds[0] + enemy.bounds[2] >> 1;
                                Game.player.fixedY = Game.player.posY << 8;
                                Game.player.fixedX = Game.player.posX << 8;
                                break;
                            }
                            case 30: {
                                // Falling. velY is set to 2560 on every frame and accelY is
                                // one-shot, so the enemy falls a steady 10 units (one tile row)
                                // per frame. That is why the landing test looks at the current row
                                // and the two below.
                                enemy.child = null;
                                enemy.velX = 0;
                                enemy.accelY = 768;
                                enemy.velY = 2560;
                                activeNpc = null;
                                if (Game.player.attributes <= 1) {
                                    Game.inputLock = 0;
                                }

                                // Landing: if any of the three cells from the current row down has
                                // code 18 or more, the enemy moves down to the first such row and
                                // snaps to one unit below that row's top. Example: posY 73 with
                                // row 8 qualifying becomes 83, then 81.
                                if (Game.tileAt(enemy.posX / 10, enemy.posY / 10) >= 18 || Game.tileAt(enemy.posX / 10, enemy.posY / 10 + 1) >= 18 || Game.tileAt(enemy.posX / 10, enemy.posY / 10 + 2) >= 18) {
                                    if (Game.tileAt(enemy.posX / 10, enemy.posY / 10) < 18) {
                                        if (Game.tileAt(enemy.posX / 10, enemy.posY / 10 + 1) >= 18) {
                                            enemy.posY += 10;
                                        } else if (Game.tileAt(enemy.posX / 10, enemy.posY / 10 + 2) >= 18) {
                                            enemy.posY += 20;
                                        }
                                    }

                                    enemy.posY = enemy.posY / 10 * 10 + 1;
                                    enemy.accelY = 0;
                                    enemy.accelX = 0;
                                    enemy.velY = 0;
                                    enemy.velX = 0;
                                    enemy.setState(0);
                                    enemy.timer = 10;
                                }

                                // The fall also ends when isWallBeside returns true or the current
                                // cell has code 2; otherwise the enemy keeps falling and skips the
                                // shared checks.
                                if (!enemy.isWallBeside() && Game.tileAt(enemy.posX / 10, enemy.posY / 10) != 2) {
                                    break dispatch;
                                }

                                enemy.velY = 0;
                                enemy.accelY = 0;
                                enemy.setState(0);
                                enemy.timer = 10;
                                break dispatch;
                            }
                            case 32: {
                                enemy.child = null;
                                // Picks a direction from the cells at the box edges: a code of 12
                                // or more at the left edge faces it left. If the right edge cell
                                // is below 12 as well, it turns around and goes to state 30.
                                // Otherwise it faces right.
                                if (Game.tileAt(enemy.bounds[0] / 10, enemy.posY / 10) >= 12) {
                                    enemy.facingLeft = true;
                                } else if (Game.tileAt(enemy.bounds[2] / 10, enemy.posY / 10) < 12) {
                                    enemy.facingLeft = !enemy.facingLeft;
                                    if (enemy.state >= 47) {
                                        enemy.setState(64);
                                        break dispatch;
                                    }

                                    enemy.setState(30);
                                    break dispatch;
                                } else {
                                    enemy.facingLeft = false;
                                }

                                // A hit from the player's non-empty attack box sends it to state 1
                                // at once.
                                if (Game.player.attackBounds[0] != Game.player.attackBounds[2] && overlaps(enemy.bounds, Game.player.attackBounds)) {
                                    enemy.setState(1);
                                    break dispatch;
                                }

                                if (enemy.isAtFrameEnd()) {
                                    // When the animation ends, contactType 0 also releases player
                                    // input and resumes patrol in state 3; any other value starts
                                    // a 2-unit charge in state 26.
                                    if (enemy.contactType == 0) {
                                        Game.inputLock = 0;
                                        enemy.velX = enemy.facingLeft ? -512 : 512;
                                        enemy.setState(3);
                                        break;
                                    }

                                    enemy.velX = enemy.facingLeft ? -512 : 512;
                                    enemy.setState(26);
                                }
                                break;
                            }
                            case 33: {
                                if (enemy.partner == null && enemy.linkId != -1) {
                                    enemy.partner = Game.findActor(enemy.linkId);
                                }

                                // The chained assignment gives the enemy and its partner the same
                                // 2-unit velocity. The partner is kept in state 23 until isBlocked
                                // returns false.
                                enemy.partner.velX = enemy.velX = enemy.facingLeft ? -512 : 512;
                                enemy.partner.setState(23);
                                // Once the partner is free it is sent to state 10 with a 10-unit
                                // downward speed, detached through setRiding(null), and the enemy
                                // turns back into patrol state 3.
                                if (!enemy.partner.isBlocked()) {
                                    enemy.partner.setState(10);
                                    enemy.partner.velY = 2560;
                                    enemy.setRiding(null);
                                    enemy.facingLeft = !enemy.facingLeft;
                                    enemy.setState(3);
                                }
                                break;
                            }
                            case 35: {
                                if (Game.player.attributes <= 1) {
                                    Game.inputLock = 0;
                                }

                                // Dashes 4 units per frame with anchorX as a countdown tested with
                                // post-decrement: anchorX 3 reaches state 71 on the fifth frame
                                // (3, 2, 1, 0, then -1 < 0).
                                enemy.moveWithSurface(true);
                                enemy.velX = enemy.facingLeft ? -1024 : 1024;
                                if (enemy.anchorX-- < 0) {
                                    enemy.setState(71);
                                }

                                if (overlaps(Game.player.bounds, enemy.attackBounds)) {
                                    enemy.setState(71);
                                    Game.player.applyAction(4, 0, 0, enemy);
                                }

                                // Holding key 65568 while overlapping the enemy puts the player in
                                // state 160 and the enemy in 36.
                                if (overlaps(Game.player.bounds, enemy.bounds) && Game.isKeyDown(65568)) {
                                    Game.player.setState(160);
                                    enemy.setState(36);
                                }
                                break dispatch;
                            }
                            // Cases fall through: state 36 moves 4 units against its facing, then
                            // runs the state-71 contact damage and the state-66 end check. All
                            // three release input and go to state 67 when their animation ends.
                            case 36:
                                enemy.velX = enemy.facingLeft ? 1024 : -1024;
                            case 71:
                                if (overlaps(enemy.bounds, Game.player.bounds)) {
                                    Game.player.applyAction(4, 0, 0, enemy);
                                }
                            case 66:
                                if (enemy.isAtFrameEnd()) {
                                    Game.inputLock = 0;
                                    enemy.setState(67);
                                }
                                break dispatch;
                            case 38:
                                // Snaps posY to five units below the top of the row holding
                                // bounds[1]. Example: bounds[1] 87 gives 85. The enemy walks 1.5
                                // units per frame while the cell has code 5, otherwise goes to 39,
                                // and comes within 40 units of the player to go to 40.
                                enemy.posY = enemy.bounds[1] / 10 * 10 + 5;
                                if (Game.tileAt(enemy.posX / 10, enemy.posY / 10) == 5) {
                                    enemy.velX = enemy.facingLeft ? -384 : 384;
                                } else {
                                    enemy.setState(39);
                                }

                                if (Math.abs(enemy.posX - Game.player.posX) < 40) {
                                    enemy.setState(40);
                                }
                                break dispatch;
                            case 39:
                                enemy.alignToGround();
                                // Attaches to the linked actor through setRiding only once flag
                                // 0x10 is set and no partner exists yet.
                                if (enemy.partner == null && enemy.linkId != -1 && (enemy.flags & 0x10) != 0) {
                                    enemy.setRiding(Game.findActor(enemy.linkId));
                                }

                                enemy.updateHoldState();
                                // Short-circuit order matters: timer counts down only on frames
                                // when neither handleCarried nor tryStompEnemy returns true, and
                                // canSeePlayer runs only after timer drops below zero. From 15,
                                // that first happens on the seventeenth such frame.
                                if (!enemy.handleCarried() && !enemy.tryStompEnemy() && (enemy.timer-- < 0 && enemy.canSeePlayer())) {
                                    enemy.setState(40);
                                }
                                break dispatch;
                            case 40:
                                enemy.alignToGround();
                                enemy.updateHoldState();
                                if (!enemy.handleCarried() && !enemy.tryStompEnemy()) {
                                    // Attack state: reloads timer to 15 and returns to 39 when the
                                    // animation ends, and hurts the player while the attack box
                                    // overlaps, unless carrying or stomping took this frame.
                                    if (enemy.isAtFrameEnd()) {
                                        enemy.timer = 15;
                                        enemy.setState(39);
                                    }

                                    if (overlaps(enemy.attackBounds, Game.player.bounds)) {
                                        Game.player.applyAction(4, 0, 0, enemy);
                                    }
                                }
                                break dispatch;
                            case 41:
                                enemy.updateHoldState();
                                if (enemy.isAtFrameEnd()) {
                                    // When the animation ends, the enemy dismounts and falls
                                    // (state 30) if dirty2 is 0 or less, otherwise returns to
                                    // state 39.
                                    if (enemy.dirty2 <= 0) {
                                        enemy.setState(30);
                                        enemy.setRiding(null);
                                    } else {
                                        enemy.setState(39);
                                    }
                                }
                                break dispatch;
                            case 42:
                                if (enemy.isAtFrameEnd()) {
                                    enemy.setState(30);
                                }
                                break dispatch;
                            case 85, 86: {
                                // -1 means no combat window matched, 0 the phase-1 window and 1 a
                                // phase-2 strike.
                                int outcome = -1;
                                if (gameOver) {
                                    // Example with the player at x 100: in phase 2, an enemy from
                                    // 73 to 127 goes to state 12, and one from 128 to 164 facing
                                    // left, or 36 to 72 facing right, goes to state 5. Phase 1
                                    // only matches 112 to 142 while facing right.
                                    if (Game.player.posX + 27 >= enemy.posX && Game.player.posX - 27 <= enemy.posX && combatPhase == 2) {
                                        outcome = 1;
                                        enemy.setState(12);
                                    } else if (enemy.posX <= Game.player.posX + 64 && enemy.posX > Game.player.posX + 27 && combatPhase == 2 && enemy.facingLeft) {
                                        outcome = 1;
                                        enemy.setState(5);
                                    } else if (enemy.posX >= Game.player.posX - 64 && enemy.posX < Game.player.posX - 27 && combatPhase == 2 && !enemy.facingLeft) {
                                        outcome = 1;
                                        enemy.setState(5);
                                    } else if (Game.player.posX + 27 + 15 >= enemy.posX && Game.player.posX + 27 - 15 <= enemy.posX && combatPhase == 1 && !enemy.facingLeft) {
                                        // Holding key 65568 in the phase-1 window sets hitPhase 4,
                                        // sends the enemy to state 17 and plays sound 7; otherwise
                                        // a fresh effect is spawned and the actor in child is
                                        // placed 27 units right of the player.
                                        if (Game.isKeyDown(65568)) {
                                            hitPhase = 4;
                                            enemy.setState(17);
                                            Game.playSound(7);
                                        } else {
                                            enemy.releaseChild();
                                            enemy.spawnEffect(17, 45);
                                            enemy.child.posX = Game.player.posX + 27;
                                        }

                                        outcome = 0;
                                    }
                                } else if (!enemy.facingLeft && enemy.posX <= Game.player.posX && Game.player.posX - enemy.posX < 128 || enemy.facingLeft && enemy.posX >= Game.player.posX && enemy.posX - Game.player.posX < 128) {
                                    Game.triggerEvent(12);
                                    enemy.moving = false;
                                    Game.eventTimer = 0;
                                }

                                // A phase-2 strike sets combatPhase 5 and skips the walk for this
                                // frame.
                                if (outcome == 1) {
                                    combatPhase = 5;
                                    break;
                                }

                                if (outcome == -1) {
                                    enemy.releaseChild();
                                }

                                // Walks 2 units per frame by writing posX directly, which update2
                                // folds into fixedX. airTimer and rangeMax serve here as absolute
                                // x limits: with 100 and 300 the enemy turns as soon as posX
                                // leaves 101 to 299.
                                if (enemy.airTimer < enemy.rangeMax) {
                                    enemy.posX += !enemy.facingLeft ? 2 : -2;
                                    if (enemy.posX > enemy.airTimer && enemy.posX < enemy.rangeMax) {
                                        break;
                                    }

                                    enemy.facingLeft = !enemy.facingLeft;
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        // Child is dropped one frame after leaving state 8, without releaseChild.
                        if (enemy.lastState == 8) {
                            enemy.child = null;
                        }

                        // A carrier found by hasCarrierNearby(4, 47), or code 2 in the cell below,
                        // forces state 23 with dirty2 cleared, unless the enemy is already in 23
                        // or was reset this frame.
                        if ((enemy.hasCarrierNearby(4, 47) || Game.tileAt(enemy.posX / 10, enemy.posY / 10 + 1) == 2) && enemy.state != 23 && !stateReset) {
                            enemy.dirty2 = 0;
                            stateReset = true;
                            enemy.setState(23);
                        }

                        // With no code of 12 or more in its cell or the one below, and no code 7
                        // or below-code 2, the enemy starts state 32. This runs even after a
                        // reset, so it can override the state just chosen.
                        if (Game.tileAt(enemy.posX / 10, enemy.posY / 10) < 12 && Game.tileAt(enemy.posX / 10, enemy.posY / 10 + 1) < 12 && Game.tileAt(enemy.posX / 10, enemy.posY / 10) != 7 && Game.tileAt(enemy.posX / 10, enemy.posY / 10 + 1) != 7 && Game.tileAt(enemy.posX / 10, enemy.posY / 10 + 1) != 2 && enemy.state != 44) {
                            enemy.setState(32);
                        }

                        // A reset frame frees activeNpc, releases player input when the player's
                        // attributes is 1 or below, and skips the remaining checks.
                        if (stateReset) {
                            activeNpc = null;
                            if (Game.player.attributes <= 1) {
                                Game.inputLock = 0;
                            }
                            break;
                        }

                        // The player's non-empty attack box hits when canHitTarget agrees: the
                        // player gets applyAction(17) and the enemy enters state 19, with setState
                        // skipped when it is already there.
                        if (throwState) {
                            if (Game.player.attackBounds[0] != Game.player.attackBounds[2] && overlaps(enemy.bounds, Game.player.attackBounds) && canHitTarget()) {
                                Game.player.applyAction(17, 0, 0, enemy);
                                if (enemy.state != 19) {
                                    enemy.setState(19);
                                }
                            }
                        }

                        // Contact sets the player's dirty2 to 3 and skips the enemy's own attack,
                        // the attributes reactions and the final ground alignment for this frame.
                        if (checkNear && enemy.isNearPlayer() || checkContact && enemy.touchesPlayer()) {
                            Game.player.dirty2 = 3;
                            break;
                        }

                        if (checkAttack) {
                            // The enemy's attack only lands from states 12 and 16 with animIndex 0
                            // and a non-empty attack box. The player gets applyAction(20) while in
                            // state 47 or 24 and applyAction(4) otherwise, with counter2 as the
                            // second argument.
                            if ((enemy.state == 12 || enemy.state == 16) && enemy.animIndex == 0 && enemy.attackBounds[0] != enemy.attackBounds[2]
                                    && overlaps(Game.player.bounds, enemy.attackBounds)) {
                                if (enemy.state == 9 && enemy.animIndex == 0) {
                                    enemy.setAnimIndex(3);
                                }
                                if (Game.player.state != 47 && Game.player.state != 24) {
                                    Game.player.applyAction(4, enemy.counter2, 0, enemy);
                                } else {
                                    Game.player.applyAction(20, enemy.counter2, 0, enemy);
                                }
                            }
                        }

                        // Attributes 0 clears 0x10, and calls applyAction(32) on the player when
                        // the player's attributes is above 2 and canSeePlayer agrees. Non-zero
                        // sets 0x10, and calls it when the player's attributes is 1 or below, the
                        // player faces this enemy and contactType is not 0.
                        if (enemy.attributes == 0) {
                            enemy.flags &= ~0x10;
                            if (Game.player.attributes > 2 && enemy.canSeePlayer()) {
                                Game.player.applyAction(32, 0, 0, enemy);
                            }
                        } else {
                            enemy.flags |= 0x10;
                            if (Game.player.attributes <= 1 && Game.player.isFacing(enemy) && enemy.contactType != 0) {
                                Game.player.applyAction(32, 0, 0, enemy);
                            }
                        }

                        if (!alarmOn) {
                            enemy.alignToGround();
                        }
                    }
                    case 18 -> {
                        // Guards default to attributes 1 every frame and always turn to face the
                        // player, except in terminal state 11.
                        Actor guard = self;
                        self.attributes = 1;
                        if (!guard.isFacing(Game.player) && guard.state != 11) {
                            guard.facingLeft = !guard.facingLeft;
                        }

                        boolean checkContact = false;
                        switch (guard.state) {
                            case 0 -> {
                                guard.attributes = 0;
                                guard.velX = 0;
                                checkContact = true;
                                // Idle guard: standing still, it switches to the throwing state 4
                                // when isGroundSupportSelf returns true.
                                if (guard.isGroundSupportSelf()) {
                                    guard.setState(4);
                                }
                            }
                            case 3 -> {
                                // Recoil: spawnLinked runs on every frame, and the guard is pushed
                                // 1.5 units against its facing when the cells just above its feet
                                // at both edges are below code 12, then returns to idle at the end
                                // of the animation.
                                guard.spawnLinked(20, guard.facingLeft, guard.posX, guard.posY);
                                guard.attributes = 1;
                                if (Game.tileAt(guard.bounds[0] / 10, guard.bounds[3] / 10 - 1) < 12 && Game.tileAt(guard.bounds[2] / 10, guard.bounds[3] / 10 - 1) < 12) {
                                    guard.velX = guard.facingLeft ? 384 : -384;
                                }

                                if (guard.isAtFrameEnd()) {
                                    guard.child = null;
                                    guard.setState(0);
                                }
                            }
                            case 4 -> {
                                checkContact = true;
                                guard.velX = 0;
                                guard.flags |= 0x10;
                                // Throws on every frame its attack box is non-empty: the new actor
                                // starts at the box centre and flies 2.5 units sideways the way
                                // the guard faces, with a 4.5-unit upward start. It gets 0x10
                                // before Game.addActor registers it.
                                if (guard.attackBounds[0] != guard.attackBounds[2]) {
                                    guard.spawn(13, 12, 17, 200);
                                    spawned.facingLeft = false;
                                    spawned.posX = guard.attackBounds[0] + guard.attackBounds[2] >> 1;
                                    spawned.posY = guard.attackBounds[1] + guard.attackBounds[3] >> 1;
                                    spawned.velX = guard.facingLeft ? -641 : 641;
                                    spawned.velY = -1152;
                                    spawned.updateBounds();
                                    spawned.flags |= 0x10;
                                    Game.addActor(spawned);
                                }

                                // At the end of the throw the guard chooses state 6 when the
                                // player is within 50 units, else state 5, and both get a 30-frame
                                // timer.
                                if (guard.isAtFrameEnd()) {
                                    if (Math.abs(Game.player.posX - guard.posX) < 50) {
                                        guard.setState(6);
                                    } else {
                                        guard.setState(5);
                                    }

                                    guard.timer = 30;
                                }
                            }
                            case 5 -> {
                                checkContact = true;
                                // Approaches at 2 units only while isWallBeside returns true,
                                // switches to 6 on touching the player, and throws again once
                                // timer passes below zero, 32 frames after a reload of 30.
                                if (guard.isWallBeside()) {
                                    guard.velX = guard.facingLeft ? -512 : 512;
                                } else {
                                    guard.velX = 0;
                                }

                                if (overlaps(Game.player.bounds, guard.bounds)) {
                                    guard.setState(6);
                                }

                                if (guard.timer-- < 0) {
                                    guard.setState(4);
                                }
                            }
                            case 6 -> {
                                checkContact = true;
                                // Moves 2 units toward the neighbouring column behind it (right
                                // when facing left) only while that cell's code is 12 or more, and
                                // stands still otherwise.
                                guard.velX = Game.tileAt(guard.posX / 10 + (guard.facingLeft ? 1 : -1), guard.posY / 10) >= 12 ? (guard.facingLeft ? 512 : -512) : 0;
                                if (guard.timer-- < 0) {
                                    guard.setState(4);
                                }
                            }
                            case 8 -> {
                                // Falling guard: break leaves the state switch until one of the
                                // three cells from its row down has code 18 or more. It then lands
                                // with the same snap as kind-9 state 30, plays sound 7 and stays
                                // in state 11.
                                if (Game.tileAt(guard.posX / 10, guard.posY / 10) < 18 && Game.tileAt(guard.posX / 10, guard.posY / 10 + 1) < 18 && Game.tileAt(guard.posX / 10, guard.posY / 10 + 2) < 18) {
                                    break;
                                }

                                if (Game.tileAt(guard.posX / 10, guard.posY / 10) < 18) {
                                    if (Game.tileAt(guard.posX / 10, guard.posY / 10 + 1) >= 18) {
                                        guard.posY += 10;
                                    } else if (Game.tileAt(guard.posX / 10, guard.posY / 10 + 2) >= 18) {
                                        guard.posY += 20;
                                    }
                                }

                                guard.posY = guard.posY / 10 * 10 + 1;
                                guard.accelY = 0;
                                guard.accelX = 0;
                                guard.velY = 0;
                                guard.velX = 0;
                                Game.playSound(7);
                                guard.setState(11);
                            }
                            case 10 -> {
                                if (guard.isAtFrameEnd()) {
                                    guard.setState(11);
                                }
                            }
                            case 11 -> {
                                // Terminal state: motion stopped, bit 0x10 cleared and bit 0x40
                                // set.
                                guard.velY = 0;
                                guard.velX = 0;
                                guard.flags &= ~0x10;
                                guard.flags |= 0x40;
                            }
                            default -> {
                            }
                        }

                        if (guard.state != 11) {
                            guard.alignToGround();
                        }

                        if (checkContact) {
                            guard.touchesPlayer();
                        }

                        // A guard whose own cell has a code below 12 starts falling. accelY is
                        // one-shot, so it moves 10 units on the first frame and a steady 13 (2560
                        // + 768 = 3328) after that.
                        if (Game.tileAt(guard.posX / 10, guard.posY / 10) < 12 && guard.state != 8) {
                            guard.setState(8);
                            guard.velX = 0;
                            guard.accelY = 768;
                            guard.velY = 2560;
                        }
                    }
                    case 19 -> {
                        Actor hopper = self;
                        boolean checkContact = false;
                        // A plain break inside an arrow case leaves only this state switch, so the
                        // hopper's contact and carrier checks still run.
                        switch (hopper.state) {
                            case 0 -> {
                                hopper.attributes = 0;
                                checkContact = true;
                                // Idle hopper: it becomes alert (state 2) when canSeePlayer
                                // agrees.
                                if (hopper.canSeePlayer()) {
                                    hopper.setState(2);
                                }
                            }
                            case 1 -> {
                                checkContact = true;
                                if (!hopper.isFacing(Game.player)) {
                                    hopper.facingLeft = !hopper.facingLeft;
                                }

                                // Chases at 4 units per frame while more than 50 units away, then
                                // stops and winds up in state 6.
                                if (Math.abs(hopper.posX - Game.player.posX) > 50) {
                                    hopper.velX = hopper.facingLeft ? -1024 : 1024;
                                    break;
                                }

                                hopper.velY = 0;
                                hopper.velX = 0;
                                hopper.setState(6);
                            }
                            case 2 -> {
                                hopper.attributes = 1;
                                checkContact = true;
                                if (!hopper.isFacing(Game.player)) {
                                    hopper.facingLeft = !hopper.facingLeft;
                                }

                                if (hopper.isAtFrameEnd()) {
                                    hopper.setState(6);
                                }
                            }
                            case 3 -> {
                                // Recoil: faces the player, gets pushed 1.5 units away when the
                                // cells above its feet are below code 12, and at the end goes idle
                                // if dirty2 is positive, otherwise to the final state 4.
                                hopper.velY = 0;
                                hopper.velX = 0;
                                hopper.facingLeft = Game.player.posX - hopper.posX < 0;
                                if (Game.tileAt(hopper.bounds[0] / 10, hopper.bounds[3] / 10 - 1) < 12 && Game.tileAt(hopper.bounds[2] / 10, hopper.bounds[3] / 10 - 1) < 12) {
                                    hopper.velX = hopper.facingLeft ? 384 : -384;
                                }

                                if (hopper.isAtFrameEnd()) {
                                    hopper.child = null;
                                    hopper.velY = 0;
                                    hopper.velX = 0;
                                    if (hopper.dirty2 > 0) {
                                        hopper.setState(0);
                                        break;
                                    }

                                    hopper.setState(4);
                                }
                            }
                            case 4 -> {
                                hopper.attributes = 0;
                                // Final sequence: state 4 releases its child and rests in state 5,
                                // which sets 0x40. Both skip the contact and carrier checks.
                                if (hopper.isAtFrameEnd()) {
                                    hopper.releaseChild();
                                    hopper.setState(5);
                                }
                                break dispatch;
                            }
                            case 5 -> {
                                hopper.velY = 0;
                                hopper.velX = 0;
                                hopper.flags |= 0x40;
                                break dispatch;
                            }
                            case 6 -> {
                                checkContact = true;
                                if (!hopper.isFacing(Game.player)) {
                                    hopper.facingLeft = !hopper.facingLeft;
                                }

                                if (hopper.isAtFrameEnd()) {
                                    hopper.releaseChild();
                                    hopper.setState(7);
                                }
                            }
                            case 7 -> {
                                // Both values are rewritten every frame, so the hopper rises a
                                // steady 22.5 units per frame and the one-shot 768 never builds
                                // up. Sideways speed is 7.5 units, dropped to 0 once the last
                                // frame's velocity would carry it farther from the player.
                                hopper.velY = -5760;
                                hopper.accelY = 768;
                                int targetX = Game.player.posX;
                                int speed;
                                // stop moving sideways once the next step would overshoot the player
                                if (Math.abs(hopper.posX + (hopper.velX >> 8) - targetX) > Math.abs(hopper.posX - targetX)) {
                                    speed = 0;
                                } else {
                                    speed = hopper.facingLeft ? -1920 : 1920;
                                }

                                hopper.velX = speed;
                                if (hopper.isAtFrameEnd()) {
                                    // anchorX 30 becomes the hover countdown shared by states 12
                                    // and 11. With the <= 0 test it runs out on the 31st frame,
                                    // which starts the drop.
                                    hopper.anchorX = 30;
                                    hopper.setState(12);
                                }
                            }
                            case 8 -> {
                                // Drops a steady 15 units per frame, hurts the player on overlap
                                // and lands with the same three-row snap as the guard, then waits
                                // in state 9 with a 10-frame timer.
                                hopper.velY = 3840;
                                hopper.accelY = 768;
                                int targetX = Game.player.posX;
                                if (Math.abs(hopper.posX + (hopper.velX >> 8) - targetX) > Math.abs(hopper.posX - targetX)) {
                                    hopper.velX = 0;
                                }

                                if (overlaps(Game.player.bounds, hopper.bounds)) {
                                    Game.player.applyAction(4, 0, 0, hopper);
                                }

                                if (Game.tileAt(hopper.posX / 10, hopper.posY / 10) < 18 && Game.tileAt(hopper.posX / 10, hopper.posY / 10 + 1) < 18 && Game.tileAt(hopper.posX / 10, hopper.posY / 10 + 2) < 18) {
                                    break;
                                }

                                if (Game.tileAt(hopper.posX / 10, hopper.posY / 10) < 18) {
                                    if (Game.tileAt(hopper.posX / 10, hopper.posY / 10 + 1) >= 18) {
                                        hopper.posY += 10;
                                    } else if (Game.tileAt(hopper.posX / 10, hopper.posY / 10 + 2) >= 18) {
                                        hopper.posY += 20;
                                    }
                                }

                                hopper.posY = hopper.posY / 10 * 10 + 1;
                                hopper.accelY = 0;
                                hopper.accelX = 0;
                                hopper.velY = 0;
                                hopper.velX = 0;
                                hopper.timer = 10;
                                hopper.setState(9);
                            }
                            case 9 -> {
                                checkContact = true;
                                // After landing, a player more than 50 units away restarts the
                                // chase. Otherwise the timer (10 runs out on the eleventh frame)
                                // leads to another wind-up.
                                if (Math.abs(hopper.posX - Game.player.posX) > 50) {
                                    hopper.setState(1);
                                    break;
                                }

                                if (hopper.timer-- <= 0) {
                                    hopper.setState(6);
                                }
                            }
                            case 10 -> {
                                // Pause before the drop: the hopper faces the player, stops and
                                // enters the falling state 8 when the animation ends.
                                if (!hopper.isFacing(Game.player)) {
                                    hopper.facingLeft = !hopper.facingLeft;
                                }

                                hopper.velY = 0;
                                hopper.velX = 0;
                                if (hopper.isAtFrameEnd()) {
                                    hopper.setState(8);
                                }
                            }
                            case 11 -> {
                                hopper.velY = 0;
                                hopper.velX = 0;
                                // Hovers still while within 10 units of the player and tracks
                                // again once the player is 10 or more units away; both states
                                // share the anchorX countdown into state 10.
                                if (Math.abs(hopper.posX - Game.player.posX) >= 10) {
                                    hopper.setState(12);
                                }

                                if (hopper.anchorX-- <= 0) {
                                    hopper.setState(10);
                                }
                            }
                            case 12 -> {
                                hopper.velY = 0;
                                // Tracks the player's x at 1.5 units per frame, facing left when
                                // the hopper is to the player's right.
                                hopper.facingLeft = hopper.posX - Game.player.posX > 0;
                                hopper.velX = hopper.facingLeft ? -384 : 384;
                                if (Math.abs(hopper.posX - Game.player.posX) < 10) {
                                    hopper.setState(11);
                                }

                                if (hopper.anchorX-- <= 0) {
                                    hopper.setState(10);
                                }
                            }
                            case 17 -> {
                                // Falls like state 8 but does not hurt the player, and on landing
                                // goes idle when dirty2 is positive, otherwise to the final state
                                // 4.
                                hopper.velY = 3840;
                                hopper.accelY = 768;
                                if (Game.tileAt(hopper.posX / 10, hopper.posY / 10) < 18 && Game.tileAt(hopper.posX / 10, hopper.posY / 10 + 1) < 18 && Game.tileAt(hopper.posX / 10, hopper.posY / 10 + 2) < 18) {
                                    break;
                                }

                                if (Game.tileAt(hopper.posX / 10, hopper.posY / 10) < 18) {
                                    if (Game.tileAt(hopper.posX / 10, hopper.posY / 10 + 1) >= 18) {
                                        hopper.posY += 10;
                                    } else if (Game.tileAt(hopper.posX / 10, hopper.posY / 10 + 2) >= 18) {
                                        hopper.posY += 20;
                                    }
                                }

                                hopper.posY = hopper.posY / 10 * 10 + 1;
                                hopper.accelY = 0;
                                hopper.accelX = 0;
                                hopper.velY = 0;
                                hopper.velX = 0;
                                hopper.timer = 10;
                                if (hopper.dirty2 > 0) {
                                    hopper.setState(0);
                                } else {
                                    hopper.setState(4);
                                }
                            }
                            default -> {
                            }
                        }

                        // Contact marks the player's dirty2 and skips the carrier check and ground
                        // alignment for this frame.
                        if (checkContact && hopper.touchesPlayer()) {
                            Game.player.dirty2 = 3;
                            break;
                        }

                        // A carrier found by hasCarrierNearby(4, 47) stops the hopper, clears
                        // dirty2 and puts it straight into the resting state 5.
                        if (hopper.hasCarrierNearby(4, 47) && hopper.state != 5) {
                            hopper.velY = 0;
                            hopper.velX = 0;
                            hopper.dirty2 = 0;
                            hopper.setState(5);
                        }

                        hopper.alignToGround();
                    }
                    default -> {
                    }
                }
                break;
            }
            case 10:
                updateState2();
                break;
            case 11:
                updateSwing();
                break;
            case 12:
                checkArrival();
                break;
            case 13:
                updateState3();
                break;
            case 15:
                updateInteraction();
                break;
            case 16:
                // Kind 16 has two behaviours: variant 0 runs runStateMachine and every other
                // variant runs runSpecialStates.
                if (this.variant == 0) {
                    runStateMachine();
                    break;
                }
                runSpecialStates();
                break;
            case 17:
                updateMovement();
                break;
            case 21:
                runMovementStates();
                break;
            case 22:
                checkSlotUse();
                break;
            case 24:
                updatePhase();
                break;
            case 25:
                updateRope();
                break;
            default:
                break;
        }
        // Refreshes bounds after any behaviour that moved the actor, so the next frame's overlap
        // tests use the current box.
        if (dirty) {
            updateBounds();
        }
        // Keeps bit 0 of flags in step with facingLeft for every kind; the early return only skips
        // clearing the bit.
        if (this.facingLeft) {
            flags |= 1;
            return;
        }
        flags &= ~1;
    }

}
