/*
 * Runs the per-tick behaviour of one game entity, chosen by its numeric kind and state codes.
 * Positions are world units, with one tile every 10 units; Game.valueAt and Game.setValue read and
 * write the tile grid, and overlaps tests [left, top, right, bottom] rectangles. The static fields
 * hold data shared across actors: the unlocked-action mask, the chosen action, ammo counts, and
 * the endpoints and target of the line shot. updateState3 moves that line shot one step toward the
 * cursor and resolves what it hits, and it also handles pickups and thrown objects. interactNearby
 * applies this actor's attack area to every live actor. saveToSlot writes progress into the save
 * slot when the player touches a checkpoint.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements GameTables {

    /**
     * Start point of the line shot in 1/256 world units (a posX shifted left by 8). Each step in
     * updateState3 is measured from here, not from posX.
     */
    public int fixedX;
    private int fixedY;
    /**
     * Bit 0x80 marks the line shot as finished, so updateState3 stops stepping it and goes on to
     * the pickup and state handlers.
     */
    public int flags;
    private int lastState = -1;
    private int gripIndex = -1;
    /**
     * Behaviour code whose meaning depends on kind; every handler here branches on the kind/state
     * pair. It starts at -1, which no handler below matches.
     */
    public int state = -1;
    public int frame;
    /**
     * Case 15 starts its music only when frame is 1 and cooldown is 0.
     */
    public int cooldown;
    /**
     * Hit rectangle as [left, top, right, bottom] in world units; dividing an edge by 10 gives its
     * tile. Handlers call updateBounds before they read it when the actor may have moved.
     */
    public int[] bounds;
    /**
     * Area this actor strikes; interactNearby and states 15 and 17 test it against other
     * rectangles.
     */
    public int[] attackBounds;
    public int[] altBounds;
    public Animation sprite;
    public Actor child;
    public Actor partner;
    public int velX;
    private int velY;
    private int accelX;
    private int accelY;

    /**
     * World position in whole units; the tile is posX / 10, and posX << 8 gives the fixed-point
     * form used by fixedX.
     */
    public int posX;
    public int posY;
    public int cooldown2 = 10;
    public boolean facingLeft;
    public int animFrame;
    public int kind;
    public int attributes;
    /**
     * Works as hit points: the damage tables subtract from it, and reaching zero or below moves
     * the actor to its defeat state.
     */
    public int dirty2;
    /**
     * In checkArrival state 32 it is the resting offset below Game.cameraY; for kind 16 it picks
     * which defeat state (16 or 27) applies.
     */
    public int variant;
    /**
     * Holds several things by context: an actor id passed to Game.findActor to follow linked
     * actors, a one-shot latch set to 1 in checkArrival, or a gate number from 10 to 13 on kind
     * 22.
     */
    public int anchorX;
    /**
     * For kind 9, the value 1 picks the state-35 reaction; for kind 16 variant 1 it is compared
     * with dirty2 to decide whether the actor turns around.
     */
    private int homeId;
    public static boolean paused;
    public static int[] counters;
    public static Actor hunter;
    /**
     * Filled by spawn; each caller configures this actor and adds it with Game.addActor right
     * away, before the next spawn call replaces it.
     */
    public static Actor spawned;
    public static Actor activeNpc;
    public static boolean canFire;
    public static Graphics graphics;
    public static int bonusCount;
    /**
     * originX, originY, curX and curY are the line shot's endpoints in the same 1/256 units as
     * fixedX; the direction and length of each step come from cur minus origin.
     */
    private static int originX;
    private static int originY;
    private static int curX;
    private static int curY;
    /**
     * Actor the line shot is aimed at. It is set back to null once a step reaches it, so each shot
     * resolves at most one hit.
     */
    public static Actor target = null;
    /**
     * Aim in degrees; tryAction resets it to 90 and turns it into a sprite frame in 20-degree
     * buckets.
     */
    private static int aimAngle = 90;
    public static int cash;
    public static int player;
    /**
     * The tables below are indexed by Game.difficulty, so that value must stay between 0 and 2.
     */
    public static final int[] costByLevel = { 300, 400, 500 };
    /**
     * Damage to dirty2 per hit; higher difficulty indexes deal less, for example 50 at index 0 and
     * 30 at index 2.
     */
    private static int[] damageByLevel = { 50, 40, 30 };
    private static int[] dmgC = { 80, 60, 40 };
    public static int counter;
    /**
     * Refill for ammo2 when a pickup is taken; actorCount is the matching refill for mapH.
     */
    public static final int[] actors = { 15, 10, 5 };
    public static final int[] actorCount = { 15, 10, 5 };
    /**
     * Action most recently accepted by tryAction. saveToSlot stores it, and tryAction resets it to
     * 0 when a combo is refused.
     */
    public static int comboIndex;
    /**
     * Actions 1 and 8 both enter aiming, but only action 1 needs this above zero.
     */
    public static int ammo2;
    public static int mapH;
    /**
     * 动作支持位掩码
     * @see Actor#addUnlockFlag
     */
    public static int capFlags;
    public static int jumpsLeft;

    /**
     * Per-tick logic for three kinds of marker: a drop that settles at a screen-relative height
     * (state 32), a cycling indicator pinned to the camera (states 101 to 104), and a trigger that
     * disappears once the player has touched it and then moved away.
     */
    private void checkArrival() {
        if (state == 32) {
            // Once the actor reaches Game.cameraY + variant it is clamped there and waits for its
            // animation to end before it is removed.
            if (posY >= Game.cameraY + variant) {
                if (cash < 0) {
                    cash = 0;
                }
                posY = Game.cameraY + variant;
                if (isAtFrameEnd()) {
                    Game.removeActor(this);
                }
            }
            return;
        } else if (state >= 101 && state <= 104) {
            if (isAtFrameEnd()) {
                // With counter 2, for example, the next loop plays state 103; counter must stay
                // between 0 and 3 to keep the state inside 101 to 104.
                setState(101 + counter);
            }
            // Position is rewritten every tick, so the indicator follows the camera instead of
            // moving through the world.
            posX = Game.cameraX + 128 - 22;
            posY = Game.cameraY + 35;
            return;
        } else {
            if (bounds == null) {
                return;
            }
            // anchorX acts as a latch: the first overlap sets it to 1, and the actor is removed on
            // the first later tick with no overlap.
            if (Actor.overlaps(Game.player.bounds, bounds)) {
                anchorX = 1;
            }
            if (anchorX == 1 && !Actor.overlaps(Game.player.bounds, bounds)) {
                Game.removeActor(this);
            }
            return;
        }
    }

    // 围绕这个角色的包围区域填充所有的值
    private void fillArea(int[] area, boolean bool) {
        // Shrinks the rectangle by half a tile on each side before it is turned into tiles, so
        // edges that only touch a tile do not claim it; for example x from 103 to 147 covers tiles
        // 10 to 14.
        int x0 = (area[0] + 5) / 10;
        int x1 = (area[2] - 5) / 10;
        int y0 = (area[1] + 5) / 10;
        int y1 = (area[3] - 5) / 10;
        for (int tx = x0; tx <= x1; tx++) {
            for (int ty = y0; ty <= y1; ty++) {
                // true clears the tiles to 0. Otherwise the tiles become 20, a value the movement
                // checks in this file treat as solid (>= 12 and >= 20), or 2 for kind 3 in state
                // 30.
                if (bool) {
                    Game.setValue(tx, ty, 0);
                } else if (kind == 3 && state == 30) {
                    Game.setValue(tx, ty, 2);
                } else {
                    Game.setValue(tx, ty, 20);
                }
            }
        }
    }

    // Saves the game state into the current slot once the player touches this actor
    private void saveToSlot() {
        // Only a touch by the player saves; otherwise the checkpoint stays and is tested again
        // next tick.
        if (!Actor.overlaps(bounds, Game.player.bounds)) {
            return;
        }
        Game.target = Game.defaultTarget;
        // Offset 14 only ever rises to Game.threshold here and never falls, so it keeps the
        // highest value reached.
        if (Game.valueAt(Game.slotBase, 14) < Game.threshold) {
            Game.setValue(Game.slotBase, 14, Game.threshold);
        }

        // Each value is cast to short, which keeps only the low 16 bits; values above 32767, such
        // as a posX of 40000, wrap around.
        Game.setValue(Game.slotBase, 15, (short) animFrame);
        Game.setValue(Game.slotBase, 16, (short) posX);
        Game.setValue(Game.slotBase, 18, (short) posY);
        Game.setValue(Game.slotBase, 20, (short) (Game.player.facingLeft ? 1 : 0));
        Game.setValue(Game.slotBase, 22, (short) capFlags);
        Game.setValue(Game.slotBase, 24, (short) comboIndex);
        Game.setValue(Game.slotBase, 32, (short) Game.stats[0]);
        Game.setValue(Game.slotBase, 34, (short) Game.stats[3]);
        // Stored in thousands, so 12345 is saved as 12.
        Game.setValue(Game.slotBase, 36, (short) (Game.stats[2] / 1000));
        Game.setValue(Game.slotBase, 38, (short) Game.stats[4]);
        Game.setValue(Game.slotBase, 26, (short) Game.savedX);
        Game.setValue(Game.slotBase, 28, (short) Game.savedY);
        Game.setValue(Game.slotBase, 30, (short) Game.savedLevel);
        Game.removeActor(this);
        for (int i = 0; i < Game.saveCount; i++) {
            // Actors whose layer is -98 are skipped; every other non-null entry is written through
            // Game.saveActor with its own layer.
            if (Game.saveActors[i] != null && Game.saveActors[i].layer != -98) {
                Game.saveActor(Game.saveActors[i], Game.saveActors[i].layer);
            }
        }
        for (int i = 0; i < Game.itemCount; i++) {
            // Items whose kind is -99 get -99 written at the start of their 14-int record in
            // itemData.
            if (Game.itemKinds[i] == -99) {
                Game.itemData[i * 14] = -99;
            }
        }
    }

    /**
     * Bitwise OR, so adding a flag twice has no further effect and flags are never removed here.
     */
    public static void addUnlockFlag(int flag) {
        capFlags |= flag;
    }

    /**
     * Switches the player to an action and returns whether it was accepted. Action 0 is always
     * allowed; any other action needs its bit set in capFlags.
     */
    private boolean tryAction(int action) {
        if (action != 0 && (capFlags & action) == 0) {
            return false;
        }
        // stateChanged and comboIndex are set before the later checks, so they also change on the
        // paths that return false.
        Game.stateChanged = true;
        comboIndex = action;
        // A kind-13 child of the target in state 2 or 8 is released before any new action starts.
        if (target != null && target.child != null && target.child.kind == 13
                && (target.child.state == 2 || target.child.state == 8)) {
            target.releaseChild();
        }
        if (action == 1 || action == 8) {
            if (ammo2 > 0 || action == 8) {
                // From state 42 or 45 the aim continues in state 45; from any other state it
                // starts in state 115.
                if (state == 42 || state == 45) {
                    setState(45);
                } else {
                    setState(115);
                }
                Game.refresh();
                aimAngle = 90;
                // Turns the angle into a frame: (90 - 30 + 10) / 20 = 3, and an angle of 30 gives
                // frame 0.
                frame = (aimAngle - 30 + 10) / 20;
                updateBounds();
                updateAiming();
            } else {
                // Without ammo, action 1 falls back to action 0, which always succeeds, and then
                // reports failure to the caller.
                tryAction(0);
                if (target != null && target.child != null && target.child.kind == 13
                        && target.child.state == 2) {
                    target.releaseChild();
                }
                return false;
            }
        } else if (action != 0 && (state == 42 || state == 45)) {
            comboIndex = 0;
            if (target != null && target.child != null && target.child.kind == 13
                    && target.child.state == 2) {
                target.releaseChild();
            }
            return false;
        }
        return true;
    }

    
    /**
     * Draws a chain of sprite frames from (x1, y1) toward (x2, y2), given in 1/256 world units.
     * Subtracting the camera, shifted into the same units, gives screen coordinates.
     */
    private static void drawLine(Graphics graphics, Animation anim, int frame, int x1, int y1, int x2,
            int y2) {
        int sx1 = x1 - (Game.cameraX << 8);
        int sx2 = x2 - (Game.cameraX << 8);
        int sy1 = y1 - (Game.cameraY << 8);
        int sy2 = y2 - (Game.cameraY << 8);
        int steps;
        // Copies are spaced 1280 units (5 pixels) apart; if Game.distance gives 6400, five copies
        // are drawn. A segment shorter than 1280 draws a single copy at the far end.
        if ((steps = Game.distance(sx1 - sx2, sy1 - sy2) / 1280) == 0) {
            anim.draw(graphics, frame, sx2 >> 8, sy2 >> 8, 0, 0, 0);
            return;
        }
        int dx = (sx2 - sx1) / steps;
        int dy = (sy2 - sy1) / steps;
        // The loop stops before the last step, so it draws from the start up to but not including
        // the end point.
        for (int step = 0; step < steps; step++) {
            anim.draw(graphics, frame, sx1 + step * dx >> 8, sy1 + step * dy >> 8, 0, 0, 0);
        }
    }

    /**
     * Per-tick logic for line shots (states 1, 7 and 12), pickups, and thrown or falling hazards.
     * The line shot moves one fixed step along origin-to-cursor from fixedX and resolves its
     * target when that step reaches the cursor.
     */
    private void updateState3() {
        if ((state == 1 || state == 7 || state == 12) && (flags & 0x80) == 0) {
            // Touching a tile of value 20 ends the shot.
            if (Game.valueAt(posX / 10, posY / 10) == 20) {
                flags |= 0x80;
            }
            // A shot facing the player and overlapping it hits the player with action 4 and ends.
            if (isFacing(Game.player) && Actor.overlaps(bounds, Game.player.bounds)) {
                Game.player.applyAction(4, 0, 0, this);
                flags |= 0x80;
            }
            frame = Game.direction(curX - originX, curY - originY);
            int dist;
            // Zero length means there is no direction to step in: the player returns to action 0
            // and to ground or state 43, and the HUD is reset.
            if ((dist = Game.distance(curX - originX, curY - originY)) == 0) {
                Game.player.tryAction(0);
                if (Game.player.state != 42 && Game.player.state != 45 && Game.player.state != 46 && Game.player.state != 44) {
                    Game.player.updateGround();
                } else {
                    Game.player.setState(43);
                }
                Game.hud.setState(1);
                Game.hud.flags |= 0x80;
                return;
            }
            // The step is 5120 units (20 world units) along the direction. For an offset of (3000,
            // 4000) with a distance of 5000, nx = 3000 * 5120 / 5000 + fixedX = fixedX + 3072.
            int nx = (curX - originX) * 5120 / dist + fixedX;
            int ny = (curY - originY) * 5120 / dist + fixedY;
            // True when the step goes past the cursor, compared by Manhattan length; only then
            // does the shot finish and resolve its target.
            if (Math.abs(nx - fixedX) + Math.abs(ny - fixedY) > Math
                    .abs(curX - fixedX) + Math.abs(curY - fixedY)) {
                if (state == 1 || state == 12) {
                    // Only states 1 and 12 resolve a target; state 7 just ends at the cursor.
                    if (target != null) {
                        if (target.kind == 9
                                && (target.state != 0 && target.state != 53 && target.state != 66
                                        && target.state != 67 && target.state != 35 && target.state != 71)) {
                            target.updateBounds();
                            // The shot snaps to the centre of the target in fixed point: (left +
                            // right) << 7 equals the midpoint << 8, so bounds from 100 to 140 give
                            // 30720, which is 120 << 8.
                            nx = target.bounds[0] + target.bounds[2] << 7;
                            ny = target.bounds[1] + target.bounds[3] << 7;
                            Actor.activeNpc = null;
                            if (Game.player.attributes <= 1) {
                                Game.bonus = 0;
                            }
                            // A riding kind-9 target is knocked off. Otherwise a hit from the
                            // front costs damage and puts it in state 8, a hit from behind sets
                            // its dirty2 to 0, and reaching 0 or below gives state 25.
                            if (target.state == 39 || target.state == 38 || target.state == 40) {
                                target.setState(30);
                                target.setRiding((Actor) null);
                            } else {
                                if (target.isFacing(Game.player)) {
                                    target.setState(8);
                                    target.dirty2 -= damageByLevel[Game.difficulty];
                                } else {
                                    target.dirty2 = 0;
                                }
                                if (target.dirty2 <= 0) {
                                    target.setState(25);
                                }
                            }
                        } else if ((target.kind == 6
                                && (target.state != 6 && target.state != 12)
                                || target.kind == 21 && target.state != 14)
                                || target.kind == 19 && target.state != 5) {
                            // Kinds 6, 21 and 19 are hit only when not already in their defeat
                            // states (6 or 12, 14, and 5).
                            target.updateBounds();
                            nx = target.bounds[0] + target.bounds[2] << 7;
                            ny = target.bounds[1] + target.bounds[3] << 7;
                            if (target.kind == 6) {
                                target.setState(5);
                            } else if (target.kind == 21) {
                                target.dirty2 -= damageByLevel[Game.difficulty];
                                if (target.dirty2 < 0) {
                                    target.setState(14);
                                } else {
                                    target.setState(10);
                                }
                            } else if (target.kind == 19) {
                                // Kind 19 takes the larger dmgC damage, and its reaction depends
                                // on whether its state is between 6 and 12, whatever dirty2 is
                                // left.
                                target.dirty2 -= dmgC[Game.difficulty];
                                if (target.state >= 6 && target.state <= 12) {
                                    target.setState(17);
                                } else {
                                    target.setState(3);
                                }
                            }
                        } else if (target.kind == 4 && target.state == 55) {
                            target.updateBounds();
                            nx = target.bounds[0] + target.bounds[2] << 7;
                            ny = target.bounds[1] + target.bounds[3] << 7;
                            target.setState(56);
                        } else if (target.kind == 4 && (target.state == 39 || target.state == 40)) {
                            target.updateBounds();
                            nx = target.bounds[0] + target.bounds[2] << 7;
                            ny = target.bounds[1] + target.bounds[3] << 7;
                            if (target.state == 39) {
                                Game.setMusic(14);
                                target.setState(41);
                                if (target.partner != null) {
                                    target.partner.setState(38);
                                }
                            }
                        } else if (target.kind == 4 && target.state == 10) {
                            target.updateBounds();
                            nx = target.bounds[0] + target.bounds[2] << 7;
                            ny = target.bounds[1] + target.bounds[3] << 7;
                            target.setState(11);
                            Actor door;
                            if ((door = Game.findActor(target.anchorX)) != null && door.kind == 3) {
                                door.setState(10);
                                Actor door1 = door;
                                Actor next = Game.findActor(door.anchorX);
                                // The door's link is set to -1 after it has been read, so the
                                // chain cannot be followed from this door again.
                                door1.anchorX = -1;
                                if (next != null && next.kind == 4) {
                                    next.setState(9);
                                    Actor next2;
                                    if ((next2 = Game.findActor(next.anchorX)) != null && next2.kind == 4) {
                                        Game.setMusic(14);
                                        next2.setState(5);
                                    }
                                }
                            }
                        } else if (target.kind == 10 && target.state == 4) {
                            target.updateBounds();
                            nx = target.bounds[0] + target.bounds[2] << 7;
                            ny = target.bounds[1] + target.bounds[3] << 7;
                            target.setState(5);
                            // The downward velocity and acceleration make the struck actor start
                            // falling at once.
                            target.velY = 2560;
                            target.accelY = 512;
                        } else if (target.kind == 15 && target.state == 2) {
                            target.updateBounds();
                            nx = target.bounds[0] + target.bounds[2] << 7;
                            ny = target.bounds[1] + target.bounds[3] << 7;
                            target.setState(3);
                        } else if (target.kind == 3 && target.state == 18) {
                            target.updateBounds();
                            nx = target.bounds[0] + target.bounds[2] << 7;
                            ny = target.bounds[1] + target.bounds[3] << 7;
                            target.setState(19);
                        } else if (target.kind == 3 && target.state == 32) {
                            target.updateBounds();
                            nx = target.bounds[0] + target.bounds[2] << 7;
                            ny = target.bounds[1] + target.bounds[3] << 7;
                            target.setState(33);
                            target.velY = 2560;
                            target.accelY = 512;
                        } else if (target.kind == 3 && target.state == 30) {
                            target.updateBounds();
                            nx = target.bounds[0] + target.bounds[2] << 7;
                            ny = target.bounds[1] + target.bounds[3] << 7;
                            // Only a state-12 shot clears the wall's tiles; a state-1 shot still
                            // snaps to it but leaves it standing.
                            if (state == 12) {
                                target.fillArea(target.bounds, true);
                                target.setState(36);
                            }
                        }
                        target = null;
                    } else {
                        // No target: the shot ends exactly at the cursor.
                        nx = curX;
                        ny = curY;
                    }
                }
                Game.hud.setState(1);
                Game.hud.flags |= 0x80;
            }
            // posX and posY come from the clamped fixed-point step, while fixedX stays at the
            // start point.
            posX = nx >> 8;
            posY = ny >> 8;
            velY = 0;
            velX = 0;
        } else {
            // Pickups: touching a pickup in one of these states refills a counter or unlocks an
            // action, switches the player to state 119 with all motion zeroed, and removes the
            // pickup.
            if (state == 28
                    && Actor.overlaps(bounds, Game.player.bounds)) {
                if (Game.trySpend(0, 0, 28, -1)) {
                    Game.playSound(21);
                }
                // The refill comes from the difficulty table; with difficulty 1, mapH becomes 10.
                Actor.mapH = actorCount[Game.difficulty];
                Game.stateChanged = true;
                Game.setMusic(6);
                Game.player.setState(119);
                Game.refresh();
                Actor hero = Game.player;
                Actor hero1 = Game.player;
                Actor hero2 = Game.player;
                // Velocity and acceleration are both cleared, so the player freezes in place for
                // the pickup pose.
                Game.player.accelY = 0;
                hero2.accelX = 0;
                hero1.velY = 0;
                hero.velX = 0;
                Game.removeActor(this);
                return;
            } else if (state == 27
                    && Actor.overlaps(bounds, Game.player.bounds)) {
                if (Game.trySpend(0, 0, 29, -1)) {
                    Game.playSound(21);
                }
                Actor.ammo2 = actors[Game.difficulty];
                Game.setMusic(6);
                Game.player.setState(119);
                Game.refresh();
                Actor hero = Game.player;
                Actor hero1 = Game.player;
                Actor hero2 = Game.player;
                Game.player.accelY = 0;
                hero2.accelX = 0;
                hero1.velY = 0;
                hero.velX = 0;
                Game.removeActor(this);
                return;
            } else if (state == 13
                    && Actor.overlaps(bounds, Game.player.bounds)) {
                if (Game.trySpend(0, 0, 28, -1)) {
                    Game.playSound(21);
                }
                // Sets the unlock bit first, because tryAction(4) would refuse an action whose bit
                // is not yet in capFlags.
                Actor.addUnlockFlag(4);
                Actor.mapH = actorCount[Game.difficulty];
                Game.stateChanged = true;
                Game.player.tryAction(4);
                Game.setMusic(6);
                Game.player.setState(119);
                Game.refresh();
                Actor hero = Game.player;
                Actor hero1 = Game.player;
                Actor hero2 = Game.player;
                Game.player.accelY = 0;
                hero2.accelX = 0;
                hero1.velY = 0;
                hero.velX = 0;
                Game.removeActor(this);
                return;
            } else if (state == 0
                    && Actor.overlaps(bounds, Game.player.bounds)) {
                if (Game.trySpend(0, 0, 29, -1)) {
                    Game.playSound(21);
                }
                // Ammo is filled and the bit unlocked before tryAction(1), which needs both to
                // enter aiming.
                Actor.addUnlockFlag(1);
                Actor.ammo2 = actors[Game.difficulty];
                Game.player.tryAction(1);
                Game.setMusic(6);
                Game.player.setState(119);
                Game.refresh();
                Actor hero = Game.player;
                Actor hero1 = Game.player;
                Actor hero2 = Game.player;
                Game.player.accelY = 0;
                hero2.accelX = 0;
                hero1.velY = 0;
                hero.velX = 0;
                Game.removeActor(this);
                return;
            } else if (state == 11
                    && Actor.overlaps(bounds, Game.player.bounds)) {
                if (Game.trySpend(0, 0, 30, -1)) {
                    Game.playSound(21);
                }
                Actor.addUnlockFlag(2);
                Game.player.tryAction(2);
                Game.setMusic(6);
                Game.player.setState(119);
                Game.refresh();
                Actor hero = Game.player;
                Actor hero1 = Game.player;
                Actor hero2 = Game.player;
                Game.player.accelY = 0;
                hero2.accelX = 0;
                hero1.velY = 0;
                hero.velX = 0;
                Game.removeActor(this);
                return;
            }
            switch (state) {
                case 14:
                    // State 14 waits for its animation, then strikes once and becomes 15, which
                    // keeps striking every tick until its animation ends.
                    if (isAtFrameEnd()) {
                        updateBounds();
                        interactNearby();
                        setState(15);
                    }
                    break;
                case 15:
                    if (frame == 1 && cooldown == 0) {
                        Game.setMusic(16);
                    }
                    updateBounds();
                    interactNearby();
                    if (Actor.overlaps(attackBounds, Game.player.bounds)) {
                        Game.player.applyAction(4, 0, 0, this);
                    }
                    if (isAtFrameEnd()) {
                        Game.removeActor(this);
                    }
                    break;
                case 16:
                    // Acceleration works against the direction of travel (positive when facing
                    // left), together with gravity of 256 per tick.
                    accelX = facingLeft ? 42 : -42;
                    accelY = 256;
                    if (interactNearby()) {
                        accelY = 0;
                        accelX = 0;
                        velY = 0;
                        velX = 0;
                        setState(15);
                    }
                    // Clamps velX at zero instead of letting the acceleration reverse it, so the
                    // object slows to a stop.
                    if (facingLeft) {
                        if (velX > 0) {
                            velX = 0;
                        }
                    } else if (velX < 0) {
                        velX = 0;
                    }
                    if (velX != 0) {
                        Actor self = this;
                        boolean hitWall = false;
                        if (self.bounds != null) {
                            // Tests the tile column just beyond the leading edge, across every row
                            // the bounds cover; a value of 12 or more counts as a wall.
                            int col = (self.facingLeft ? self.bounds[0] : self.bounds[2])
                                    / 10 + (self.facingLeft ? -1 : 1);
                            for (int cy = self.bounds[1] / 10; cy <= self.bounds[3] / 10; cy++) {
                                if (Game.valueAt(col, cy) >= 12) {
                                    hitWall = true;
                                    break;
                                }
                            }
                        }
                        if (hitWall) {
                            if (facingLeft) {
                                // Snaps to the tile edge: facing left, posX 137 becomes 130;
                                // facing right, it becomes 140.
                                posX = posX / 10 * 10;
                            } else {
                                posX = (posX / 10 + 1) * 10;
                            }
                            facingLeft = !facingLeft;
                            // Bounces back at half speed, for example velX 800 becomes -400.
                            velX = -velX / 2;
                        }
                    }
                    if (velY >= 0 && Game.valueAt(posX / 10, posY / 10) >= 12) {
                        // Landing while falling faster than 1024 bounces up at half speed (2048
                        // becomes -1024); below a total speed of 512 the object settles and
                        // becomes state 15, otherwise only the vertical speed is cleared.
                        if (velY > 1024) {
                            velY = -velY / 2;
                        } else if (Game.distance(velX, velY) < 512) {
                            accelY = 0;
                            accelX = 0;
                            velY = 0;
                            velX = 0;
                            setState(15);
                        } else {
                            velY = 0;
                        }
                    }
                    break;
                case 17:
                    if (interactNearby()) {
                        Game.removeActor(this);
                        break;
                    }
                    // Game.hasFlag and canFire or hunter decide whether the player may switch to
                    // the deflect state 160 when facing this object.
                    if (Actor.overlaps(bounds, Game.player.bounds) && Game.player.isFacing(this) && (canFire
                            || hunter != null) && Game.hasFlag(65568)) {
                        Game.player.setState(160);
                    }
                    if (Actor.overlaps(attackBounds, Game.player.attackBounds)) {
                        if (Game.player.state == 160) {
                            // The product is 0 or less when the object is moving toward the player
                            // or standing still, so only an incoming object is sent back.
                            if (velX * (posX - Game.player.posX) <= 0) {
                                spawn(7, 6, 21, 201);
                                spawned.facingLeft = Game.player.facingLeft;
                                spawned.fixedX = Game.player.posX << 8;
                                spawned.fixedY = Game.player.posY << 8;
                                spawned.posX = Game.player.posX;
                                spawned.posY = Game.player.posY;
                                Actor ghost = spawned;
                                Actor ghost1 = spawned;
                                Actor ghost2 = spawned;
                                spawned.accelY = 0;
                                ghost2.accelX = 0;
                                ghost1.velY = 0;
                                ghost.velX = 0;
                                spawned.updateBounds();
                                Game.addActor(spawned);
                                // The object restarts at the middle of the player's attack area
                                // and flies off in the player's facing direction.
                                posX = (Game.player.attackBounds[0] + Game.player.attackBounds[2]) / 2;
                                posY = (Game.player.attackBounds[1] + Game.player.attackBounds[3]) / 2;
                                velX = Game.player.facingLeft ? -1920 : 1920;
                                velY = -640;
                            }
                        } else {
                            velX = 0;
                            setState(18);
                        }
                    } else {
                        if (Actor.overlaps(attackBounds, Game.player.bounds)) {
                            Game.player.applyAction(4, 0, 0, this);
                        }
                    }
                    // Gravity of 256 per tick, added after the checks above.
                    velY += 256;
                    if (Game.valueAt(posX / 10, posY / 10) >= 20) {
                        velX = 0;
                        velY = 0;
                        // On tiles of 20 or more it lands on the tile's top edge, for example posY
                        // 157 becomes 150.
                        posY = posY / 10 * 10;
                        setState(19);
                    }
                    break;
                case 18:
                    // Falls faster than a normal hazard while its fall animation plays, with no
                    // sideways motion.
                    velY += 640;
                    velX = 0;
                    if (isAtFrameEnd()) {
                        Game.removeActor(this);
                    }
                    break;
                case 19:
                    if (isAtFrameEnd()) {
                        Game.removeActor(this);
                    }
                    break;
                case 22:
                case 23:
                    if (bounds == null) {
                        Game.removeActor(this);
                    }
                    if (Actor.overlaps(Game.player.bounds, bounds)) {
                        Game.player.applyAction(4, 0, 0, this);
                        Game.removeActor(this);
                    } else if (state == 22 && Game.valueAt(bounds[2] / 10,
                            bounds[3] / 10) == 20 && bounds[3] > Game.player.bounds[1]) {
                        setState(25);
                        accelY = 0;
                        accelX = 0;
                        velY = 0;
                        velX = 0;
                    } else {
                        // A state-23 hazard disappears once it is no longer near the player.
                        if (state == 23 && !isNearPlayer()) {
                            Game.removeActor(this);
                        }
                    }
                    break;
                case 24:
                    if (Actor.overlaps(Game.player.bounds, bounds)) {
                        Game.player.applyAction(4, 0, 0, this);
                    }
                    // Same landing test as state 22; on landing it splits into two effects facing
                    // opposite ways and removes itself.
                    if (Game.valueAt(bounds[2] / 10, bounds[3] / 10) == 20 && bounds[3] > Game.player.bounds[1]) {
                        spawn(7, 6, 10, 201);
                        spawned.facingLeft = false;
                        spawned.fixedX = posX << 8;
                        spawned.fixedY = posY << 8;
                        spawned.posX = posX;
                        spawned.posY = posY;
                        Actor ghost = spawned;
                        Actor ghost1 = spawned;
                        Actor ghost2 = spawned;
                        spawned.accelY = 0;
                        ghost2.accelX = 0;
                        ghost1.velY = 0;
                        ghost.velX = 0;
                        spawned.updateBounds();
                        Game.addActor(spawned);
                        spawn(7, 6, 10, 201);
                        spawned.facingLeft = true;
                        spawned.fixedX = posX << 8;
                        spawned.fixedY = posY << 8;
                        spawned.posX = posX;
                        spawned.posY = posY;
                        Actor ghost3 = spawned;
                        Actor ghost4 = spawned;
                        Actor ghost5 = spawned;
                        spawned.accelY = 0;
                        ghost5.accelX = 0;
                        ghost4.velY = 0;
                        ghost3.velX = 0;
                        spawned.updateBounds();
                        Game.addActor(spawned);
                        Game.removeActor(this);
                    }
                    break;
                case 25:
                    if (isAtFrameEnd()) {
                        Game.removeActor(this);
                    }
                    break;
            }
        }
    }




    // Hits every actor that overlaps the attack bounds; returns true if any of them reacted

    private boolean interactNearby() {
        // Applies this actor's attack area to every actor in Game.actors. Each kind reacts by
        // moving to another state, and the method returns true if any reaction happened, which
        // callers use to end or remove the attacker.
        boolean found = false;

        for (int slot = 0; slot < Game.actorCount; slot++) {
            Actor other;
            // Actors without bounds are skipped, and so is the whole scan when this actor has no
            // attack area.
            if ((other = Game.actors[slot]) != null && other.bounds != null && attackBounds != null && Actor.overlaps(other.bounds, attackBounds)) {
                if (other.kind == 4) {
                    found = true;
                    // Kind 4 moves one step per hit: 32 to 33 to 34 to 35, 30 to 31, and 68 to 69.
                    if (other.state == 32) {
                        other.setState(33);
                    } else if (other.state == 33) {
                        other.setState(34);
                    } else if (other.state == 34) {
                        other.setState(35);
                        Actor linkedGate;
                        // Reaching 35 also removes the linked kind-22 gate and clears the Game
                        // gate field whose number matches that gate's anchorX.
                        if (other.anchorX != -1 && (linkedGate = Game.findActor(other.anchorX)) != null
                                && linkedGate.kind == 22) {
                            if (linkedGate.anchorX == 10) {
                                Game.gate10 = 0;
                            }
                            if (linkedGate.anchorX == 11) {
                                Game.gate11 = 0;
                            }
                            if (linkedGate.anchorX == 12) {
                                Game.gate12 = 0;
                            }
                            if (linkedGate.anchorX == 13) {
                                Game.gate13 = 0;
                            }
                            Game.removeActor(linkedGate);
                        }
                    } else if (other.state == 30) {
                        other.setState(31);
                    } else if (other.state == 68) {
                        other.setState(69);
                    } else {
                        found = false;
                    }
                }
                if (other.kind == 15 && other.state == 2) {
                    other.setState(3);
                    found = true;
                }
                if (other.kind == 3) {
                    if (other.state == 30) {
                        other.updateBounds();
                        // The wall's tiles are cleared before its state changes, so the tile grid
                        // is open again at once.
                        other.fillArea(other.bounds, true);
                        other.setState(31);
                        found = true;
                    }
                    if (other.state == 18) {
                        other.setState(19);
                        found = true;
                    }
                }
                // Kind 9 in any state but these is always affected: homeId 1 gives state 35, a
                // riding state gives 42 with the mount cleared, and anything else gives 71.
                if (other.kind == 9
                        && (other.state != 0 && other.state != 53 && other.state != 66
                                && other.state != 67 && other.state != 35 && other.state != 71)) {
                    if (other.homeId == 1) {
                        other.setState(35);
                        other.anchorX = 20;
                    } else if (other.state == 38 || other.state == 39
                            || other.state == 40 || other.state == 42
                            || other.state == 30) {
                        other.setState(42);
                        other.setRiding((Actor) null);
                    } else {
                        other.setState(71);
                    }
                    found = true;
                    // dirty2 is set to 0 whichever reaction applied.
                    other.dirty2 = 0;
                }
                if (other.kind == 6) {
                    // Kind 6 is sent to state 11 unless it is already in 11, 12 or 6.
                    if (other.state != 11 && other.state != 12 && other.state != 6) {
                        other.setState(11);
                        found = true;
                    }
                }
                // Damage to kinds 16, 21, 19 and 18 happens only while this actor is in state 16,
                // and only to targets not already in their defeat states.
                if (state == 16
                        && (other.kind == 16
                                && (other.variant == 0 && other.state != 16
                                        || other.variant == 1 && other.state != 27) ||
                                other.kind == 21 && other.state != 14
                                || other.kind == 19 && other.state != 5
                                || other.kind == 18 && other.state != 11)) {
                    other.dirty2 -= damageByLevel[Game.difficulty];
                    if (other.dirty2 > 0) {
                        if (other.kind == 16) {
                            if (other.variant == 0) {
                                other.setState(3);
                            } else {
                                // Turns the actor around once its total loss is more than four
                                // hits' worth; at difficulty 0 that is 200, so homeId 500 with
                                // dirty2 250 turns it (250 > 200).
                                if (other.homeId - other.dirty2 > damageByLevel[Game.difficulty] << 2) {
                                    other.facingLeft = !other.facingLeft;
                                    other.setState(25);
                                } else {
                                    if (other.state != 25) {
                                        other.setState(26);
                                    }
                                }
                            }
                        } else if (other.kind == 21) {
                            other.setState(10);
                        } else if (other.kind == 19) {
                            if (other.state >= 6 && other.state <= 12) {
                                other.setState(17);
                            } else {
                                other.setState(3);
                            }
                        } else if (other.kind == 18) {
                            other.setState(3);
                        }
                    } else {
                        if (other.kind == 16) {
                            if (other.variant == 0) {
                                other.setState(16);
                            } else {
                                other.setState(27);
                            }
                        } else if (other.kind == 21) {
                            other.setState(14);
                        } else if (other.kind == 19) {
                            if (other.state >= 6 && other.state <= 12) {
                                other.setState(17);
                            } else {
                                other.setState(3);
                            }
                        } else if (other.kind == 18) {
                            other.setState(10);
                        }
                    }
                    // Music 7 plays once per damaged actor, since it is inside the loop.
                    Game.setMusic(7);
                    found = true;
                }
            }
        }

        return found;
    }

    public static void addPendingFlag(int flag) {
        jumpsLeft |= 1;
    }
}
