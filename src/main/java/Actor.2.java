/*
 * Actor is one game object built from a level record of shorts, with per-kind behaviour picked by
 * the kind code in data[0]. The constructor reads the position, flags, initial state and per-kind
 * extra fields, then either settles the actor onto the ground or builds its bounding rectangle.
 * When the hero's attack box overlaps an actor, tryAttack2 takes health out of dirty2 using tables
 * indexed by Game.difficulty. checkPlayerContact handles close-range key presses, and canSeePlayer
 * tests a facing rectangle plus a tile line walk. drawAndUpdate draws each kind with its palette
 * and connecting lines, then advances the animation delay. Static fields hold state shared by all
 * actors and the Game, and resetStatics clears it between levels.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements GameObject {
    /**
     * Fixed-point copy of the position with 8 fractional bits, set to posX << 8 at construction,
     * so posX 120 gives 30720.
     */
    public int fixedX;
    private int fixedY;
    public int flags;
    public int state = -1;
    public int frame;
    public int frameCount;
    /**
     * Rectangle stored as {left, top, right, bottom}; the constructor fills right and bottom by
     * adding a width and height to left and top.
     */
    public int[] bounds;
    public int[] attackBounds;
    public int[] altBounds;
    public Sprite sprite;
    public Actor child;
    public Actor linkTarget;
    public int velX;
    private int velY;
    public int posX;
    public int posY;
    private boolean grounded = false;
    public int stepSize = 10;
    private int range = 1;
    public boolean facingLeft;
    public int animFrame;
    public int kind;
    private int param;
    public int action;
    public int attributes;
    private int contactType;
    /**
     * Acts as hit points: tryAttack2 subtracts damage from it, and a value of zero or less takes
     * the defeat branch.
     */
    public int dirty2;
    public int phase;
    private int airTimer;
    public int rangeMax;
    public int variant;
    public int anchorX;
    /**
     * For kind 16 this holds the starting dirty2 of 900, so homeId - dirty2 is the total damage
     * taken so far.
     */
    private int homeId;
    private int repeatCount;
    private int pushX;
    private int linkId;
    private int extra;
    public static boolean suspended;
    private static boolean inSwing = false;
    /**
     * Shared scratch rectangle rewritten by every inVisionCone call, so its contents are only
     * meaningful straight after that call.
     */
    private static int[] keyBuffer = new int[4];
    public static int[] counters;
    public static Actor hunter;
    public static Actor spawned;
    public static Actor activeNpc;
    public static boolean canFire;
    /**
     * Indexed by kind to give a sprite id for Game.loadSprite; -1 means the kind has no sprite,
     * and the 30 entries bound the valid kind values.
     */
    public static final int[] dirTable = {0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, -1, -1,
            48, 50, -1, -1, -1, -1};
    public static Graphics graphics;
    private int animIndex = 0;
    public static boolean altPalette = false;
    public static boolean gameOver;
    private static int idleCounter;
    private static boolean debugOn = false;
    public static int cameraX;
    public static int cameraY;
    private static int originX;
    private static int originY;
    private static int curX;
    private static int curY;
    public static Actor target = null;
    private static Actor[] actors2 = new Actor[32];
    private static int aimAngle = 90;
    public static int player;
    private static boolean alarmOn = false;
    private static boolean alarmSet = false;
    public static boolean bossMode = false;
    public static boolean boxMode = false;
    /**
     * These per-difficulty tables are all indexed by Game.difficulty and hold three entries, so
     * the difficulty must stay within 0..2.
     */
    public static final int[] costByLevel = {300, 400, 500};
    public static final int[] dashDistances = {150, 200, 250};
    /**
     * Used as the starting dirty2 for kind 18.
     */
    private static int[] dmgA = {100, 140, 200};
    private static int[] damageByLevel = {50, 40, 30};
    private static int[] dmgC = {80, 60, 40};
    private static int[] dmgD = {20, 30, 30};
    private static int[] dmgE = {10, 20, 30};
    /**
     * segment, bounceSize and angle drive the kind 11 chain drawing in drawAndUpdate: the number
     * of angled links, the total link count, and the swing angle.
     */
    private int segment = 1;
    private int bounceSize = 10;
    private int angle = 0;

    /**
     * Resolves a hit from the hero's attack box against this actor: it applies damage, picks a
     * reaction or defeat state for the actor's kind, and sets a short hero animation delay. It
     * returns true when the hit counted.
     */
    private boolean tryAttack2() {
        // The whole hit test is skipped unless isJumpTile() holds.
        if (!isJumpTile())
            return false;
        // An attack box whose left equals its right has no width and counts as inactive, so a hit
        // needs a live box that overlaps this actor.
        if (Game.hero.attackBounds[0] != Game.hero.attackBounds[2] && overlaps(this.bounds, Game.hero.attackBounds)) {
            // Hero state 76 deals the dmgC amount and every other state deals damageByLevel; at
            // difficulty 0 that is 80 against 50.
            if (Game.hero.state == 76) {
                dirty2 -= dmgC[Game.difficulty];
            } else {
                dirty2 -= damageByLevel[Game.difficulty];
            }
            // The actor survived the hit, so any held child is dropped and a kind-specific
            // reaction is chosen.
            if (dirty2 > 0) {
                child = null;
                if (kind == 9) {
                    // The threshold is half the starting health for kind 9. At difficulty 1 the
                    // start is 400, so at or below 200 the dmgD chance applies, and above it the
                    // dmgE chance applies.
                    if (dirty2 <= costByLevel[Game.difficulty] >> 1) {
                        grounded = true;
                        // When Game.randomInt(0, 100) falls below the table value, the damage just
                        // taken is given back and state 20 is used instead of the plain hit state
                        // 8.
                        if (Game.randomInt(0, 100) < dmgD[Game.difficulty]) {
                            dirty2 += damageByLevel[Game.difficulty];
                            this.setState(20);
                        } else {
                            this.setState(8);
                        }
                    } else {
                        if (Game.randomInt(0, 100) < dmgE[Game.difficulty]) {
                            dirty2 += damageByLevel[Game.difficulty];
                            this.setState(20);
                        } else {
                            this.setState(8);
                        }
                    }
                } else if (kind == 19) {
                    // A kind 19 actor already in state 3 returns false here, after dirty2 has been
                    // reduced, and the hero delay below is not set.
                    if (state == 3)
                        return false;
                    if (Game.hero.state == 76) {
                        // During hero state 76 the hero is moved to 22 px beside the actor on the
                        // side it faces, at the same height.
                        Game.hero.posX = posX + (facingLeft ? -22 : 22);
                        Game.hero.posY = this.posY;
                    }
                    this.setState(3);
                    spawnLinked(20, facingLeft, posX, this.posY);
                } else if (kind == 18) {
                    if (Game.hero.state == 76) {
                        Game.hero.posX = posX + (facingLeft ? -22 : 22);
                        Game.hero.posY = this.posY;
                    }
                    this.setState(3);
                } else if (kind == 16) {
                    // homeId - dirty2 is the damage taken so far. For variant 0, more than four
                    // hits' worth of damage (120 at difficulty 2) or health below 90 ends the
                    // exchange. Health is then held at 89 and the method returns early, without
                    // the hero delay.
                    if (variant == 0) {
                        if (homeId - dirty2 > damageByLevel[Game.difficulty] << 2 || dirty2 < 90) {
                            if (dirty2 < 90)
                                dirty2 = 89;
                            Game.hero.setState(11);
                            if (state != 2)
                                this.setState(2);
                            return true;
                        } else {
                            this.setState(3);
                        }
                    } else {
                        // Non-zero variants turn around into state 25 once more than four hits'
                        // worth of damage has built up, and otherwise go to state 26.
                        if (homeId - dirty2 > damageByLevel[Game.difficulty] << 2) {
                            facingLeft = !facingLeft;
                            this.setState(25);
                        } else {
                            this.setState(26);
                        }
                    }
                }
            } else {
                // Defeat branch: health is at or below zero, and each kind picks its own end
                // state.
                if (kind == 9) {
                    child = null;
                    this.setState(25);
                    // The x passed to the hero lies 10 px right of this actor when the hero faces
                    // left and 10 px left of it otherwise, so it matches the hero's facing.
                    Game.hero.applyAction(6, 74, Game.hero.facingLeft ? posX + 10 : posX - 10, this);
                } else if (kind == 18) {
                    this.setState(10);
                    Game.playSound(7);
                } else if (kind == 19) {
                    this.setState(4);
                    Game.playSound(7);
                    Game.hero.applyAction(6, 74, Game.hero.facingLeft ? posX + 10 : posX - 10, this);
                } else if (kind == 16) {
                    if (variant == 0) {
                        this.setState(16);
                        Game.playSound(7);
                        Game.hero.applyAction(6, 74, Game.hero.facingLeft ? posX + 10 : posX - 10, this);
                    } else {
                        Game.playSound(7);
                        this.setState(27);
                    }
                }
            }

            // animIndex is zeroed first because setDelay ignores a negative value; without this, a
            // hero whose delay had run out to -1 would get no pause. Hero states 76 and 75 pause 3
            // ticks and the rest pause 2.
            Actor playerActor = Game.hero;
            playerActor.animIndex = 0;
            if (Game.hero.state == 76) {
                Game.hero.setDelay(3);
            } else {
                if (Game.hero.state == 75) {
                    Game.hero.setDelay(3);
                } else {
                    Game.hero.setDelay(2);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Handles a close-range key press by the hero against this actor, and a second contact case
     * tied to hero state 117. It returns true only when a reaction state was chosen.
     */
    private boolean checkPlayerContact() {
        int dx = Game.hero.posX - this.posX;
        int dy = Game.hero.posY - this.posY;
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;

        int reaction = -1;
        // When both alarm flags are set, contact never triggers.
        if (alarmOn && alarmSet)
            return false;

        // Hero states 149 and 6 rule out any contact.
        if (Game.hero.state != 149 && Game.hero.state != 6) {
            // Needs the key held and the hero within 24 px horizontally and 9 px vertically.
            if (Game.isKeyDown(65568) && absDx < 25 && absDy < 10) {
                if (!gameOver && !boxMode) {
                    // The first test passes when the two face opposite ways and the hero is on the
                    // side it faces away from, meaning the two are face to face; the second test
                    // defers to isFacing. Both paths place the hero 10 px beside the actor on the
                    // hero's side.
                    if (Game.hero.facingLeft != this.facingLeft && Game.hero.posX > this.posX == Game.hero.facingLeft) {
                        child = null;
                        reaction = 25;
                        Game.hero.applyAction(6, 53, dx < 0 ? this.posX - 10 : this.posX + 10, this);
                    } else if (Game.hero.isFacing(this)) {
                        child = null;
                        reaction = 25;
                        Game.hero.applyAction(6, 53, dx < 0 ? this.posX - 10 : this.posX + 10, this);
                    }

                    // The hero is turned toward the actor even when neither facing test passed and
                    // no reaction follows.
                    Game.hero.facingLeft = posX < Game.hero.posX;
                }
            } else {
                // contactType 6 combined with hero state 117 and the key sets this actor's
                // attributes to 2 and its dirty2 to 0, then makes the hero release its child.
                if (contactType == 6 && Game.hero.state == 117 && Game.isKeyDown(65568)) {
                    this.attributes = 2;
                    this.dirty2 = 0;
                    Game.hero.releaseChild();
                    reaction = 23;
                    Game.hero.applyAction(6, 118, posX, this);
                    if (pushX == 3)
                        debugOn = true;
                }
            }

            // Nothing matched, so the actor's velocity and state are left unchanged.
            if (reaction == -1)
                return false;

            // Horizontal motion stops on any reaction. Only kinds 6 and 9 change state; kind 6
            // uses 10 from state 8 upward and 5 below it.
            this.velX = 0;
            if (kind == 6) {
                if (state >= 8) {
                    this.setState(10);
                    Game.playSound(7);
                } else {
                    this.setState(5);
                    Game.playSound(7);
                }
            } else if (kind == 9) {
                this.setState(reaction);
                if (reaction == 23)
                    Game.playSound(7);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the hero's centre lies inside the facing rectangle and hasLineOfSight finds no
     * solid tile in between.
     */
    private boolean canSeePlayer() {
        if (this.inVisionCone(Game.hero) && !this.hasLineOfSight(Game.hero)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a rectangle in front of this actor's centre, extending mMaxRange px toward its facing
     * and from mMinCone to mMaxside px vertically. It then tests whether the target's centre falls
     * inside.
     */
    private boolean inVisionCone(Actor target) {
        int mMinCone = 0;
        int mMaxRange = 0;
        int mMaxside = 0;
        switch (kind) {
            case 1:
                mMaxRange = 70;
                mMinCone = -16;
                mMaxside = 16;
                break;
            // Kind 9 first rejects targets more than one 10 px row away, where |dy| / 10 > 1: a dy
            // of 15 passes and a dy of 20 fails. It then falls through to use kind 19's rectangle.
            case 9: {
                if (Math.abs(this.posY - target.posY) / 10 > 1)
                    return false;
            }
            case 19: {
                mMaxRange = 90;
                mMinCone = -26;
                mMaxside = 72;
                break;
            }
            default:
                break;
        }

        // + binds tighter than >>, so this is the midpoint, the same as the parenthesised form
        // below. Kinds with no case keep all-zero extents, so the rectangle shrinks to the actor's
        // centre.
        int targetX = target.bounds[0] + target.bounds[2] >> 1;
        int targetY = target.bounds[1] + target.bounds[3] >> 1;
        int centerX = (bounds[0] + bounds[2]) >> 1;
        int centerY = (bounds[1] + bounds[3]) >> 1;
        int left, right;
        // Facing right, the rectangle runs from the centre to centre + range; facing left, it runs
        // from centre - range to the centre.
        if (!this.facingLeft) {
            left = 0;
            right = mMaxRange;
        } else {
            left = -mMaxRange;
            right = 0;
        }

        keyBuffer[0] = centerX + left;
        keyBuffer[1] = centerY + mMinCone;
        keyBuffer[2] = centerX + right;
        keyBuffer[3] = centerY + mMaxside;

        return containsPoint(targetX, targetY, keyBuffer);
    }

    // Walks the tile line between both centres; true when a solid tile (>= 12) is in the way.
    private boolean hasLineOfSight(Actor target) {
        // Both endpoints are bounding-box centres; bounds must already be filled for this actor
        // and the target.
        int fromX = (this.bounds[0] + this.bounds[2]) >> 1;
        int fromY = (this.bounds[1] + this.bounds[3]) >> 1;
        int toX = (target.bounds[0] + target.bounds[2]) >> 1;
        int toY = (target.bounds[1] + target.bounds[3]) >> 1;

        // Pixels become 10 px tiles by integer division.
        int tileX = fromX / 10;
        int endTileX = toX / 10;
        int tileY = fromY / 10;
        int endTileY = toY / 10;

        int spanX = endTileX - tileX;
        int spanY = endTileY - tileY;
        int stepX = 1;
        if (spanX < 0) {
            spanX = -spanX;
            stepX = -1;
        }

        int stepY = 1;
        if (spanY < 0) {
            spanY = -spanY;
            stepY = -1;
        }

        // Bresenham-style walk along the longer axis, starting the error at half the major span.
        // The start tile is tested and the end tile never is. For tiles (0,0) to (4,2) the walk
        // visits (0,0), (1,0), (2,1) and (3,1).
        if (spanX > spanY) {
            int error = spanX >> 1;

            // Each tile is tested before stepping, so the loop stops on the first blocking tile.
            while (tileX != endTileX) {
                if (Game.tileAt(tileX, tileY) >= 12)
                    return true;
                tileX += stepX;
                error += spanY;
                if (error > spanX) {
                    tileY += stepY;
                    error -= spanX;
                }
            }
        } else {
            int error = spanY >> 1;

            while (tileY != endTileY) {
                if (Game.tileAt(tileX, tileY) >= 12)
                    return true;
                tileY += stepY;
                error += spanX;
                if (error > spanY) {
                    tileX += stepX;
                    error -= spanY;
                }
            }
        }

        return false;
    }

    /**
     * Clears the shared static state and the actor references held by Game. Statics not named
     * here, such as canFire, altPalette, aimAngle and the origin and current points, keep their
     * values.
     */
    public static void resetStatics() {
        hunter = null;
        spawned = null;
        counters = null;
        activeNpc = null;
        target = null;
        cameraX = 0;
        cameraY = 0;
        idleCounter = 0;
        alarmOn = false;
        alarmSet = false;
        gameOver = false;
        boxMode = false;
        bossMode = false;
        Game.hero = null;
        Game.focusActor = null;
        Game.trackedActor = null;
        Game.markerActor = null;
        inSwing = false;

        // All 32 slots of actors2 are cleared.
        for (int n = 0; n < 32; ++n) {
            actors2[n] = null;
        }

        player = 0;
    }

    /**
     * Record layout: data[0] kind, data[1] animFrame, data[2] and data[3] the spawn position,
     * data[5] the initial state, and data[6] the flags, whose bit 0 means facing left. Indices 4
     * and 7 upward vary by kind.
     */
    public Actor(short[] data) {
        this.animFrame = data[1];
        posX = data[2];
        this.posY = data[3];
        // The fixed-point copies must match the integer position before any movement code runs.
        fixedX = posX << 8;
        this.fixedY = this.posY << 8;
        this.kind = data[0];
        this.facingLeft = (data[6] & 1) != 0;
        this.flags = data[6];
        // kind must be below 30, the length of dirTable.
        if (dirTable[kind] != -1) { // 加载人物动画
            this.sprite = Game.loadSprite(dirTable[kind]);
        }

        switch (kind) {
            case 0:
                this.action = 101;
                counters = new int[2];
                counters[1] = Game.startCount;
                attributes = 2;
                this.dirty2 = 3;
                break;
            case 1:
                this.action = 101;
                // Spawn-relative offsets become absolute x limits: posX 200 with data[7] = 50 and
                // data[8] = 80 gives airTimer 150 and rangeMax 280.
                this.airTimer = posX - data[7];
                rangeMax = posX + data[8];
                anchorX = data[9];
                this.homeId = data[10];
                this.variant = data[11];
                // variant is clamped to 0..2 because drawAndUpdate passes it to setPalette for
                // kind 1.
                if (variant < 0)
                    variant = 0;
                if (variant > 2)
                    variant = 2;
                phase = 0;
                break;
            case 2:
                this.action = 300;
                this.flags |= 128;
                break;
            case 3:
                if (data[5] == 26)
                    this.action = 102;
                else
                    this.action = 1;
                // Only initial state 17 treats data[7] and data[8] as offsets from the spawn x;
                // other states store them as they are.
                if (data[5] == 17) {
                    this.airTimer = posX - data[7];
                    this.rangeMax = posX + data[8];
                } else {
                    this.airTimer = data[7];
                    this.variant = data[8];
                }

                if (data[5] == 0 || data[5] == 15 || data[5] == 32)
                    this.action = 2;
                this.range = 2;
                this.anchorX = data[9];
                this.linkId = data[10];
                break;
            case 4:
                this.action = 0;
                if (data[5] == 10 || data[5] == 19) {
                    this.action = 20;
                }

                this.airTimer = data[4];
                this.variant = data[5];
                this.anchorX = data[7];
                this.homeId = data[8];
                this.rangeMax = data[9];
                this.extra = data[10];
                this.range = 2;
                break;
            case 5:
                this.action = 300;
                this.variant = data[4];
                this.anchorX = data[7];
                this.homeId = data[8];
                this.repeatCount = data[9];
                this.airTimer = data[10];
                this.rangeMax = data[11];
                this.flags |= 128;
                break;
            case 6:
                Game.trackedActor = this;
                this.airTimer = data[7];
                this.rangeMax = data[8];
                anchorX = data[9];
                this.action = 100;
                break;
            case 8:
                this.action = 0;
                this.anchorX = data[11];
                this.linkId = data[12];
                this.extra = data[13];
                this.repeatCount = data[14];
                this.param = data[15];
                break;
            case 9:
                this.action = 100;
                this.anchorX = data[2];
                this.repeatCount = 1;
                this.pushX = data[4];
                // repeatCount starts at 1 and drops to 0 when pushX is 1 or 3. anchorX was set
                // above to the spawn x from data[2].
                if (this.pushX == 1 || this.pushX == 3)
                    repeatCount = 0;
                this.dirty2 = costByLevel[Game.difficulty];
                this.airTimer = data[7];
                this.rangeMax = data[8];
                this.linkId = data[9];
                this.extra = data[10];
                this.homeId = data[11];
                break;
            case 10:
                this.action = 0;
                anchorX = data[7];
                this.variant = data[8];
                break;
            case 11:
                this.action = 99;
                this.repeatCount = 0;
                // repeatCount copies data[4] only for the values 1 and 2, and anything else leaves
                // it at 0.
                if (data[4] == 1)
                    this.repeatCount = 1;
                else if (data[4] == 2)
                    this.repeatCount = 2;
                this.bounceSize = data[7];
                break;
            case 12:
                this.action = 302;
                this.airTimer = data[7];
                this.variant = data[8];
                break;
            case 13:
                this.action = 200;
                if (data[5] == 1) {
                    this.flags |= 144;
                    Game.markerActor = this;
                }
                break;
            case 14:
                this.action = -1;
                break;
            case 15:
                if ((data[6] & 32) != 0)
                    this.flags |= 160;
                if (data[5] == 5)
                    velX = 2048;
                this.action = 200;
                this.linkId = data[7];
                break;
            case 16:
                this.action = 102;
                this.dirty2 = 900;
                this.variant = data[7];
                anchorX = data[8];
                // homeId records the starting 900 so tryAttack2 can measure the damage taken.
                this.homeId = this.dirty2;
                break;
            case 17:
                this.airTimer = data[7];
                this.rangeMax = data[8];
                anchorX = data[9];
                this.action = 1;
                if (data[5] == 28 || data[5] == 4 || data[5] == 18) {
                    if (data[5] == 28) {
                        this.action = 2;
                    }
                }
                break;
            case 18:
                this.action = 100;
                this.dirty2 = dmgA[Game.difficulty];
                break;
            case 19:
                this.action = 100;
                this.dirty2 = dashDistances[Game.difficulty];
                break;
            case 20:
                this.action = 301;
                break;
            case 21:
                this.action = 102;
                this.dirty2 = 900;
                anchorX = this.dirty2;
                this.homeId = 0;
                break;
            case 22:
                anchorX = data[13];
                this.homeId = data[14];
                this.flags |= 16;
                break;
            case 23:
                break;
            case 24:
                this.param = data[4];
                this.linkId = data[7];
                this.airTimer = data[8];
                this.rangeMax = data[9];
                break;
            case 25:
                this.action = 99;
        }

        // Kinds 22 and 23 keep the initial state of -1, because setState is never called for them.
        if (kind != 22 && kind != 23)
            this.setState(data[5]);

        // Kinds 0 and 1 settle onto the ground instead. Kinds 12, 22 and 8 take a rectangle from
        // offsets data[7], data[8] and a size data[9], data[10]. Kind 23 does the same and also
        // registers the rectangle in Game.blockRects. Kind 5 uses the spawn point with the size
        // data[12], data[13], and every other kind calls updateBounds.
        if (kind != 0 && kind != 1) {
            if (kind != 12 && kind != 22 && kind != 8) {
                if (kind == 23) {
                    this.bounds = new int[4];
                    this.attackBounds = new int[4];
                    this.altBounds = new int[4];
                    this.bounds[0] = data[7] + posX;
                    this.bounds[1] = data[8] + this.posY;
                    this.bounds[2] = this.bounds[0] + data[9];
                    this.bounds[3] = this.bounds[1] + data[10];
                    // Each blockRects entry has five slots and only the first four are filled
                    // here. blockRectCount grows by one per kind 23 actor.
                    Game.blockRects[Game.blockRectCount] = new int[5];
                    Game.blockRects[Game.blockRectCount][0] = this.bounds[0];
                    Game.blockRects[Game.blockRectCount][1] = this.bounds[1];
                    Game.blockRects[Game.blockRectCount][2] = this.bounds[2];
                    Game.blockRects[Game.blockRectCount][3] = this.bounds[3];
                    ++Game.blockRectCount;
                } else {
                    if (kind == 5) {
                        this.bounds = new int[4];
                        this.attackBounds = new int[4];
                        this.altBounds = new int[4];
                        this.bounds[0] = posX;
                        this.bounds[1] = this.posY;
                        this.bounds[2] = this.bounds[0] + data[12];
                        this.bounds[3] = this.bounds[1] + data[13];
                    } else {
                        this.updateBounds();
                    }
                }
            } else {
                this.bounds = new int[4];
                this.attackBounds = new int[4];
                this.altBounds = new int[4];
                this.bounds[0] = data[7] + posX;
                this.bounds[1] = data[8] + this.posY;
                this.bounds[2] = this.bounds[0] + data[9];
                this.bounds[3] = this.bounds[1] + data[10];
                if (kind == 22) {
                    this.attackBounds[0] = posX;
                    this.attackBounds[1] = this.posY;
                    this.attackBounds[2] = this.attackBounds[0] + data[11];
                    this.attackBounds[3] = this.attackBounds[1] + data[12];
                }
            }
        } else {
            this.animateLoop();
        }

    }

    /**
     * Drops the actor onto a surface. One downward probe runs through moveWithSurface, and while
     * canFire stays false the actor moves down 10 px and probes again. The loop only ends once
     * canFire becomes true, and velY is reset to 0 after each probe.
     */
    private void animateLoop() {
        this.velY = 1;
        this.moveWithSurface(true);
        this.velY = 0;
        // canFire is never changed inside this loop, so it must be set through moveWithSurface for
        // the loop to end.
        while (!canFire) {
            posY += 10;
            this.velY = 1;
            this.moveWithSurface(true);
            this.velY = 0;
        }
    }

    /**
     * Reacts to a trigger record. Kind 1 switches to action 1 on trigger state 3, kind 4 in states
     * 32 to 34 calls fillArea on its attackBounds, and kind 3 in state 30 calls fillArea on its
     * bounds.
     */
    public final void applyTrigger(short[] data) {
        if (this.kind == 1 && data[5] == 3) {
            action = 1;
        } else if (this.kind == 4 && (this.state == 32 || this.state == 33 || this.state == 34)) {
            this.fillArea(this.attackBounds, false);
        } else {
            if (this.kind == 3 && this.state == 30) {
                this.fillArea(this.bounds, false);
            }

        }
    }

    /**
     * Effect 0 adds value to action, effect 1 edits flag bits, and effect 2 removes the actor from
     * the game; any other effect code does nothing.
     */
    final void applyEffect(int effect, int value) {
        switch (effect) {
            case 0:
                if (value != 0) {
                    this.action += value;
                }
                break;
            case 1:
                if (value == 1) {
                    // -33 is ~32, so value 1 clears bit 32 and value 0 sets it. Value 2 sets bit
                    // 16, and other values change nothing.
                    this.flags &= -33;
                } else if (value == 0) {
                    this.flags |= 32;
                } else if (value == 2) {
                    this.flags |= 16;
                }
                break;
            case 2:
                Game.removeActor(this);
        }
    }

    // Ignored once the delay has run out (negative).
    private void setDelay(int delay) {
        if (this.animIndex >= 0) {
            this.animIndex = delay;
        }
    }

    /**
     * Draws the actor, when near the player, along with any aiming or connecting lines, then steps
     * the animation. It always returns true.
     */
    public final boolean drawAndUpdate() {
        // Kind 8 only draws a rope in state 27 and returns before the animation step, so its frame
        // never advances here.
        if (kind == 8) {
            switch (state) {
                case 27:
                    this.flags |= 16;
                    if (this.param == 1) {
                        drawRope(this.bounds, false);
                    } else {
                        drawRope(this.bounds, true);
                    }
                    break;
                default:
                    break;
            }

            return true;
        }

        // viewY is lowered by 17 for all drawing in this block and restored at the end, and both
        // adjustments have to stay paired.
        if (this.isNearPlayer()) {
            Game.viewX = Game.viewX;
            Game.viewY -= 17;
            if (kind == 11) {
                Graphics gfx = graphics;
                int x = (fixedX >> 8) - Game.viewX;
                int y = (fixedY >> 8) - Game.viewY;
                int swing = angle;
                // The angle's upper bits select sin and cos, and each link steps 2048 (8 px in 8.8
                // fixed point) scaled by them.
                int stepX = 2048 * Game.sin(swing >> 8) >> 8;
                int stepY = 2048 * Game.cos(swing >> 8) >> 8;
                // The angle is offset and rounded into buckets of 5760 to pick the link frame, so
                // angle 0 gives 25920 / 5760 = frame 4.
                int linkFrame = (swing + 23040 + 2880) / 5760;
                int links = segment;
                int total = bounceSize;
                int linkX = x << 8;
                int linkY = y << 8;
                if (stepX == 0) {
                    links = 1;
                }

                // The head uses frame 9, and the first link starts 8 px below it.
                sprite.drawFrame(gfx, 9, x, y, flags, 0, 0);
                linkY += 2048;

                for (int n = 1; n <= links; ++n) {
                    sprite.drawFrame(gfx, linkFrame, linkX >> 8, linkY >> 8, 0, 0, 0);
                    linkX += stepX;
                    linkY += stepY;
                }

                int tailX = linkX >> 8;
                int tailY = linkY >> 8;
                // Links past segment, up to bounceSize, hang straight down 8 px apart. segment 1
                // with bounceSize 10 gives one angled link and nine vertical ones.
                for (int n = links + 1; n <= total; ++n) {
                    sprite.drawFrame(gfx, 4, tailX, tailY, 0, 0, 0);
                    tailY += 8;
                }
            } else {
                if (kind == 1) {
                    sprite.setPalette(variant);
                }

                // Palette choices: kind 9 uses extra, or extra + 2 with altPalette, while kinds
                // 16, 21, 6 and 18 use palette 1 only under altPalette.
                if (kind == 9) {
                    if (altPalette) {
                        sprite.setPalette(extra + 2);
                    } else {
                        sprite.setPalette(extra);
                    }
                }

                if (kind == 7) {
                    // Kind 7 switches to palette 1 only while it is the hero's child in state 20.
                    if (this == Game.hero.child && state == 20) {
                        sprite.setPalette(1);
                    } else {
                        sprite.setPalette(0);
                    }
                }

                if (kind == 16) {
                    if (altPalette) {
                        sprite.setPalette(1);
                    } else {
                        sprite.setPalette(0);
                    }
                }

                if (kind == 21) {
                    if (altPalette) {
                        sprite.setPalette(1);
                    } else {
                        sprite.setPalette(0);
                    }
                }

                if (kind == 6) {
                    if (altPalette) {
                        sprite.setPalette(1);
                    } else {
                        sprite.setPalette(0);
                    }
                }

                if (kind == 18) {
                    if (altPalette) {
                        sprite.setPalette(1);
                    } else {
                        sprite.setPalette(0);
                    }
                }

                // Flag 128 hides the sprite, and kinds 2 and 5 set it in the constructor. The
                // connecting lines below are still drawn.
                if ((flags & 128) == 0) {
                    if (kind == 0 && state == 126) {
                        int x = (fixedX >> 8) - Game.viewX;
                        int y = (fixedY >> 8) - Game.viewY;
                        // The angle is mirrored for facing left and bucketed by 5120 onto frames
                        // from 381: angle 0 gives 25600 / 5120 = 5, which is frame 386.
                        int frameIndex = (angle * (facingLeft ? -1 : 1) + 23040 + 2560) / 5120;
                        sprite.drawFrame(graphics, frameIndex + 381, x, y, flags, 0, 0);
                    } else {
                        // Draws a two-pixel red line from a point one box width ahead of the actor
                        // and one box height above it to the target, but only when the target is
                        // on the side the actor faces.
                        if (kind == 0 && state == 230 && target != null && (facingLeft && posX > target.posX || !facingLeft && posX < target.posX)) {
                            Graphics gfx = graphics;
                            if (target != null) {
                                int[] box = updateBounds();
                                int width = box[2] - box[0];
                                int height = box[3] - box[1];
                                gfx.setColor(16711680);
                                gfx.drawLine(posX - Game.viewX + (facingLeft ? -width : width), posY - Game.viewY - height, target.posX - Game.viewX, target.posY - Game.viewY);
                                gfx.drawLine(posX - Game.viewX + (facingLeft ? -width : width), posY - Game.viewY - height - 1, target.posX - Game.viewX,
                                        target.posY - Game.viewY - 1);
                            }
                        }

                        // Kind 0 is not drawn once gameOver is set; every other kind is.
                        if (kind != 0 || kind == 0 && !gameOver) {
                            this.drawAt(Game.viewX, Game.viewY);
                        }
                    }
                }
            }

            // originX, originY, curX and curY are 8.8 fixed point, which is why curX >> 8 converts
            // back to pixels for the marker sprite.
            if (kind == 0 && state == 115 && Game.screenMode != 16) {
                drawLine(graphics, Game.sprites[12], 2, originX, originY, curX, curY);
                Game.sprites[12].drawAnimFrame(graphics, 2, Game.tick % 4 >> 1, (curX >> 8) - Game.viewX, (curY >> 8) - Game.viewY, 0, 0, 0);
            } else if (kind == 0 && (cameraX != 0 || cameraY != 0) && (state == 122 || state == 123 || state == 124 || state == 125 || state == 126)) {
                updateBounds();
                // (a + b) << 7 is the box midpoint in 8.8 fixed point: left 100 and right 120 give
                // 220 << 7 = 28160, which equals 110 << 8.
                drawLine(graphics, Game.sprites[12], 20, this.attackBounds[0] + this.attackBounds[2] << 7, this.attackBounds[1] + this.attackBounds[3] << 7, cameraX,
                        cameraY);
            } else if (kind == 16 && (state == 19 || state == 20 || state == 22)) {
                updateBounds();
                Game.hero.updateBounds();
                drawLine(graphics, Game.sprites[12], 20, this.attackBounds[0] + this.attackBounds[2] << 7, this.attackBounds[1] + this.attackBounds[3] << 7,
                        Game.hero.attackBounds[0] + Game.hero.attackBounds[2] << 7, Game.hero.attackBounds[1] + Game.hero.attackBounds[3] << 7);
            } else if (kind == 0 && linkTarget != null && (state == 130 || state == 156)) {
                updateBounds();
                drawLine(graphics, Game.sprites[12], 20, this.attackBounds[0] + this.attackBounds[2] << 7, this.attackBounds[1] + this.attackBounds[3] << 7,
                        linkTarget.bounds[0] + linkTarget.bounds[2] << 7, linkTarget.bounds[1] + linkTarget.bounds[3] << 7);
            } else if (kind == 13 && state == 7) {
                // The aim is mapped to an offset in -90..90 that is mirrored when the hero faces
                // left, then bucketed by 22 onto frames 11 to 19. aimAngle 45 gives an offset of
                // -45 and frame (45 + 11) / 22 + 11 = 13.
                int aimOffset = aimAngle <= 90 ? -aimAngle : 180 - aimAngle;
                if (Game.hero.facingLeft) {
                    aimOffset = -aimOffset;
                }

                // The line runs from the stored origin to this actor's position, converted to 8.8.
                drawLine(graphics, Game.sprites[10], (aimOffset + 90 + 11) / 22 + 11, originX, originY, posX << 8, posY << 8);
            } else if (kind == 16 && (state == 5 || state == 6 || state == 7 || state == 9)) {
                updateBounds();
                drawLine(graphics, Game.sprites[12], 20, this.attackBounds[0] + this.attackBounds[2] << 7, this.attackBounds[1] + this.attackBounds[3] << 7,
                        linkTarget.bounds[0] + linkTarget.bounds[2] << 7, linkTarget.bounds[1] + linkTarget.bounds[3] << 7);
            }

            // Restores the 17 px view shift made above.
            Game.viewX = Game.viewX;
            Game.viewY += 17;
        }

        // In state 115, kind 0 takes its frame straight from aimAngle, so aimAngle 90 gives (90 -
        // 20) / 20 = 3, and the normal animation step is skipped.
        if (kind == 0 && state == 115) {
            frame = (aimAngle - 30 + 10) / 20;
            return true;
        } else {
            // While Game.frozen is set, only actors using Game.sprites[15] keep animating.
            if (!Game.frozen || this.sprite == Game.sprites[15]) {
                // A positive animIndex counts down one per call without advancing, and on reaching
                // 0 it jumps to -1. A delay of 3 therefore holds the frame for three calls, after
                // which advanceFrame runs on every call.
                if (animIndex > 0) {
                    --this.animIndex;
                    if (this.animIndex == 0) {
                        --this.animIndex;
                    }
                } else {
                    advanceFrame();
                }
            }

            return true;
        }
    }
}
