/*
 * Actor holds the per-object state of game entities: a state-driven animation, world-space
 * collision boxes rebuilt from Animation data, tile-grid probing in 10-unit cells, and enemy
 * attack decisions. setState resets the animation counters, advanceFrame steps them, and
 * updateBounds turns the current frame's local boxes into world boxes that overlaps and
 * isNearPlayer compare. probeSurface and moveWithSurface write their findings into shared static
 * fields (centerTile, ammo, hitLeft, hitRight, centerX, centerY and others). tryJump, canStand,
 * isLandingSide, startFall and applyAlign read those fields, so they must run after a probe in the
 * same step. Positions are in world units, and a tile index is the coordinate divided by 10.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements GameTables {

  public int kind;
  private int baseState;
  public int flags;
  /**
   * State held before the latest change; it is not overwritten when leaving state 39, and
   * tryLadder reads it to refuse re-entry after state 66.
   */
  private int prevState = -1;
  /**
   * Stays -1 until lookupWarp finds a match; once set, lookupWarp returns at once on later calls.
   */
  private int _warpIndex = -1;
  /**
   * -1 until the first setState; drawAt and updateBounds skip the state-based drawing and box
   * paths while it is negative.
   */
  public int state = -1;
  public int frame;
  /**
   * A negative frameTick switches drawAt and updateBounds away from per-frame data and stops
   * advanceFrame.
   */
  public int frameTick;
  private int stateTicks;
  /**
   * World-space box as left, top, right, bottom, allocated together with attackBounds and
   * altBounds on the first full updateBounds.
   */
  public int[] bounds;
  /**
   * Box index 1 of the animation data, offset to the actor's position like bounds.
   */
  public int[] attackBounds;
  /**
   * Copy of bounds, or a fixed box for type 11; isNearPlayer tests this one against Game.viewRect.
   */
  public int[] altBounds;
  /**
   * Set by every real state change and cleared when updateBounds recomputes the boxes.
   */
  private boolean boundsDirty;
  public Animation anim;
  public Actor linked;
  public Actor riding;
  public Actor partner;
  public int velX;
  private int velY;
  private int accelX;
  private int accelY;
  public int x;
  public int y;
  private int homeX = 0;
  private int homeY = 0;
  private boolean homeSet = false;
  public int health;
  private Actor owner;
  private static boolean specialStateSeen = false;
  /**
   * Cell distance from the camera point, written by isNearPlayer and compared with activeRange.
   */
  public int screenDistance = 10;
  private int activeRange = 1;
  public boolean facingLeft;
  public int damage;
  public int type;
  private int cooldown;
  public int score;
  public int action;
  private int alertLevel;
  public int subType;
  private boolean hidden = false;
  public int timer;
  private int waitTicks;
  private int patrolTicks;
  public int targetX;
  public int targetY;
  public int param;
  private int stepX;
  private int stepY;
  private int minX;
  private int maxX;
  private int turnTicks;
  public static boolean paused;
  private static boolean pauseRequested = false;
  private static int[] inputBuffer = new int[4];
  public static int[] stats;
  public static Actor boss;
  public static Actor exitDoor;
  public static Actor carriedItem;
  /**
   * Indexed by Game.difficulty; spawnCoin subtracts the chosen entry from stats[1].
   */
  private static int[] SKILL_COIN_VALUES = {5, 8, 10};
  /* state, follow-up states and the flags that unlock them */
  private static int[] WARP_TABLE = {74, 75, 76, 65568, 65568};
  private static int centerX;
  private static int centerY;
  /* tiles sampled around the actor by probeSurface() */
  private static int centerTile;
  private static int leftTile;
  private static int bottomTile;
  /**
   * Tile code in the cell just under the bounds' bottom edge, as left by the latest probeSurface;
   * a raised floor can replace it with the tile one row up.
   */
  private static int ammo;
  private static int rightEdge;
  private static int keyRightHeld;
  private static int keyLeftHeld;
  /**
   * The tiles to the left and right of the cell held in ammo.
   */
  private static int leftDistance;
  private static int rightDistance;
  private static int leftCell;
  private static int rightCell;
  /**
   * Set by probeSurface when the floor tile is solid and not 18; canStand refuses while it is set.
   */
  public static boolean canFire;
  private static boolean pushedRight;
  private static boolean hitLeft;
  private static boolean hitRight;
  /**
   * moveWithSurface sets this to true before probing, and probeSurface clears it on slopes, raised
   * floors and tiles 12 and 13, which turns off the sideways push-out.
   */
  private static boolean landing;
  private static boolean onGround;
  public static final int[] STATE_MAP = {0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, -1, -1,
      48, 50, -1, -1, -1, -1};
  public static Graphics graphics;
  private int loopFlag = 0;
  public static boolean showHud = false;
  public static boolean gameOver;
  private boolean active;
  private static int lastKey;
  private static int keyRepeat;
  private static int hurtCooldown;
  private static int fallStartY;
  private static int scrollX;
  private static int scrollY;
  private static boolean keyUp;
  private static boolean keyDown;
  private static boolean keyLeft;
  private static boolean keyRight;
  private static boolean keyFire;
  private static boolean keyJump;
  private static boolean keySelect;
  private static boolean keyBack;
  private static boolean keyAny;
  private static int pendingState = -1;
  public static int coins;
  public static boolean cheatMode = false;
  private static boolean respawning = false;
  private static int respawnTicks = 0;
  private static boolean bossDefeated = false;
  private static boolean doorOpen = false;
  private static boolean itemTaken = false;
  private static int itemCount;
  public static int checkpointX;
  public static int checkpointY;
  private static int[] savedPosition = new int[2];
  private static int shakeX;
  private static int shakeY;
  private static int shakeTicks;
  private static int shakePower;
  public static Actor activeEnemy = null;
  private static Actor[] actorPool = new Actor[32];
  private static int viewRange = 90;
  public static int enemyCount;
  public static boolean alarm;
  private int idleTicks;
  public static int killCount;
  private static boolean firstFrame = true;
  private static boolean alarmOn = false;
  private static boolean alarmSet = false;
  public static boolean bossMode = false;
  public static boolean boxMode = false;
  public static final int[] MAX_HEALTH = {300, 400, 500};
  public static final int[] MAX_ENERGY = {150, 200, 250};
  private static int[] speedByLevel = {100, 140, 200};
  private static int[] reloadByLevel = {50, 40, 30};
  private static int[] reactionByLevel = {80, 60, 40};
  private static int[] powerByLevel = {20, 30, 30};
  private static int[] armorByLevel = {10, 20, 30};
  private static int[] delayByLevel = {40, 30, 20};
  private boolean hasTarget = false;
  public static boolean bossAwake = false;
  private Actor targetActor = null;
  private int direction = 1;
  private int _bounceSize = 10;
  private int angle = 0;
  private int angularVel = 0;
  public static int frameCounter;
  public static final int[] HIT_PAUSE = {15, 10, 5};
  public static final int[] STUN_TIME = {15, 10, 5};
  public static int hudX;
  public static int hudY;
  public static int hudWidth;
  public static int hudHeight;
  public static int hudColor;

  /**
   * Drops box arrays and links so the next updateBounds allocates fresh arrays; riding keeps its
   * link and the ridden actor keeps its 0x100 flag.
   */
  final void clearRefs() {
    bounds = null;
    attackBounds = null;
    altBounds = null;
    linked = null;
    partner = null;
  }

  /**
   * Clears flag 0x100 on the actor ridden before, then sets it on the new one, so the flag marks
   * actors being ridden; passing null only detaches.
   */
  private void setRiding(Actor target) {
    if (riding != null) {
      riding.flags &= ~0x100;
      riding = null;
    }
    if (target != null) {
      riding = target;
      target.flags |= 0x100;
    }
  }

  /**
   * Player-only rules run first: entering 47 records the fall start, and going from 66 to 47 moves
   * y down by the current box height, so bounds must already exist. While the player is in state
   * 6, only 7 and 149 are accepted.
   */
  final void setState(int newState) {
    if (117 == newState) {
      specialStateSeen = true;
    }
    if (type == 0) {
      if (newState == 47) {
        fallStartY = this.y;
      }
      if (newState == 47 && state == 66) {
        this.y += this.bounds[3] - this.bounds[1];
      }
      if (state == 6
        && newState != 7
        && newState != 149) {
        return;
      }
    }

    if (Game.gameMode == 8) {
      if (type == 9 && newState == 0 || type == 18 && newState == 11 || type == 19 && newState == 5) {
        Game.playSound(0);
      }
    }

    // Setting the same state again resets nothing, so a looping animation keeps its frame.
    if (newState != state) {
      if (state != 39) {
        prevState = state;
      }
      state = newState;
      frame = 0;
      frameTick = 0;
      this.stateTicks = 0;
      // Flag 64 freezes advanceFrame, so a new state always starts unfrozen.
      this.flags &= ~64;
      this.boundsDirty = true;
    }
  }

  /**
   * True on the last tick of the last frame, or anywhere in the last frame when its duration is 0;
   * for example, with 4 frames of duration 3 it holds only at frame 3, tick 2.
   */
  final boolean isAtFrameEnd() {
    if (frame != this.anim.frameCount(state) - 1) {
      return false;
    } else {
      int duration;
      if ((duration = this.anim.frameDuration(state, frame)) != 0 && frameTick != duration - 1) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * The sign of frameTick, then state, then frame picks among per-frame drawing, whole-state
   * drawing and a single sprite; the offsets reach only the first and last paths.
   */
  final void drawAt(int offsetX, int offsetY) {
    if (this.anim == null) {
      return;
    }
    if (frameTick >= 0) {
      this.anim.drawFrame(graphics, state, frame, this.x, this.y, this.flags, offsetX, offsetY);
    } else if (state >= 0) {
      this.anim.drawState(graphics, state, this.x, this.y, this.flags);
    } else if (frame >= 0) {
      this.anim.drawSprite(graphics, frame, this.x, this.y, this.flags, offsetX, offsetY);
    }
  }

  /**
   * Flag 64, a missing animation or a negative frameTick stop the animation, and a frame of
   * duration 0 is held indefinitely.
   */
  final void advanceFrame() {
    if ((this.flags & 64) != 0
      || this.anim == null
      || frameTick < 0) {
      return;
    }
    int duration;
    if ((duration = this.anim.frameDuration(state, frame)) == 0) {
      return;
    }
    // stateTicks counts only ticks in which the animation actually runs.
    ++frameTick;
    ++this.stateTicks;
    // With duration 3 the frame stays for ticks 1 and 2, and on tick 3 frameTick resets and the
    // next frame starts; after the last frame the animation wraps to frame 0.
    if (duration > frameTick) {
      return;
    }
    frameTick = 0;
    ++frame;
    if (frame >= this.anim.frameCount(state)) {
      frame = 0;
      this.loopFlag = 0;
    }
  }

  /**
   * Types 22, 5 and 23, plus types 8 and 12 in some area types, return their boxes unchanged,
   * possibly null. All others take local boxes from the animation and shift them by x and y.
   */
  public final int[] updateBounds() {
    if (type == 22 ||
      type == 8 && (Game.areaTypes[Game.areaIndex] != 3 || state == 21) ||
      type == 5
     ) {
      return this.bounds;
    } else {
      if (type == 12 && Game.areaTypes[Game.areaIndex] != 3) {
        return this.bounds;
      }
      if (type == 23) {
        return this.bounds;
      } else {
        this.boundsDirty = false;
        if (this.bounds == null) {
          this.bounds = new int[4];
          this.attackBounds = new int[4];
          this.altBounds = new int[4];
        }
        if (this.anim != null) {
          int index;
          if (frameTick >= 0) {
            this.anim.getFrameBounds(this.bounds, state, frame, 0, this.flags, 0, 0);
          } else if (state >= 0) {
            this.anim.getStateBounds(this.bounds, state);
          } else if (frame >= 0) {
            this.anim.getBounds(this.bounds, frame, 0, this.flags, 0, 0);
          }
          if (frameTick >= 0) {
            this.anim.getFrameBounds(this.attackBounds, state, frame, 1, this.flags, 0, 0);
          } else {
            this.anim.getBounds(this.attackBounds, state, 1, this.flags, 0, 0);
          }
          if (type == 11) {
            // For type 11 the box is fixed from _bounceSize: with 10 it becomes -80, 0, 80, 80
            // before the shift.
            this.altBounds[0] = -this._bounceSize << 3;
            this.altBounds[1] = 0;
            this.altBounds[2] = this._bounceSize << 3;
            this.altBounds[3] = this._bounceSize << 3;
          } else if (frameTick >= 0) {
            index = 0;

            while (index < 4) {
              this.altBounds[index] = this.bounds[index];
              ++index;
            }
          } else {
            index = 0;

            while (index < 4) {
              this.altBounds[index] = this.bounds[index];
              ++index;
            }
          }
        }
        // The local boxes are relative to the actor, so a box of -5, -20, 5, 0 at x 100 and y 50
        // becomes 95, 30, 105, 50.
        this.bounds[0] += this.x;
        this.bounds[1] += this.y;
        this.bounds[2] += this.x;
        this.bounds[3] += this.y;
        this.attackBounds[0] += this.x;
        this.attackBounds[1] += this.y;
        this.attackBounds[2] += this.x;
        this.attackBounds[3] += this.y;
        this.altBounds[0] += this.x;
        this.altBounds[1] += this.y;
        this.altBounds[2] += this.x;
        this.altBounds[3] += this.y;
        return this.bounds;
      }
    }
  }

  /**
   * Edges are inclusive, so boxes that share an edge overlap; a box whose corners coincide never
   * overlaps. A null or short array gives false through the catch.
   */
  static boolean overlaps(int[] first, int[] second) {
    try {
      if (first[0] > second[2]) {
        return false;
      } else if (first[2] < second[0]) {
        return false;
      } else if (first[1] > second[3]) {
        return false;
      } else if (first[3] < second[1]) {
        return false;
      } else if (first[0] == first[2] && first[1] == first[3]) {
        return false;
      } else if (second[0] == second[2] && second[1] == second[3]) {
        return false;
      } else {
        return true;
      }
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Inclusive test: points on any edge count as inside.
   */
  private static boolean containsPoint(int px, int py, int[] rect) {
    if (px < rect[0]) {
      return false;
    } else if (px > rect[2]) {
      return false;
    } else if (py < rect[1]) {
      return false;
    } else if (py > rect[3]) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Distance is counted in 64 by 71 blocks from a point offset from the camera origin; for
   * example, dx 130 and dy 80 give 2 + 1 = 3, which is beyond the default range 1, so bounds are
   * not refreshed.
   */
  public final boolean isNearPlayer() {
    if (type == 8 && state == 27) {
      // This case uses bounds as they stand, without calling updateBounds.
      return overlaps(Game.viewRect, this.bounds);
    } else {
      int dx = this.x - (Game.cameraX + 64);
      int dy = this.y - (Game.cameraY + 71);
      if (dx < 0) {
        dx = -dx;
      }
      if (dy < 0) {
        dy = -dy;
      }
      this.screenDistance = dx / 64 + dy / 71;
      if (this.screenDistance <= this.activeRange) {
        this.updateBounds();
        // Type 12 tests touch against the player instead of visibility; with no bounds it always
        // counts as near.
        if (type == 12) {
          if (this.bounds == null) {
            return true;
          } else {
            return overlaps(Game.player.bounds, this.bounds);
          }
        } else {
          return overlaps(Game.viewRect, this.altBounds);
        }
      } else {
        return false;
      }
    }
  }

  public Actor() {}

  /**
   * Mode is a bit set. Bit 1 clear sets the new state and refreshes bounds first; bit 1 set aligns
   * with the existing bounds and changes state afterwards. Bits 4 and 32 need centerX and centerY
   * from the last moveWithSurface.
   */
  private void applyAlign(int newState, int mode) {
    if ((mode & 1) == 0) {
      this.setState(newState);
      this.updateBounds();
    }
    if ((mode & 2048) != 0) {
      this.x = this.bounds[0];
    } else if ((mode & 4096) != 0) {
      this.x = this.bounds[2];
    } else if ((mode & 4) != 0) {
      this.x += Actor.centerX - (this.bounds[0] + this.bounds[2] >> 1);
    } else if ((mode & 8) != 0) {
      // Bit 8 centres x in its cell: x 123 gives 123 - (3 - 5) = 125.
      this.x -= this.x % 10 - 5;
    }
    if ((mode & 64) != 0) {
      this.y = this.bounds[1];
    } else if ((mode & 128) != 0) {
      this.y = this.bounds[3];
    } else if ((mode & 8192) != 0) {
      // Bit 8192 places y one unit above the cell row holding the box bottom: bottom 57 gives 49.
      // Bit 16384 rounds instead, so 57 gives 59.
      this.y = this.bounds[3] / 10 * 10 - 1;
    } else if ((mode & 16384) != 0) {
      this.y = (this.bounds[3] + 5) / 10 * 10 - 1;
    } else if ((mode & 256) != 0) {
      this.y = this.bounds[1] / 10 * 10 - 1;
    } else if ((mode & 512) != 0) {
      this.y = (this.bounds[1] / 10 + 1) * 10 - 1;
    } else if ((mode & 32) != 0) {
      this.y += Actor.centerY - (this.bounds[1] + this.bounds[3] >> 1);
    } else if ((mode & 1024) != 0) {
      this.y += this.y - this.bounds[1];
    }
    if ((mode & 16) != 0) {
      this.y -= this.y % 10 - 5;
    }
    if ((mode & 1) != 0) {
      this.setState(newState);
    }
  }

  /**
   * Centres vertically on centerY, drops 5 units and starts the fall at the given speed, with a
   * downward acceleration of 768.
   */
  private void startFall(int fallSpeed) {
    this.applyAlign(47, 32);
    this.y += 5;
    this.velY = fallSpeed;
    this.accelY = 768;
  }

  /**
   * Acts only when hurtCooldown is 0, then sets it to 3 so repeat calls return false. stats[1] is
   * reduced only while positive and can end below zero: 3 minus 5 gives -2.
   */
  private static boolean spawnCoin() {
    if (Actor.hurtCooldown == 0) {
      Actor.hurtCooldown = 3;
      if (Actor.stats[1] > 0) {
        Actor.stats[1] -= SKILL_COIN_VALUES[Game.difficulty];
        Game.playSound(3);
      }
      Game.playerHit = true;
      return true;
    } else {
      return false;
    }
  }

  /**
   * WARP_TABLE's first part is read as states and its entries half further on as flag ids: length
   * 5 gives half 3, so only indexes 0 and 1 are tried. A match takes the entry after the matched
   * state as the warp index.
   */
  private void lookupWarp() {
    if (this._warpIndex != -1) {
      return;
    }
    int[] table = WARP_TABLE;
    Actor self = this;
    int half = (table.length + 1) / 2;
    int index = 0;
    int found;

    while (true) {
      if (index >= half - 1) {
        found = 0;
        break;
      }

      if (self.state == table[index] && Game.isFlagSet(table[index + half])) {
        self._warpIndex = table[index + 1];
        found = 1;
        break;
      }

      ++index;
    }

    if (found != 0) {
      return;
    }
  }

  /**
   * Pushes the player out sideways only when they overlap this actor and move toward it, or are in
   * state 12. For example, actor x 100, player width 10 and rect width 20 put the player at 85
   * with motion stopped.
   */
  private void snapToPlayer() {
    int[] rect;
    if (type == 10 && state == 3 || type == 17 && state == 20) {
      rect = this.attackBounds;
    } else {
      rect = this.bounds;
    }
    if (overlaps(Game.player.bounds, rect)
      && !Actor.boxMode
      && Game.player.state <= 47) {
      if (Game.player.x <= this.x
        && (Game.player.velX > 0 || Game.player.state == 12 && Game.player.velX <= 0)) {
        Game.player.x = this.x
          - (Game.player.bounds[2] - Game.player.bounds[0]) / 2
          - (rect[2] - rect[0]) / 2;
        Game.player.accelX = 0;
        Game.player.velX = 0;
      } else if (Game.player.x > this.x
        && (Game.player.velX < 0 || Game.player.state == 12 && Game.player.velX >= 0)) {
        Game.player.x = this.x
          + (Game.player.bounds[2] - Game.player.bounds[0]) / 2
          + (rect[2] - rect[0]) / 2;
        Game.player.accelX = 0;
        Game.player.velX = 0;
      }
    }
  }

  private boolean tryLadder() {
    // The row is taken 5 units below the box top, and the column is the cell 2 units beyond the
    // leading edge: facing right with bounds[2] 48 gives column 5.
    int row = (this.bounds[1] + 5) / 10;
    int col = this.facingLeft
      ? (this.bounds[0] - 2) / 10
      : (this.bounds[2] + 2) / 10;
    int besideCol = this.facingLeft ? col + 1 : col - 1;
    int tile;
    // The cell ahead must hold a tile of 19 or more with an empty cell above it, and the column
    // behind must be clear from one row up to two rows down.
    if ((tile = Game.tileAt(col, row)) >= 19
      && this.prevState != 66
      && Game.tileAt(col, row - 1) <= 0
      && Game.tileAt(besideCol, row) <= 0
      && Game.tileAt(besideCol, row - 1) <= 0
      && Game.tileAt(besideCol, row + 1) <= 0
      && Game.tileAt(besideCol, row + 2) <= 0) {
      // Snaps to the cell boundary on the near side and sets y one unit above the row's top.
      this.x
        = this.facingLeft ? 10 * col + 10 : 10 * col;
      this.y = 10 * row - 1;
      this.setState(tile == 21 ? 108 : 65);
      return true;
    } else {
      return false;
    }
  }

  private boolean tryDoor() {
    int row = (this.bounds[1] + 5) / 10;
    // Probes 12 units ahead; facing right it also skips one more column.
    int col = this.facingLeft
      ? (this.bounds[0] - 12) / 10
      : (this.bounds[2] + 12) / 10 + 1;
    int besideCol = this.facingLeft ? col + 1 : col - 1;
    int tile;
    if ((tile = Game.tileAt(col, row)) >= 19
      && Game.tileAt(col, row - 1) <= 0
      && Game.tileAt(besideCol, row) <= 0
      && Game.tileAt(besideCol, row - 1) <= 0
      && Game.tileAt(besideCol, row + 1) <= 0
      && Game.tileAt(besideCol, row + 2) <= 0) {
      this.x
        = this.facingLeft ? 10 * col + 10 : 10 * col;
      this.y = 10 * row - 1;
      if (tile == 21) {
        this.setState(108);
      } else {
        Game.fadeOut();
        this.setState(66);
        this.timer = 40;
        this.spawnLinked(12, 11, 7, 302);
        // Places the linked actor 12 units above the box top, using bounds from before
        // setState(66) because they are not refreshed in between.
        this.linked.y = this.bounds[1] - 12;
        this.linked.x = this.x;
        this.linked.facingLeft = false;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Three cases: moving right toward a left-side tile of 19 with empty floor (ammo 0), the mirror
   * case, or standing still on tile 19 while the key mask 33024 is held. Each case snaps x to a
   * cell edge and stops all motion.
   */
  private boolean tryJump() {
    if (this.velX > 0 && Actor.leftDistance == 19 && Actor.ammo == 0) {
      this.facingLeft = true;
      this.x = this.x / 10 * 10;
    } else if (this.velX < 0 && Actor.rightDistance == 19 && Actor.ammo == 0) {
      this.facingLeft = false;
      this.x = this.x / 10 * 10 + 10;
    } else {
      if (this.velX != 0 || Actor.ammo != 19 || !Game.isKeyHeld(33024)) {
        return false;
      }

      if (Actor.leftDistance == 0) {
        this.facingLeft = false;
      }

      if (Actor.rightDistance == 0) {
        this.facingLeft = true;
      }

      this.x = this.x / 10 * 10 + (this.facingLeft ? 10 : 0);
    }

    this.accelY = 0;
    this.velY = 0;
    this.velX = 0;
    // 16385 is bit 16384 plus bit 1: y is rounded onto the box's bottom row before state 68 is
    // set.
    this.applyAlign(68, 16385);
    return true;
  }

  /**
   * Samples the column under x / 10 and returns how far the box bottom sits into the floor. With
   * bounds[3] 52 over a solid tile, bottom is 53 and the offset is 3.
   */
  private int probeSurface() {
    this.updateBounds();
    int offset = 0;
    int top = this.bounds[1];
    int bottom = this.bounds[3] + 1;
    Actor.canFire = false;
    // Starts as airborne-or-moving from velY; the later steps override it for ceilings and slopes.
    Actor.onGround = this.velY != 0;
    int col = this.x / 10;
    Actor.centerTile = Game.tileAt(col, top / 10);
    Actor.leftTile = Game.tileAt(col, top / 10 + 1);
    Actor.ammo = Game.tileAt(col, bottom / 10);
    Actor.bottomTile = Game.tileAt(col, bottom / 10 - 1);
    Actor.rightEdge = Game.tileAt(col, bottom / 10 + 1);
    Actor.leftDistance = Game.tileAt(col - 1, bottom / 10);
    Actor.rightDistance = Game.tileAt(col + 1, bottom / 10);
    if (Actor.ammo >= 10 || 7 == Actor.ammo) {
      offset = bottom % 10;
      if (Actor.centerTile >= 12 && Actor.leftTile >= 12) {
        Actor.onGround = false;
      } else if (Actor.bottomTile >= 10) {
        offset += 10;
        Actor.rightEdge = Actor.ammo;
        Actor.ammo = Actor.bottomTile;
        Actor.landing = false;
      }
      if (Actor.ammo != 18) {
        Actor.canFire = true;
      }
      /* slope tiles: height depends on the position inside the tile */
      if (Actor.ammo >= 14 && Actor.ammo <= 17
        || Actor.ammo >= 24 && Actor.ammo <= 27) {
        // half ranges over 0 to 4; at x 127 it is 3, so tile 15 gives 3 - 8 = -5.
        int half = this.x % 10 >> 1;
        if (Actor.ammo != 14 && Actor.ammo != 24) {
          if (Actor.ammo != 15 && Actor.ammo != 25) {
            if (Actor.ammo != 16 && Actor.ammo != 26) {
              if (Actor.ammo == 17 || Actor.ammo == 27) {
                offset -= 5 - half;
              }
            } else {
              offset -= 5 - half + 5;
            }
          } else {
            offset -= half + 5;
            if (this.type == 9) {
              --offset;
            }
          }
        } else {
          offset -= half;
        }
        if (Actor.ammo >= 24 && Actor.ammo <= 27
          || Actor.ammo >= 14 && Actor.ammo <= 17
          && Game.player.state == 29) {
          offset -= 5;
        }
        Actor.landing = false;
        Actor.onGround = true;
      } else if (Actor.ammo == 12) {
        offset -= this.x % 10;
        Actor.landing = false;
      } else if (Actor.ammo == 13) {
        offset -= 10 - this.x % 10;
        Actor.landing = false;
      }
    }

    return offset;
  }

  /**
   * Probes the floor, optionally lifts the actor onto it or pushes it below a ceiling, then scans
   * the columns one unit outside each side for walls. It finishes by refreshing bounds and centerX
   * and centerY.
   */
  private void moveWithSurface(boolean snap) {
    Actor.landing = true;
    int offset = this.probeSurface();
    int left = this.bounds[0] - 1;
    int right = this.bounds[2] + 1;
    int top = this.bounds[1];
    int bottom = this.bounds[3] - 5;
    if (this.state == 15 || this.state == 10 || this.state == 34 || this.state == 36) {
      bottom -= 5;
    }
    Actor.hitLeft = false;
    Actor.hitRight = false;
    Actor.pushedRight = false;
    Actor.keyRightHeld = 0;
    Actor.keyLeftHeld = 0;
    if (snap) {
      if (Actor.onGround) {
        if (Actor.ammo >= 10) {
          this.y -= offset;
        } else if (Actor.centerTile >= 12 && Actor.centerTile != 23) {
          Actor.pushedRight = true;
          // With the box top at 43, y grows by 10 - 3 + 1 = 8 so the top clears the ceiling row.
          this.y += 10 - top % 10 + 1;
        }
      }
      this.updateBounds();
      left = this.bounds[0] - 1;
      right = this.bounds[2] + 1;
      top = this.bounds[1];
      bottom = this.bounds[3] - 5;
    }
    int aboveLeft = Game.tileAt(left / 10, top / 10 - 1);
    int aboveRight = Game.tileAt(right / 10, top / 10 - 1);
    int row = top / 10;
    // Rows run from the top down to 5 units above the bottom, so low steps are not walls.
    // keyRightHeld keeps the highest tile on the left side and keyLeftHeld the highest on the
    // right side.
    while (row <= bottom / 10) {
      int tile;
      if ((tile = Game.tileAt(left / 10, row)) > Actor.keyRightHeld) {
        Actor.keyRightHeld = tile;
        if (tile >= 18) {
          if (aboveLeft >= 18) {
            // The cell count runs from the hit row to the bottom row, and it starts one row above
            // the top when that row is also solid.
            Actor.leftCell = bottom / 10 - (top / 10 - 1) + 1;
          } else {
            Actor.leftCell = bottom / 10 - row + 1;
          }
          Actor.hitLeft = true;
        }
      }
      if ((tile = Game.tileAt(right / 10, row)) > Actor.keyLeftHeld) {
        Actor.keyLeftHeld = tile;
        if (tile >= 18) {
          if (aboveRight >= 18) {
            Actor.rightCell = bottom / 10 - (top / 10 - 1) + 1;
          } else {
            Actor.rightCell = bottom / 10 - row + 1;
          }
          Actor.hitRight = true;
        }
      }
      if (Actor.hitLeft || Actor.hitRight) {
        break;
      }
      ++row;
    }
    if (snap && Actor.landing) {
      // A wall on both sides, or none, cancels the push-out; otherwise the actor moves to the cell
      // boundary away from the wall and the floor is probed again.
      if (Actor.hitLeft == Actor.hitRight) {
        Actor.hitRight = false;
        Actor.hitLeft = false;
      } else if (this.velX <= 0) {
        if (Actor.hitLeft) {
          // With left at 41, x grows by 10 - 1 - 1 = 8, so the box's left edge lands on 50.
          this.x += 10 - (left + 10) % 10 - 1;
          this.probeSurface();
        } else {
          this.x -= right % 10;
          this.probeSurface();
        }
      } else if (Actor.hitRight) {
        this.x -= right % 10;
        this.probeSurface();
      } else {
        this.x += 10 - (left + 10) % 10 - 1;
        this.probeSurface();
      }
    }
    this.updateBounds();
    Actor.centerX = this.bounds[0] + this.bounds[2] >> 1;
    Actor.centerY = this.bounds[1] + this.bounds[3] >> 1;
  }

  /**
   * Picks the wall flag on the side of motion, and uses facing when velX is 0.
   */
  private boolean isLandingSide() {
    if (this.velX < 0) {
      return Actor.hitLeft;
    } else if (this.velX > 0) {
      return Actor.hitRight;
    } else {
      return !this.facingLeft ? Actor.hitRight : Actor.hitLeft;
    }
  }

  /**
   * True only when every row the box spans holds a tile of 19 or more in the next column ahead; a
   * column off the map gives false. A velX of 0 looks to the right.
   */
  private boolean canStepOff() {
    int col = this.velX < 0
      ? this.bounds[0] / 10 - 1
      : this.bounds[2] / 10 + 1;
    int topRow = this.bounds[1] / 10;
    int bottomRow = this.bounds[3] / 10;
    int row = topRow;
    while (row <= bottomRow) {
      if (col < 0
        || col >= Game.mapWidth
        || Game.tileAt(col, row) < 19) {
        return false;
      }
      ++row;
    }
    return true;
  }

  /**
   * Needs tile 20 directly left and right of the box on every row it spans, and a floor probe that
   * did not set canFire.
   */
  private boolean canStand() {
    if (Actor.canFire) {
      return false;
    } else {
      int leftCol = this.bounds[0] / 10;
      int rightCol = this.bounds[2] / 10;
      int topRow = this.bounds[1] / 10;
      int bottomRow = this.bounds[3] / 10;
      for (int row = topRow; row <= bottomRow; row++) {
        if (Game.tileAt(leftCol - 1, row) != 20
          || Game.tileAt(rightCol + 1, row) != 20) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Codes: 6 on contact, 7 when the player is 15 to 30 units above and within 10 in front. The
   * player's states 149 and 6, or alertness with line of sight, give 0. Otherwise 5, 4, 2 or 1
   * depend on distance in front.
   */
  private int chooseAttackMode() {
    int dx = Game.player.x - this.x;
    int dy = Game.player.y - this.y;
    if (overlaps(Game.player.bounds, this.bounds)) {
      return 6;
    } else if (dy <= -15
      && dy >= -30
      && dx >= (this.facingLeft ? -10 : 0)
      && dx <= (this.facingLeft ? 0 : 10)) {
      return 7;
    } else if (Game.player.state != 149 && Game.player.state != 6) {
      if (this.alertLevel != 0
        && this.hasLineOfSight(Game.player)) {
        return 0;
      } else if (dy >= -26
        && dy <= 72
        && this.facingLeft == dx <= 0) {
        if (dx < 0) {
          dx = -dx;
        }
        if (dy < 0) {
          dy = -dy;
        }
        if (dy <= 7) {
          if (dx <= 40) {
            return 5;
          }
          if (this.action == 3) {
            return 4;
          }
        }
        // For example, dx 50 and dy 20 fail the dy <= 7 test and return 2.
        if (dx <= 60) {
          return 2;
        } else if (dx <= 90) {
          return 1;
        }
        return 0;
      } else {
        return 0;
      }
    } else {
      return 0;
    }
  }

  /**
   * Reacts only when hasLineOfSight(target) returns false, the alarm is not both on and set, the
   * player's state is allowed, and isNearPlayer holds. The target must then be in the vision cone
   * within range (60 in box mode, 90 otherwise) or touching, while action is 0.
   */
  private boolean tryAttack(Actor target) {
    if (!this.hasLineOfSight(target)
      && (!Actor.alarmOn || !Actor.alarmSet)
      && Game.player.state != 149
      && Game.player.state != 6
      && (!Actor.bossMode
        || !Actor.boxMode
        || Game.player.state != 177 && Game.player.state != 34 && Game.player.state != 87)
      && this.isNearPlayer()) {
      int distance = Math.abs(this.x - target.x);
      if ((this.inVisionCone(target)
        && distance < (Actor.boxMode ? 60 : 90)
        || overlaps(target.bounds, this.bounds))
        && this.action == 0) {
        // Turns toward the player; in box mode it must then face them, or it gives up and box mode
        // stays on.
        if (!this.isFacing(Game.player)) {
          this.facingLeft = !this.facingLeft;
        }
        if (Actor.boxMode) {
          if (!this.isFacing(Game.player)) {
            return false;
          } else {
            Game.playMusic(13);
            Game.alarmTimer = 0;
            Actor.boxMode = false;
          }
        }
        if (Actor.alarmSet) {
          Actor.alarmOn = false;
          Game.playMusic(13);
          Game.alarmTimer = 0;
        }
        // Action 1 marks the attack as started, and its 0 check above stops repeat triggers.
        this.action = 1;
        if (this.type == 9) {
          this.setState(6);
        }
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

}
