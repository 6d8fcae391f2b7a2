/*
 * Moves and animates a player-controlled actor through numbered states, mostly by polling key
 * masks from Game. Ground input starts in updateGround, which tests keys in priority order and
 * either commits to a movement state or falls through to tryAttack or updateIdle; canTurn, canJump
 * and canGuard are set true there and cleared by whichever path fails. Other paths handle sliding,
 * the swing in steerPlayer, aiming a shot along a stepped ray, panning the camera toward a target,
 * landing, and walking along a sloped partner actor. Many static fields are shared by every
 * instance, as one set of input, camera and target state. Positions use 8 fraction bits:
 * fixedX/fixedY and velocities shifted right by 8 give whole units, and the tile grid is 10 units
 * per cell.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements GameTables {
    public int fixedX;
    private int fixedY;
    public int flags;
    /**
     * Both start at -1, which no setState call in this code passes, so the first real state always
     * differs from them.
     */
    private int previousState = -1;
    public int state = -1;
    public int frame;
    public int counter;
    private int elapsed;
    // x1, y1, x2, y2
    public int[] bounds;
    public int[] attackBounds;
    public Actor child;
    public Actor partner;
    public int velX;
    private int velY;
    private int accelY2;
    private int accelY;
    public int posX;
    public int posY;
    public int variant;
    public boolean facingLeft;
    public int kind;
    public int attributes;
    public int timer;
    public int layer;
    public int anchorX;
    private int homeId;
    public static boolean paused;
    public static int[] counters;
    public static Actor hunter;
    public static Actor lastTarget;
    public static Actor markedTarget;
    private static int ammo;
    private static int rightEdge;
    private static int keyRightHeld;
    private static int keyLeftHeld;
    private static int leftDistance;
    private static int rightDistance;
    public static boolean canFire;
    private static boolean hitLeft;
    private static boolean hitRight;
    public static Graphics graphics;
    public static boolean gameOver;
    private static int baseHeight;
    private static int fireCharge;
    private static boolean canTurn;
    private static boolean canJump;
    private static boolean canGuard;
    public static int sharedCount;
    /**
     * Used for two things: the followTarget phase (0 while panning out to the target, 1 while
     * coming back) and, in steerPlayer, the sign of turnAngle. A swing can therefore leave
     * followTarget in either phase.
     */
    private static int dir;
    /**
     * Camera point in fixed point (whole units shifted left by 8). cameraX and cameraY both zero
     * means no pan has started; followTarget then seeds them from the actor.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Holds the x,y destination that followTarget picks before it enters state 230.
     */
    private static int[] scratch = new int[2];
    private static int originX;
    private static int originY;
    private static int curX;
    private static int curY;
    public static Actor target = null;
    /**
     * Candidate list filled by pickTarget and updateAiming. Each fill clears all 32 slots first,
     * and the scans stop at the first null.
     */
    private static Actor[] actors2 = new Actor[32];
    /**
     * Aim angle, kept between 30 and 150 with 90 as the neutral value. The frame index is
     * (aimAngle - 20) / 20, so 30 maps to 0, 90 to 3 and 150 to 6.
     */
    private static int aimAngle = 90;
    public static int player;
    public static boolean boxMode = false;
    public static final int[] costByLevel = {300, 400, 500};
    private Actor linkedActor = null;
    /**
     * Swing length in steps of 1280 fixed-point, which is 5 whole units. steerPlayer clamps it to
     * 4..16 and then moves it one step per call back into 8..12.
     */
    private int segment = 1;
    /**
     * Swing angular velocity. It is added into turnAngle (doubled) each call and pulled back by
     * the sine of the angle.
     */
    private int motion = 0;
    /**
     * Swing angle. It is passed to Game.sin and Game.cos after a shift right by 8, and is held
     * within ±15360 (±60 after the shift).
     */
    private int turnAngle = 0;
    public static final int[] actors = {15, 10, 5};
    public static final int[] actorCount = {15, 10, 5};
    public static int comboIndex;
    public static int shotsLeft;
    public static int jumpsLeft;

    /**
     * Facing comes from membership of ammo in a fixed set of values. velY is larger when ammo is
     * 13 or below, so 13 gives a left-facing slide at the steeper speed of 768.
     */
    private void startSlide() {
        facingLeft = ammo == 26 || ammo == 27 || ammo == 13 || ammo == 16 || ammo == 17;
        setState(29);
        child = null;
        // 1536 fixed-point is 6 whole units per step.
        velX = facingLeft ? -1536 : 1536;
        if (ammo <= 13) {
            velY = 768;
        } else {
            velY = 384;
        }
        accelY = 0;
    }

    // moves the camera towards the target, then back to the actor
    private void followTarget() {
        // The attack-box centre in fixed point: (left + right) << 7 equals the midpoint << 8. For
        // example, 100 and 120 give 220 << 7 = 28160, which is 110 << 8.
        int x = attackBounds[0] + attackBounds[2] << 7;
        int y = attackBounds[1] + attackBounds[3] << 7;
        if (cameraX == 0 && cameraY == 0) {
            dir = 0;
            cameraX = x;
            cameraY = y;
        }
        int refX;
        int refY;
        if (target == null) {
            // With no target, the pan aims 35840 (140 units) ahead of the actor on the side it
            // faces.
            refX = facingLeft ? x - 35840 : x + 35840;
            refY = y;
        } else {
            refX = target.bounds[0] + target.bounds[2] << 7;
            refY = target.bounds[1] + target.bounds[3] << 7;
        }
        // Outbound phase: the camera moves a fixed 17920 (70 units) per call along the straight
        // line to the reference point. Being within 70 units then triggers the arrival handling
        // below.
        if (dir == 0) {
            int distX = refX - cameraX;
            int distY = refY - cameraY;
            int dist = Game.distance(distX, distY);
            if (dist == 0) {
                cameraX = refX;
                cameraY = refY;
            } else {
                // Scaling the difference by 17920 / dist gives a step of length 70 units. For
                // example, a pure 140-unit x difference moves the camera exactly halfway.
                cameraX += 17920 * (refX - cameraX) / dist;
                cameraY += 17920 * (refY - cameraY) / dist;
            }
            if (dist < 17920) {
                if (target == null) {
                    // With nothing to reach, the pan switches to the return phase on the next
                    // call.
                    dir = 1;
                    return;
                }
                // Arriving at a kind-3 actor in state 8 sends this actor toward the actor named by
                // the target's anchorX when this actor is to its right, or by linkId when it is to
                // its left. Either choice also requires the hero to face the target.
                if (target.kind == 3 && target.state == 8) {
                    int r3 = 0;
                    int r4 = 0;
                    cameraX = 0;
                    cameraY = 0;
                    if (posX > target.posX && target.anchorX >= 0 && Game.hero.isFacing(target)) {
                        r3 = Game.actorById(target.anchorX).posX;
                        r4 = Game.actorById(target.anchorX).posY;
                        // Each axis gets a fixed speed of 2048 toward the destination, so the path
                        // is diagonal rather than aimed.
                        velX = posX < r3 ? 2048 : -2048;
                        velY = posY < r4 ? 2048 : -2048;
                    } else if (posX <= target.posX && target.linkId >= 0 && Game.hero.isFacing(target)) {
                        r3 = Game.actorById(target.linkId).posX;
                        r4 = Game.actorById(target.linkId).posY;
                        velX = posX < r3 ? 2048 : -2048;
                        velY = posY < r4 ? 2048 : -2048;
                    }

                    // Either coordinate being zero or negative is treated as no destination, and
                    // the actor drops to state 0.
                    if (r3 > 0 && r4 > 0) {
                        scratch[0] = r3;
                        scratch[1] = r4;
                        setState(230);
                        return;
                    }
                    setState(0);
                    return;
                } else if (target.kind == 17 && (partner == null || partner.state != 7)) {
                    // The outcome depends on holdTimerExpired(65568) and state 124. In one case
                    // the target is released (player 0 or less) or ridden with a spawned child
                    // (player above 0). In the other case it is ridden and the pan ends at once.
                    if (!holdTimerExpired(65568) && state != 124) {
                        if (player <= 0) {
                            setState(157);
                            target.setState(5);
                            child = null;
                            target = null;
                            cameraY = 0;
                            cameraX = 0;
                        } else {
                            setState(156);
                            target.setState(6);
                            setRiding(target);
                            // In the riding case target, camera and child stay set, so later calls
                            // keep following.
                            spawnChildAt(8, posX + 20, bounds[1]);
                        }
                    } else {
                        setState(159);
                        target.setState(7);
                        setRiding(target);
                        target.child = null;
                        target = null;
                        child = null;
                        cameraY = 0;
                        cameraX = 0;
                    }
                    return;
                } else if (target.kind == 9) {
                    if (!holdTimerExpired(65568) && state != 124) {
                        if (player <= 0) {
                            setState(157);
                            target.setState(2);
                            child = null;
                            target = null;
                            cameraY = 0;
                            cameraX = 0;
                        } else {
                            setState(156);
                            target.setState(34);
                            setRiding(target);
                            spawnChildAt(8, posX, bounds[1] - 20);
                        }
                    } else {
                        setState(130);
                        target.setState(31);
                        setRiding(target);
                        target = null;
                        cameraY = 0;
                        cameraX = 0;
                    }
                    return;
                }


            }
        } else {
            // Return phase: the camera steps 70 units per call back toward the actor's attack
            // centre. Once within 70 units it is cleared and normal ground handling resumes
            // through updateGround.
            int distX = cameraX - x;
            int distY = cameraY - y;
            int dist = Game.distance(distX, distY);
            if (dist == 0) {
                cameraX = x;
                cameraY = y;
            } else {
                cameraX -= 17920 * (cameraX - x) / dist;
                cameraY -= 17920 * (cameraY - y) / dist;
            }
            if (dist < 17920) {
                cameraX = 0;
                cameraY = 0;
                target = null;
                updateGround();
            }
        }
    }

    /**
     * Swings the hero around the camera point like a pendulum. Key input adds impulses, changes
     * the length or jumps off, and the hero's position is recomputed from the angle and length on
     * every call.
     */
    private void steerPlayer() {
        if (motion != 0 || turnAngle != 0) {
            // Angle integrates velocity, and velocity is pulled back by sin(angle), so the swing
            // oscillates around zero.
            turnAngle += motion << 1;
            motion -= Game.sin(turnAngle >> 8) << 1;
            int dir2 = dir;
            dir = turnAngle > 0 ? 1 : -1;
            if (dir2 != dir) {
                // Each time the angle changes sign, an eighth of the velocity is removed, which
                // damps the swing.
                motion -= motion >> 3;
            }
            Game.hero.facingLeft = motion < 0;
        }
        if (Game.isKeyRepeated(4112)) {
            facingLeft = true;
        } else if (Game.isKeyRepeated(8256)) {
            facingLeft = false;
        } else if (Game.isKeyDown(2)) {
            facingLeft = true;
            setState(47);
            velX = facingLeft ? -1152 : 1152;
            velY = -1280;
            cameraX = 0;
            cameraY = 0;
            target = null;
            return;
        } else if (Game.isKeyDown(8)) {
            facingLeft = false;
            setState(47);
            velX = facingLeft ? -1152 : 1152;
            velY = -1280;
            cameraX = 0;
            cameraY = 0;
            target = null;
            return;
        } else if (Game.isKeyDown(8256)) {
            // An impulse is only added when the swing is not already moving against it. The angle
            // first jumps to -1280 (or advances by 512), then velocity gains (20480 + angle) / 80.
            // For example, an angle of -1280 gives 19200 / 80 = 240.
            if (!(turnAngle > 0 || motion < 0)) {
                if (turnAngle <= 0 && turnAngle > -1280) {
                    turnAngle = -1280;
                } else {
                    turnAngle += 512;
                }
                motion += (20480 + turnAngle) / 80;
            }
            setState(126);
        } else if (Game.isKeyDown(4112)) {
            // Mirror of the impulse above. At an angle of 1280, velocity loses (20480 - 1280) / 80
            // = 240.
            if (!(turnAngle < 0 || motion > 0)) {
                if (turnAngle >= 0 && turnAngle < 1280) {
                    turnAngle = 1280;
                } else {
                    turnAngle -= 512;
                }
                motion -= (20480 - turnAngle) / 80;
            }
            setState(126);
        } else if (Game.isKeyDown(16388)) {
            if (segment > 8) {
                segment--;
            }
        } else if (Game.isKeyDown(33024)) {
            if (segment < 12) {
                segment++;
            }
        } else if (state != 125 && (isAtFrameEnd() || frame == 0)) {
            setState(125);
        }

        // Hard clamp to 4..16, then a one-step drift back into 8..12. Lengths set outside that
        // band by other writes therefore settle over a few calls.
        if (segment > 16) {
            segment = 16;
        }
        if (segment < 4) {
            segment = 4;
        }
        if (segment > 12) {
            segment--;
        }
        if (segment < 8) {
            segment++;
        }

        Actor player = Game.hero;
        // Offset is length times sin and cos of the angle, shifted right by 8. With segment 10 the
        // length is 12800 (50 units). abs keeps the hero on the positive-y side of the pivot at
        // every angle.
        int dist = segment * 1280;
        int angle2 = turnAngle >> 8;
        int distX = dist * Game.sin(angle2) >> 8;
        int distY = dist * Game.cos(angle2) >> 8;
        player.fixedX = cameraX + distX;
        player.fixedY = cameraY + Math.abs(distY);
        player.posX = player.fixedX >> 8;
        player.posY = player.fixedY >> 8;
        // Velocities and accelerations are zeroed so no other motion code moves the hero away from
        // the computed point.
        player.accelY = 0;
        player.accelY2 = 0;
        player.velY = 0;
        player.velX = 0;

        // Hitting the ±15360 limit also kills the velocity, so the swing stops dead at the
        // extreme.
        if (turnAngle < -15360) {
            turnAngle = -15360;
            motion = 0;
        }
        if (turnAngle > 15360) {
            turnAngle = 15360;
            motion = 0;
        }
        // stop swinging once both values are tiny
        if ((turnAngle & ~0x7f) == 0 && (motion & ~0x7f) == 0) {
            motion = 0;
            turnAngle = 0;
        }
    }

    /**
     * Picks the target nearest to (x, y) among actors the hero faces. The hero's attributes must
     * be 2 or less. Kind-3 actors in state 8 and kind-17 actors in states 5 or 6 must also be
     * above this actor, and the kind-3 ones within 280 units of the hero. Kind-9 actors in states
     * 2 or 3 need homeId 2, less than 20 units of vertical gap and 280 units of distance.
     */
    private void pickTarget(int x, int y) {
        for (int j = 0; j < 32; j++) {
            actors2[j] = null;
        }
        int n = 0;
        for (int j = 0; j < Game.activeCount; j++) {
            Actor monster;
            if ((monster = Game.activeActors[j]) == null || !((monster.kind == 3 && monster.state == 8
                    && Game.distance(monster.posX - Game.hero.posX, monster.posY - Game.hero.posY) < 280
                    || monster.kind == 17 && (monster.state == 5 || monster.state == 6))
                    && Game.hero.attributes <= 2 && Game.hero.isFacing(monster) && posY > monster.posY
                    || monster.kind == 9 && (monster.state == 3 || monster.state == 2)
                    && Math.abs(monster.posY - Game.hero.posY) / 10 < 2
                    && Game.distance(monster.posX - Game.hero.posX, monster.posY - Game.hero.posY) < 280
                    && monster.homeId == 2) || !(Game.hero.isFacing(monster) && Game.hero.attributes <= 2)) {
                continue;
            }
            actors2[n++] = monster;
        }
        // The starting best exceeds 32768, so the real cut-off is the d2 < 32768 test (128 units).
        // target is not cleared first, so a previous target steers the preference rules below.
        int best = Game.distance(32768, 36608);
        for (int j = 0; j < 32 && actors2[j] != null; j++) {
            actors2[j].updateBounds();
            int d2;
            // A non-kind-3 candidate replaces a kind-3 current target even when farther away. A
            // kind-3 candidate is accepted only when there is no target or the target is also kind
            // 3.
            if (((d2 = Game.distance((actors2[j].bounds[0] + actors2[j].bounds[2] << 7) - x,
                    (actors2[j].bounds[1] + actors2[j].bounds[3] << 7) - y)) < best
                    || (actors2[j].kind != 3 && target != null && target.kind == 3)) && d2 < 32768
                    && (actors2[j].kind != 3 || target == null || target.kind == 3)) {
                best = d2;
                markedTarget = target = actors2[j];
            }
        }
        // A kind-17 choice is dropped again unless the hero's current state passes isPassable.
        if (target != null && target.kind == 17 && !isPassable(Game.hero.state)) {
            target = null;
            markedTarget = null;
        }
    }

    /**
     * Updates the aim angle from keys and casts a stepped ray from the attack centre to find the
     * first candidate it touches. A tap of 65568 fires Game.shot from that origin. Bit 0x80 of the
     * shot's flags must be set to aim; firing clears it, so later calls return at the first check
     * until the bit is set again.
     */
    private void updateAiming() {
        frame = (aimAngle - 30 + 10) / 20;
        if ((Game.shot.flags & 0x80) == 0 || (comboIndex == 1 && shotsLeft <= 0)) {
            return;
        }
        // In states 45, 42 and 41 the aim is locked straight at 90. Otherwise up and down step it
        // by 5, and the facing-dependent keys snap it to 50 or 130.
        if (state != 45 && state != 42 && state != 41) {
            if (Game.isKeyDown(16388)) {
                aimAngle -= 5;
            } else if (Game.isKeyDown(33024)) {
                aimAngle += 5;
            }
            if (facingLeft) {
                if (Game.isKeyDown(128)) {
                    aimAngle = 130;
                } else if (Game.isKeyDown(2)) {
                    aimAngle = 50;
                }
            } else {
                if (Game.isKeyDown(512)) {
                    aimAngle = 130;
                } else if (Game.isKeyDown(8)) {
                    aimAngle = 50;
                }
            }
            if (aimAngle > 150) {
                aimAngle = 150;
            }
            if (aimAngle < 30) {
                aimAngle = 30;
            }
        } else {
            aimAngle = 90;
        }
        // A kind-13 child of the previous target is released before the target is dropped, so it
        // does not remain on an actor that is no longer aimed at.
        if (target != null && target.child != null && target.child.kind == 13) {
            target.releaseChild();
        }
        target = null;
        int startX = attackBounds[0] + attackBounds[2] << 7;
        int startY = attackBounds[1] + attackBounds[3] << 7;
        int sx = startX;
        Actor self = this;
        int found = 0;
        for (int k = 0; k < 32; k++) {
            actors2[k] = null;
        }
        for (int k = 0; k < Game.activeCount; k++) {
            Actor npc;
            // Candidates are near-player actors, skipped when the hero's attributes exceed 2. With
            // comboIndex 1 only the listed kind and state pairs qualify, and with comboIndex 8
            // kind-3 actors in state 8 are excluded.
            if (!((npc = Game.activeActors[k]) == null || Game.hero.attributes > 2 || (comboIndex != 1
                    || !(npc.kind == 9 || npc.kind == 6 || npc.kind == 21 || npc.kind == 19
                    || (npc.kind == 4 && npc.state == 10) || (npc.kind == 4 && npc.state == 39)
                    || (npc.kind == 4 && npc.state == 40) || (npc.kind == 4 && npc.state == 55)
                    || (npc.kind == 10 && npc.state == 4) || (npc.kind == 15 && npc.state == 2)
                    || (npc.kind == 3 && npc.state == 18) || (npc.kind == 3 && npc.state == 32)
                    || (npc.kind == 3 && npc.state == 30)))
                    && (comboIndex != 8 || npc.kind != 3 || npc.state != 8)) && npc.isNearPlayer()) {
                actors2[found++] = npc;
            }
        }
        originX = sx;
        originY = startY;
        curX = originX;
        curY = originY;
        // Each ray step is 2 * cos(90 - aim) across, signed by facing, and -2 * sin(90 - aim)
        // vertically.
        int stepX = 2 * Game.cos(90 - aimAngle) * (self.facingLeft ? -1 : 1);
        int stepY = -2 * Game.sin(90 - aimAngle);
        int cellX0 = (originX >> 8) / 10;
        int cellY0 = (originY >> 8) / 10;
        Actor npc;
        scan:
        while (true) {
            int cellX = (curX >> 8) / 10;
            int cellY = (curY >> 8) / 10;
            // The ray stops when it leaves a 128 by 143 unit window anchored at Game.viewX and
            // Game.viewY.
            if (curX < Game.viewX << 8 || curX > Game.viewX + 128 << 8
                    || curY < Game.viewY << 8 || curY > Game.viewY + 143 << 8) {
                break;
            }
            // The tile test runs at the origin and then only when the ray enters a new 10-unit
            // cell. Tile values of 12 or more stop the ray.
            if (originX == curX && originY == curY) {
                if (Game.tileAt(cellX, cellY) >= 12) {
                    break;
                }
            } else if (!(cellX0 == cellX && cellY0 == cellY)) {
                if (Game.tileAt(cellX, cellY) >= 12) {
                    break;
                }
                cellX0 = cellX;
                cellY0 = cellY;
            }
            for (int j = 0; j < 32; j++) {
                if (actors2[j] == null) {
                    break;
                }
                (npc = actors2[j]).updateBounds();
                // The first candidate whose bounds contain the ray point becomes both target and
                // markedTarget, and the whole scan ends.
                if (containsPoint(curX >> 8, curY >> 8, npc.bounds)) {
                    markedTarget = npc;
                    target = npc;
                    break scan;
                }
            }
            curX += stepX;
            curY += stepY;
        }
        if (Game.isKeyTapped(65568)) {
            accelY = 0;
            accelY2 = 0;
            velY = 0;
            velX = 0;
            // Firing freezes the actor and picks state 46 or 116 depending on whether it was in a
            // locked-aim state. The shot takes the ray origin and the current aim frame.
            setState(state == 45 || state == 42 || state == 41 ? 46 : 116);
            Game.shot.facingLeft = facingLeft;
            Game.shot.fixedX = originX;
            Game.shot.fixedY = originY;
            Game.shot.posX = originX >> 8;
            Game.shot.posY = originY >> 8;
            Game.shot.flags &= ~0x80;
            Game.shot.frame = (aimAngle - 30 + 10) / 20;
            markedTarget = null;
            if (comboIndex == 1) {
                Game.shot.setState(1);
                shotsLeft--;
                Game.shotFired = true;
            } else if (comboIndex == 8) {
                Game.shot.setState(7);
            }
            // In combo 1 the last shot ends aiming: tryAction(0), then state 42 from states 45 or
            // 46, otherwise ground handling.
            if (comboIndex == 1 && shotsLeft <= 0) {
                tryAction(0);
                if (state == 45 || state == 46) {
                    setState(42);
                } else {
                    updateGround();
                }
                return;
            }
            if (state == 115) {
                // State 115 uses a frame sheet with two frames per aim step, hence the doubling.
                frame = ((aimAngle - 30 + 10) / 20) << 1;
            }
        }
    }

    /**
     * Lands the actor on the tile row under its bounds and picks a landing state from how far it
     * fell. Falls of 8 rows or more trigger applyAction(21) unless paused.
     */
    private void placeOnGround(boolean hurt) {
        // Snaps to the last unit of the 10-unit row that holds bounds[3]. For example, a bottom of
        // 57 gives 58 / 10 * 10 - 1 = 49.
        posY = (bounds[3] + 1) / 10 * 10;
        posY--;
        if (hurt) {
            // Depending on ammo and rightEdge, the result moves one row lower.
            if (ammo != 3 && rightEdge == 3) {
                posY += 10;
            }
        } else if (ammo < 12) {
            if (rightEdge >= 12) {
                posY += 10;
            }
        }
        int fell = 0;

        // velY is left at 1 unless the hurt path zeroes it.
        velY = 1;

        if (hurt) {
            accelY = 0;
            accelY2 = 0;
            velY = 0;
            velX = 0;
            timer = 18;
            setState(151);
        } else if (state == 19 || previousState == 19) {
            setState(34);
            velX = 0;
        } else if ((posY - baseHeight) / 10 >= 6) {
            setState(34);
            velX = 0;
            fell = 1;
        } else {
            setState(8);
            velX = 0;
            fell = 1;
        }
        if (state != 19 && previousState != 19 && !hurt && fell != 0) {
            if ((posY - baseHeight) / 10 >= 8 && !paused) {
                applyAction(21, 0, 0, this);
            }
        }
    }

    /**
     * Keeps the actor standing on partner's top surface, which runs diagonally between its bounds
     * corners. It handles walking to the end, the states 31/94/95 sequence with a held child, and
     * leaving the partner when the actor walks past the start.
     */
    private void rideMovingPlatform() {
        // With partner in state 2, pressing away from the facing direction drops the ride and
        // turns the actor into state 24.
        if (partner.state == 2) {
            if (facingLeft && Game.isKeyDown(8)) {
                setRiding((Actor) null);
                facingLeft = false;
                setState(24);
            } else if (!facingLeft && Game.isKeyDown(2)) {
                setRiding((Actor) null);
                facingLeft = true;
                setState(24);
            }
        }
        if (partner != null) {
            accelY = 0;
            velY = 0;
            velX = 0;
            // onRight is true when the centre of partner's bounds lies right of partner.posX. The
            // walk then runs from bounds[0] to bounds[2]; otherwise it runs the other way.
            boolean onRight = partner.bounds[0] + partner.bounds[2] >> 1 > partner.posX;
            int toX;
            int fromX;
            if (partner.bounds[0] == partner.bounds[2]) {
                fromX = toX = partner.bounds[0];
            } else {
                if (onRight) {
                    fromX = partner.bounds[0];
                    toX = partner.bounds[2];
                } else {
                    fromX = partner.bounds[2];
                    toX = partner.bounds[0];
                }
            }
            int surfaceY = partner.bounds[1];
            int surfaceEndY = partner.bounds[3];

            facingLeft = !onRight;
            posX += velX >> 8;
            boolean atEdge = false;
            // These partner states pin the actor at the far end on the top surface.
            if (partner.state == 3 || partner.state == 21 || (partner.state == 2 && partner.elapsed == 1)) {
                velX = 0;
                posX = toX;
                atEdge = true;
            } else if (onRight) {
                if (posX >= toX) {
                    atEdge = true;
                    posX = toX;
                } else if (posX < fromX) {
                    setVelY(0);
                    setRiding((Actor) null);
                    return;
                }
            } else {
                if (posX <= toX) {
                    atEdge = true;
                    posX = toX;
                } else if (posX > fromX) {
                    setVelY(0);
                    setRiding((Actor) null);
                    return;
                }
            }
            // In the walking states the actor moves 512 toward the end until it reaches it, then
            // takes state 94 or 97 from the partner's state.
            if (state == 96 || state == 97 || state == 94) {
                if (!atEdge) {
                    velX = facingLeft ? -512 : 512;
                    setState(96);
                } else {
                    velX = 0;
                    if (partner.state == 3) {
                        setState(94);
                    } else if (partner.state == 2) {
                        setState(97);
                    }
                }
            }
            if (partner.state == 3 || partner.state == 21 || (partner.state == 2 && partner.elapsed == 1)) {
                posY = surfaceY;
            } else {
                // height along the sloped surface
                posY = surfaceEndY - (((surfaceEndY - surfaceY) * (onRight ? posX - fromX : fromX - posX) << 8)
                        / (onRight ? toX - fromX : fromX - toX) >> 8);
            }
            if (state != 94 || partner.state != 3) {
                // At the end, key 65568 starts state 31. When its animation finishes, the actor
                // and partner move to 94 and 3 together.
                if (atEdge && state != 31 && state != 94 && Game.isKeyDown(65568)) {
                    setState(31);
                } else if (state == 31 && isAtFrameEnd()) {
                    setState(94);
                    partner.setState(3);
                }
            } else {
                // The child is shown only during partner frame 5, positioned 40 units to one side
                // at 20 above the top of the bounds. Outside that frame bit 0x80 hides it.
                if (partner.frame > 4 && partner.frame < 6) {
                    if (child == null) {
                        attachChild(12, 11, facingLeft ? 9 : 10, 302);
                    }
                    child.posY = bounds[1] - 20;
                    child.posX = posX + (facingLeft ? 40 : -40);
                    child.facingLeft = false;
                    child.flags &= ~0x80;
                    // The facing-dependent key mask during that frame releases the child, enters
                    // state 95 and sets partner flag 0x40.
                    if (facingLeft ? Game.isKeyDown(24652) : Game.isKeyDown(20502)) {
                        if (child != null) {
                            releaseChild();
                        }
                        setState(95);
                        partner.flags |= 0x40;
                        return;
                    }
                } else if (child != null) {
                    child.flags |= 0x80;
                    return;
                }
            }
        }
    }

    /**
     * Handles ground input in priority order: state-87 turning and moving, the repeated-key dash,
     * forward movement through tryAttack, backing or turning, and holding state 14. It falls back
     * to updateIdle. The return value reports whether a ground action was taken.
     */
    private boolean updateGround() {
        linkedActor = null;
        anchorX = 0;
        canTurn = true;
        canJump = true;
        canGuard = true;
        // In state 87 the first press only turns the actor and a press in the facing direction
        // moves it. boxMode uses state 177 at 640. Otherwise Game.waterTime below 4 without a
        // repeated key gives state 36 at 640, and all other cases give state 34 at 2304.
        if (state == 87) {
            if (Game.isKeyDown(4112)) {
                if (boxMode) {
                    if (facingLeft) {
                        setState(177);
                        velX = isLandingSide() ? 0 : -640;
                    } else {
                        facingLeft = true;
                    }
                } else {
                    if (facingLeft) {
                        setState(Game.waterTime < 4 && !Game.isKeyRepeated(4112) ? 36 : 34);
                        velX = isLandingSide() ? 0 : Game.waterTime < 4 ? -640 : -2304;
                    } else {
                        facingLeft = true;
                    }
                }
            } else if (Game.isKeyDown(8256)) {
                if (boxMode) {
                    if (!facingLeft) {
                        setState(177);
                        velX = isLandingSide() ? 0 : 640;
                    } else {
                        facingLeft = false;
                    }
                } else {
                    if (!facingLeft) {
                        setState(Game.waterTime < 4 && !Game.isKeyRepeated(8256) ? 36 : 34);
                        velX = isLandingSide() ? 0 : Game.waterTime < 4 ? 640 : 2304;
                    } else {
                        facingLeft = false;
                    }
                }
            }
            // Unless 16388 is held, state 87 returns here and skips the rest of the priority list.
            if (!Game.isKeyDown(16388)) {
                if (canFire || hunter != null) {
                    return true;
                }
                return false;
            }
        }
        // Dash: needs attributes bit 8 clear, bit 0 of jumpsLeft set, and the facing key both down
        // and repeated. Speed is 1664, or 512 when the matching held count is 18 to 23.
        if ((attributes & 8) == 0 && (jumpsLeft & 1) != 0 && (facingLeft
                ? (Game.isKeyDown(4112) && Game.isKeyRepeated(4112))
                : (Game.isKeyDown(8256) && Game.isKeyRepeated(8256)))) {
            if (gameOver) {
                return false;
            }
            setState(16);
            if (facingLeft) {
                velX = keyRightHeld >= 18 && keyRightHeld <= 23 ? -512 : -1664;
            } else {
                velX = keyLeftHeld >= 18 && keyLeftHeld <= 23 ? 512 : 1664;
            }
            return true;
        } else if (Game.isKeyDown(4112) && state != 174) {
            if (facingLeft) {
                // With gameOver set, tile value 20 one row above, 32 units ahead of the hero,
                // blocks forward movement.
                if (gameOver && Game.tileAt((Game.hero.posX - 27 - 5) / 10, posY / 10 - 1) == 20) {
                    return false;
                }
                return tryAttack();
            } else {
                // Pressing the opposite key with attributes 0 moves the actor backward at 2048
                // without turning. Any other attributes value only flips facing.
                if (attributes == 0) {
                    setState(13);
                    velX = -2048;
                    velX = isLandingSide() ? 0 : velX;
                    return true;
                }
                facingLeft = true;
            }
        } else if (Game.isKeyDown(8256) && state != 174) {
            if (!facingLeft) {
                if (gameOver && Game.tileAt((Game.hero.posX + 27 + 5) / 10, posY / 10 - 1) == 20) {
                    return false;
                }
                return tryAttack();
            } else {
                if (attributes == 0) {
                    setState(13);
                    velX = 2048;
                    velX = isLandingSide() ? 0 : velX;
                    return true;
                }
                facingLeft = false;
            }
        } else if (state == 15 && fireCharge >= 8 || state == 14) {
            if (state != 14 || !isAtFrameEnd()) {
                setState(14);
                velX = 0;
                return true;
            }
        }
        return updateIdle();
    }

    /**
     * Zeroes motion and chooses an idle state. It returns false, clearing canJump and canGuard,
     * when neither canFire nor hunter is set. While gameOver is set, the keys 16388 and 33024 also
     * make it return false without clearing them.
     */
    private boolean updateIdle() {
        velX = 0;
        velY = 0;
        if (gameOver && (Game.isKeyDown(16388) || Game.isKeyDown(33024))) {
            return false;
        }
        if (canFire || hunter != null) {
            if (state == 87) {
                // Tile values of 12 or less above the centre allow the 16388 action in state 87,
                // which also calls Game.triggerEvent.
                if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 10, bounds[1] / 10 - 1) <= 12 && Game.isKeyDown(16388)) {
                    setState(88);
                    Game.triggerEvent();
                }
            } else if (state == 4 && Game.isKeyDown(49412)) {
                setState(9);
                canJump = false;
            } else if (state != 4 && Game.isKeyDown(33024)) {
                int r = 86;
                setState(r);
            } else if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 10, bounds[1] / 10 - 1) <= 12 && Game.holdCount > 0) {
                int r = 4;
                setState(r);
            } else if (Game.tick % 100 == 0) {
                int r;
                r = 1;
                setState(r);
            } else {
                if ((state != 1 || isAtFrameEnd()) && state != 174) {
                    Actor actor;
                    int r3;
                    if ((attributes & 8) != 0) {
                        actor = this;
                        r3 = 142;
                    } else {
                        actor = this;
                        r3 = (state == 93 ? 87 : 0);
                    }
                    actor.setState(r3);
                }
            }
        } else {
            setVelY(0);
            canJump = false;
            canGuard = false;
            return false;
        }
        if (state == 4) {
            canJump = false;
        }
        return true;
    }

    /**
     * Picks a forward movement state when canFire or hunter is set: 141 with attributes bit 8, 28
     * near an unhit side edge when ammo exceeds 18, 87 under tile value 20, otherwise 15.
     * fireCharge is reset only when 15 is newly entered.
     */
    private boolean tryAttack() {
        velY = 0;
        if (canFire || hunter != null) {
            if ((attributes & 8) != 0) {
                setState(141);
                velX = facingLeft ? -640 : 640;
            } else if (ammo > 18 && (facingLeft && leftDistance < 12 && !hitLeft
                    || !facingLeft && rightDistance < 12 && !hitRight)) {
                setState(28);
                velX = facingLeft ? -640 : 640;
            } else if (Game.tileAt(posX / 10, posY / 10 - 2) == 20) {
                setState(87);
                Actor actor;
                int r;
                actor = this;
                r = 0;
                actor.velX = r;
            } else {
                if (state != 15) {
                    fireCharge = 0;
                }
                setState(15);
                if (facingLeft) {
                    velX = keyRightHeld >= 18 && keyRightHeld <= 23 ? -512 : -1280;
                } else {
                    Actor actor;
                    int r1;
                    actor = this;
                    r1 = keyLeftHeld >= 18 && keyLeftHeld <= 23 ? 512 : 1280;
                    actor.velX = r1;
                }
            }
            // For ammo 14 or 15 the vertical speed is half the horizontal speed; for 16 or 17 it
            // is the negated half. Negatives are then clamped to 0. For example, velX 1280 gives
            // 640 with ammo 14 but 0 with ammo 16, while velX -1280 with ammo 16 gives 640.
            if (ammo == 14 || ammo == 15) {
                velY = velX >> 1;
            } else if (ammo == 17 || ammo == 16) {
                velY = -velX >> 1;
            }
            if (velY < 0) {
                velY = 0;
            }
        } else {
            canJump = false;
            canGuard = false;
            return false;
        }
        return true;
    }
}
