/**
 * A game entity: it holds a position, a velocity, a state number and edge arrays, and runs
 * per-kind update routines against shared Game data (the player, the actor list and the tile map).
 * Those routines test edge arrays against each other with overlaps, probe tiles at position
 * divided by 10, and treat a tile value of 12 or more as solid. Each routine moves the actor, or
 * the player, through numbered states with setState. Static fields carry flags such as the pause
 * latch, the alarm and the boss and box modes, and all actors share them, so one actor's update
 * can change what the next one sees.
 */
public final class Actor implements GameTables {

    /**
     * Position with 8 fractional bits; the grab code writes posX << 8 here, so 12 becomes 3072.
     */
    public int fixedX;
    private int fixedY;
    public int flags;
    /**
     * Starts at -1, which matches no case in the state switches, until setState is called.
     */
    public int state = -1;
    public int frame;
    /**
     * Edge array read as [left, top, right, bottom]: the code probes below bounds[3], puts the
     * player on bounds[1] and centers on (bounds[0] + bounds[2]) >> 1.
     */
    public int[] bounds;
    public int[] attackBounds;
    public int[] altBounds;
    private boolean dirty;
    public Animation sprite;
    public Actor child;
    public Actor partner;
    public Actor ground;
    public int velX;
    private int velY;
    private int accelX;
    private int accelY;
    public int posX;
    public int posY;
    private boolean grounded = false;
    public int layer;
    /**
     * Once it reaches zero or less, updateLanding sets flag 16 on every call.
     */
    public int cooldown2 = 10;
    public boolean facingLeft;
    public int delay;
    public int kind;
    public int action;
    public int attributes;
    /**
     * Set from chooseAttackMode at the start of updateLanding and read by updateKnockback, so a
     * knockback update sees the value from the last landing update.
     */
    private int contactType;
    public int dirty2;
    private boolean stalking = false;
    public int timer;
    private int counter2;
    /**
     * Left turn-around limit for the state 1 run in updateBehavior, paired with rangeMax on the
     * right.
     */
    private int airTimer;
    public int rangeMax;
    public int variant;
    /**
     * Selects the branch of checkSlotUse: 0 to 3 handle targeting and riding, and 10 to 13 each
     * claim one shared lock value.
     */
    public int anchorX;
    private int homeId;
    private int extra;

    private static boolean inSwing = false;
    public static int[] sharedBounds;
    public static Actor spawned;
    public static int spawnCount;
    public static boolean boss = false;
    private static int frameCount = 0;
    private static boolean pausedFlag = false;
    private static boolean pauseLatched = false;
    public static int savedX;
    public static int savedY;
    public static Actor lastSpawned = null;
    public static int savedState;
    public static boolean savedFacing;
    public static int savedFlags;
    private static boolean alarmOn = false;
    public static boolean bossMode = false;
    public static boolean boxMode = false;
    public static final int[] TIER_TABLE = {300, 400, 500};
    public static final int[] TIER_HALF_TABLE = {150, 200, 250};
    public static final int[] TIER_STEP_TABLE = {15, 10, 5};
    public static final int[] TIER_STEP_TABLE_ALT = {15, 10, 5};

    /**
     * The lock for anchors 10 to 13 is cleared first and set again only inside the switch, so the
     * lock holds this actor's edge only while its bounds overlap Game.triggerBounds.
     */
    private void checkSlotUse() {
        if (anchorX == 10 && bounds[0] == Game.lockRed)    Game.lockRed = 0;
        if (anchorX == 11 && bounds[2] == Game.lockBlue)   Game.lockBlue = 0;
        if (anchorX == 12 && bounds[1] == Game.lockGreen)  Game.lockGreen = 0;
        if (anchorX == 13 && bounds[3] == Game.lockYellow) Game.lockYellow = 0;
        // Nothing below runs unless this actor overlaps the trigger area.
        if (!overlaps(bounds, Game.triggerBounds)) return;
        Actor av = Game.player;
        if ((Game.player.attributes & 32) != 0) av = null;
        // Anchor 1 also needs the player to be inside attackBounds, not just bounds.
        if (anchorX == 1 && !overlaps(av.bounds, attackBounds)) return;

        switch (anchorX) {
            case 0:
            case 2:
                // State 81 keeps the player from being selected even while overlapping.
                if (overlaps(av.bounds, bounds) && av.state != 81) {
                    Game.selectTarget(this);
                } else if (Game.focusActor != null && !overlaps(av.bounds, Game.focusActor.bounds)) {
                    Game.clearSelection();
                }
                if (overlaps(av.bounds, bounds) && Game.focusActor != null) {
                    // The lock moves to this actor only when the focused actor's home actor is
                    // missing or counts as ground support.
                    if (Game.findActor(Game.focusActor.homeId) != null && isGroundSupport(Game.findActor(Game.focusActor.homeId))) {
                        Game.clearSelection();
                        Game.lockTarget(this);
                    }
                }
                break;

            case 1:
                if (Game.focusActor == null && overlaps(av.bounds, attackBounds)) Game.selectTarget(this);
                if (Game.focusActor != null && isGroundSupport(Game.findActor(Game.focusActor.homeId))) {
                    Game.clearSelection();
                    Game.lockTarget(this);
                }
                break;

            case 3:
                if (overlaps(av.bounds, bounds)) {
                    // The ride offset is the distance from posX to the right edge of attackBounds;
                    // with posX 50 and attackBounds[2] 62, rideX becomes platform.posX - 12. A
                    // zero offset leaves the old value in place.
                    if (attackBounds[2] - posX != 0) {
                        Game.rideX = Game.platform.posX - (attackBounds[2] - posX);
                    }
                    if (attackBounds[3] - posY != 0) {
                        Game.rideY = Game.platform.posY - (attackBounds[3] - posY);
                    }
                    Game.lockTarget(this);
                    return;
                }
                break;

            case 10:
                // Each slot stores a different edge: red the left edge, blue the right, green the
                // top, yellow the bottom.
                if (overlaps(bounds, Game.triggerBounds)) Game.lockRed    = bounds[0];
                break;
            case 11:
                if (overlaps(bounds, Game.triggerBounds)) Game.lockBlue   = bounds[2];
                break;
            case 12:
                if (overlaps(bounds, Game.triggerBounds)) Game.lockGreen  = bounds[1];
                break;
            case 13:
                if (overlaps(bounds, Game.triggerBounds)) Game.lockYellow = bounds[3];
                break;

            default:
                break;
        }
    }

    /**
     * A missing actor counts as support, so a focus whose home actor cannot be found still lets
     * the lock move.
     */
    private static boolean isGroundSupport(Actor actor) {
        if (actor == null) return true;
        if (actor.kind == 6  && actor.state == 6)  return true;
        if (actor.kind == 9  && actor.state == 0)  return true;
        if (actor.kind == 16 && actor.variant == 0 && actor.state == 17) return true;
        if (actor.kind == 16 && actor.variant == 1 && actor.state == 27) return true;
        return false;
    }

    private boolean hasWallAhead() {
        // Looks one tile column ahead in the facing direction and checks the three rows above the
        // row posY falls in.
        int baseX = posX / 10 + (facingLeft ? -1 : 1);
        for (int i = 1; i <= 3; i++) {
            if (Game.tileAt(baseX, posY / 10 - i) >= 12) return true;
        }
        return false;
    }

    private boolean isOnSpecialTile() {
        // A tile value of exactly 2 at the actor's own tile counts; solid values do not.
        if (Game.tileAt(posX / 10, posY / 10) == 2) return true;
        return false;
    }

    private boolean isWallBeside() {
        int tileX = posX / 10 + (facingLeft ? -1 : 1);
        if (Game.tileAt(tileX, posY / 10) >= 12) return true;
        return false;
    }

    private void updateLanding() {
        if (cooldown2 <= 0) flags |= 16;

        // Must run before the grab test below, which needs contactType 6.
        contactType = chooseAttackMode();

        // Slope tiles turn part of the horizontal speed into vertical speed
        int tb = Game.tileAt(posX, (bounds[3] + 1) / 10);
        if (tb == 14 || tb == 15) {
            // With velX 300 on tile 14 or 15 velY becomes 150; on tile 16 or 17 it becomes -150,
            // which the clamp below sets to 0.
            velY = velX >> 1;
        } else if (tb == 17 || tb == 16) {
            velY = -velX >> 1;
        }
        if (velY < 0) velY = 0;

        switch (state) {
            case 0:
            case 2:
                // States 0 and 2 swap at the end of each animation loop.
                if (isAtFrameEnd()) {
                    setState(state == 2 ? 0 : 2);
                }
                // The static pause flag is consumed by whichever actor in state 0 or 2 updates
                // first.
                if (pausedFlag) {
                    pauseLatched = false;
                    pausedFlag = false;
                    Game.grabTimer    = 0;
                    Game.showMessage(12);
                }
                break;

            case 5:
            case 10:
                velX = 0;
                // States 5 and 10 both stop, wait for the animation to end, then go to state 6.
                // Phase 6 also spawns a kind 15 actor 20 units above this one, with no velocity or
                // acceleration.
                if (isAtFrameEnd()) {
                    if (Game.phase == 6) {
                        spawn(15, 14, 18, 201);
                        spawned.facingLeft = false;
                        spawned.posX = posX;
                        spawned.posY = posY - 20;
                        spawned.accelY = spawned.velY = spawned.accelX = spawned.velX = 0;
                        spawned.updateBounds();
                        Game.addActor(spawned);
                    }
                    setState(6);
                    Game.bossRef = null;
                    inSwing = true;
                    Game.pushActor(this);
                }
                // Returning here skips the grab and hit checks for the rest of this state.
                return;
            case 6:
            case 12:

                // State 6 or 12 lets go of a player in the grabbed state 117.
                flags &= ~16;
                if (Game.player.state == 117) {
                    Game.player.startFall(0);
                }
                return;

            case 7:
                // States 7 and 9 carry the player at a fixed height above posY: 25 units in state
                // 7 and 45 in state 9.
                Game.player.posX = posX;
                Game.player.posY = posY - 25;
                break;

            case 9:
                Game.player.posX = posX;
                Game.player.posY = posY - 45;
                break;

            case 11:
                if (isAtFrameEnd()) {
                    setState(12);
                }
                return;
        }

        // A grab needs the player's bottom edge above this actor's vertical midpoint; with top 100
        // and bottom 140 the midpoint is 120, so a player bottom of 115 qualifies.
        if (state != 5 && state != 9
            && contactType == 6
            && (Game.player.state == 26
                || Game.player.state == 24
                || Game.player.state == 47
                || Game.player.state == 39)
            && Game.player.bounds[3] < (bounds[1] + bounds[3]) >> 1) {

            Game.player.setState(117);
            frameCount = 0;
            velX = velY = 0;
            // Snaps the player onto the top center and updates both fixed-point copies, so the
            // player's next move starts from the snapped spot.
            Game.player.posY = bounds[1];
            Game.player.posX = (bounds[0] + bounds[2]) >> 1;
            Game.player.fixedX = Game.player.posX << 8;
            Game.player.fixedY = Game.player.posY << 8;
            // States 8 and up move to carry state 9; lower states move to carry state 7 only when
            // the Game flag is set.
            if (state >= 8) {
                setState(9);
            } else if (Game.hasFlag(65568)) {
                setState(7);
            }
        }

        if (checkPlayerHit()
            || checkProjectileHit()
            || (Game.player.partner != null
                && Game.player.partner.kind == 17
                && overlaps(Game.player.partner.bounds, bounds))) {

            // A hit moves states below 8 to state 5, with sound 7, and states 8 and up to state
            // 10, and both lead to state 6.
            if (state < 8) {
                setState(5);
                Game.playSound(7);
            } else {
                setState(10);
            }
        }
    }

    private void updateBehavior() {
        dirty = true;

        // An overlapping kind 8 actor in state 3 overrides the whole state machine for this
        // update.
        for (int i = 0; i < Game.actorCount; i++) {
            if (Game.actors[i] != null
                    && Game.actors[i].kind == 8
                    && Game.actors[i].state == 3
                    && overlaps(bounds, Game.actors[i].bounds)) {
                action = Game.player.action + 1;
                return;
            }
        }

        switch (state) {
            case 0:
                velX = 0;
                alarmOn = overlaps(Game.player.bounds, bounds);
                if (isAtFrameEnd()) flags |= 64;
                break;

            case 1: {
                alarmOn = overlaps(Game.player.bounds, bounds);
                // Once speed falls to 384 or less, acceleration points against the facing
                // direction; it is +2 when facing left.
                if (Math.abs(velX) <= 384) {
                    accelX = facingLeft ? 2 : -2;
                }
                // When the speed has dropped to 96 or less, the run ends in state 2 with a 20-step
                // wait.
                if (Math.abs(velX) <= 96) {
                    setState(2);
                    timer = 20;
                }
                if (overlaps(Game.player.bounds, bounds)) {
                    Game.player.action = 98;
                    action      = 99;
                } else {
                    Game.player.action = 101;
                }
                // The run also ends at the airTimer or rangeMax limit, or at a wall ahead.
                if ((facingLeft && posX <= airTimer)
                        || (!facingLeft && posX >= rangeMax)
                        || hasWallAhead()) {
                    setState(0);
                }
                break;
            }

            case 2:
                velX = 0;
                alarmOn = overlaps(Game.player.bounds, bounds);
                // The timer counts down on every state 2 update, and a new run at speed 384 starts
                // only when the wait is over and the player overlaps.
                if (overlaps(Game.player.bounds, bounds) && timer <= 0) {
                    velX = facingLeft ? -384 : 384;
                    setState(1);
                }
                timer--;
                break;
        }

        // Without the alarm, a solid tile two rows up in the next column stops horizontal
        // movement; with the alarm, action 31 is applied to the player instead.
        if (!alarmOn) {
            if (Game.tileAt(posX / 10 + (facingLeft ? -1 : 1), posY / 10 - 2) >= 12) {
                velX = 0;
            }
        } else {
            Game.player.applyAction(31, 0, 0, null);
        }
    }

    private boolean isFacing(Actor actor) {
        // True when the actor is on the side this one faces; an equal posX counts as the right
        // side.
        return (actor.posX < posX) == facingLeft;
    }

    private void updateKnockback() {
        flags |= 16;
        Game.viewTimer = 60;
        facingLeft = Game.player.posX < posX;

        int dx = Math.abs(Game.player.posX - posX);
        int dy = Math.abs(Game.player.posY - posY);

        // For a far player (more than 180 across or 26 up or down), the first call starts a
        // 60-step countdown. Later calls count it down and give up at zero or when the player is
        // no longer near.
        if (contactType == 0 && (dx > 180 || dy > 26)) {
            if (timer == 0) {
                timer = 60;
                setState(27);
            } else {
                timer--;
                if (timer <= 0 || !isNearPlayer()) {
                    flags &= ~16;
                    Game.viewTimer = 0;
                    attributes = 0;
                    // On giving up, the actor returns to state 3 if it was stalking, otherwise to
                    // state 2, and the stalking mark is cleared.
                    setState(stalking ? 3 : 2);
                    stalking = false;
                    return;
                }
            }
        } else if (contactType == 6) {
            setState(27);
            // The post-decrement tests the old value, so a timer of 0 attacks at once; mode 5
            // below uses < and waits one more step.
            if (timer-- <= 0) launchAttack(15, 11, extra);
        } else if (contactType == 5) {
            // Keeps counter2 at 1 or more.
            if (counter2++ <= 0) counter2 = 1;

            if (timer-- < 0) {
                launchAttack(15, 11, extra);
                return;
            }
            setState(27);
            return;
        } else if (contactType == 2) {
            if (timer-- <= 0) setState(26);
        } else if (contactType == 1) {
            setState(4);
        }
    }

    private void launchAttack(int k, int m, int mode) {
        // The dash speed of 1024 follows the facing direction. The state depends on grounded and
        // on mode: 15 or 11 on the ground, 16 or 12 in the air.
        velX = facingLeft ? -1024 : 1024;
        if (grounded) setState(mode == 1 ? 15 : 11);
        else setState(mode == 1 ? 16 : 12);
    }

    private void spawnLinked(int x, int y) {
        spawnChild(12, 11, x, 302);
        child.facingLeft = false;
        // The child is placed relative to the view origin: 64 across, and 80 down less y.
        child.posX = Game.viewX + 64;
        child.posY = Game.viewY + 80 - y;
    }

    private boolean hasCarrierNearby(int k1, int k2) {
        for (int i = 0; i < Game.actorCount; i++) {
            // Looks for any kind 4 actor in state 47 whose attackBounds overlap this actor's
            // bounds; the null checks skip actors without attack bounds.
            if (Game.actors[i] != null
                    && Game.actors[i].kind == 4
                    && Game.actors[i].state == 47
                    && Game.actors[i].attackBounds != null
                    && bounds != null
                    && overlaps(bounds, Game.actors[i].attackBounds)) {
                return true;
            }
        }
        return false;
    }

    private void alignToGround() {
        if (partner != null && partner.kind == 17) {
            posX = partner.posX;
            posY = partner.posY;
        } else {
            // Snaps posY to the middle of the tile row holding the top edge: a top of 137 gives
            // 135.
            posY = bounds[1] / 10 * 10 + 5;
        }
    }

    private boolean tryStompEnemy() {
        if (overlaps(Game.player.attackBounds, bounds)) {
            Game.player.setDelay(2);
            // A stomp takes 250 from dirty2 and holds the player for 2 with setDelay.
            dirty2 -= 250;
            Game.playSound(7);
            setState(41);
            return true;
        }
        return false;
    }

    private boolean handleCarried() {
        // Only a partner in states 20 to 25 can interact here.
        if (Game.player.partner != null
                && (Game.player.partner.state >= 26
                    || Game.player.partner.state < 20)) {
            return false;
        }

        if (Game.player.partner != null
                && Game.player.partner.state != 25
                && overlaps(Game.player.partner.bounds, bounds)
                && Game.player.partner.velX * (Game.player.partner.posX - posX) <= 0
                && isFacingPlayer()) {

            // Speeds the partner up by a quarter and reverses it: velX 400 becomes 500, then -500.
            Game.player.partner.velX += Game.player.partner.velX >> 2;
            Game.player.partner.velX  = -Game.player.partner.velX;
            setState(40);
            Game.player.partner.setState(Game.player.partner.state + 1);
        }

        // Contact with the partner's attack edges wins, putting the partner in state 26 and this
        // actor in state 30.
        if (Game.player.partner != null
                && overlaps(Game.player.partner.attackBounds, bounds)) {
            Game.player.partner.setState(26);
            setState(30);
            return true;
        }
        return false;
    }

    private void spawnChildAt(int type, int x, int y) {
        // Only creates a child when none exists, so repeated calls leave the first child where it
        // is.
        if (child == null) {
            spawnChild(12, 11, type, 302);
            child.posX = x;
            child.posY = y;
            child.facingLeft = false;
        }
    }

    private boolean isBlocked() {
        // Refreshes bounds first, then probes the tiles one unit below the bottom-left and
        // bottom-right corners.
        updateBounds();
        int tl = Game.tileAt(bounds[0] / 10, (bounds[3] + 1) / 10);
        int tr = Game.tileAt(bounds[2] / 10, (bounds[3] + 1) / 10);
        return (tl >= 12 || tr >= 12);
    }

    private void updateHoldState() {
        switch (state) {
            case 0:
                // In box mode, overlapping in state 0 makes this actor the player's carrier and
                // sets the player's action two below its own.
                if (boxMode && overlaps(bounds, Game.player.bounds)) {
                    bossMode = true;
                    Game.player.carrier = this;
                    Game.player.action = action - 2;
                    return;
                }
                // Only the actor the player is attached to releases the player, which then gets
                // action 100.
                if (Game.player.carrier == this) {
                    bossMode = false;
                    Game.player.carrier = null;
                    Game.player.action = 100;
                }
                break;
        }
    }
}
