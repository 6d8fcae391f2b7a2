/*
 * Holds the per-actor fields and the static state shared by all actors, along with the routines
 * for ropes, trigger zones, contacts, projectile hits and swinging. Positions are kept twice:
 * fixedX/fixedY carry 8 fractional bits, and posX/posY are the whole-pixel values, as
 * positionRider shows with posX = fixedX >> 8. Boxes are four-int arrays {left, top, right,
 * bottom} tested with overlaps. Most routines read or change Game.player and scan Game.actorPool,
 * so they depend on the pool and the player being set before they run. A rope and its rider are
 * tied both ways through linkedActor, and updateSwing, positionRider and dismount all depend on
 * that two-way link.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Represents any object in the game world, including the player, enemies,
 * items, and environmental elements. Each Actor has a kind, state, and position.
 */
public final class Actor implements GameTables {
    /**
     * Position with 8 fractional bits. 256 units make one pixel, and 2048 units make one rope
     * segment of 8 pixels.
     */
    public int fixedX;
    private int fixedY;
    public int flags;
    private int lastState = -1;
    private int gripIndex = -1;
    public int state = -1;
    public int frame;
    public int timer;
    /**
     * Box as {left, top, right, bottom} in world pixels, the same layout drawRope reads from its
     * rope array.
     */
    public int[] bounds;
    public int[] attackBounds;
    public int[] altBounds;
    public Animation sprite;
    public Actor child;
    public Actor partner;
    public int velX;
    private int velY;
    private int accelX;
    private int accelY;
    public int posX;
    public int posY;
    public int rangeMax;
    public int cooldown = 10;
    public boolean facingLeft;
    public int kind;
    /**
     * Read differently by each trigger state: timer seconds in state 31, a counter value in 33,
     * and the value copied to bombState in 28.
     */
    private int param;
    public int action;
    public int attributes;
    /**
     * During a swing, holds which side of centre the angle was on at the last tick, as 1 or -1. A
     * change of sign damps the swing.
     */
    private int contactType;
    public int dirty2;
    public int cooldown2;
    public int layer;
    public int anchorX;
    /**
     * When this is 1, contact with a kind-4 actor sends this actor to state 35 instead of 71.
     */
    private int homeId;
    /**
     * On a rope, selects the riding mode. At 1, the grab push is quadrupled and the rider leaves
     * automatically at the end of a swing. At 2, the player carries a child while hanging.
     */
    private int repeatCount;
    /**
     * Id passed to Game.findActor. -1 means no link, and state 15 resets it to -1 once the link is
     * made.
     */
    private int linkId;
    private int extra;
    public static boolean paused;
    private static boolean timerTriggerArmed = false;
    public static Actor spawned;
    private static int ammo;
    public static Graphics graphics;
    public static boolean paused2 = false;
    public static boolean gameOver;
    private static int baseHeight;
    /**
     * Set to this zone's param while the player stands in a state-28 zone, and set back to -1 as
     * soon as the player leaves it.
     */
    private static int bombState = -1;
    public static int bonusCount;
    /**
     * Fixes the frame given to a projectile that hits. With 90, (90 - 30 + 10) / 20 gives frame 3.
     */
    private static int aimAngle = 90;
    public static boolean boss;
    public static int comboIndex;
    private static boolean alarmSet = false;
    public static boolean boxMode = false;
    public static final int[] costByLevel = {300, 400, 500};
    private boolean active2 = false;
    public static boolean debugMode = false;
    /**
     * Two-way rope link: the rope's linkedActor is the rider, and the rider's linkedActor is the
     * rope.
     */
    private Actor linkedActor = null;
    /**
     * Grip position along the rope, counted in segments of 2048 fixed units. It is kept even and
     * at most bounceSize - 2.
     */
    private int segment = 1;
    /**
     * Rope length in segments, used both for the grab reach and as the lowest grip a rider can
     * climb down to.
     */
    private int bounceSize = 10;
    private int angularVel = 0;
    /**
     * Swing angle, passed as angle >> 8 to Game.sin and Game.cos. It is clamped to ±20480.
     */
    private int angle = 0;
    public static int counter;
    public static final int[] actors = {15, 10, 5};
    public static final int[] actorCount = {15, 10, 5};
    public static int ammo2;
    public static int ammo3;
    public static int capFlags;
    public static int mapH;

    /**
     * Draws a sloped rope given as {x1, y1, x2, y2} in world pixels, and lets the player slide
     * along it while the player is between the two ends and close to the rope line. dir picks
     * which end counts as the start, for both the drawing and the height calculation.
     */
    private static void drawRope(int[] rope, boolean dir) {
        boolean p = overlaps(Game.player.bounds, rope);
        int left_y = rope[1];
        int middle_y = -1;
        int right_y = rope[3];

        int action_x = -1;

        // right_y is moved to screen space right away. left_y stays in world space until after
        // middle_y, which needs it, has been computed.
        right_y -= Game.cameraY;
        int linex1, linex2;
        if (dir) {
            linex1 = (rope[0] - Game.cameraX);
            linex2 = (rope[2] - Game.cameraX);
        } else {
            linex1 = (rope[2] - Game.cameraX);
            linex2 = (rope[0] - Game.cameraX);
        }
        if (p) {
            // Screen x of the player, or -1 when the player is outside the horizontal span. That
            // -1 also chooses the straight, unsagged drawing further down.
            action_x = (Game.player.posX >= rope[0] && Game.player.posX <= rope[2]) ? Game.player.posX - Game.cameraX : -1;
            // Slope with 8 fractional bits. For a rope from (0,100) to (200,150), dist = (50 << 8)
            // / 200 = 64, which is 0.25 pixels per pixel. A player at x = 80 then gives middle_y =
            // (64 * 80 >> 8) + 100 = 120.
            int dist = ((rope[3] - rope[1]) << 8) / (rope[2] - rope[0]);
            if (dir) {
                middle_y = (dist * (Game.player.posX - rope[0]) >> 8) + left_y;
            } else {
                middle_y = (dist * (rope[2] - Game.player.posX) >> 8) + left_y;
            }
            // The player counts as on the rope only when the top of its box lies between 10 pixels
            // above and 15 pixels below the rope height at its x.
            if (action_x != -1 && Game.player.bounds[1] >= middle_y - 10 &&
                    Game.player.bounds[1] <= middle_y + 15) {
                middle_y += 5;
                Game.player.posY = middle_y - 18;
                // dist * 512 >> 8 equals dist * 2, so the vertical speed follows the slope while
                // the horizontal speed stays fixed at ±1280 in the slide direction.
                Game.player.velY = dist * 512 >> 8;
                if (dir) {
                    Game.player.facingLeft = false;
                    Game.player.velX = 1280;
                } else {
                    Game.player.facingLeft = true;
                    Game.player.velX = -1280;
                }

                // State 54 keeps its state but hangs 20 pixels lower. State 42 is left alone, and
                // every other state becomes the sliding state 174.
                if (Game.player.state == 54) {
                    Game.player.posY = Game.player.posY + 20;
                } else if (Game.player.state != 42) {
                    Game.player.setState(174);
                }

                // Drop-off branch. The player is moved 80 pixels down and probed. Then ammo is
                // compared with 20: at 20 or below the player falls in state 47, otherwise it is
                // lifted back 20 pixels (a net 60 down) and its loop animates.
                if (Game.keyPressed(33024)) {
                    Game.player.posY += 80;
                    Game.player.probeSurface();
                    if (ammo <= 20) {
                        Game.player.setState(47);
                    } else {
                        Game.player.posY -= 20;
                        Game.player.animateLoop();
                    }
                } else if (Game.keyPressed(16388) || dir && Game.keyPressed(8) || !dir && Game.keyPressed(2)) {
                    Game.player.posY -= 20;
                    Game.player.setState(173);
                    if (dir) {
                        Game.player.velX = 1152;
                    } else {
                        Game.player.velX = -1152;
                    }
                    Game.player.velY = -1280;
                    Game.player.probeSurface();
                    if (ammo <= 20) {
                        Game.player.setState(173);
                    } else {
                        Game.player.velY = 0;
                        Game.player.velX = 0;
                        Game.player.animateLoop();
                    }
                }
            } else if (Game.player.state == 42) {
                Game.player.setState(47);
                Game.player.velX = 0;
                Game.player.velY = 0;
            }
            left_y -= Game.cameraY;
            middle_y -= Game.cameraY;
        } else {
            left_y -= Game.cameraY;
        }
        // Each line is drawn twice, one pixel apart, to make it two pixels thick.
        if (action_x == -1) {
            graphics.setColor(-3584205);
            graphics.drawLine(linex1, left_y, linex2, right_y);
            graphics.setColor(-3584205);
            graphics.drawLine(linex1 + 1, left_y + 1, linex2 + 1, right_y + 1);
        } else {
            // the rope sags to the point where the player hangs on it
            graphics.setColor(-3584205);
            // The rope is bent at the player's screen point, (action_x, middle_y), which already
            // includes the 5-pixel sag.
            graphics.drawLine(linex1, left_y, action_x, middle_y);
            graphics.drawLine(action_x, middle_y, linex2, right_y);
            graphics.setColor(-3584205);
            graphics.drawLine(linex1 + 1, left_y + 1, action_x + 1, middle_y + 1);
            graphics.drawLine(action_x + 1, middle_y + 1, linex2 + 1, right_y + 1);
        }
    }

    /**
     * Runs the effect of a trigger-zone actor, with state choosing the effect. Most cases react to
     * the zone overlapping the player's box, and many call Game.removeActor so the effect fires
     * only once.
     */
    private void applyStateEffects() {
        switch (state) {
            case 1:
                // Needs player attribute 0x80 and a player partner whose box overlaps this zone,
                // plus one of the held or pressed key masks. It then sets the player's anchorX to
                // 1 and records the player's height in baseHeight.
                if ((Game.player.attributes & 0x80) != 0 && overlaps(bounds, Game.player.partner.bounds)
                        && (Game.keyHeld(16388) || Game.keyPressed(16388)
                        || (Game.player.facingLeft ? Game.keyHeld(2) : Game.keyHeld(8)))) {
                    Game.player.anchorX = 1;
                    baseHeight = Game.player.posY;
                    return;
                }
                break;
            case 4:
                if (overlaps(bounds, Game.player.bounds)) {
                    // A hintTimer of -1 keeps the text shown while the player stands here. Once
                    // the player leaves and the timer is 0 or below, the text is cleared.
                    Game.hintText = Game.getText(2 + Game.stageIndex, anchorX);
                    Game.hintTimer = -1;
                    return;
                }
                if (Game.hintTimer <= 0) {
                    Game.hintText = null;
                    return;
                }
                break;
            case 5:
                if (overlaps(bounds, Game.player.bounds)
                        && (Game.keyHeld(16388) || Game.keyPressed(16388)
                        || (Game.player.facingLeft ? Game.keyHeld(2) : Game.keyHeld(8)))) {
                    Game.player.setState(24);
                    return;
                }
                break;
            case 6:
                if (overlaps(bounds, Game.player.bounds)) {
                    alarmSet = true;
                    return;
                }
                break;
            case 7:
                if (overlaps(bounds, Game.player.bounds)) {
                    alarmSet = false;
                    return;
                }
                break;
            case 10:
                // The partner is looked up lazily from linkId. If the lookup fails, partner stays
                // null and touching the zone does nothing.
                if (partner == null && linkId != -1) {
                    partner = Game.findActor(linkId);
                }
                if (overlaps(bounds, Game.player.bounds) && partner != null) {
                    if (partner.state != 0) {
                        partner.setState(33);
                    }
                    Game.removeActor(this);
                    return;
                }
                break;
            case 12:
                if (overlaps(bounds, Game.player.bounds)) {
                    Game.triggerEvent(anchorX);
                    Game.removeActor(this);
                    return;
                }
                break;
            case 13:
            case 14:
                if (overlaps(bounds, Game.player.bounds)) {
                    Actor m;
                    // Only a kind-17 target reacts. It gets flag 0x10, then state 10 for zone
                    // state 14 or state 9 for zone state 13. The zone is removed whether or not a
                    // target was found.
                    if (linkId != -1 && (m = Game.findActor(linkId)) != null && m.kind == 17) {
                        m.flags |= 0x10;
                        if (state == 14) {
                            m.setState(10);
                        } else {
                            m.setState(9);
                        }
                    }
                    Game.removeActor(this);
                    return;
                }
                break;
            case 15: {
                Actor m;
                // The zone attaches to its linked actor once that actor reaches state 0, and
                // clears linkId so the lookup happens only once. The player then rides this zone
                // while overlapping it, leaves it when the boxes part, and is dropped if the
                // carrier leaves state 0.
                if (linkId != -1 && (m = Game.findActor(linkId)) != null && m.state == 0) {
                    setRiding(m);
                    linkId = -1;
                }
                if (partner != null) {
                    if (partner.state == 0) {
                        if (Game.player.partner == null) {
                            if (overlaps(bounds, Game.player.bounds)) {
                                Game.player.setRiding(this);
                                return;
                            }
                            break;
                        }
                        if (Game.player.partner == this && !overlaps(bounds, Game.player.bounds)) {
                            Game.player.setRiding((Actor) null);
                            return;
                        }
                        break;
                    }
                    partner = null;
                    Game.player.setRiding((Actor) null);
                    return;
                }
                break;
            }
            case 19:
                return;
            case 20: // 跳转场景
                if (overlaps(Game.player.bounds, bounds)) {
                    if (Game.prepareLevel(0, 2 + Game.stageIndex, anchorX, -1)) {
                        Game.setMode(21);
                    }
                    Game.removeActor(this);
                    return;
                }
                break;
            case 21: // 跳转场景
                if (overlaps(Game.player.bounds, bounds)) {
                    // Unlike state 20, this passes mode 2 and extra, and it stores linkId in
                    // Game.entryLinkId even when prepareLevel returns false.
                    if (Game.prepareLevel(2, 2 + Game.stageIndex, anchorX, extra)) {
                        Game.setMode(21);
                    }
                    Game.entryLinkId = linkId;
                    Game.removeActor(this);
                    return;
                }
                break;
            case 22:
                if (overlaps(bounds, Game.player.bounds)) {
                    if (anchorX < 0) {
                        Game.stopSound();
                    } else {
                        Game.playSound(anchorX);
                    }
                    Game.removeActor(this);
                    return;
                }
                break;
            case 23: {
                boolean hit = false;
                // Marks every live kind-9 actor inside the zone with active2. debugMode is
                // rewritten at each kind-0 actor in pool order, so each one sees only the hits
                // found at or before its slot, and the last kind-0 actor decides the final value.
                for (int i = 0; i < Game.actorPoolSize; i++) {
                    Actor m = Game.actorPool[i];
                    if (m.kind == 9 && overlaps(m.bounds, bounds) && m.state != 0) {
                        m.active2 = true;
                        hit = true;
                    }
                    if (m.kind == 0) {
                        if (overlaps(Game.player.bounds, bounds) && hit) {
                            debugMode = true;
                        } else {
                            debugMode = false;
                        }
                    }
                }
                break;
            }
            case 25:
                if (overlaps(Game.player.bounds, bounds)) {
                    Actor other;
                    // Removes a linked kind-22 actor whose anchorX is not 1. Its anchorX of 10,
                    // 11, 12 or 13 selects which scroll edge to clear, and that edge is cleared
                    // only if it still equals the matching side of the linked actor's box.
                    if (linkId != -1 && (other = Game.findActor(linkId)) != null && other.kind == 22 && other.anchorX != 1) {
                        if (other.anchorX == 10 && other.bounds[0] == Game.scrollLeft) {
                            Game.scrollLeft = 0;
                        }
                        if (other.anchorX == 11 && other.bounds[2] == Game.scrollRight) {
                            Game.scrollRight = 0;
                        }
                        if (other.anchorX == 12 && other.bounds[1] == Game.scrollTop) {
                            Game.scrollTop = 0;
                        }
                        if (other.anchorX == 13 && other.bounds[3] == Game.scrollBottom) {
                            Game.scrollBottom = 0;
                        }
                        if (Game.scrollLock != null) {
                            Game.scrollLock = null;
                        }
                        Game.removeActor(other);
                    }
                    Game.removeActor(this);
                    return;
                }
                break;
            case 26:
                // The bonus stage starts only while the player is in state 16 or 17, overlaps the
                // zone, and Game.bonusPlays is below 2.
                if (Game.player.state != 16 && Game.player.state != 17
                        || !overlaps(bounds, Game.player.bounds) || Game.bonusPlays >= 2) {
                    break;
                }
                Game.bonusStageId = anchorX;
                Game.setMode(28);
                Game.removeActor(this);
                return;
            case 27:
                return;
            case 28:
                // Runs every tick. Inside the zone a kind-8 child is attached 20 pixels above the
                // zone's top. Outside it, bombState resets and releaseChild is called on each
                // tick.
                if (overlaps(bounds, Game.player.bounds)) {
                    bombState = param;
                    Game.player.attachChild(8, posX, bounds[1] - 20);
                    return;
                }
                bombState = -1;
                Game.player.releaseChild();
                return;
            case 29:
                if (overlaps(bounds, Game.player.bounds)) {
                    boxMode = true;
                    return;
                }
                break;
            case 30:
                if (overlaps(bounds, Game.player.bounds)) {
                    boxMode = false;
                    return;
                }
                break;
            case 31: {
                Actor m = Game.findActor(linkId);
                // Starts a countdown of param seconds. For example, param 30 sets timerDuration to
                // 30000 ms and timerEnd to now plus 30000. counter is set to -1 so that the next
                // state-33 zone spawns its display.
                if (timerTriggerArmed && m.kind == 6 || m.attributes == 2 && m.kind == 9) {
                    Game.timerActive = true;
                    counter = -1;
                    Game.timerEnd = System.currentTimeMillis() + param * 1000;
                    Game.timerDuration = param * 1000;
                    Game.removeActor(this);
                    return;
                }
                break;
            }
            case 32:
                // One-shot: sets the linked actor to state 2 on its first update, then removes
                // this zone.
                Game.findActor(linkId).setState(2);
                Game.removeActor(this);
                break;
            case 33:
                if (Game.timerActive && overlaps(bounds, Game.player.bounds)) {
                    // counter is below 0 only right after state 31 has started the timer. This
                    // actor's position is moved to a spot relative to the camera before
                    // createActor, and the new actor is then added. Setting counter to param keeps
                    // this from spawning again.
                    if (counter < 0) {
                        posX = Game.cameraX + 128 - 22;
                        posY = Game.cameraY + 35;
                        createActor(12, 11, 101 + param, 200);
                        Game.addActor(spawned);
                    }
                    counter = param;
                    return;
                }
                break;
            case 34:
                if (overlaps(bounds, Game.player.bounds)) {
                    Game.timerActive = false;
                    Game.timerEnd = -1L;
                    Game.removeActor(this);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tests this actor's box against every pooled actor that has a box, and reacts by kind and
     * state. The chain is if/else, so each other actor gets at most one reaction. Returns true if
     * any reaction happened.
     */
    private boolean checkContacts() {
        boolean ret = false;
        for (int i = 0; i < Game.actorPoolSize; i++) {
            Actor other = Game.actorPool[i];
            if (other == null || other.bounds == null || bounds == null) {
                continue;
            }
            if (overlaps(other.bounds, bounds)) {
                if (other.kind == 3 && other.state == 30) {
                    Game.playSound(14);
                    other.setState(36);
                    // Besides the state change to 36, the struck actor's whole box is passed to
                    // fillArea with true.
                    fillArea(other.bounds, true);
                    ret = true;
                } else if (other.kind == 4 && other.state == 26) {
                    Game.playSound(14);
                    other.setState(28);
                    ret = true;
                } else if (kind == 4 && other.kind == 6) {
                    if (other.state != 11 && other.state != 12 && other.state != 6) {
                        other.setState(11);
                    }
                    ret = true;
                } else if (kind == 4 && other.kind == 9) {
                    // Kind 9 reacts according to its own homeId, and in both cases its dirty2 is
                    // reset to 0.
                    if (other.homeId == 1) {
                        other.setState(35);
                        other.anchorX = 20;
                    } else
                        other.setState(71);
                    ret = true;
                    other.dirty2 = 0;
                } else if (other.kind == 10 && other.state == 1) {
                    Game.playSound(14);
                    other.setState(0);
                    ret = true;
                } else if ((kind == 10 && state == 0) || (kind == 4 && state == 28)) {
                    if (other.kind == 17 && other.state == 18) {
                        other.setState(13);
                        ret = true;
                    }
                    if (other.kind == 17 && other.state == 4) {
                        other.setState(14);
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    // Region code of a point: 1 below maxY, 2 above minY, 4 right of maxX, 8 left of minX.
    private static int computeOutcode(int x, int y, int minX, int minY, int maxX, int maxY) {
        // Example: with the box (10,0)-(100,40), the point (5,50) is below maxY and left of minX,
        // which gives code 1 | 8 = 9.
        int i = 0;
        if (y > maxY) {
            i = 1;
        }
        if (y < minY) {
            i |= 2;
        }
        if (x > maxX) {
            i |= 4;
        }
        if (x < minX) {
            i |= 8;
        }
        return i;
    }

    private void updateState_0() {
        // Bounds are refreshed first so that every overlap test below uses this tick's position.
        updateBounds();
        switch (state) {
            case 0: {
                // Projectiles with flag 0x80 are ignored. The tested segment runs from (fixedX +
                // velX) >> 8 to posX, and likewise for y.
                if (Game.projectile != null && (Game.projectile.flags & 0x80) == 0) {
                    int x1 = Game.projectile.fixedX + Game.projectile.velX >> 8;
                    int y1 = Game.projectile.fixedY + Game.projectile.velY >> 8;
                    int x2 = Game.projectile.posX;
                    int y2 = Game.projectile.posY;

                    int x_min = attackBounds[0];
                    int y_min = attackBounds[1];
                    int x_max = attackBounds[2];
                    int y_max = attackBounds[3];

                    int x = 0, y = 0;

                    // Cohen-Sutherland clipping of the projectile's last step against the attack box
                    int code1 = computeOutcode(x1, y1, x_min, y_min, x_max, y_max);
                    int code2 = computeOutcode(x2, y2, x_min, y_min, x_max, y_max);
                    boolean accept = false;

                    // Accepts when both ends are inside (code 0) and rejects when both lie beyond
                    // the same edge. Otherwise the outside end is moved onto the edge it crosses
                    // and retested. Example: box 0..100 on both axes, segment (-20,50) to (50,50):
                    // code1 is 8, so x1 becomes 0 and y1 stays 50, code1 becomes 0, and the
                    // segment is accepted.
                    while (true) {
                        if ((code1 | code2) == 0) {
                            accept = true;
                            break;
                        } else if ((code1 & code2) != 0) {
                            break;
                        } else {
                            int codeOut;

                            if (code1 != 0) {
                                codeOut = code1;
                            } else {
                                codeOut = code2;
                            }

                            if ((codeOut & 1) != 0) {
                                x = x1 + (x2 - x1) * (y_max - y1) / (y2 - y1);
                                y = y_max;
                            } else if ((codeOut & 2) != 0) {
                                x = x1 + (x2 - x1) * (y_min - y1) / (y2 - y1);
                                y = y_min;
                            } else if ((codeOut & 4) != 0) {
                                y = y1 + (y2 - y1) * (x_max - x1) / (x2 - x1);
                                x = x_max;
                            } else if ((codeOut & 8) != 0) {
                                y = y1 + (y2 - y1) * (x_min - x1) / (x2 - x1);
                                x = x_min;
                            }
                            if (codeOut == code1) {
                                x1 = x;
                                y1 = y;
                                code1 = computeOutcode(x1, y1, x_min, y_min, x_max, y_max);
                            } else {
                                x2 = x;
                                y2 = y;
                                code2 = computeOutcode(x2, y2, x_min, y_min, x_max, y_max);
                            }
                        }
                    }
                    if (accept) {
                        Game.projectile.setState(12);
                        Game.projectile.frame = (aimAngle - 30 + 10) / 20;
                    }
                }
                // The contact result is ignored here, and state 0 then falls through into the
                // state 2 and 3 handling.
                checkContacts();
            }
            // falls through
            case 2:
            case 3: {
                // While the player overlaps, bonusCount grows by 6 per tick. Because of the &&,
                // the cap at Game.maxBonus is only applied on ticks with overlap.
                if (overlaps(bounds, Game.player.bounds) && (bonusCount += 6) > Game.maxBonus) {
                    bonusCount = Game.maxBonus;
                }
                // State 3 grabs a player that is not in state 54 when the player touches the
                // attack box: it snaps to the player and applies action 4.
                if (state == 3 && Game.player.state != 54 && overlaps(attackBounds, Game.player.bounds)) {
                    this.snapToPlayer();
                    Game.player.applyAction(4, 0, 0, this);
                }
                // A kind-17 partner of the player, in state 7, touching the attack box sends this
                // actor to state 8 and ends the tick.
                if (state == 3 && Game.player.partner != null && Game.player.partner.kind == 17 &&
                        Game.player.partner.state == 7 && overlaps(attackBounds, Game.player.partner.bounds)) {
                    setState(8);
                    return;
                }
            }
            break;
            case 1:
                return;
            case 4:
                // A jump tile hit by the player's attack box gets velY 2560, accelY 0x200 and flag
                // 0x10, and enters state 5. If anchorX is above 0, the item for that id is
                // collected and the player is reset to state 0.
                if (isJumpTile() && overlaps(Game.player.attackBounds, this.bounds)) {
                    this.velY = 2560;
                    this.accelY = 0x200;
                    this.flags |= 0x10;
                    this.setState(5);
                    if (this.anchorX > 0) {
                        Game.collectItem(Game.itemForId(anchorX));
                        Game.player.setState(0);
                        return;
                    }
                }
                break;
            case 5: {
                if (checkContacts()) {
                    Game.removeActor(this);
                    return;
                }
                // Tiles are 10 pixels. A value of 20 or more under the actor stops it. posY is
                // snapped down to the tile edge (137 becomes 130), and the actor is removed right
                // after.
                if (Game.getTile(posX / 10, posY / 10) >= 20) {
                    this.velY = 0;
                    this.posY = this.posY / 10 * 10;
                    Game.removeActor(this);
                }
            }
            break;
            case 8: {
                // State 8 plays to its last frame, then moves to state 9, which does nothing.
                if (isAtFrameEnd()) {
                    setState(9);
                    return;
                }
            }
            break;
            case 9:
                return;
            default:
                break;
        }
    }

    // Pendulum motion of a swinging rope and of the player hanging on it.
    private void updateSwing() {
        int curVel;
        if (this.angularVel != 0 || angle != 0) { // 角速度/角偏差
            curVel = this.angularVel;
            // The angle advances by twice the velocity, and the velocity loses twice the sine,
            // which pulls the swing back toward zero. In mode 1 the rider is let go when the
            // velocity changes sign, which is at the end of a swing.
            angle += this.angularVel << 1;
            this.angularVel -= Game.sin(angle >> 8) << 1;
            if ((attributes == 1) && (linkedActor == Game.player) && (repeatCount == 1) && (curVel * this.angularVel < 0)) {
                facingLeft = angle < 0;
                Game.player.dismount();
            }
            // When the angle changes side, the velocity loses an eighth, for example 800 becomes
            // 700. An angle of exactly 0 counts as side -1.
            curVel = contactType;
            contactType = angle > 0 ? 1 : -1;
            if (curVel != contactType) {
                this.angularVel -= (this.angularVel >> 3);
            }
        }
        if (attributes == 1) {
            // The player steers only when the rope is not in mode 1. Key branches are tested in
            // order, so a held mask earlier in the chain hides the later ones.
            if ((linkedActor == Game.player) && (Game.player.linkedActor.repeatCount != 1)) {
                Actor player = Game.player;
                Actor m = player.linkedActor;
                if (Game.keyHeld(65568)) {
                    player.setState(107);
                } else if (Game.keyReleased(4112)) {
                    player.facingLeft = true;
                } else if (Game.keyReleased(8256)) {
                    player.facingLeft = false;
                } else if (Game.keyHeld(2)) {
                    player.facingLeft = true;
                    player.dismount();
                } else if (Game.keyHeld(8)) {
                    player.facingLeft = false;
                    player.dismount();
                } else if (Game.keyHeld(8256)) {
                    // Pumping happens only on the half-swing where angle ≤ 0 and velocity ≥ 0. An
                    // angle near centre is first pushed out to -1280, and the velocity then gains
                    // (20480 + angle) / 80, which is 240 at -1280.
                    if (m.angle <= 0 && m.angularVel >= 0) {
                        if (m.angle <= 0 && m.angle > -1280) {
                            m.angle = -1280;
                        } else {
                            m.angle += 0x200;
                        }
                        m.angularVel += (20480 + m.angle) / 80;
                    }
                    player.setState(
                            !player.facingLeft ? 105 : 106);
                } else if (Game.keyHeld(4112)) {
                    if (m.angle >= 0 && m.angularVel <= 0) {
                        if (m.angle >= 0 && m.angle < 1280) {
                            m.angle = 1280;
                        } else {
                            m.angle -= 0x200;
                        }
                        m.angularVel -= (20480 - m.angle) / 80;
                    }
                    player.setState(player.facingLeft ? 105 : 106);
                } else if (Game.keyHeld(16388)) {
                    // If the rope is moving, this branch stops it. Otherwise the rider climbs one
                    // segment at a time in state 103 while segment is at least 2, and shows state
                    // 102 at the top.
                    if (m.angularVel != 0 || m.angle != 0) {
                        m.angle = 0;
                        m.angularVel = 0;
                    } else if ((player.state == 102) || (player.state == 104) ||
                            ((player.state == 103) && (player.frame == 0))) {
                        if (m.segment - 2 >= 0) {
                            m.segment--;
                            player.setState(103);
                        } else {
                            player.setState(102);
                        }
                    } else if ((player.state != 103) && (player.isAtFrameEnd())) {
                        player.setState(102);
                    }
                } else if (Game.keyHeld(33024)) {
                    // Climbing down only works on a still rope. At the lowest grip, bounceSize -
                    // 2, the player lets go in state 47 and the rope is unlinked just as dismount
                    // does, but with no sideways speed.
                    if (m.angularVel == 0 && m.angle == 0) {
                        if (m.segment + 2 <= m.bounceSize - 2) {
                            m.segment++;
                            player.setState(56);
                        } else {
                            player.setState(47);
                            player.velX = 0;
                            player.velY = 1280;

                            if (player.linkedActor.repeatCount == 2) {
                                Game.player.releaseChild();
                            }
                            player.linkedActor.attributes = 0;
                            player.linkedActor.linkedActor = null;
                            player.attributes &= ~0x40;
                        }
                    } else {
                        m.angle = 0;
                        m.angularVel = 0;
                    }
                } else if ((player.state != 102) && ((player.isAtFrameEnd()) || (player.frame == 0))) {
                    player.setState(102);
                }
            }
            if (attributes == 1) {
                // Re-places the rider every tick so it follows the rope's new angle and grip
                // segment.
                positionRider(linkedActor);
                if (repeatCount == 2) {
                    if (Game.player.child == null) {
                        Game.player.spawnChild(12, 11, 11, 302);
                    }

                    // In mode 2 the carried child is kept at the player's x and at the vertical
                    // middle of the player's box, and is made to face right.
                    Game.player.child.posY = ((Game.player.bounds[1] + Game.player.bounds[3]) / 2);
                    Game.player.child.posX = Game.player.posX;
                    Game.player.child.facingLeft = false;
                }
            }
        }
        // A grab is tried only for a climbable player state, when the player is not linked to this
        // rope, has attribute 0x40 clear, and the rope is free (attributes 0).
        if (isClimbable(Game.player.state)) {
            if ((Game.player.linkedActor != this) && ((Game.player.attributes & 0x40) == 0)) {
                if (attributes == 0) {
                    int segment = -1;
                    Actor player = Game.player;
                    // Single-pass block used so that break can leave early. A segment of -1 means
                    // no grab.
                    do {
                        if (player.fixedY < fixedY) {
                            segment = -1;
                            break;
                        }
                        // condY is the rope length in fixed units. The player must be below the
                        // anchor, within condY horizontally, and no more than condY plus 16384 (64
                        // pixels) below it.
                        int condY = 2048 * bounceSize;
                        if (player.fixedX > fixedX + condY) {
                            segment = -1;
                            break;
                        }
                        if (player.fixedX < fixedX - condY) {
                            segment = -1;
                            break;
                        }
                        if (player.fixedY > fixedY + condY + 16384) {
                            segment = -1;
                            break;
                        }
                        // The player's test box is narrowed to a 24-pixel strip beside fixedX, on
                        // the side given by this rope's facingLeft.
                        int[] playerBounds = player.updateBounds();
                        if (facingLeft) {
                            playerBounds[0] = ((player.fixedX >> 8) - 24);
                            playerBounds[2] = (player.fixedX >> 8);
                        } else {
                            playerBounds[0] = (player.fixedX >> 8);
                            playerBounds[2] = ((player.fixedX >> 8) + 24);
                        }
                        // The rope's own box is rebuilt from its current swing, covering the
                        // anchor to the tip of the grip segment with 4 pixels of margin on each
                        // side.
                        int vx = 2048 * this.segment;
                        int sec = angle >> 8;
                        int radvx = vx * Game.sin(sec) >> 8;
                        int radvy = vx * Game.cos(sec) >> 8;
                        if (radvx > 0) {
                            bounds[0] = ((fixedX >> 8) - 4);
                            bounds[2] = ((fixedX + radvx >> 8) + 4);
                        } else {
                            bounds[0] = ((fixedX + radvx >> 8) - 4);
                            bounds[2] = ((fixedX >> 8) + 4);
                        }
                        bounds[1] = (fixedY >> 8);
                        bounds[3] = ((fixedY + radvy + condY - vx >> 8));
                        if (!overlaps(playerBounds, bounds)) {
                            segment = -1;
                            break;
                        }
                        // The grip comes from the depth below the anchor minus 3 segments, is
                        // clamped to 0..bounceSize-2, and is rounded down to even. For example,
                        // 20480 below gives (20480 - 6144) / 2048 = 7, which becomes 6. If
                        // bounceSize is under 2, the clamp leaves it negative and there is no
                        // grab.
                        segment = (player.fixedY - fixedY - 2048 * 3) / 2048;
                        if (segment < 0) {
                            segment = 0;
                        }
                        if (segment > bounceSize - 2) {
                            segment = bounceSize - 2;
                        }
                        if (segment < 0) {
                            segment = -1;
                            break;
                        }
                        segment &= 0xfffe;
                    } while (
                            false);
                    if (segment >= 0) {
                        tryAction(0);
                        // Keys are cleared so that the press that caused the grab does not also
                        // act on the rope in the same moment.
                        Game.clearKeys();
                        this.segment = segment;
                        attributes = 1;
                        linkedActor = Game.player;
                        Game.player.linkedActor = this;
                        Game.player.action = 101;
                        // The grab pushes the rope in the player's facing direction by 256 of
                        // angle and 512 of velocity. Mode 1 quadruples both, to 1024 and 2048.
                        if (Game.player.facingLeft) {
                            angle -= 256;
                            this.angularVel -= 512;
                        } else {
                            angle += 256;
                            this.angularVel += 512;
                        }
                        if (repeatCount == 1) {
                            angle <<= 2;
                            this.angularVel <<= 2;
                        }
                        positionRider(Game.player);
                        Game.player.attributes |= 0x40;
                        Game.player.setState(102);
                    }
                }
            }
        }
        // At either limit of ±20480 the angle is held and the velocity is dropped to zero.
        if (angle < -20480) {
            angle = -20480;
            this.angularVel = 0;
        }
        if (angle > 20480) {
            angle = 20480;
            this.angularVel = 0;
        }
        // Snaps the rope to rest only when both the angle and the velocity are between 0 and 127.
        // Small negative values have high bits set, so they do not snap.
        if (((angle & ~0x7f) == 0) && ((this.angularVel & ~0x7f) == 0)) {
            this.angularVel = 0;
            angle = 0;
        }
    }

    /**
     * Places m at segment × 2048 fixed units from the anchor, in the direction of angle: sin gives
     * x and cos gives y, each scaled back by >> 8. It then adds m's box height, so that m's posY
     * sits that much lower. Velocity and acceleration are cleared so that no other motion moves
     * the rider.
     */
    private void positionRider(Actor m) {
        int radialVel = (segment << 11);
        int sec = (angle >> 8);

        int mvx = radialVel * Game.sin(sec) >> 8;
        int mvy = radialVel * Game.cos(sec) >> 8;
        m.fixedX = fixedX + mvx;
        m.fixedY = fixedY + mvy + (m.bounds[3] - m.bounds[1] << 8);

        m.posX = (m.fixedX >> 8);
        m.posY = (m.fixedY >> 8);

        m.accelY = 0;
        m.accelX = 0;
        m.velY = 0;
        m.velX = 0;
    }

    /**
     * Called on the rider, whose linkedActor must be the rope. Mode 1 leaves with a small hop in
     * state 25. Other modes leave with a larger jump in state 47, and the sideways speed is
     * dropped when isLandingSide is true.
     */
    private void dismount() {
        if (linkedActor.repeatCount == 1) {
            setState(25);
            velX = facingLeft ? -1152 : 1152;
            velY = -1280;
        } else {
            setState(47);
            velX = facingLeft ? -1536 : 1536;
            velY = -1920;
            if (isLandingSide())
                velX = 0;
        }

        if (linkedActor.repeatCount == 2) {
            Game.player.releaseChild();
        }
        // Frees the rope and clears the rider's 0x40 flag. The rider's own linkedActor is left
        // pointing at this rope, so the grab test in updateSwing skips this same rope until that
        // link changes.
        linkedActor.attributes = 0;
        linkedActor.linkedActor = null;
        attributes &= ~0x40;
    }
}
