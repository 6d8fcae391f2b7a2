/*
 * Actor holds the per-object state of game entities: a state-driven animation, world-space
 * collision boxes rebuilt from Animation data, tile-grid probing in 10-unit cells, and enemy
 * attack decisions. setState resets the animation counters, advanceFrame steps them, and
 * updateBounds turns the current frame's local boxes into world boxes that overlaps and
 * isInView compare. probeSurface and moveWithSurface write their findings into shared static
 * fields (headTile, floorTile, hitLeft, hitRight, centerX, centerY and others). tryEdgeGrab, canBrace,
 * isLandingSide, startFall and applyAlign read those fields, so they must run after a probe in the
 * same step. Positions are in world units, and a tile index is the coordinate divided by 10.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements GameTables {

  /**
   * Fixed-point copy of the position with 8 fractional bits, set to posX << 8 at construction,
   * so posX 120 gives 30720.
   */
  /**
   * Horizontal position scaled by 256; posX is its integer part after each integration, so
   * fixedX 2688 gives posX 10 with half a unit left over.
   */
  /**
   * Position scaled by 256: spawned actors get fixedX = posX << 8, and case 130 adds multiples
   * of velX to fixedX, so velocities use this same 1/256 scale (2560 is ten position units per
   * step).
   */
  // ── Физические поля ───────────────────────────────────────────────────────────
  // позиция X в 8.8 фиксированной точке
  /**
   * Position with 8 fractional bits; the grab code writes posX << 8 here, so 12 becomes 3072.
   */
  /**
   * Position with 8 fractional bits. 256 units make one pixel, and 2048 units make one rope
   * segment of 8 pixels.
   */
  /**
   * Start point of the line shot in 1/256 world units (a posX shifted left by 8). Each step in
   * updateWeapon is measured from here, not from posX.
   */
  public int fixedX;
  // позиция Y в 8.8 фиксированной точке
  private int fixedY;
  /**
   * Bit 0 always mirrors facingLeft after update. The kind-9 code sets bit 0x10 while
   * attributes is non-zero and clears it when it is zero, guard state 4 also sets it, terminal
   * states 11 (guard) and 5 (hopper) set 0x40, and kind-9 states 0, 17 and 67 set 0x80 when
   * their animation ends.
   */
  // битовые флаги: бит4=на экране, бит5=активирован, бит6=удалить
  /**
   * Bit 0x80 marks the line shot as finished, so updateWeapon stops stepping it and goes on to
   * the pickup and state handlers.
   */
  public int flags;
  /**
   * State held before the latest change; it is not overwritten when leaving state 39, and
   * tryGrabLedge reads it to refuse re-entry after state 66.
   */
  /**
   * Starts at -1; the kind-9 code compares it with 8, 85 and 86 to react to the state the enemy
   * came from.
   */
  /**
   * Starts at -1. updatePlayer() only reads it, to make choices that depend on the state held before
   * the current one, such as 87, 144 and 68.
   */
  /**
   * Both start at -1, which no setState call in this code passes, so the first real state always
   * differs from them.
   */
  // предыдущее состояние
  private int lastState = -1;
  /**
   * Stays -1 until queueComboStep finds a match; once set, queueComboStep returns at once on later calls.
   */
  /**
   * -1 means no pending state. At the end of states 74 to 76, any other value becomes the next
   * state and is reset to -1. It is forced to 0 whenever Game.nearbyEnemies is 0.
   */
  private int queuedState = -1;
  /**
   * -1 until the first setState; drawAt and updateBounds skip the state-based drawing and box
   * paths while it is negative.
   */
  /**
   * Starts at -1. The meaning of each value depends on kind, so the same number leads to
   * different code in each branch of update.
   */
  /**
   * Stays -1 until the first setState call; every branch of updatePlayer() dispatches on it.
   */
  /**
   * Starts at -1, which no case handles, so a new object does nothing until setState gives it a
   * real state.
   */
  // текущее состояние конечного автомата
  /**
   * Starts at -1, which matches no case in the state switches, until setState is called.
   */
  /**
   * Starts at -1, which matches no case, so every handler does nothing until `setState` is
   * called.
   */
  /**
   * Behaviour code whose meaning depends on kind; every handler here branches on the kind/state
   * pair. It starts at -1, which no handler below matches.
   */
  public int state = -1;
  /**
   * Animation frame index; kind-9 states 11, 15, 13 and 14 only act once it reaches 3.
   */
  /**
   * Throughout updatePlayer(), frame == 1 together with frameTick == 0 marks the first tick of a state.
   * Sounds play and launch velocities are set on that tick only, so they are applied once per
   * state entry.
   */
  // текущий кадр анимации состояния
  public int frame;
  /**
   * A negative frameTick switches drawAt and updateBounds away from per-frame data and stops
   * advanceFrame.
   */
  // счётчик тиков внутри кадра
  /**
   * Case 15 starts its music only when frame is 1 and frameTick is 0.
   */
  public int frameTick;
  private int stateTicks;
  /**
   * World-space box as left, top, right, bottom, allocated together with attackBounds and
   * visibleBounds on the first full updateBounds.
   */
  /**
   * Rectangle stored as {left, top, right, bottom}; the constructor fills right and bottom by
   * adding a width and height to left and top.
   */
  /**
   * Element 0 and 1 serve as an anchor point, and element 2 minus element 0 as the box width.
   */
  /**
   * Hit box laid out as {left, top, right, bottom} in world units: entries 0 and 2 are divided
   * by 10 for tile columns, entries 1 and 3 for tile rows, and (left + right) >> 1 gives the
   * horizontal centre.
   */
  /**
   * Read as four edges: indices 0 and 2 give the horizontal extent and 1 and 3 the vertical one.
   * posX is placed at the midpoint of 0 and 2 and posY at bounds[3], so the position is the
   * bottom centre.
   */
  // x1, y1, x2, y2
  /**
   * Read as left, top, right, bottom: index 1 is the top that markers and a standing hero are
   * placed against, 0 and 2 bound the hero's x on platforms, and 3 is the lower limit in the
   * platform bounce test.
   */
  /**
   * Refreshed by `updateBounds()` at the start of every behaviour tick, so every overlap test
   * below sees this tick's position.
   */
  // [x1, y1, x2, y2] – прямоугольник коллизии
  /**
   * Edge array read as [left, top, right, bottom]: the code probes below bounds[3], puts the
   * player on bounds[1] and centers on (bounds[0] + bounds[2]) >> 1.
   */
  /**
   * Read as [left, top, right, bottom] by the overlap and edge tests; several cases call
   * `updateBounds` first so these are current before any test.
   */
  /**
   * Box as {left, top, right, bottom} in world pixels, the same layout drawRope reads from its
   * rope array.
   */
  /**
   * Hit rectangle as [left, top, right, bottom] in world units; dividing an edge by 10 gives its
   * tile. Handlers call updateBounds before they read it when the actor may have moved.
   */
  public int[] bounds;
  /**
   * Box index 1 of the animation data, offset to the actor's position like bounds.
   */
  /**
   * Its first two elements serve as the anchor point when the other actor is in state 6.
   */
  /**
   * Same layout as bounds. A box whose left equals its right has no width, and the checks below
   * treat that as no active attack.
   */
  // прямоугольник атаки
  /**
   * Area this actor strikes; hitOverlappingActors and states 15 and 17 test it against other
   * rectangles.
   */
  public int[] attackBounds;
  /**
   * Copy of bounds, or a fixed box for type 11; isInView tests this one against Game.viewBounds.
   */
  public int[] visibleBounds;
  /**
   * Set by every real state change and cleared when updateBounds recomputes the boxes.
   */
  /**
   * When true, update recomputes bounds after the behaviour code has moved the actor.
   */
  private boolean dirty;
  public Animation sprite;
  /**
   * Actor created by or attached to this one. Many states clear it or call releaseChild when
   * their animation ends, and the kind-9 code clears it on the frame after leaving state 8.
   */
  /**
   * The boss releases it through `releaseChild()` as soon as the child's own animation reports
   * its frame end; the guard drops it by setting it to null.
   */
  // дочерний актор (эффект атаки)
  /**
   * Set through `setRiding`; `Game.player.partner == this` is how every handler checks that the
   * player is attached to this actor.
   */
  public Actor child;
  /**
   * Linked actor, looked up from linkId through Game.findActor the first time state 33 or 39
   * needs it.
   */
  /**
   * For the guard this is resolved lazily from the id held in `anchorX`, and its X position
   * becomes the guard's home point.
   */
  // связанный актор
  public Actor partner;
  public Actor ground;
  /**
   * Velocities are scaled by 256 relative to position units, as the shifts by 8 below show.
   */
  /**
   * Velocity per frame in the same 1/256 units as fixedX: 1024 moves 4 units, 512 moves 2 and
   * 384 moves 1.5.
   */
  // скорость X в 8.8 фиксированной точке
  public int velX;
  // скорость Y в 8.8 фиксированной точке
  private int velY;
  /**
   * Acceleration in 1/256 units per frame squared; update uses it once and then zeroes it.
   */
  // ускорение X
  private int accelX;
  // ускорение Y (гравитация)
  private int accelY;
  /**
   * Integer position. Code outside the physics may write it directly, and update folds such
   * writes back into fixedX before it integrates.
   */
  // позиция X
  /**
   * World position in whole units; the tile is posX / 10, and posX << 8 gives the fixed-point
   * form used by fixedX.
   */
  public int posX;
  // позиция Y
  public int posY;
  private int homeX = 0;
  private int homeY = 0;
  private boolean wounded = false;
  public int health;
  private Actor owner;
  // Set while a carried object is held; cleared when a hit makes it drop.
  /**
   * Shared by all actors; updatePlayer() only ever clears it, at the end of states 117 and 118.
   */
  private static boolean carrying = false;
  /**
   * Cell distance from the camera point, written by isInView and compared with activeRange.
   */
  /**
   * Once it reaches zero or less, updateHeavyEnemy sets flag 16 on every call.
   */
  public int viewDistance = 10;
  private int activeRange = 1;
  /**
   * Copied into bit 0 of flags at the end of every update.
   */
  // направление взгляда (true = влево)
  public boolean facingLeft;
  public int id;
  /**
   * Selects the branch in update. Kinds with no case (14, 20, 23 and any other) still get
   * physics, the bounds refresh and the facing bit.
   */
  // вид актора (4 = блок-триггер)
  public int kind;
  /**
   * Read differently by each trigger state: timer seconds in state 31, a counter value in 33,
   * and the value copied to bombState in 28.
   */
  private int param;
  // слой отрисовки
  public int drawLayer;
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
  // результат проверки контакта с игроком
  /**
   * Set from chooseAttackMode at the start of updateHeavyEnemy and read by pursuePlayer, so
   * pursuePlayer sees the value from the heavy enemy's last update.
   */
  /**
   * During a swing, holds which side of centre the angle was on at the last tick, as 1 or -1. A
   * change of sign damps the swing.
   */
  private int contactType;
  /**
   * Acts as hit points: takePlayerHit subtracts damage from it, and a value of zero or less takes
   * the defeat branch.
   */
  /**
   * Counter. Enemy contact sets the player's value to 3, an enemy's is cleared when it is forced
   * into state 23 or 5, and hopper landings and kind-9 state 41 branch on whether it is above
   * zero.
   */
  // здоровье
  /**
   * Works as hit points: the damage tables subtract from it, and reaching zero or below moves
   * the actor to its defeat state.
   */
  public int hitPoints;
  /**
   * Set the first frame a kind-9 enemy is in state 3 and never cleared here, so from then on the
   * patrol turning logic runs in state 2 as well.
   */
  private boolean stalking = false;
  /**
   * General countdown, reloaded by many states (20, 15, 30, 10) and tested with post-decrement,
   * so a value n lasts n + 1 or n + 2 frames depending on whether the test is < 0 or <= 0.
   */
  // таймер текущего состояния
  public int timer;
  /**
   * Saves rangeMax on entering state 42, because that state counts rangeMax itself down to zero,
   * and the saved value restores it afterwards.
   */
  private int counter2;
  /**
   * Left patrol limit for kind 9. States 2 and 3 read it in tiles relative to anchorX, while
   * states 85 and 86 compare it directly with posX.
   */
  // целевая X-позиция или флаг фазы
  /**
   * Left turn-around limit for the state 1 run in updateMovingCover, paired with rangeMax on the
   * right.
   */
  private int airTimer;
  /**
   * Right patrol limit, read the same two ways as airTimer.
   */
  /**
   * Means different things in different states: the mode switch in states 0 and 4, the length of
   * the countdowns in 16, 24 and 42, and the speed of a moving platform.
   */
  // сохранённая Y-позиция или следующее состояние
  public int rangeMax;
  /**
   * In updateMarker state 32 it is the resting offset below Game.cameraY; for kind 16 it picks
   * which defeat state (16 or 27) applies.
   */
  public int variant;
  /**
   * Patrol origin for kind-9 states 2 and 3. States 35, 11 and 12 also use it as a countdown.
   */
  /**
   * Id of a linked object passed to Game.findActor, and -1 means there is no link.
   */
  // идентификатор связанного актора / отметка здоровья
  /**
   * Selects the branch of updateCameraGate: 0 to 3 handle targeting and riding, and 10 to 13 each
   * claim one shared lock value.
   */
  /**
   * Holds several things by context: an actor id passed to Game.findActor to follow linked
   * actors, a one-shot latch set to 1 in updateMarker, or a gate number from 10 to 13 on kind
   * 22.
   */
  public int anchorX;
  /**
   * For kind 16 this holds the starting hitPoints of 900, so homeId - hitPoints is the total damage
   * taken so far.
   */
  /**
   * Id resolved into partner in states 1, 3 and 65, and -1 means there is none.
   */
  // здоровье на момент последней проверки
  /**
   * When this is 1, contact with a kind-4 actor sends this actor to state 35 instead of 71.
   */
  /**
   * For kind 9, the value 1 picks the state-35 reaction; for kind 16 variant 1 it is compared
   * with hitPoints to decide whether the actor turns around.
   */
  private int homeId;
  /**
   * For kind 5, -1 makes a touch trigger event 15 and any other value is the item id passed to
   * Game.itemFor. For kind 9, only zero allows the grab in states 2 and 3.
   */
  // счётчик повторений
  /**
   * On a rope, selects the riding mode. At 1, the grab push is quadrupled and the rider leaves
   * automatically at the end of a swing. At 2, the player carries a child while hanging.
   */
  private int repeatCount;
  private int pushX;
  /**
   * Id passed to Game.findActor. States 2 and 3 only look it up when it is positive, and states
   * 33 and 39 skip it at -1.
   */
  /**
   * Id passed to Game.findActor. -1 means no link, and state 15 resets it to -1 once the link is
   * made.
   */
  private int linkId;
  /**
   * Selects the player state (134 or 135) and the enemy state (13 or 14) for the launch in
   * states 11 and 15.
   */
  /**
   * Multiplies the platform speed, so its sign sets the direction, and in states 47 and 49 a
   * value of 1 swaps which partner state triggers each step.
   */
  // счётчик залпов
  private int extra;
  /**
   * When both paused and autoPlay are set, updatePlayer() drops physics and moves the actor directly
   * from key input.
   */
  public static boolean paused;
  private static boolean heavyEnemyBeaten = false;
  /**
   * Shared scratch rectangle rewritten by every inVisionCone call, so its contents are only
   * meaningful straight after that call.
   */
  private static int[] visionRect = new int[4];
  /**
   * counters[1] is lowered by hits and fall damage and raised by hits from kind 21.
   */
  /**
   * Index 1 must be positive for a kind-5 state-4 pickup with repeatCount -1 to trigger event
   * 15.
   */
  /**
   * When counters[1] is at or below 1, updatePlayer() forces state 54 every tick; state 54 writes 0
   * there on its first tick.
   */
  public static int[] counters;
  /**
   * Non-null is one of the conditions that let a kind-5 state-8 pickup be collected.
   */
  /**
   * The platform now carrying the hero, or null, checked in states 57 and 58 so that only one
   * platform claims the hero.
   */
  public static Actor hunter;
  /**
   * Holds the actor most recently built by spawn until a caller takes it.
   */
  /**
   * Guard state 4 reads this right after calling spawn and uses it to set up and register the
   * new actor.
   */
  /**
   * Right after each spawn(7, 6, 23, 0xC9) call, updatePlayer() configures this actor: it copies
   * position and facing, zeroes all motion, refreshes its bounds and passes it to Game.addActor.
   */
  // ── Статические поля ──────────────────────────────────────────────────────────
  // последний созданный актор
  /**
   * Filled by spawn; each caller configures this actor and adds it with Game.addActor right
   * away, before the next spawn call replaces it.
   */
  public static Actor spawned;
  /**
   * Set to the kind-9 enemy in state 6. It is cleared when an enemy enters state 30 or finishes
   * a reset.
   */
  // текущий обновляемый актор
  public static Actor activeNpc;
  /**
   * Indexed by Game.difficulty; tryHurtPlayer subtracts the chosen entry from counters[1].
   */
  private static int[] PLAYER_DAMAGE_BY_LEVEL = {5, 8, 10};
  /* state, follow-up states and the flags that unlock them */
  private static int[] COMBO_CHAIN = {74, 75, 76, 65568, 65568};
  private static int centerX;
  private static int centerY;
  /* tiles sampled around the actor by probeSurface() */
  /**
   * These tile and edge probes, floorTile, the two wall tiles and the two wall heights are read
   * by updatePlayer() but never assigned in this file. They must be current before each call. Their
   * compared values (2, 5, 7, 9, 12, 19, 20 and others) select states.
   */
  private static int headTile;
  private static int belowHeadTile;
  private static int aboveFloorTile;
  /**
   * Tile code in the cell just under the bounds' bottom edge, as left by the latest probeSurface;
   * a raised floor can replace it with the tile one row up.
   */
  private static int floorTile;
  private static int belowFloorTile;
  /**
   * Compared with 20 in kind-9 states 13 and 14, where it shifts the enemy and the player one
   * tile (10 units) right; rightWallTile does the same to the left.
   */
  private static int leftWallTile;
  private static int rightWallTile;
  /**
   * The tiles to the left and right of the cell held in floorTile.
   */
  private static int floorLeftTile;
  private static int floorRightTile;
  private static int leftWallRows;
  private static int rightWallRows;
  /**
   * Set by probeSurface when the floor tile is solid and not 18; canBrace refuses while it is set.
   */
  /**
   * One of the conditions that let a kind-5 state-8 pickup be collected.
   */
  /**
   * Used as a standing condition. When it is false and hunter is null, states 12/13, 16, 17 and
   * 34/36/177 drop into startFall(0). The jump input also launches through 24 instead of 23 in
   * that case.
   */
  /**
   * While this is set, the boss records the player's Y into `angle` once, the first time `angle`
   * is still 0.
   */
  public static boolean onFloor;
  private static boolean pushedDown;
  private static boolean hitLeft;
  private static boolean hitRight;
  /**
   * moveWithSurface sets this to true before probing, and probeSurface clears it on slopes, raised
   * floors and tiles 12 and 13, which turns off the sideways push-out.
   */
  private static boolean pushOutAllowed;
  private static boolean adjustHeight;
  /**
   * Indexed by kind to give a sprite id for Game.loadSprite; -1 means the kind has no sprite,
   * and the 30 entries bound the valid kind values.
   */
  public static final int[] spriteIdByKind = {0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, -1, -1, 48, 50, -1, -1, -1, -1};
  // графический контекст для отрисовки
  public static Graphics graphics;
  /**
   * Must be 0 for a kind-9 enemy's attack box in states 12 and 16 to hurt the player.
   */
  /**
   * `setHitCooldown(3)` is called only when this is 0, so a strike that keeps overlapping the
   * player does not restart the count.
   */
  // задержка повторного удара
  private int hitPause = 0;
  public static boolean altPalette = false;
  /**
   * When true, states 85 and 86 run the close-range combat checks; otherwise they only watch for
   * the player within 128 units ahead.
   */
  public static boolean inContainer;
  /**
   * Read on a linked kind-24 actor by kind-9 states 2 and 3; cleared whenever event 12 is fired
   * from states 8, 85 or 86.
   */
  private boolean moving;
  /**
   * States 85 and 86 read it as 1 or 2 and set it to 5 when a phase-2 outcome fires.
   */
  private static int containerPhase;
  /**
   * Set to 4 when the player holds key 65568 inside the phase-1 window of states 85 and 86.
   */
  private static int nextContainerPhase;
  /**
   * Decremented by one per tick while positive, so it stops at zero and never goes negative
   * here.
   */
  private static int hurtCooldown;
  // Y position used as the reference height for fall damage.
  private static int fallStartY;
  /**
   * Counts consecutive ticks on which velY had to be clamped to 2560; any tick under the cap
   * resets it to 0.
   */
  private static int cappedFallTicks;
  /**
   * Incremented each tick in states 15 and 16 and reset in 17. The step-off branch requires a
   * value above 2, so the actor must spend at least three ticks in those states first.
   */
  private static int moveTicks;
  /**
   * canClimb through canCatchBar are per-tick capability flags. updatePlayer() clears them before the
   * switch, individual cases set them, and the post-processing after the switch acts on them, so
   * a flag lasts only for the tick that set it.
   */
  private static boolean canClimb;
  private static boolean canJump;
  private static boolean dropOn;
  private static boolean swimOn;
  private static boolean canAct;
  private static boolean canGrabLedge;
  private static boolean canLetGo;
  private static boolean canGrabWall;
  private static boolean canCatchBar;
  /**
   * The final block of updatePlayer() stays idle while this is -1. A value of 0 leads to state 185 and
   * returns early; any positive value leads to state 187.
   */
  /**
   * Set to this zone's param while the player stands in a state-28 zone, and set back to -1 as
   * soon as the player leaves it.
   */
  private static int bombState = -1;
  public static int bonusCount;
  public static boolean autoPlay = false;
  private static boolean jumpAfterTakedown = false;
  /**
   * The three drop fields are set together when a hit makes a carried object fall.
   */
  private static int shoulderRideTicks = 0;
  /**
   * Read by state 28: when set, the enemy goes to state 6 and the flag is cleared, so one
   * setting ends one hold.
   */
  private static boolean shoulderRideEnded = false;
  /**
   * Set when state 117 times out. While it is set, states 19, 39 and 47 switch to 34, and it is
   * cleared when 34, 36 or 177 reaches its frame end.
   */
  private static boolean dropPending = false;
  /**
   * Armed in state 94 by a 0x4004 press. The next launch from state 24 off a partner of kind 4
   * in state 114 uses it to jump straight up at -3328 with no horizontal speed, and then clears
   * it.
   */
  private static boolean jumpStraightUp = false;
  /**
   * Used for two things: the pullToHook phase (0 while panning out to the target, 1 while
   * coming back) and, in swingOnHook, the sign of angle. A swing can therefore leave
   * pullToHook in either phase.
   */
  private static int dir;
  /**
   * Hook point in fixed point (whole units shifted left by 8). hookX and hookY both zero
   * means no pan has started; pullToHook then seeds them from the actor.
   */
  public static int hookX;
  public static int hookY;
  /**
   * State 230 reads index 0 as a target x and index 1 as a target y, and writes both back to 0
   * once the target is reached.
   */
  /**
   * Holds the x,y destination that pullToHook picks before it enters state 230.
   */
  private static int[] flyDestination = new int[2];
  /**
   * originX, originY, curX and curY are the line shot's endpoints in the same 1/256 units as
   * fixedX; the direction and length of each step come from cur minus origin.
   */
  private static int originX;
  private static int originY;
  private static int curX;
  private static int curY;
  /**
   * The actor aimed at by fireHook and pulled toward in states 122 to 124, 156 and 230. It is
   * set to null whenever its hook is released, and several states abort into a fall when it is
   * null.
   */
  /**
   * Actor the line shot is aimed at. It is set back to null once a step reaches it, so each shot
   * resolves at most one hit.
   */
  public static Actor target = null;
  /**
   * Candidate list filled by pickTarget and updateAiming. Each fill clears all 32 slots first,
   * and the scans stop at the first null.
   */
  private static Actor[] targetCandidates = new Actor[32];
  /**
   * State 115 resets it to 90 on entry, and frame is derived as (90 - 30 + 10) / 20 = 3.
   */
  /**
   * Aim angle, kept between 30 and 150 with 90 as the neutral value. The frame index is
   * (aimAngle - 20) / 20, so 30 maps to 0, 90 to 3 and 150 to 6.
   */
  /**
   * Fixes the frame given to a projectile that hits. With 90, (90 - 30 + 10) / 20 gives frame 3.
   */
  /**
   * Aim in degrees; trySelectWeapon resets it to 90 and turns it into a sprite frame in 20-degree
   * buckets.
   */
  private static int aimAngle = 90;
  public static int cash;
  public static boolean boss;
  private int idleTicks;
  /**
   * Shared counter: state 40 fills it by hits and isHoldMeterFull fills it by a held key, and
   * both treat 40 as success and 0 as failure.
   */
  /**
   * The guard sets this to 20 when it grabs the player, then waits in state 19 until it reads 0.
   */
  // таймер захвата игрока
  public static int holdMeter;
  /**
   * Latch for state 40, so a hit that keeps overlapping adds to holdMeter only on the tick it
   * starts.
   */
  private static boolean hitArmed = true;
  /**
   * While true, kind-9 enemies skip their final alignToBar; state 8 clears it when alarmSet
   * is on.
   */
  private static boolean alarmOn = false;
  /**
   * Enables the alarm reset in kind-9 state 8: alarmOn is cleared, event 13 fires and
   * Game.alarmTimer is zeroed.
   */
  private static boolean alarmSet = false;
  public static boolean bossMode = false;
  /**
   * With boxMode set, a 0x10020 press skips the entire tick, including the bounds refresh.
   */
  public static boolean boxMode = false;
  /**
   * These per-difficulty tables are all indexed by Game.difficulty and hold three entries, so
   * the difficulty must stay within 0..2.
   */
  /**
   * The tables below are indexed by Game.difficulty, so that value must stay between 0 and 2.
   */
  public static final int[] guardHealthByLevel = {300, 400, 500};
  public static final int[] hopperHealthByLevel = {150, 200, 250};
  /**
   * Used as the starting hitPoints for kind 18.
   */
  private static int[] throwerHealthByLevel = {100, 140, 200};
  /**
   * Indexed by `Game.difficulty`, which must lie in 0..2; for example index 1 takes 40 from
   * `hitPoints` per hit that is not blocked.
   */
  // урон по уровню сложности
  /**
   * Damage to hitPoints per hit; higher difficulty indexes deal less, for example 50 at index 0 and
   * 30 at index 2.
   */
  private static int[] damageByLevel = {50, 40, 30};
  private static int[] heavyDamageByLevel = {80, 60, 40};
  private static int[] lowHealthBlockChance = {20, 30, 30};
  private static int[] highHealthBlockChance = {10, 20, 30};
  /**
   * Health added per pickup, indexed by `Game.difficulty`; for example, difficulty 1 adds 30 to
   * `counters[1]`, capped at `Game.maxHealth`.
   */
  private static int[] healByLevel = {40, 30, 20};
  private boolean inAlarmArea = false;
  public static boolean debugMode = false;
  /**
   * Two-way rope link: the rope's linkedActor is the rider, and the rider's linkedActor is the
   * rope.
   */
  private Actor linkedActor = null;
  /**
   * segment, ropeLength and angle drive the kind 11 chain drawing in drawAndUpdate: the number
   * of angled links, the total link count, and the swing angle.
   */
  /**
   * Swing length in steps of 1280 fixed-point, which is 5 whole units. swingOnHook clamps it to
   * 4..16 and then moves it one step per call back into 8..12.
   */
  /**
   * Grip position along the rope, counted in segments of 2048 fixed units. It is kept even and
   * at most ropeLength - 2.
   */
  private int segment = 1;
  /**
   * Rope length in segments, used both for the grab reach and as the lowest grip a rider can
   * climb down to.
   */
  private int ropeLength = 10;
  /**
   * Swing angular velocity. It is added into angle (doubled) each call and pulled back by
   * the sine of the angle.
   */
  /**
   * Counts extra frame ends the boss spends in state 36 before turning, at most two, and only
   * while `repeatCount` is 1; it is reset to 0 on every exit from 36.
   */
  // счётчик пауз перед разворотом
  private int angularVel = 0;
  /**
   * Swing angle. It is passed to Game.sin and Game.cos after a shift right by 8, and is held
   * within ±15360 (±60 after the shift).
   */
  /**
   * A value of 0 means no player Y has been stored yet; state 37 teleports the boss to this Y
   * when it resurfaces.
   */
  // сохранённая Y-позиция игрока
  /**
   * Swing angle, passed as angle >> 8 to Game.sin and Game.cos. It is clamped to ±20480.
   */
  private int angle = 0;
  public static int timerIcon;
  /**
   * Together with `weapon4AmmoByLevel`, this is the value `gunAmmo`/`weapon4Ammo` are reset to by the
   * refill in `updateInteraction` state 16.
   */
  /**
   * Refill for gunAmmo when a pickup is taken; weapon4AmmoByLevel is the matching refill for weapon4Ammo.
   */
  public static final int[] gunAmmoByLevel = {15, 10, 5};
  public static final int[] weapon4AmmoByLevel = {15, 10, 5};
  /**
   * Must be 0 for the launch in kind-9 states 11 and 15.
   */
  /**
   * Selects what the action key does: 0 enters state 74 or 93, 1 with gunAmmo above 0 (or 8)
   * enters aiming state 115, and 2 works the hook on target. States 42 and 45 also use 1 to
   * choose 45.
   */
  /**
   * Action most recently accepted by trySelectWeapon. saveToSlot stores it, and trySelectWeapon resets it to
   * 0 when a combo is refused.
   */
  public static int selectedWeapon;
  /**
   * Actions 1 and 8 both enter aiming, but only action 1 needs this above zero.
   */
  public static int gunAmmo;
  public static int weapon4Ammo;
  /**
   * 动作支持位掩码
   * @see Actor#addUnlockFlag
   */
  public static int capFlags;
  public static int moveUnlockFlags;

  /**
   * Drops box arrays and links so the next updateBounds allocates fresh arrays; riding keeps its
   * link and the ridden actor keeps its 0x100 flag.
   */
  final void clearRefs() {
    bounds = null;
    attackBounds = null;
    visibleBounds = null;
    child = null;
    ground = null;
  }

  /**
   * Clears flag 0x100 on the actor ridden before, then sets it on the new one, so the flag marks
   * actors being ridden; passing null only detaches.
   */
  private void setRiding(Actor target) {
    if (partner != null) {
      partner.flags &= ~0x100;
      partner = null;
    }
    if (target != null) {
      partner = target;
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
      carrying = true;
    }
    if (kind == 0) {
      if (newState == 47) {
        fallStartY = this.posY;
      }
      if (newState == 47 && state == 66) {
        this.posY += this.bounds[3] - this.bounds[1];
      }
      if (state == 6
        && newState != 7
        && newState != 149) {
        return;
      }
    }

    if (Game.gameMode == 8) {
      if (kind == 9 && newState == 0 || kind == 18 && newState == 11 || kind == 19 && newState == 5) {
        Game.playSound(0);
      }
    }

    // Setting the same state again resets nothing, so a looping animation keeps its frame.
    if (newState != state) {
      if (state != 39) {
        lastState = state;
      }
      state = newState;
      frame = 0;
      frameTick = 0;
      this.stateTicks = 0;
      // Flag 64 freezes advanceFrame, so a new state always starts unfrozen.
      this.flags &= ~64;
      this.dirty = true;
    }
  }

  /**
   * True on the last tick of the last frame, or anywhere in the last frame when its duration is 0;
   * for example, with 4 frames of duration 3 it holds only at frame 3, tick 2.
   */
  final boolean isAtFrameEnd() {
    if (frame != this.sprite.frameCount(state) - 1) {
      return false;
    } else {
      int duration;
      if ((duration = this.sprite.frameDuration(state, frame)) != 0 && frameTick != duration - 1) {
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
    if (this.sprite == null) {
      return;
    }
    if (frameTick >= 0) {
      this.sprite.drawAnimFrame(graphics, state, frame, this.posX, this.posY, this.flags, offsetX, offsetY);
    } else if (state >= 0) {
      this.sprite.drawState(graphics, state, this.posX, this.posY, this.flags);
    } else if (frame >= 0) {
      this.sprite.drawFrame(graphics, frame, this.posX, this.posY, this.flags, offsetX, offsetY);
    }
  }

  /**
   * Flag 64, a missing animation or a negative frameTick stop the animation, and a frame of
   * duration 0 is held indefinitely.
   */
  final void advanceFrame() {
    if ((this.flags & 64) != 0
      || this.sprite == null
      || frameTick < 0) {
      return;
    }
    int duration;
    if ((duration = this.sprite.frameDuration(state, frame)) == 0) {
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
    if (frame >= this.sprite.frameCount(state)) {
      frame = 0;
      this.hitPause = 0;
    }
  }

  /**
   * Types 22, 5 and 23, plus types 8 and 12 in some area types, return their boxes unchanged,
   * possibly null. All others take local boxes from the animation and shift them by x and posY.
   */
  public final int[] updateBounds() {
    if (kind == 22 ||
      kind == 8 && (Game.areaTypes[Game.areaIndex] != 3 || state == 21) ||
      kind == 5
     ) {
      return this.bounds;
    } else {
      if (kind == 12 && Game.areaTypes[Game.areaIndex] != 3) {
        return this.bounds;
      }
      if (kind == 23) {
        return this.bounds;
      } else {
        this.dirty = false;
        // Without a sprite the boxes are not rebuilt, so they start from zero on each call.
        if (this.bounds == null || this.sprite == null) {
          this.bounds = new int[4];
          this.attackBounds = new int[4];
          this.visibleBounds = new int[4];
        }
        if (this.sprite != null) {
          int index;
          if (frameTick >= 0) {
            this.sprite.getFrameBounds(this.bounds, state, frame, 0, this.flags, 0, 0);
          } else if (state >= 0) {
            this.sprite.getStateBounds(this.bounds, state);
          } else if (frame >= 0) {
            this.sprite.getBounds(this.bounds, frame, 0, this.flags, 0, 0);
          }
          if (frameTick >= 0) {
            this.sprite.getFrameBounds(this.attackBounds, state, frame, 1, this.flags, 0, 0);
          } else {
            this.sprite.getBounds(this.attackBounds, state, 1, this.flags, 0, 0);
          }
          if (kind == 11) {
            // For type 11 the box is fixed from ropeLength: with 10 it becomes -80, 0, 80, 80
            // before the shift.
            this.visibleBounds[0] = -this.ropeLength << 3;
            this.visibleBounds[1] = 0;
            this.visibleBounds[2] = this.ropeLength << 3;
            this.visibleBounds[3] = this.ropeLength << 3;
          } else if (frameTick >= 0) {
            index = 0;

            while (index < 4) {
              this.visibleBounds[index] = this.bounds[index];
              ++index;
            }
          } else {
            index = 0;

            while (index < 4) {
              this.visibleBounds[index] = this.bounds[index];
              ++index;
            }
          }
        }
        // The local boxes are relative to the actor, so a box of -5, -20, 5, 0 at x 100 and y 50
        // becomes 95, 30, 105, 50.
        this.bounds[0] += this.posX;
        this.bounds[1] += this.posY;
        this.bounds[2] += this.posX;
        this.bounds[3] += this.posY;
        this.attackBounds[0] += this.posX;
        this.attackBounds[1] += this.posY;
        this.attackBounds[2] += this.posX;
        this.attackBounds[3] += this.posY;
        this.visibleBounds[0] += this.posX;
        this.visibleBounds[1] += this.posY;
        this.visibleBounds[2] += this.posX;
        this.visibleBounds[3] += this.posY;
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
  public final boolean isInView() {
    if (kind == 8 && state == 27) {
      // This case uses bounds as they stand, without calling updateBounds.
      return overlaps(Game.viewBounds, this.bounds);
    } else {
      int dx = this.posX - (Game.cameraX + 64);
      int dy = this.posY - (Game.cameraY + 71);
      if (dx < 0) {
        dx = -dx;
      }
      if (dy < 0) {
        dy = -dy;
      }
      this.viewDistance = dx / 64 + dy / 71;
      if (this.viewDistance <= this.activeRange) {
        this.updateBounds();
        // Type 12 tests touch against the player instead of visibility; with no bounds it always
        // counts as near.
        if (kind == 12) {
          if (this.bounds == null) {
            return true;
          } else {
            return overlaps(Game.player.bounds, this.bounds);
          }
        } else {
          return overlaps(Game.viewBounds, this.visibleBounds);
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
      this.posX = this.bounds[0];
    } else if ((mode & 4096) != 0) {
      this.posX = this.bounds[2];
    } else if ((mode & 4) != 0) {
      this.posX += Actor.centerX - (this.bounds[0] + this.bounds[2] >> 1);
    } else if ((mode & 8) != 0) {
      // Bit 8 centres x in its cell: x 123 gives 123 - (3 - 5) = 125.
      this.posX -= this.posX % 10 - 5;
    }
    if ((mode & 64) != 0) {
      this.posY = this.bounds[1];
    } else if ((mode & 128) != 0) {
      this.posY = this.bounds[3];
    } else if ((mode & 8192) != 0) {
      // Bit 8192 places y one unit above the cell row holding the box bottom: bottom 57 gives 49.
      // Bit 16384 rounds instead, so 57 gives 59.
      this.posY = this.bounds[3] / 10 * 10 - 1;
    } else if ((mode & 16384) != 0) {
      this.posY = (this.bounds[3] + 5) / 10 * 10 - 1;
    } else if ((mode & 256) != 0) {
      this.posY = this.bounds[1] / 10 * 10 - 1;
    } else if ((mode & 512) != 0) {
      this.posY = (this.bounds[1] / 10 + 1) * 10 - 1;
    } else if ((mode & 32) != 0) {
      this.posY += Actor.centerY - (this.bounds[1] + this.bounds[3] >> 1);
    } else if ((mode & 1024) != 0) {
      this.posY += this.posY - this.bounds[1];
    }
    if ((mode & 16) != 0) {
      this.posY -= this.posY % 10 - 5;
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
    this.posY += 5;
    this.velY = fallSpeed;
    this.accelY = 768;
  }

  /**
   * Acts only when hurtCooldown is 0, then sets it to 3 so repeat calls return false. counters[1] is
   * reduced only while positive and can end below zero: 3 minus 5 gives -2.
   */
  private static boolean tryHurtPlayer() {
    if (Actor.hurtCooldown == 0) {
      Actor.hurtCooldown = 3;
      if (Actor.counters[1] > 0) {
        Actor.counters[1] -= PLAYER_DAMAGE_BY_LEVEL[Game.difficulty];
        Game.playSound(3);
      }
      Game.stateChanged = true;
      return true;
    } else {
      return false;
    }
  }

  /**
   * COMBO_CHAIN's first part is read as states and its entries half further on as flag ids: length
   * 5 gives half 3, so only indexes 0 and 1 are tried. A match takes the entry after the matched
   * state as the warp index.
   */
  private void queueComboStep() {
    if (this.queuedState != -1) {
      return;
    }
    int half = (COMBO_CHAIN.length + 1) / 2;
    int index = 0;
    int found;

    while (true) {
      if (index >= half - 1) {
        found = 0;
        break;
      }

      if (this.state == COMBO_CHAIN[index] && Game.isKeyPressed(COMBO_CHAIN[index + half])) {
        this.queuedState = COMBO_CHAIN[index + 1];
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
  private void pushPlayerOut() {
    int[] rect;
    if (kind == 10 && state == 3 || kind == 17 && state == 20) {
      rect = this.attackBounds;
    } else {
      rect = this.bounds;
    }
    if (overlaps(Game.player.bounds, rect)
      && !Actor.boxMode
      && Game.player.state <= 47) {
      if (Game.player.posX <= this.posX
        && (Game.player.velX > 0 || Game.player.state == 12 && Game.player.velX <= 0)) {
        Game.player.posX = this.posX
          - (Game.player.bounds[2] - Game.player.bounds[0]) / 2
          - (rect[2] - rect[0]) / 2;
        Game.player.accelX = 0;
        Game.player.velX = 0;
      } else if (Game.player.posX > this.posX
        && (Game.player.velX < 0 || Game.player.state == 12 && Game.player.velX >= 0)) {
        Game.player.posX = this.posX
          + (Game.player.bounds[2] - Game.player.bounds[0]) / 2
          + (rect[2] - rect[0]) / 2;
        Game.player.accelX = 0;
        Game.player.velX = 0;
      }
    }
  }

  private boolean tryGrabLedge() {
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
      && this.lastState != 66
      && Game.tileAt(col, row - 1) <= 0
      && Game.tileAt(besideCol, row) <= 0
      && Game.tileAt(besideCol, row - 1) <= 0
      && Game.tileAt(besideCol, row + 1) <= 0
      && Game.tileAt(besideCol, row + 2) <= 0) {
      // Snaps to the cell boundary on the near side and sets y one unit above the row's top.
      this.posX
        = this.facingLeft ? 10 * col + 10 : 10 * col;
      this.posY = 10 * row - 1;
      this.setState(tile == 21 ? 108 : 65);
      return true;
    } else {
      return false;
    }
  }

  private boolean tryReachLedge() {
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
      this.posX
        = this.facingLeft ? 10 * col + 10 : 10 * col;
      this.posY = 10 * row - 1;
      if (tile == 21) {
        this.setState(108);
      } else {
        Game.fadeOut();
        this.setState(66);
        this.timer = 40;
        this.spawnChild(12, 11, 7, 302);
        // Places the linked actor 12 units above the box top, using bounds from before
        // setState(66) because they are not refreshed in between.
        this.child.posY = this.bounds[1] - 12;
        this.child.posX = this.posX;
        this.child.facingLeft = false;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Three cases: moving right toward a left-side tile of 19 with empty floor (floorTile 0), the mirror
   * case, or standing still on tile 19 while the key mask 33024 is held. Each case snaps x to a
   * cell edge and stops all motion.
   */
  private boolean tryEdgeGrab() {
    if (this.velX > 0 && Actor.floorLeftTile == 19 && Actor.floorTile == 0) {
      this.facingLeft = true;
      this.posX = this.posX / 10 * 10;
    } else if (this.velX < 0 && Actor.floorRightTile == 19 && Actor.floorTile == 0) {
      this.facingLeft = false;
      this.posX = this.posX / 10 * 10 + 10;
    } else {
      if (this.velX != 0 || Actor.floorTile != 19 || !Game.isKeyHeld(33024)) {
        return false;
      }

      if (Actor.floorLeftTile == 0) {
        this.facingLeft = false;
      }

      if (Actor.floorRightTile == 0) {
        this.facingLeft = true;
      }

      this.posX = this.posX / 10 * 10 + (this.facingLeft ? 10 : 0);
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
    Actor.onFloor = false;
    // Starts as airborne-or-moving from velY; the later steps override it for ceilings and slopes.
    Actor.adjustHeight = this.velY != 0;
    int col = this.posX / 10;
    Actor.headTile = Game.tileAt(col, top / 10);
    Actor.belowHeadTile = Game.tileAt(col, top / 10 + 1);
    Actor.floorTile = Game.tileAt(col, bottom / 10);
    Actor.aboveFloorTile = Game.tileAt(col, bottom / 10 - 1);
    Actor.belowFloorTile = Game.tileAt(col, bottom / 10 + 1);
    Actor.floorLeftTile = Game.tileAt(col - 1, bottom / 10);
    Actor.floorRightTile = Game.tileAt(col + 1, bottom / 10);
    if (Actor.floorTile >= 10 || 7 == Actor.floorTile) {
      offset = bottom % 10;
      if (Actor.headTile >= 12 && Actor.belowHeadTile >= 12) {
        Actor.adjustHeight = false;
      } else if (Actor.aboveFloorTile >= 10) {
        offset += 10;
        Actor.belowFloorTile = Actor.floorTile;
        Actor.floorTile = Actor.aboveFloorTile;
        Actor.pushOutAllowed = false;
      }
      if (Actor.floorTile != 18) {
        Actor.onFloor = true;
      }
      /* slope tiles: height depends on the position inside the tile */
      if (Actor.floorTile >= 14 && Actor.floorTile <= 17
        || Actor.floorTile >= 24 && Actor.floorTile <= 27) {
        // half ranges over 0 to 4; at x 127 it is 3, so tile 15 gives 3 - 8 = -5.
        int half = this.posX % 10 >> 1;
        if (Actor.floorTile != 14 && Actor.floorTile != 24) {
          if (Actor.floorTile != 15 && Actor.floorTile != 25) {
            if (Actor.floorTile != 16 && Actor.floorTile != 26) {
              if (Actor.floorTile == 17 || Actor.floorTile == 27) {
                offset -= 5 - half;
              }
            } else {
              offset -= 5 - half + 5;
            }
          } else {
            offset -= half + 5;
            if (this.kind == 9) {
              --offset;
            }
          }
        } else {
          offset -= half;
        }
        if (Actor.floorTile >= 24 && Actor.floorTile <= 27
          || Actor.floorTile >= 14 && Actor.floorTile <= 17
          && Game.player.state == 29) {
          offset -= 5;
        }
        Actor.pushOutAllowed = false;
        Actor.adjustHeight = true;
      } else if (Actor.floorTile == 12) {
        offset -= this.posX % 10;
        Actor.pushOutAllowed = false;
      } else if (Actor.floorTile == 13) {
        offset -= 10 - this.posX % 10;
        Actor.pushOutAllowed = false;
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
    Actor.pushOutAllowed = true;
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
    Actor.pushedDown = false;
    Actor.leftWallTile = 0;
    Actor.rightWallTile = 0;
    if (snap) {
      if (Actor.adjustHeight) {
        if (Actor.floorTile >= 10) {
          this.posY -= offset;
        } else if (Actor.headTile >= 12 && Actor.headTile != 23) {
          Actor.pushedDown = true;
          // With the box top at 43, y grows by 10 - 3 + 1 = 8 so the top clears the ceiling row.
          this.posY += 10 - top % 10 + 1;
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
    // leftWallTile keeps the highest tile on the left side and rightWallTile the highest on the
    // right side.
    while (row <= bottom / 10) {
      int tile;
      if ((tile = Game.tileAt(left / 10, row)) > Actor.leftWallTile) {
        Actor.leftWallTile = tile;
        if (tile >= 18) {
          if (aboveLeft >= 18) {
            // The cell count runs from the hit row to the bottom row, and it starts one row above
            // the top when that row is also solid.
            Actor.leftWallRows = bottom / 10 - (top / 10 - 1) + 1;
          } else {
            Actor.leftWallRows = bottom / 10 - row + 1;
          }
          Actor.hitLeft = true;
        }
      }
      if ((tile = Game.tileAt(right / 10, row)) > Actor.rightWallTile) {
        Actor.rightWallTile = tile;
        if (tile >= 18) {
          if (aboveRight >= 18) {
            Actor.rightWallRows = bottom / 10 - (top / 10 - 1) + 1;
          } else {
            Actor.rightWallRows = bottom / 10 - row + 1;
          }
          Actor.hitRight = true;
        }
      }
      if (Actor.hitLeft || Actor.hitRight) {
        break;
      }
      ++row;
    }
    if (snap && Actor.pushOutAllowed) {
      // A wall on both sides, or none, cancels the push-out; otherwise the actor moves to the cell
      // boundary away from the wall and the floor is probed again.
      if (Actor.hitLeft == Actor.hitRight) {
        Actor.hitRight = false;
        Actor.hitLeft = false;
      } else if (this.velX <= 0) {
        if (Actor.hitLeft) {
          // With left at 41, x grows by 10 - 1 - 1 = 8, so the box's left edge lands on 50.
          this.posX += 10 - (left + 10) % 10 - 1;
          this.probeSurface();
        } else {
          this.posX -= right % 10;
          this.probeSurface();
        }
      } else if (Actor.hitRight) {
        this.posX -= right % 10;
        this.probeSurface();
      } else {
        this.posX += 10 - (left + 10) % 10 - 1;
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
  private boolean isTallWallAhead() {
    int col = this.velX < 0
      ? this.bounds[0] / 10 - 1
      : this.bounds[2] / 10 + 1;
    int topRow = this.bounds[1] / 10;
    int bottomRow = this.bounds[3] / 10;
    int row = topRow;
    while (row <= bottomRow) {
      if (col < 0
        || col >= Game.levelWidth
        || Game.tileAt(col, row) < 19) {
        return false;
      }
      ++row;
    }
    return true;
  }

  /**
   * Needs tile 20 directly left and right of the box on every row it spans, and a floor probe that
   * did not set onFloor.
   */
  private boolean canBrace() {
    if (Actor.onFloor) {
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
    int dx = Game.player.posX - this.posX;
    int dy = Game.player.posY - this.posY;
    if (overlaps(Game.player.bounds, this.bounds)) {
      return 6;
    } else if (dy <= -15
      && dy >= -30
      && dx >= (this.facingLeft ? -10 : 0)
      && dx <= (this.facingLeft ? 0 : 10)) {
      return 7;
    } else if (Game.player.state != 149 && Game.player.state != 6) {
      if (this.contactType != 0
        && this.isSightBlocked(Game.player)) {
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
          if (this.attributes == 3) {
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
   * Reacts only when isSightBlocked(target) returns false, the alarm is not both on and set, the
   * player's state is allowed, and isInView holds. The target must then be in the vision cone
   * within range (60 in box mode, 90 otherwise) or touching, while action is 0.
   */
  private boolean trySpotTarget(Actor target) {
    if (!this.isSightBlocked(target)
      && (!Actor.alarmOn || !Actor.alarmSet)
      && Game.player.state != 149
      && Game.player.state != 6
      && (!Actor.bossMode
        || !Actor.boxMode
        || Game.player.state != 177 && Game.player.state != 34 && Game.player.state != 87)
      && this.isInView()) {
      int distance = Math.abs(this.posX - target.posX);
      if ((this.inVisionCone(target)
        && distance < (Actor.boxMode ? 60 : 90)
        || overlaps(target.bounds, this.bounds))
        && this.attributes == 0) {
        // Turns toward the player; in box mode it must then face them, or it gives up and box mode
        // stays on.
        if (!this.isFacing(Game.player)) {
          this.facingLeft = !this.facingLeft;
        }
        if (Actor.boxMode) {
          if (!this.isFacing(Game.player)) {
            return false;
          } else {
            Game.setMode(13);
            Game.alarmTimer = 0;
            Actor.boxMode = false;
          }
        }
        if (Actor.alarmSet) {
          Actor.alarmOn = false;
          Game.setMode(13);
          Game.alarmTimer = 0;
        }
        // Action 1 marks the attack as started, and its 0 check above stops repeat triggers.
        this.attributes = 1;
        if (this.kind == 9) {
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

  /*
   * Actor is one game object built from a level record of shorts, with per-kind behaviour picked by
   * the kind code in data[0]. The constructor reads the position, flags, initial state and per-kind
   * extra fields, then either settles the actor onto the ground or builds its bounding rectangle.
   * When the hero's attack box overlaps an actor, takePlayerHit takes health out of hitPoints using tables
   * indexed by Game.difficulty. checkPlayerContact handles close-range key presses, and canSeePlayer
   * tests a facing rectangle plus a tile line walk. drawAndUpdate draws each kind with its palette
   * and connecting lines, then advances the animation delay. Static fields hold state shared by all
   * actors and the Game, and resetStatics clears it between levels.
   */

  /**
   * Resolves a hit from the hero's attack box against this actor: it applies damage, picks a
   * reaction or defeat state for the actor's kind, and sets a short hero animation delay. It
   * returns true when the hit counted.
   */
  private boolean takePlayerHit() {
    // The whole hit test is skipped unless isPlayerStriking() holds.
    if (!isPlayerStriking())
      return false;
    // An attack box whose left equals its right has no width and counts as inactive, so a hit
    // needs a live box that overlaps this actor.
    if (Game.player.attackBounds[0] != Game.player.attackBounds[2] && overlaps(this.bounds, Game.player.attackBounds)) {
      // Hero state 76 deals the heavyDamageByLevel amount and every other state deals damageByLevel; at
      // difficulty 0 that is 80 against 50.
      int damage = Game.player.state == 76 ? heavyDamageByLevel[Game.difficulty] : damageByLevel[Game.difficulty];
      hitPoints -= damage;
      // The actor survived the hit, so any held child is dropped and a kind-specific
      // reaction is chosen.
      if (hitPoints > 0) {
        child = null;
        if (kind == 9) {
          // The threshold is half the starting health for kind 9. At difficulty 1 the
          // start is 400, so at or below 200 the lowHealthBlockChance chance applies, and above it the
          // highHealthBlockChance chance applies.
          if (hitPoints <= guardHealthByLevel[Game.difficulty] >> 1) {
            wounded = true;
            // When Game.random(0, 100) falls below the table value, the damage just
            // taken is given back and state 20 is used instead of the plain hit state
            // 8.
            if (Game.random(0, 100) < lowHealthBlockChance[Game.difficulty]) {
              hitPoints += damage;
              this.setState(20);
            } else {
              this.setState(8);
            }
          } else {
            if (Game.random(0, 100) < highHealthBlockChance[Game.difficulty]) {
              hitPoints += damage;
              this.setState(20);
            } else {
              this.setState(8);
            }
          }
        } else if (kind == 19) {
          // A kind 19 actor already in state 3 returns false here, after hitPoints has been
          // reduced, and the hero delay below is not set.
          if (state == 3)
            return false;
          if (Game.player.state == 76) {
            // During hero state 76 the hero is moved to 22 px beside the actor on the
            // side it faces, at the same height.
            Game.player.posX = posX + (facingLeft ? -22 : 22);
            Game.player.posY = this.posY;
          }
          this.setState(3);
          spawnEffect(20, facingLeft, posX, this.posY);
        } else if (kind == 18) {
          if (Game.player.state == 76) {
            Game.player.posX = posX + (facingLeft ? -22 : 22);
            Game.player.posY = this.posY;
          }
          this.setState(3);
        } else if (kind == 16) {
          // homeId - hitPoints is the damage taken so far. For variant 0, more than four
          // hits' worth of damage (120 at difficulty 2) or health below 90 ends the
          // exchange. Health is then held at 89 and the method returns early, without
          // the hero delay.
          if (variant == 0) {
            if (homeId - hitPoints > damageByLevel[Game.difficulty] << 2 || hitPoints < 90) {
              if (hitPoints < 90)
                hitPoints = 89;
              Game.player.setState(11);
              if (state != 2)
                this.setState(2);
              return true;
            } else {
              this.setState(3);
            }
          } else {
            // Non-zero variants turn around into state 25 once more than four hits'
            // worth of damage has built up, and otherwise go to state 26.
            if (homeId - hitPoints > damageByLevel[Game.difficulty] << 2) {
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
          Game.player.applyAction(6, 74, Game.player.facingLeft ? posX + 10 : posX - 10, this);
        } else if (kind == 18) {
          this.setState(10);
          Game.playSound(7);
        } else if (kind == 19) {
          this.setState(4);
          Game.playSound(7);
          Game.player.applyAction(6, 74, Game.player.facingLeft ? posX + 10 : posX - 10, this);
        } else if (kind == 16) {
          if (variant == 0) {
            this.setState(16);
            Game.playSound(7);
            Game.player.applyAction(6, 74, Game.player.facingLeft ? posX + 10 : posX - 10, this);
          } else {
            Game.playSound(7);
            this.setState(27);
          }
        }
      }

      // hitPause is zeroed first because setDelay ignores a negative value; without this, a
      // hero whose delay had run out to -1 would get no pause. Hero states 76 and 75 pause 3
      // ticks and the rest pause 2.
      Game.player.hitPause = 0;
      if (Game.player.state == 76) {
        Game.player.setDelay(3);
      } else {
        if (Game.player.state == 75) {
          Game.player.setDelay(3);
        } else {
          Game.player.setDelay(2);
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
    int dx = Game.player.posX - this.posX;
    int dy = Game.player.posY - this.posY;
    int absDx = dx < 0 ? -dx : dx;
    int absDy = dy < 0 ? -dy : dy;

    int reaction = -1;
    // When both alarm flags are set, contact never triggers.
    if (alarmOn && alarmSet)
      return false;

    // Hero states 149 and 6 rule out any contact.
    if (Game.player.state != 149 && Game.player.state != 6) {
      // Needs the key held and the hero within 24 px horizontally and 9 px vertically.
      if (Game.isKeyHeld(65568) && absDx < 25 && absDy < 10) {
        if (!inContainer && !boxMode) {
          // The first test passes when the two face opposite ways and the hero is on the
          // side it faces away from, meaning the two are face to face; the second test
          // defers to isFacing. Both paths place the hero 10 px beside the actor on the
          // hero's side.
          if (Game.player.facingLeft != this.facingLeft && Game.player.posX > this.posX == Game.player.facingLeft) {
            child = null;
            reaction = 25;
            Game.player.applyAction(6, 53, dx < 0 ? this.posX - 10 : this.posX + 10, this);
          } else if (Game.player.isFacing(this)) {
            child = null;
            reaction = 25;
            Game.player.applyAction(6, 53, dx < 0 ? this.posX - 10 : this.posX + 10, this);
          }

          // The hero is turned toward the actor even when neither facing test passed and
          // no reaction follows.
          Game.player.facingLeft = posX < Game.player.posX;
        }
      } else {
        // contactType 6 combined with hero state 117 and the key sets this actor's
        // attributes to 2 and its hitPoints to 0, then makes the hero release its child.
        if (contactType == 6 && Game.player.state == 117 && Game.isKeyHeld(65568)) {
          this.attributes = 2;
          this.hitPoints = 0;
          Game.player.releaseChild();
          reaction = 23;
          Game.player.applyAction(6, 118, posX, this);
          if (pushX == 3)
            jumpAfterTakedown = true;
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
   * True when the hero's centre lies inside the facing rectangle and isSightBlocked finds no
   * solid tile in between.
   */
  private boolean canSeePlayer() {
    if (this.inVisionCone(Game.player) && !this.isSightBlocked(Game.player)) {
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

    visionRect[0] = centerX + left;
    visionRect[1] = centerY + mMinCone;
    visionRect[2] = centerX + right;
    visionRect[3] = centerY + mMaxside;

    return containsPoint(targetX, targetY, visionRect);
  }

  // Walks the tile line between both centres; true when a solid tile (>= 12) is in the way.
  private boolean isSightBlocked(Actor target) {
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
   * here, such as onFloor, altPalette, aimAngle and the origin and current points, keep their
   * values.
   */
  public static void resetStatics() {
    hunter = null;
    spawned = null;
    counters = null;
    activeNpc = null;
    target = null;
    hookX = 0;
    hookY = 0;
    hurtCooldown = 0;
    alarmOn = false;
    alarmSet = false;
    inContainer = false;
    boxMode = false;
    bossMode = false;
    Game.player = null;
    Game.focusActor = null;
    Game.trackedActor = null;
    Game.projectile = null;
    heavyEnemyBeaten = false;

    // All 32 slots of targetCandidates are cleared.
    for (int n = 0; n < 32; ++n) {
      targetCandidates[n] = null;
    }

    holdMeter = 0;
  }

  /**
   * Record layout: data[0] kind, data[1] id, data[2] and data[3] the spawn position,
   * data[5] the initial state, and data[6] the flags, whose bit 0 means facing left. Indices 4
   * and 7 upward vary by kind.
   */
  public Actor(short[] data) {
    this.id = data[1];
    posX = data[2];
    this.posY = data[3];
    // The fixed-point copies must match the integer position before any movement code runs.
    fixedX = posX << 8;
    this.fixedY = this.posY << 8;
    this.kind = data[0];
    this.facingLeft = (data[6] & 1) != 0;
    this.flags = data[6];
    // kind must be below 30, the length of spriteIdByKind.
    if (spriteIdByKind[kind] != -1) { // 加载人物动画
      this.sprite = Game.loadSprite(spriteIdByKind[kind]);
    }

    switch (kind) {
      case 0:
        this.drawLayer = 101;
        counters = new int[2];
        counters[1] = Game.startHealth;
        attributes = 2;
        this.hitPoints = 3;
        break;
      case 1:
        this.drawLayer = 101;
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
        timer = 0;
        break;
      case 2:
        this.drawLayer = 300;
        this.flags |= 128;
        break;
      case 3:
        if (data[5] == 26)
          this.drawLayer = 102;
        else
          this.drawLayer = 1;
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
          this.drawLayer = 2;
        this.activeRange = 2;
        this.anchorX = data[9];
        this.linkId = data[10];
        break;
      case 4:
        this.drawLayer = 0;
        if (data[5] == 10 || data[5] == 19) {
          this.drawLayer = 20;
        }

        this.airTimer = data[4];
        this.variant = data[5];
        this.anchorX = data[7];
        this.homeId = data[8];
        this.rangeMax = data[9];
        this.extra = data[10];
        this.activeRange = 2;
        break;
      case 5:
        this.drawLayer = 300;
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
        this.drawLayer = 100;
        break;
      case 8:
        this.drawLayer = 0;
        this.anchorX = data[11];
        this.linkId = data[12];
        this.extra = data[13];
        this.repeatCount = data[14];
        this.param = data[15];
        break;
      case 9:
        this.drawLayer = 100;
        this.anchorX = data[2];
        this.repeatCount = 1;
        this.pushX = data[4];
        // repeatCount starts at 1 and drops to 0 when pushX is 1 or 3. anchorX was set
        // above to the spawn x from data[2].
        if (this.pushX == 1 || this.pushX == 3)
          repeatCount = 0;
        this.hitPoints = guardHealthByLevel[Game.difficulty];
        this.airTimer = data[7];
        this.rangeMax = data[8];
        this.linkId = data[9];
        this.extra = data[10];
        this.homeId = data[11];
        break;
      case 10:
        this.drawLayer = 0;
        anchorX = data[7];
        this.variant = data[8];
        break;
      case 11:
        this.drawLayer = 99;
        this.repeatCount = 0;
        // repeatCount copies data[4] only for the values 1 and 2, and anything else leaves
        // it at 0.
        if (data[4] == 1)
          this.repeatCount = 1;
        else if (data[4] == 2)
          this.repeatCount = 2;
        this.ropeLength = data[7];
        break;
      case 12:
        this.drawLayer = 302;
        this.airTimer = data[7];
        this.variant = data[8];
        break;
      case 13:
        this.drawLayer = 200;
        if (data[5] == 1) {
          this.flags |= 144;
          Game.projectile = this;
        }
        break;
      case 14:
        this.drawLayer = -1;
        break;
      case 15:
        if ((data[6] & 32) != 0)
          this.flags |= 160;
        if (data[5] == 5)
          velX = 2048;
        this.drawLayer = 200;
        this.linkId = data[7];
        break;
      case 16:
        this.drawLayer = 102;
        this.hitPoints = 900;
        this.variant = data[7];
        anchorX = data[8];
        // homeId records the starting 900 so takePlayerHit can measure the damage taken.
        this.homeId = this.hitPoints;
        break;
      case 17:
        this.airTimer = data[7];
        this.rangeMax = data[8];
        anchorX = data[9];
        this.drawLayer = 1;
        if (data[5] == 28 || data[5] == 4 || data[5] == 18) {
          if (data[5] == 28) {
            this.drawLayer = 2;
          }
        }
        break;
      case 18:
        this.drawLayer = 100;
        this.hitPoints = throwerHealthByLevel[Game.difficulty];
        break;
      case 19:
        this.drawLayer = 100;
        this.hitPoints = hopperHealthByLevel[Game.difficulty];
        break;
      case 20:
        this.drawLayer = 301;
        break;
      case 21:
        this.drawLayer = 102;
        this.hitPoints = 900;
        anchorX = this.hitPoints;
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
        this.drawLayer = 99;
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
          this.visibleBounds = new int[4];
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
            this.visibleBounds = new int[4];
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
        this.visibleBounds = new int[4];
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
      this.settleOnFloor();
    }

  }

  /**
   * Drops the actor onto a surface. One downward probe runs through moveWithSurface, and while
   * onFloor stays false the actor moves down 10 px and probes again. The loop only ends once
   * onFloor becomes true, and velY is reset to 0 after each probe.
   */
  private void settleOnFloor() {
    this.velY = 1;
    this.moveWithSurface(true);
    this.velY = 0;
    // onFloor is never changed inside this loop, so it must be set through moveWithSurface for
    // the loop to end.
    while (!onFloor) {
      posY += 10;
      this.velY = 1;
      this.moveWithSurface(true);
      this.velY = 0;
    }
  }

  /**
   * Reacts to a trigger record. Kind 1 switches to draw layer 1 on trigger state 3, kind 4 in states
   * 32 to 34 calls fillArea on its attackBounds, and kind 3 in state 30 calls fillArea on its
   * bounds.
   */
  public final void applyTrigger(short[] data) {
    if (this.kind == 1 && data[5] == 3) {
      drawLayer = 1;
    } else if (this.kind == 4 && (this.state == 32 || this.state == 33 || this.state == 34)) {
      this.fillArea(this.attackBounds, false);
    } else {
      if (this.kind == 3 && this.state == 30) {
        this.fillArea(this.bounds, false);
      }

    }
  }

  /**
   * Effect 0 adds value to drawLayer, effect 1 edits flag bits, and effect 2 removes the actor from
   * the game; any other effect code does nothing.
   */
  final void applyEffect(int effect, int value) {
    switch (effect) {
      case 0:
        if (value != 0) {
          this.drawLayer += value;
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
    if (this.hitPause >= 0) {
      this.hitPause = delay;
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
          // The same 17 px view shift as the sprites below, so the rope meets the hero's hands.
          Game.cameraY -= Game.HUD_HEIGHT;
          if (this.param == 1) {
            drawRope(this.bounds, false);
          } else {
            drawRope(this.bounds, true);
          }
          Game.cameraY += Game.HUD_HEIGHT;
          break;
        default:
          break;
      }

      return true;
    }

    // viewY is lowered by 17 for all drawing in this block and restored at the end, and both
    // adjustments have to stay paired.
    if (this.isInView()) {
      Game.cameraY -= Game.HUD_HEIGHT;
      if (kind == 11) {
        int x = (fixedX >> 8) - Game.cameraX;
        int y = (fixedY >> 8) - Game.cameraY;
        // The angle's upper bits select sin and cos, and each link steps 2048 (8 px in 8.8
        // fixed point) scaled by them.
        int stepX = 2048 * Game.sin(angle >> 8) >> 8;
        int stepY = 2048 * Game.cos(angle >> 8) >> 8;
        // The angle is offset and rounded into buckets of 5760 to pick the link frame, so
        // angle 0 gives 25920 / 5760 = frame 4.
        int linkFrame = (angle + 23040 + 2880) / 5760;
        int links = segment;
        int linkX = x << 8;
        int linkY = y << 8;
        if (stepX == 0) {
          links = 1;
        }

        // The head uses frame 9, and the first link starts 8 px below it.
        sprite.drawFrame(graphics, 9, x, y, flags, 0, 0);
        linkY += 2048;

        for (int n = 1; n <= links; ++n) {
          sprite.drawFrame(graphics, linkFrame, linkX >> 8, linkY >> 8, 0, 0, 0);
          linkX += stepX;
          linkY += stepY;
        }

        int tailX = linkX >> 8;
        int tailY = linkY >> 8;
        // Links past segment, up to ropeLength, hang straight down 8 px apart. segment 1
        // with ropeLength 10 gives one angled link and nine vertical ones.
        for (int n = links + 1; n <= ropeLength; ++n) {
          sprite.drawFrame(graphics, 4, tailX, tailY, 0, 0, 0);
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
          if (this == Game.player.child && state == 20) {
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
            int x = (fixedX >> 8) - Game.cameraX;
            int y = (fixedY >> 8) - Game.cameraY;
            // The angle is mirrored for facing left and bucketed by 5120 onto frames
            // from 381: angle 0 gives 25600 / 5120 = 5, which is frame 386.
            int frameIndex = (angle * (facingLeft ? -1 : 1) + 23040 + 2560) / 5120;
            sprite.drawFrame(graphics, frameIndex + 381, x, y, flags, 0, 0);
          } else {
            // Draws a two-pixel red line from a point one box width ahead of the actor
            // and one box height above it to the target, but only when the target is
            // on the side the actor faces.
            if (kind == 0 && state == 230 && target != null && (facingLeft && posX > target.posX || !facingLeft && posX < target.posX)) {
              if (target != null) {
                int[] box = updateBounds();
                int width = box[2] - box[0];
                int height = box[3] - box[1];
                graphics.setColor(16711680);
                graphics.drawLine(posX - Game.cameraX + (facingLeft ? -width : width), posY - Game.cameraY - height, target.posX - Game.cameraX, target.posY - Game.cameraY);
                graphics.drawLine(posX - Game.cameraX + (facingLeft ? -width : width), posY - Game.cameraY - height - 1, target.posX - Game.cameraX,
                    target.posY - Game.cameraY - 1);
              }
            }

            // Kind 0 is not drawn once inContainer is set; every other kind is.
            if (kind != 0 || kind == 0 && !inContainer) {
              this.drawAt(Game.cameraX, Game.cameraY);
            }
          }
        }
      }

      // originX, originY, curX and curY are 8.8 fixed point, which is why curX >> 8 converts
      // back to pixels for the marker sprite.
      if (kind == 0 && state == 115 && Game.screenMode != 16) {
        drawLine(graphics, Game.sprites[12], 2, originX, originY, curX, curY);
        Game.sprites[12].drawAnimFrame(graphics, 2, Game.tick % 4 >> 1, (curX >> 8) - Game.cameraX, (curY >> 8) - Game.cameraY, 0, 0, 0);
      } else if (kind == 0 && (hookX != 0 || hookY != 0) && (state == 122 || state == 123 || state == 124 || state == 125 || state == 126)) {
        updateBounds();
        // (a + b) << 7 is the box midpoint in 8.8 fixed point: left 100 and right 120 give
        // 220 << 7 = 28160, which equals 110 << 8.
        drawLine(graphics, Game.sprites[12], 20, this.attackBounds[0] + this.attackBounds[2] << 7, this.attackBounds[1] + this.attackBounds[3] << 7, hookX,
            hookY);
      } else if (kind == 16 && (state == 19 || state == 20 || state == 22)) {
        updateBounds();
        Game.player.updateBounds();
        drawLine(graphics, Game.sprites[12], 20, this.attackBounds[0] + this.attackBounds[2] << 7, this.attackBounds[1] + this.attackBounds[3] << 7,
            Game.player.attackBounds[0] + Game.player.attackBounds[2] << 7, Game.player.attackBounds[1] + Game.player.attackBounds[3] << 7);
      } else if (kind == 0 && partner != null && (state == 130 || state == 156)) {
        updateBounds();
        drawLine(graphics, Game.sprites[12], 20, this.attackBounds[0] + this.attackBounds[2] << 7, this.attackBounds[1] + this.attackBounds[3] << 7,
            partner.bounds[0] + partner.bounds[2] << 7, partner.bounds[1] + partner.bounds[3] << 7);
      } else if (kind == 13 && state == 7) {
        // The aim is mapped to an offset in -90..90 that is mirrored when the hero faces
        // left, then bucketed by 22 onto frames 11 to 19. aimAngle 45 gives an offset of
        // -45 and frame (45 + 11) / 22 + 11 = 13.
        int aimOffset = aimAngle <= 90 ? -aimAngle : 180 - aimAngle;
        if (Game.player.facingLeft) {
          aimOffset = -aimOffset;
        }

        // The line runs from the stored origin to this actor's position, converted to 8.8.
        drawLine(graphics, Game.sprites[10], (aimOffset + 90 + 11) / 22 + 11, originX, originY, posX << 8, posY << 8);
      } else if (kind == 16 && (state == 5 || state == 6 || state == 7 || state == 9)) {
        updateBounds();
        drawLine(graphics, Game.sprites[12], 20, this.attackBounds[0] + this.attackBounds[2] << 7, this.attackBounds[1] + this.attackBounds[3] << 7,
            partner.bounds[0] + partner.bounds[2] << 7, partner.bounds[1] + partner.bounds[3] << 7);
      }

      // Restores the 17 px view shift made above.
      Game.cameraY += Game.HUD_HEIGHT;
    }

    // In state 115, kind 0 takes its frame straight from aimAngle, so aimAngle 90 gives (90 -
    // 20) / 20 = 3, and the normal animation step is skipped.
    if (kind == 0 && state == 115) {
      frame = (aimAngle - 30 + 10) / 20;
      return true;
    } else {
      // While Game.frozen is set, only actors using Game.sprites[15] keep animating.
      if (!Game.frozen || this.sprite == Game.sprites[15]) {
        // A positive hitPause counts down one per call without advancing, and on reaching
        // 0 it jumps to -1. A delay of 3 therefore holds the frame for three calls, after
        // which advanceFrame runs on every call.
        if (hitPause > 0) {
          --this.hitPause;
          if (this.hitPause == 0) {
            --this.hitPause;
          }
        } else {
          advanceFrame();
        }
      }

      return true;
    }
  }

  /**
   * Holds one game object's position, velocity, state and hit boxes, and reacts to events through
   * applyAction, which turns an event slot into a new state, velocity or position. Many branches
   * read Game.player.state to choose the response, and some also change the hero or the shared
   * counters. Static fields such as counters, the carry and drop flags, fallStartY and spawned are
   * shared by every actor. spawn builds a new actor at this one's position into spawned; spawnChild
   * moves it into child, and releaseChild destroys and unlinks it. When dirty is set after handling
   * an event, the bounds are rebuilt once at the end.
   */

  public final void applyAction(int slot, int targetId, int posArg, Actor other) {

    // A hit while the hero is in a climbable state is handled as slot 18, with horizontal motion
    // stopped.
    if (slot == 4 && isAerialState(Game.player.state)) {
      slot = 18;

      velX = 0;
    }

    switch (slot) {
      case 4:

        // In hero states 6, 7 and 54 the hit is ignored entirely, with no sound.
        if (Game.player.state == 6
            || Game.player.state == 7 || Game.player.state == 54) {
          return;
        }

        if (Game.player.state == 41
            || Game.player.state == 42 || Game.player.state == 43) {
          counters[1] -= 2;
        }

        // An actor already in state 12 is not hurt again here.
        if (state != 12 && tryHurtPlayer()) {
          Game.player.hitPoints = 3;

          if (Game.player.state == 48
              || Game.player.state == 49
              || Game.player.state == 50
              || Game.player.state == 51
              || Game.player.state == 52
              || Game.player.state == 78
              || Game.player.state == 79) {
            setState(80);
          } else if (Game.player.state == 41
              || Game.player.state == 42 || Game.player.state == 43) {
            setState(44);
            facingLeft = other.posX < posX;
            // Knockback pushes away from the other actor. For example, with other at x 100
            // and this at x 150, facingLeft is true and velX is +1536.
            velX = facingLeft ? 1536 : -1536;

            if (isLandingSide()) {
              velX = 0;
            }
          } else {
            if (carrying) {
              carrying = false;

              releaseChild();

              shoulderRideEnded = true;
              shoulderRideTicks = 0;
              dropPending = true;
              startFall(0);

              // posX / 10 gives the tile column. If neither of the two columns left of the
              // actor on the row above is tile 20, it shifts one tile left. Otherwise it
              // tries the right side, and if both sides are blocked it stays put.
              if (Game.tileAt(posX / 10 - 2, posY / 10 - 1) != 20
                  && Game.tileAt(posX / 10 - 3, posY / 10 - 1) != 20) {
                posX -= 10;
                facingLeft = false;
              } else if (Game.tileAt(posX / 10 + 2, posY / 10 - 1) != 20
                  && Game.tileAt(posX / 10 + 3, posY / 10 - 1) != 20) {
                posX += 10;
                facingLeft = true;
              }
            }

            setState(12);

            // Only these kinds turn the actor toward the attacker; for the rest, the
            // knockback runs opposite the current facing.
            if (other.kind == 9
                || other.kind == 18
                || other.kind == 19
                || other.kind == 6
                || other.kind == 16
                || other.kind == 21) {
              facingLeft = other.posX < posX;
            }

            velX = facingLeft ? 1536 : -1536;

            if (isLandingSide()) {
              velX = 0;
            }
          }
        }

        if (tryHurtPlayer() && other.kind == 21) {
          counters[1]++;
        }

        Game.playSound(8);

        break;
      case 6:
        setState(targetId);

        posX = posArg;

        // The actor takes the other's height unless the target state is 118.
        if (targetId != 118) {
          posY = other.posY;
        }

        accelY = 0;
        velY = 0;
        velX = 0;
        break;
      case 8:
      case 24:
        setState(targetId);

        accelY = 0;
        velY = 0;
        velX = 0;

        if (other.state == 6) {
          posX = other.attackBounds[0];
          posY = other.attackBounds[1];
        } else {
          posX = other.bounds[0];
          posY = other.bounds[1];
        }
        break;
      case 9:
      case 25:

        // Acts only when the actor is already in targetId. The velocity becomes the distance
        // snapped, times 256; for example, bounds[0] 120 and posX 100 give velX 5120.
        if (state == targetId) {
          velX = other.bounds[0] - posX << 8;

          velY = other.bounds[1] - posY << 8;

          posX = other.bounds[0];
          posY = other.bounds[1];

          accelY = 768;

          applyAlign(47, 32);
        }
        break;
      case 11:
        // The sign of targetId picks the facing, and 0 keeps the current facing.
        if (targetId != 0) {
          facingLeft = targetId < 0;
        }

        // In state 187 the actor first moves one box width in its facing direction.
        if (state == 187) {
          if (!facingLeft) {
            posX += bounds[2] - bounds[0];
          } else if (facingLeft) {
            posX -= bounds[2] - bounds[0];
          }
        }

        if (targetId == 0) {
          setState(26);
        } else {
          setState(24);
        }

        posY = other.bounds[1];

        // posArg and targetId become vertical and horizontal speeds; targetId -3 gives velX
        // -768.
        velY = posArg << 8;
        velX = targetId << 8;

        break;
      case 18:
        tryHurtPlayer();

        setState(47);
        break;
      case 20:
      case 28:
        setState(47);

        if (tryHurtPlayer() && other.kind == 21) {
          counters[1]++;
        }

        Game.player.hitPoints = 3;
        break;
      case 21:
        // Fall damage is a tenth of the drop minus 8. For example, fallStartY 100 and posY 250
        // subtract 7.
        counters[1] -= (posY - fallStartY) / 10 - 8;

        if (counters[1] < 0) {
          counters[1] = 0;
        }

        Game.stateChanged = true;
        break;
      case 26:
        // Launches the actor in the other's facing direction with upward speed and gravity.
        facingLeft = other.facingLeft;

        velX = facingLeft ? 2048 : -2048;
        velY = -2048;
        accelY = 768;

        applyAlign(47, 32);
        break;
      case 29:
        facingLeft = !other.facingLeft;

        setState(13);

        velX = facingLeft ? 1536 : -1536;
        break;
      case 30:
        setState(targetId);
        // Keeps the direction and sets the speed to 896; a velX of 0 becomes -896.
        velX = velX > 0 ? 896 : -896;
        break;
      case 31:
        if (attributes > 1) {
          attributes = attributes | 8;
        }
        break;
      case 32: {
        if (attributes > 1) {
          attributes = attributes | 4;
        } else {
          // When attributes is 0 or 1, they are cleared if the other actor is within 75 units
          // horizontally. For example, 200 and 150 give 50, so they clear.
          int i = posX - other.posX;

          if (i > -75 && i < 75) {
            attributes = 0;
          }
        }
        break;
      }
      case 34:
        // Kind 21 nudges this actor one unit and spawns a kind-24 actor, passing the facing
        // flag as sprite id and the coordinates as state and layer.
        if (other.kind == 21) {
          posX += facingLeft ? 1 : -1;

          spawn(24, facingLeft ? 1 : 0, posX, posY);
        }

        accelY = 0;
        velY = 0;
        velX = 0;

        setState(9);

        Game.playSound(12);
        break;
      case 37:
        posX = targetId;
        posY = posArg;
        setState(155);
        break;
      default:
        break;
    }

    if (dirty) {
      updateBounds();
    }
  }

  /**
   * Any previous child is only unlinked, not destroyed.
   */
  private void spawnChild(int kind, int spriteId, int state, int layer) {
    if (child != null) {
      child = null;
    }

    spawn(kind, spriteId, state, layer);

    // Clearing spawned leaves the shared slot empty for the next spawn.
    child = spawned;
    spawned = null;
  }

  /**
   * The new actor copies this one's position and facing, starts at id -1 and view distance 0,
   * and gets its bounds right away so its boxes match the copied position.
   */
  public final void spawn(int kind, int spriteId, int state, int layer) {
    spawned = new Actor();

    spawned.id = -1;
    spawned.viewDistance = 0;
    spawned.kind = kind;

    spawned.sprite = Game.loadSprite(spriteId);
    spawned.setState(state);

    spawned.drawLayer = layer;
    spawned.posX = this.posX;
    spawned.posY = this.posY;

    spawned.facingLeft = this.facingLeft;

    spawned.updateBounds();
  }

  public final void releaseChild() {
    if (child != null) {
      child.clearRefs();
      child = null;
    }
  }

  /*
   * Runs the per-frame life of one game object: its fixed-point motion, its hit boxes and a state
   * machine picked by kind. update first moves the actor, then runs the behaviour for its kind,
   * then refreshes bounds when dirty and copies facingLeft into flags. Kinds 5, 7, 9, 18 and 19 run
   * inline; the other kinds go to their own methods. The behaviours share state through Game.player,
   * Game.inputLock, Game.cameraX and the static fields here, so one actor's update can move, lock or
   * hurt the player and change what other actors see later in the same frame. Velocities set during
   * behaviour code only take effect on the next call.
   */
  /**
   * Each instance is one object in the world; the static fields below are shared by every actor and
   * by Game.
   */

  /** Per-frame update: fixed-point (8-bit fraction) physics integration, then behaviour dispatch by kind. */
  public final void update() {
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
        updatePlayer();
        break;
      case 1:
        updateMovingCover();
        break;
      case 2:
        saveToSlot();
        break;
      case 3:
        updateMechanism();
        break;
      case 4:
        updateMachinery();
        break;
      case 5: {
        // Kind 5 reacts to player contact: state 4 either fires event 15 or gives an item,
        // state 8 gives an item only under extra conditions, and state 10 fires event 12
        // on every frame it stays in that state.
        switch (this.state) {
          case 4:
            if (overlaps(Game.player.bounds, this.bounds)) {
              if (this.repeatCount == -1) {
                // Only fires when the player is not in state 54 and counters[1] is
                // positive. The pickup is not removed, so the event can fire again
                // on each overlapping frame.
                if (Game.player.state != 54 && counters[1] > 0) {
                  Game.setMode(15);
                }
              } else {
                // Adding the item and removing the actor in the same frame means a
                // single touch collects it once.
                Game.addItem(Game.itemFor(this.repeatCount));
                Game.removeActor(this);
              }
            }
            break;
          case 8:
            if (overlaps(Game.player.bounds, this.bounds)) {
              // Collected only when onFloor is set, hunter exists, or the player is
              // in state 33 or 61. Otherwise overlapping does nothing.
              if ((onFloor || hunter != null || Game.player.state == 33 || Game.player.state == 61)) {
                // The player takes the pickup's facing, with bit 0 of flags set to
                // match at once instead of waiting for the player's own update.
                Game.player.facingLeft = this.facingLeft;
                if (this.facingLeft) {
                  Game.player.flags |= 1;
                } else {
                  Game.player.flags &= ~1;
                }
                Game.addItem(Game.itemFor(this.repeatCount));
                Game.removeActor(this);
              }
            }
            break;
          case 10:
            Game.setMode(12);
            break;
          default:
            break;
        }
        break;
      }
      case 6:
        updateHeavyEnemy();
        break;
      case 7: {
        // Kind 7 does nothing in state 11. In state 10 it hurts the player with
        // applyAction(4) on every frame they overlap, and in any state but 11 it removes
        // itself when its animation ends.
        if (state != 11) {
          if (this.state == 10) {
            // Bounds are refreshed before the overlap test because physics has just
            // moved the actor.
            this.updateBounds();
            if (overlaps(this.bounds, Game.player.bounds)) {
              Game.player.applyAction(4, 0, 0, this);
            }
          }
          if (this.isAtFrameEnd()) {
            Game.removeActor(this);
          }
        }
        break;
      }
      case 8:
        updateTriggerZone();
        break;
      case 9:
      case 18:
      case 19: {
        // Refreshes bounds once for kinds 9, 18 and 19, since all three read them for tile
        // and overlap checks.
        updateBounds();

        // Arrow cases keep the three kinds apart with no fall-through. A plain break
        // inside a state case leaves only the state switch and runs that kind's shared
        // checks; break dispatch skips them.
        switch (this.kind) {
          case 9 -> {
            Actor enemy = this;
            this.velX = 0;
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
                    shoulderRideTicks = 0;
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
                // an attack attempt succeeds. trySpotTarget on the player only runs
                // when inAlarmArea is false, and trySpotTarget on the second player only
                // runs when that player is in state 6 or 12, so both have
                // short-circuit side effects.
                if (enemy.state != 28 && (enemy.inAlarmArea || !enemy.trySpotTarget(Game.player))
                    && (Game.secondPlayer == null || Game.secondPlayer.state != 6 && Game.secondPlayer.state != 12 || !enemy.trySpotTarget(Game.secondPlayer))) {
                  break;
                }

                enemy.attributes = 1;
                break;
              }
              case 4, 26: {
                // Charge states: state 4 moves 4 units per frame and state 26
                // moves 2. Touching the player ends the charge in state 27 with
                // timer 3; otherwise pursuePlayer runs each frame.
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

                enemy.pursuePlayer();
                break;
              }
              case 6: {
                // While this enemy is in state 6 it is the shared activeNpc, and
                // pursuePlayer runs only once the animation ends, after timer
                // is zeroed.
                activeNpc = enemy;
                checkContact = true;
                throwState = true;
                if (enemy.isAtFrameEnd()) {
                  enemy.timer = 0;
                  enemy.pursuePlayer();
                }
                break;
              }
              case 8: {
                // Leaving a chase in state 85 or 86 for state 8 fires event 12 and
                // stops the linked motion flag. Because lastState is read, this
                // runs on every frame of state 8 that still follows such a state.
                if (enemy.lastState == 85 || enemy.lastState == 86) {
                  Game.setMode(12);
                  enemy.moving = false;
                }

                enemy.spawnEffect(20, enemy.facingLeft, enemy.posX, enemy.posY);
                if (alarmSet) {
                  alarmOn = false;
                  Game.setMode(13);
                  Game.alarmTimer = 0;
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
                // spawnPrompt(13, 57) runs. The first time, if Game flag 1 is set,
                // the flag is cleared and a successful runScript fires event 21.
                if (enemy.child == null && Math.abs(enemy.posX - Game.player.posX) < 60 && enemy.frame >= 3) {
                  if (Game.hasOneShotFlag(1)) {
                    Game.clearOneShotFlag(1);
                    if (Game.openDialog(0, 0, 50, -1)) {
                      Game.setMode(21);
                    }
                  }

                  enemy.spawnPrompt(13, 57);
                }

                // The launch needs an existing child, the player within 60 units,
                // not in state 65, 66 or 47, holding key 33024, and selectedWeapon 0.
                // The player is turned to face the enemy and pushed 5 units per
                // frame toward it.
                if (enemy.child != null && Math.abs(enemy.posX - Game.player.posX) < 60 && Game.player.state != 65 && Game.player.state != 66 && Game.player.state != 47 && Game.isKeyHeld(33024) && selectedWeapon == 0) {
                  if (!Game.player.isFacing(enemy)) {
                    Game.player.facingLeft = !Game.player.facingLeft;
                  }

                  Game.player.velX = Game.player.facingLeft ? -1280 : 1280;
                  enemy.releaseChild();
                  enemy.spawnPrompt(14, 45);
                  Game.player.setState(enemy.extra == 0 ? 134 : 135);
                  enemy.setState(enemy.extra == 0 ? 13 : 14);
                  break dispatch;
                }

                if (enemy.isAtFrameEnd()) {
                  enemy.spawnPrompt(15, 45);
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
                  if (leftWallTile == 20) {
                    Game.player.posX = enemy.posX += 10;
                  } else if (rightWallTile == 20) {
                    Game.player.posX = enemy.posX -= 10;
                  }

                  Game.cameraX = Game.player.posX - 64;
                }

                // On the last frame the enemy plays sound 7, clears hitPoints, goes
                // to state 23 and hands the player applyAction(6, 133, ...) at the
                // enemy's x, then both release their children.
                if (enemy.isAtFrameEnd()) {
                  Game.playSound(7);
                  enemy.releaseChild();
                  enemy.hitPoints = 0;
                  enemy.setState(23);
                  Game.player.applyAction(6, 133, enemy.posX, enemy);
                  Game.player.releaseChild();
                  break dispatch;
                }
                break;
              }
              case 19: {
                if (enemy.isAtFrameEnd()) {
                  // Recovery after being hit: pursuePlayer runs only when the
                  // hit animation ends.
                  enemy.pursuePlayer();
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
                enemy.pursuePlayer();
                // Cleared after pursuePlayer, so the player's attack cannot hit
                // an enemy in this state.
                throwState = false;
                break;
              }
              case 28: {
                // shoulderRideEnded breaks the hold: the enemy goes to state 6 and the
                // flag is consumed.
                if (shoulderRideEnded) {
                  enemy.setState(6);
                  checkNear = false;
                  shoulderRideEnded = false;
                  break;
                }

                checkNear = true;
                // While holding, input stays locked for 60 frames from this frame
                // on and the player is pinned to the enemy's top centre, with the
                // fixed values rewritten the same way as at the grab.
                Game.inputLock = 60;
                Game.player.velY = 0;
                Game.player.velX = 0;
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
                // With no partner to free, the enemy goes back to patrol state 3.
                if (enemy.partner == null) {
                  enemy.setState(3);
                  break;
                }

                // The chained assignment gives the enemy and its partner the same
                // 2-unit velocity. The partner is kept in state 23 until hasFloorBelow
                // returns false.
                enemy.partner.velX = enemy.velX = enemy.facingLeft ? -512 : 512;
                enemy.partner.setState(23);
                // Once the partner is free it is sent to state 10 with a 10-unit
                // downward speed, detached through setRiding(null), and the enemy
                // turns back into patrol state 3.
                if (!enemy.partner.hasFloorBelow()) {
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
                if (overlaps(Game.player.bounds, enemy.bounds) && Game.isKeyHeld(65568)) {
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
                enemy.alignToBar();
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
                enemy.alignToBar();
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
                  // (state 30) if hitPoints is 0 or less, otherwise returns to
                  // state 39.
                  if (enemy.hitPoints <= 0) {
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
                if (inContainer) {
                  // Example with the player at x 100: in phase 2, an enemy from
                  // 73 to 127 goes to state 12, and one from 128 to 164 facing
                  // left, or 36 to 72 facing right, goes to state 5. Phase 1
                  // only matches 112 to 142 while facing right.
                  if (Game.player.posX + 27 >= enemy.posX && Game.player.posX - 27 <= enemy.posX && containerPhase == 2) {
                    outcome = 1;
                    enemy.setState(12);
                  } else if (enemy.posX <= Game.player.posX + 64 && enemy.posX > Game.player.posX + 27 && containerPhase == 2 && enemy.facingLeft) {
                    outcome = 1;
                    enemy.setState(5);
                  } else if (enemy.posX >= Game.player.posX - 64 && enemy.posX < Game.player.posX - 27 && containerPhase == 2 && !enemy.facingLeft) {
                    outcome = 1;
                    enemy.setState(5);
                  } else if (Game.player.posX + 27 + 15 >= enemy.posX && Game.player.posX + 27 - 15 <= enemy.posX && containerPhase == 1 && !enemy.facingLeft) {
                    // Holding key 65568 in the phase-1 window sets nextContainerPhase 4,
                    // sends the enemy to state 17 and plays sound 7; otherwise
                    // a fresh effect is spawned and the actor in child is
                    // placed 27 units right of the player.
                    if (Game.isKeyHeld(65568)) {
                      nextContainerPhase = 4;
                      enemy.setState(17);
                      Game.playSound(7);
                    } else {
                      enemy.releaseChild();
                      enemy.spawnPrompt(17, 45);
                      enemy.child.posX = Game.player.posX + 27;
                    }

                    outcome = 0;
                  }
                } else if (!enemy.facingLeft && enemy.posX <= Game.player.posX && Game.player.posX - enemy.posX < 128 || enemy.facingLeft && enemy.posX >= Game.player.posX && enemy.posX - Game.player.posX < 128) {
                  Game.setMode(12);
                  enemy.moving = false;
                  Game.alarmTimer = 0;
                }

                // A phase-2 strike sets containerPhase 5 and skips the walk for this
                // frame.
                if (outcome == 1) {
                  containerPhase = 5;
                  break;
                }

                if (outcome == -1) {
                  enemy.releaseChild();
                }

                // Walks 2 units per frame by writing posX directly, which update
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

            // A carrier found by isCaughtByCrusher(4, 47), or code 2 in the cell below,
            // forces state 23 with hitPoints cleared, unless the enemy is already in 23
            // or was reset this frame.
            if ((enemy.isCaughtByCrusher(4, 47) || Game.tileAt(enemy.posX / 10, enemy.posY / 10 + 1) == 2) && enemy.state != 23 && !stateReset) {
              enemy.hitPoints = 0;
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
              if (Game.player.attackBounds[0] != Game.player.attackBounds[2] && overlaps(enemy.bounds, Game.player.attackBounds) && isPlayerStriking()) {
                Game.player.applyAction(17, 0, 0, enemy);
                if (enemy.state != 19) {
                  enemy.setState(19);
                }
              }
            }

            // Contact sets the player's hitPoints to 3 and skips the enemy's own attack,
            // the attributes reactions and the final ground alignment for this frame.
            if (checkNear && enemy.checkPlayerContact() || checkContact && enemy.takePlayerHit()) {
              Game.player.hitPoints = 3;
              break;
            }

            if (checkAttack) {
              // The enemy's attack only lands from states 12 and 16 with hitPause 0
              // and a non-empty attack box. The player gets applyAction(20) while in
              // state 47 or 24 and applyAction(4) otherwise, with counter2 as the
              // second argument.
              if ((enemy.state == 12 || enemy.state == 16) && enemy.hitPause == 0 && enemy.attackBounds[0] != enemy.attackBounds[2]
                  && overlaps(Game.player.bounds, enemy.attackBounds)) {
                if (enemy.state == 9 && enemy.hitPause == 0) {
                  enemy.setDelay(3);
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
              enemy.alignToBar();
            }
          }
          case 18 -> {
            // Guards default to attributes 1 every frame and always turn to face the
            // player, except in terminal state 11.
            Actor guard = this;
            this.attributes = 1;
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
                // when isInView returns true.
                if (guard.isInView()) {
                  guard.setState(4);
                }
              }
              case 3 -> {
                // Recoil: spawnEffect runs on every frame, and the guard is pushed
                // 1.5 units against its facing when the cells just above its feet
                // at both edges are below code 12, then returns to idle at the end
                // of the animation.
                guard.spawnEffect(20, guard.facingLeft, guard.posX, guard.posY);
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
              guard.alignToBar();
            }

            if (checkContact) {
              guard.takePlayerHit();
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
            Actor hopper = this;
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
                // if hitPoints is positive, otherwise to the final state 4.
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
                  if (hopper.hitPoints > 0) {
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
                // goes idle when hitPoints is positive, otherwise to the final state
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
                if (hopper.hitPoints > 0) {
                  hopper.setState(0);
                } else {
                  hopper.setState(4);
                }
              }
              default -> {
              }
            }

            // Contact marks the player's hitPoints and skips the carrier check and ground
            // alignment for this frame.
            if (checkContact && hopper.takePlayerHit()) {
              Game.player.hitPoints = 3;
              break;
            }

            // A carrier found by isCaughtByCrusher(4, 47) stops the hopper, clears
            // hitPoints and puts it straight into the resting state 5.
            if (hopper.isCaughtByCrusher(4, 47) && hopper.state != 5) {
              hopper.velY = 0;
              hopper.velX = 0;
              hopper.hitPoints = 0;
              hopper.setState(5);
            }

            hopper.alignToBar();
          }
          default -> {
          }
        }
        break;
      }
      case 10:
        updateHangingTarget();
        break;
      case 11:
        updateSwing();
        break;
      case 12:
        updateMarker();
        break;
      case 13:
        updateWeapon();
        break;
      case 15:
        updateInteraction();
        break;
      case 16:
        // Kind 16 has two behaviours: variant 0 runs updateGrabbingBoss and every other
        // variant runs updateDivingBoss.
        if (this.variant == 0) {
          updateGrabbingBoss();
          break;
        }
        updateDivingBoss();
        break;
      case 17:
        updateMovement();
        break;
      case 21:
        updateFinalBoss();
        break;
      case 22:
        updateCameraGate();
        break;
      case 24:
        updateHidingContainer();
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

  /**
   * Runs an actor that, when it touches the player while counters[1] is positive, holds the player
   * in a multi-step sequence. updateHidingContainer picks an animation state from the static containerPhase and
   * lets directional input drag the actor along with the player between airTimer and rangeMax. It
   * releases the player once, after scanNeighbors(true), neither leftWallTile nor rightWallTile equals
   * 20. The phase fields are static, so every Actor shares one sequence. The three helpers are plain
   * membership tests over player states or tile codes.
   */

  private void updateHidingContainer() {
    // inContainer guards re-entry: without it, an actor that still overlaps the player would
    // restart at phase 0 on every call.
    if (Actor.overlaps(Game.player.bounds, updateBounds()) && !inContainer && counters[1] > 0) {
      inContainer = true;
      moving = true;
      containerPhase = 0;
    }
    // moving stays true for the whole sequence, and phase 5 clears it and returns before any
    // input is read.
    if (inContainer && moving) {
      if (containerPhase == 0) {
        setState(1);
        Game.player.posX = this.posX;
        nextContainerPhase = 1;
        Game.refreshView();
      } else if (containerPhase == 1) {
        setState(7);
      } else if (containerPhase == 2) {
        setState(6);
      } else if (containerPhase == 3) {
        Game.player.posX = this.posX;
        Game.refreshView();
        setState(2);
        nextContainerPhase = 4;
      } else if (containerPhase == 4) {
        Game.player.posX = this.posX;
        Game.refreshView();
        setState(3);
        nextContainerPhase = 1;
      } else if (containerPhase == 5) {
        setState(2);
        Game.setMode(12);
        moving = false;
        return;
      }
      // nextContainerPhase holds the next phase. Phase 3 sets 4, which takes effect at once without
      // waiting for the animation, so 3 moves to 4 in one call, then 4 moves to 1 when its
      // animation ends.
      if (isAtFrameEnd() || nextContainerPhase == 4) {
        containerPhase = nextContainerPhase;
      }
      int previousX = this.posX;
      if (Game.isKeyHeld(4112) || Game.isKeyPressed(4112) || Game.isKeyHeld(8256) || Game.isKeyPressed(8256)) {
        // The probe sits 32 pixels (27 + 5) beyond the actor on the pressed side, divided
        // by 10 into tile units, one row above posY. Finding 20 there pins the player to
        // the actor and cancels the move.
        if ((Game.isKeyHeld(8256) || Game.isKeyPressed(8256)) && Game.tileAt((this.posX + 27 + 5) / 10, this.posY / 10 - 1) == 20 || ((Game.isKeyHeld(4112) || Game.isKeyPressed(4112)) && Game.tileAt((this.posX - 27 - 5) / 10, this.posY / 10 - 1) == 20)) {
          Game.player.posX = this.posX;
          containerPhase = 1;
          return;
        }
        // Otherwise the actor follows the player's position.
        this.posX = Game.player.posX;
        containerPhase = 2;
      }
      // airTimer and rangeMax bound the travel: stepping past either end undoes this call's
      // move and switches to phase 6.
      if ((this.posX < this.airTimer && (Game.isKeyHeld(4112) || Game.isKeyPressed(4112))) || (this.posX > this.rangeMax && (Game.isKeyHeld(8256) || Game.isKeyPressed(8256)))) {
        this.posX = previousX;
        containerPhase = 6;
      }
      if (containerPhase == 6) {
        if (Game.isKeyHeld(4112) || Game.isKeyPressed(4112)) {
          // Phase 6 puts the player 32 pixels outside the actor on the pushed side, so
          // an actor at 200 pushed left places the player at 168.
          Game.player.posX = (this.posX - 27) - 5;
        } else if (Game.isKeyHeld(8256) || Game.isKeyPressed(8256)) {
          Game.player.posX = this.posX + 27 + 5;
        }
        moveWithSurface(true);
        if (leftWallTile != 20 && rightWallTile != 20) {
          setState(0);
          containerPhase = 1;
          inContainer = false;
          moving = false;
          Game.player.setState(0);
          // The camera is placed 64 pixels left of the released player.
          Game.cameraX = Game.player.posX - 64;
          return;
        }
        containerPhase = 1;
        Game.player.posX = this.posX;
        return;
      }
    }
  }

  private static boolean isPlayerStriking() {
    // Any nonzero selectedWeapon rejects the match whatever the player's state is.
    if (selectedWeapon != 0) {
      return false;
    }
    switch (Game.player.state) {
      case 43:
      case 74:
      case 75:
      case 76:
      case 93:
      case 107:
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns true only for the listed codes; any other value, including negatives, gives false.
   */
  private static boolean isAerialState(int i) {
    switch (i) {
      case 18:
      case 19:
      case 21:
      case 22:
      case 24:
      case 25:
      case 26:
      case 27:
      case 39:
      case 40:
      case 47:
      case 131:
      case 132:
        return true;
      default:
        return false;
    }
  }

  private static boolean isGroundedState(int i) {
    switch (i) {
      case 0:
      case 1:
      case 4:
      case 10:
      case 14:
      case 15:
      case 16:
      case 17:
      case 28:
      case 87:
        return true;
      default:
        return false;
    }
  }

  /*
   * Runs one actor's per-tick behaviour as a state machine keyed on the integer state, reading input
   * through Game's key queries and level data through Game.tileAt, where a tile column is posX / 10.
   * updatePlayer() first handles the bypass modes, then dispatches on state inside nested labelled blocks.
   * Each case either finishes, falls into shared jump code, shared idle code or shared grounded
   * code, and then shared post-processing turns the per-tick capability flags into new states. Much
   * of the state is static and shared by every Actor: tile probes, wall tiles, the hook
   * target and the capability flags.
   */

  /**
   * Layout: break handled jumps to the post-processing; break jumpState runs the shared jump
   * code; break idleCheck runs the tile test for state 86 and then the grounded code; break
   * groundCheck runs only the grounded code; a plain break leaves the switch into the turning
   * code. Post-processing runs only while no hazard is detected, and otherwise the method ends
   * by entering state 54. Cases that return skip the post-processing entirely.
   */
  private void updatePlayer() {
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
    // While inContainer is set, any of these five presses uses up the tick with no change.
    if (inContainer) {
      if (Game.isKeyPressed(0x10020) || Game.isKeyPressed(0x4004) || Game.isKeyPressed(0x0002)
          || Game.isKeyPressed(0x0008) || Game.isKeyPressed(0x8100)) {
        return;
      }
    }
    if (hurtCooldown > 0) {
      hurtCooldown--;
    }
    // Checked before the attribute gate below, so the switch to 54 happens even while bit 16
    // would otherwise freeze the actor.
    if (counters[1] <= 1) {
      setState(54);
    }
    // Bit 16 freezes the actor unless it is already in state 54; bit 128 freezes it always.
    // Only the bounds are refreshed, and onFloor is cleared for the tick.
    if (((attributes & 16) != 0 && state != 54) || ((attributes & 128) != 0)) {
      onFloor = false;
      updateBounds();
      return;
    }
    // Caps falling speed at 2560 (ten units per step). cappedFallTicks therefore measures how many
    // ticks in a row the cap was hit.
    if (velY > 2560) {
      velY = 2560;
      cappedFallTicks++;
    } else {
      cappedFallTicks = 0;
    }
    // In water, any attributes value above 1, including values carrying flag bits, becomes 1.
    // Out of water, 0 and 1 are raised to 2. Later checks such as attributes < 2 in the hook
    // branch depend on this split.
    if (Game.nearbyEnemies > 0) {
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
    canClimb = false;
    canJump = false;
    dropOn = false;
    swimOn = false;
    canAct = false;
    canGrabLedge = false;
    canLetGo = false;
    canGrabWall = false;
    canCatchBar = false;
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
              // partner.rangeMax is not 1 or Game.doorCounter equals Game.doorDelay.
              // It then stands the actor at the partner's bottom centre, e.g.
              // partner bounds 40 and 60 give posX 100 >> 1 = 50. For rangeMax 1 it
              // also switches to snapView and restarts the counter. With no partner
              // it goes to 149; state 7 simply returns to 0.
              case 6:
              case 7:
                Game.setView(Game.normalView);
                if (isAtFrameEnd()) {
                  flags |= 0x40;
                  if (state == 6) {
                    if (partner != null) {
                      if (partner.rangeMax != 1 || Game.doorCounter == Game.doorDelay) {
                        facingLeft = (partner.airTimer & 1) != 0;
                        posX = partner.bounds[0] + partner.bounds[2] >> 1;
                        posY = partner.bounds[3];
                        updateBounds();
                        if (partner.rangeMax == 1) {
                          Game.setView(Game.snapView);
                          Game.doorCounter = 0;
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
              // Motion is dropPending. A jump-type press switches to 24 but the rest of
              // this case still runs this tick. Holding 0x17074 ends through
              // updateGround. At frame end the actor returns to 87 or 0 depending on
              // headTile > 12. Ammo 14/15 facing right, or 16/17 facing left,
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
                  setState(headTile > 12 ? 87 : 0);
                  break handled;
                }
                if ((!facingLeft && (floorTile == 14 || floorTile == 15)) || (facingLeft && (floorTile == 17 || floorTile == 16))) {
                  startSlide();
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
                if (frame == 1 && frameTick == 0) {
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
                if (!onFloor && hunter == null) {
                  startFall(0);
                }
                // Once the wall tile on the side it faces away from reaches 19, horizontal
                // motion stops.
                if ((facingLeft ? rightWallTile : leftWallTile) >= 19) {
                  velX = 0;
                }
                if (isAtFrameEnd()) {
                  child = null;
                  updateGround();
                }
                break handled;
              // While moving, with the wall tile on the facing side at 19 or
              // more, the cell on the facing side picks states 163, 164 or 165;
              // these later lift the actor by 10, 20 or 30 units. Otherwise, after
              // three ticks here and if isTallWallAhead() allows, the actor either takes
              // a ladder or enters 37 rising at -1536. With nothing chosen it falls
              // to the idle code.
              case 15:
                moveTicks++;
                if (velX != 0) {
                  int cell = facingLeft ? leftWallRows : rightWallRows;
                  if ((facingLeft ? leftWallTile : rightWallTile) >= 19) {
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
                    if (moveTicks > 2 && isTallWallAhead()) {
                      if (tryGrabLedge()) {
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
              // Same step-up logic as 15, but it first requires onFloor or a hunter.
              // Unless Game.pendingEvent is 1 or 7, holding the facing direction
              // keeps velX at 1664, a landing side ends through updateGround, and
              // anything else slows into 17. With event 1 or 7 pending, the actor
              // waits for Game.eventReady, enters 18 and consumes the event by
              // setting it to -1.
              case 16:
                if (!onFloor && hunter == null) {
                  canJump = false;
                  startFall(0);
                  break handled;
                }
                moveTicks++;
                if (velX != 0) {
                  int cell = facingLeft ? leftWallRows : rightWallRows;
                  if ((facingLeft ? leftWallTile : rightWallTile) >= 19) {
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
                    if (moveTicks > 2 && isTallWallAhead()) {
                      if (tryGrabLedge()) {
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
                if (!onFloor && hunter == null) {
                  canJump = false;
                  startFall(0);
                  break handled;
                }
                moveTicks = 0;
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
              // These states get canGrabWall and then run the shared jump code, so only
              // they can reach the wall-grab branch there.
              case 18:
              case 21:
              case 22:
              case 24:
              case 25:
              case 40:
                canGrabWall = true;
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
                canGrabWall = true;
                canClimb = true;
                canGrabLedge = true;
                canCatchBar = true;
                if ((capFlags & 2) != 0) {
                  canAct = true;
                }
                // Landing is chosen when floorTile or belowFloorTile is 12 or more, or when
                // either floorTile or belowFloorTile is 3 or floorTile is 7. Those last cases
                // pass true to placeOnGround.
                if (lastState != 144 && floorTile >= 12 && aboveFloorTile >= 12 && aboveFloorTile != 23 || floorTile >= 12
                    || belowFloorTile >= 12 || floorTile == 7 || floorTile == 3 || belowFloorTile == 3) {
                  placeOnGround(floorTile == 7 || floorTile == 3 || belowFloorTile == 3);
                } else {
                  accelY = 768;
                  if (canBrace()) {
                    applyAlign(33, 32);
                    velX = 1;
                    moveWithSurface(true);
                    velX = 0;
                    velY = 768;
                    accelY = 0;
                  } else if (isLandingSide() && isTallWallAhead()) {
                    // The grab needs anchorX armed by the crouch-key block in
                    // post-processing, pushedDown clear, a previous state
                    // other than 144, and the facing-side wall tile exactly
                    // 20. posX snaps inside the tile column: facing left with
                    // bounds[0] 47 gives 41, facing right with bounds[2] 53
                    // gives 59. A helper actor is spawned and the state
                    // becomes 148.
                    if (canGrabWall
                        && lastState != 144
                        && anchorX != 0
                        && !pushedDown
                        && (!facingLeft ? rightWallTile == 20 : leftWallTile == 20)) {
                      anchorX = 0;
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
                if (dropPending) {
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
              // These run the jump code without canGrabWall, so the wall-grab branch
              // there never fires for them.
              case 26:
              case 27:
              case 131:
              case 132:
                break jumpState;
              // Remains here only while floorTile is 12 to 17 or 24 to 27; any other
              // value drops into 47.
              case 29:
                canJump = true;
                if (floorTile != 13 && floorTile != 12 && floorTile != 24 && floorTile != 25 && floorTile != 26 && floorTile != 27
                    && floorTile != 14 && floorTile != 15 && floorTile != 16 && floorTile != 17) {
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
                if (!canBrace()) {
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
              // it calls probeSurface() and re-tests headTile, which may still
              // send it to 87. Frame end also clears dropPending.
              case 34:
              case 36:
              case 177:
                if (!onFloor && hunter == null) {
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
                    if (headTile > 12) {
                      setState(87);
                    }
                  }
                  if (dropPending) {
                    dropPending = false;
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
                canClimb = true;
                accelY = 256;
                if ((facingLeft ? Game.isKeyHeld(0x1010) : Game.isKeyHeld(0x2040)) && velY < 0) {
                  canGrabLedge = true;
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
                    if (success && tryGrabLedge()) {
                      accelY = 0;
                      velY = 0;
                      velX = 0;
                    }
                  }
                  break handled;
                }
                canGrabLedge = false;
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
                if ((facingLeft ? leftWallTile : rightWallTile) != 20) {
                  startFall(0);
                }
                if (floorTile >= 19) {
                  updateGround();
                }
                break handled;
              // Only valid on tile 5; elsewhere the actor drops to its bottom edge
              // in 47. posY is pinned to the middle of the row, e.g. bounds[1] 47
              // gives 45. Action presses go to 45 (selectedWeapon 1) or 43. Holding the
              // facing direction keeps moving at 768, turning flips facing, and
              // frame end rests in 42.
              case 41:
                if (headTile != 5) {
                  posY = bounds[3];
                  setState(47);
                  break handled;
                }
                posY = (bounds[1] / 10) * 10 + 5;
                velX = 0;
                if (selectedWeapon == 1 && Game.isKeyPressed(0x10020)) {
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
              // selectedWeapon 1 forces 45; otherwise trySelectWeapon(0) runs every tick and
              // the state is held at 42. A partner of kind 17 in state 28 uses a
              // branch without the tile-5 requirement, where up or a toward press
              // leads to 25 and 0x8100 drops to 47.
              case 42:
              case 45:
                if (selectedWeapon == 1) {
                  setState(45);
                } else {
                  trySelectWeapon(0);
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
                if (headTile != 5) {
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
              // sound 8 and sets Game.stateChanged. velX is quartered each tick, e.g.
              // 1024 becomes 256. At frame end the screen changes to 12. The return
              // skips all post-processing.
              case 54:
                if (frame == 1 && frameTick == 0) {
                  counters[1] = 0;
                  child = null;
                  Game.playSound(8);
                  Game.stateChanged = true;
                }
                velX >>= 2;
                velY = 0;
                accelY = 0;
                if (isAtFrameEnd()) {
                  Game.setMode(12);
                  Game.alarmTimer = 0;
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
              // is held. canLetGo lets 0x8100 drop it in post-processing.
              case 65:
                if (lastState != 68 || Game.isKeyHeld(0x4004) || (facingLeft && Game.isKeyHeld(0x1012))
                    || (!facingLeft && Game.isKeyHeld(0x2048))) {
                  setState(67);
                }
                canLetGo = true;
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
              // depending on headTile > 12.
              case 67:
                if (isAtFrameEnd()) {
                  posX += (facingLeft ? -5 : 5);
                  applyAlign(headTile > 12 ? 87 : 0, 9);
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
              // Guarding is disabled. queuedState decides the state that follows the
              // animation, and in dry areas it is always 0; a -1 value means
              // updateGround chooses.
              case 74:
              case 75:
              case 76:
                canAct = false;
                queueComboStep();
                if (Game.nearbyEnemies == 0) {
                  queuedState = 0;
                }
                if (isAtFrameEnd()) {
                  if (queuedState != -1) {
                    setState(queuedState);
                    queuedState = -1;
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
              // jumpStraightUp with 0x4004, enters 24 on any of these three, and falls on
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
                      jumpStraightUp = true;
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
              // unless headTile is 20 (then 0), aligns into 40, sets the partner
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
                  velY = (headTile == 20 ? 0 : -2176);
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
              // Waits until Game.projectile carries flag 0x80. The actor then settles
              // through updateGround, either via trySelectWeapon(0) when selectedWeapon is 1
              // and gunAmmo is used up, or via state 0 with input cleared.
              case 114:
                if ((Game.projectile.flags & 0x80) != 0) {
                  if (selectedWeapon == 1 && gunAmmo <= 0) {
                    trySelectWeapon(0);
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
              // Timeline over shoulderRideTicks. While it is at or below 22 (other than
              // exactly 22), an effect is emitted at each animation end. At 22 the
              // child is released. Past 30 the lock and child are released,
              // shoulderRideEnded and frozen are set, and the actor falls. It also shifts
              // 10 units to whichever side has no tile 20 two and three columns out
              // on the row above, trying left first.
              case 117:
                if (++shoulderRideTicks > 30) {
                  carrying = false;
                  releaseChild();
                  shoulderRideEnded = true;
                  shoulderRideTicks = 0;
                  dropPending = true;
                  startFall(0);
                  if (Game.tileAt(posX / 10 - 2, posY / 10 - 1) != 20 && Game.tileAt(posX / 10 - 3, posY / 10 - 1) != 20) {
                    posX -= 10;
                    facingLeft = false;
                  } else if (Game.tileAt(posX / 10 + 2, posY / 10 - 1) != 20
                      && Game.tileAt(posX / 10 + 3, posY / 10 - 1) != 20) {
                    posX += 10;
                    facingLeft = true;
                  }
                } else if (shoulderRideTicks == 22) {
                  releaseChild();
                } else if (shoulderRideTicks <= 22 && isAtFrameEnd()) {
                  spawnChildAt(8, posX, bounds[1] - 20);
                }
                velY = 0;
                velX = 0;
                if (isAtFrameEnd()) {
                  flags |= 0x40;
                }
                break handled;
              // At frame end the lock is cleared. With jumpAfterTakedown set the actor enters
              // 25 once; otherwise it falls.
              case 118:
                velY = 0;
                if (isAtFrameEnd()) {
                  carrying = false;
                  Game.clearInput();
                  if (jumpAfterTakedown) {
                    setState(25);
                    jumpAfterTakedown = false;
                  } else {
                    startFall(0);
                  }
                }
                break handled;
              // Like 95 without a partner: at frame end it turns and pushes off at
              // 1664. If headTile is 20 the vertical speed is 0, so it falls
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
                  velY = (headTile == 20 ? 0 : -2176);
                  if (velY == 0) {
                    startFall(0);
                  } else {
                    applyAlign(40, 36);
                  }
                }
                break handled;
              // 124 adds gravity and then shares the hook code. Without a carried
              // target all of them abort into a fall, reset selectedWeapon and return,
              // skipping post-processing; only 156 without a partner (held by a
              // kind-16 boss) has no target and stays.
              case 124:
                accelY = 768;
                // falls through
              case 122:
              case 123:
              case 156:
                if (target == null && (state != 156 || partner != null)) {
                  velX = 0;
                  startFall(0);
                  selectedWeapon = 0;
                  return;
                }
                // State 156 without a partner just waits, stopping vertical motion
                // while floorTile is 20.
                if (state == 156 && partner == null) {
                  if (floorTile == 20) {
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
                swingOnHook();
                break handled;
              // On entry the velocity points at the partner's position extrapolated
              // nine steps ahead, reached over eight steps. For example fixedX 2560,
              // partner.fixedX 5120, partner.velX 256 gives (5120 + 2304 - 2560) / 8
              // = 608. At frame end the actor leaps off in 131 at 2304 and -2560.
              case 130:
                if (frame == 1 && frameTick == 0) {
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
              // Frozen. At frame end the partner's drawLayer is set one below this
              // actor's, and the state moves to 144.
              case 143:
                velY = 0;
                velX = 0;
                if (isAtFrameEnd()) {
                  if (partner != null) {
                    partner.drawLayer = drawLayer - 1;
                  }
                  setState(144);
                }
                break handled;
              // drawLayer is forced to 99 every tick; 0x8100 leads to 150, which ends
              // in 0.
              case 149:
                drawLayer = 99;
                if (Game.isKeyHeld(0x8100)) {
                  setState(150);
                }
                break handled;
              case 150:
                if (isAtFrameEnd()) {
                  setState(0);
                }
                break handled;
              // Standing again (onFloor) settles through updateGround. Otherwise,
              // while timer counts down (18 ticks after 152 sets it) and floorTile stays
              // 3: the direction keys move into 152, and up or toward presses launch
              // through 20. Once the timer is exhausted, or floorTile changes, the actor
              // falls and drops 11 units.
              case 151:
                if (onFloor) {
                  updateGround();
                  break handled;
                }
                if (timer-- > 0 && floorTile == 3) {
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
              // Moves at 1280. Leftward motion stops when leftWallTile is 12 or more
              // and rightward motion when rightWallTile is; the post-processing still
              // acts on these states. Leaving floorTile 3 starts a fall. At frame end,
              // with no jump press, it rests in 151 with timer 18.
              case 152:
                velX = (facingLeft ? -1280 : 1280);
                if (leftWallTile >= 12 && velX < 0) {
                  velX = 0;
                }
                if (rightWallTile >= 12 && velX > 0) {
                  velX = 0;
                }
                if (onFloor) {
                  updateGround();
                  break handled;
                }
                if (floorTile != 3) {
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
                if (facingLeft && Game.tileAt(posX / 10 - 1, posY / 10 + 1) != 7
                    || !facingLeft && Game.tileAt(posX / 10 + 1, posY / 10 + 1) != 7) {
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
                      && (facingLeft && Game.tileAt(posX / 10 - 1, posY / 10 + 1) != 7
                      || !facingLeft && Game.tileAt(posX / 10 + 1, posY / 10 + 1) != 7)) {
                    velX = 0;
                    setState(209);
                  }
                }
                break handled;
              // Moves toward flyDestination. Within 8 units on both axes it snaps
              // there, falls in 47 at 512, clears the target and releases target.
              // Within 8 on x alone it snaps x, stops horizontally and skips the y
              // test this tick; within 8 on y it snaps y.
              case 230: {
                if (target == null) {
                  velX = 0;
                  startFall(0);
                  selectedWeapon = 0;
                  return;
                }
                int targetX = flyDestination[0];
                int targetY = flyDestination[1];
                if (Math.abs(posX - targetX) <= 8 && Math.abs(posY - targetY) <= 8) {
                  posX = targetX;
                  posY = targetY;
                  velX = 0;
                  velY = 512;
                  setState(47);
                  flyDestination[0] = 0;
                  flyDestination[1] = 0;
                  if (target != null && target.child != null) {
                    target.releaseChild();
                  }
                  target = null;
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
              if (onFloor) {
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
          if (inContainer) {
            setState(0);
            break handled;
          }
          canClimb = true;
          canGrabLedge = true;
          canCatchBar = true;
          if (selectedWeapon == 2) {
            canAct = true;
          }
          accelY = 768;
          // State 22 is skipped because state 71 has set its speeds. Horizontal speed:
          // 27 moves back at 576, 18 at 2432, 40 at 1664, 26 at 0, others at 1152.
          // Vertical: 132 at -2944, 40 at -2176, 18 at -3584, others at -2560.
          if (frame == 1 && frameTick == 0 && state != 22) {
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
            // (1536/-2944) and detaches the partner. An armed jumpStraightUp makes it vertical
            // at -3328.
            if (partner != null && state == 24 && partner.kind == 4 && partner.state == 114) {
              velX = (facingLeft ? -1536 : 1536);
              velY = -2944;
              partner = null;
              if (jumpStraightUp) {
                velX = 0;
                velY = -3328;
                jumpStraightUp = false;
              }
            }
          }
          // Same wall grab as in the falling states, reachable only where canGrabWall was
          // set. Without a grab, these four states keep 512 of horizontal speed; a zero
          // velX becomes -512.
          if (isLandingSide()) {
            if (canGrabWall
                && lastState != 144
                && anchorX != 0
                && !pushedDown
                && (!facingLeft ? rightWallTile == 20 : leftWallTile == 20)) {
              anchorX = 0;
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
          if (headTile >= 20 && velY < 0) {
            startFall(0);
          }
          if (state == 131) {
            Game.clearInput();
          }
          if (state == 131) {
            canGrabLedge = false;
          }
          // While descending, floorTile or belowFloorTile of 12 or more lands the actor.
          if (velY > 0 && ((floorTile >= 12 && aboveFloorTile >= 12 && aboveFloorTile != 23) || floorTile >= 12 || belowFloorTile >= 12)) {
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
      if (state == 87 && inContainer) {
        setState(0);
      }
      if (state == 87) {
        velX = 0;
      }
      // Holding 0x8100 tries a door first. If that fails and updateGround also fails, the
      // child is dropped, jumping is disabled and the actor falls unless the game is over.
      if (Game.isKeyHeld(0x8100) && tryReachLedge()) {
        child = null;
      } else if (!updateGround()) {
        child = null;
        canJump = false;
        if (!inContainer) {
          startFall(0);
        }
      }
    }
    // A child in state 20 is dropped except while in states 117 or 12.
    if (state != 117 && state != 12 && child != null && child.state == 20) {
      child = null;
    }
    // Post-processing runs while floorTile and headTile differ from 2 and touchesHazard() is
    // false, or always in 134/135; otherwise control reaches the final lines.
    if (floorTile != 2 && headTile != 2 && !touchesHazard() || state == 134 || state == 135) {
      // Tile 6 under the centre or as floorTile spawns kind 18 at this actor every tick.
      if (headTile == 6 || floorTile == 6) {
        applyAction(18, 0, 0, this);
      }
      // Bit 8 suppresses guarding for one tick and is consumed; a zero value becomes 1.
      if ((attributes & 8) != 0) {
        canAct = false;
        attributes &= ~8;
      } else if (attributes == 0) {
        attributes = 1;
      }
      // Bit 4 skips the whole action block for one tick and is consumed.
      if ((attributes & 4) != 0) {
        attributes &= ~4;
      } else if (canAct) {
        // With capFlags bit 2, a carried target that finished its animation is released.
        // Then, in water, trySelectWeapon(0) runs; out of water the hook fires from the actor's
        // centre.
        if ((capFlags & 2) != 0) {
          if (target != null && target.isAtFrameEnd()) {
            target.releaseChild();
            target = null;
          }
          if (attributes < 2) {
            trySelectWeapon(0);
          } else {
            // Each sum is shifted left 7, which equals the midpoint shifted left 8:
            // bounds 40 and 60 give 12800, i.e. 50 in fixed units.
            pickTarget(bounds[0] + bounds[2] << 7, bounds[1] + bounds[3] << 7);
            if (target != null) {
              if (target.child == null) {
                // The carried target gets a kind-13 child once, which is kept at
                // its bounds centre every tick. The hook is released when the
                // target lies on the facing side and its wall value on that side
                // is negative.
                target.spawnChild(13, 12, 8, target.drawLayer + 1);
                target.child.facingLeft = false;
              }
              target.child.posX = (target.bounds[0] + target.bounds[2]) / 2;
              target.child.posY = (target.bounds[1] + target.bounds[3]) / 2;
              if (target.posX < posX && target.anchorX < 0 && facingLeft
                  || target.posX > posX && target.linkId < 0 && !facingLeft) {
                target.releaseChild();
                target = null;
              }
            }
          }
        }
        // Key 1, or 0x10020 while standing, triggers actions on Game.player, except when
        // riding a kind-8 partner in state 3.
        if ((Game.isKeyPressed(1) || Game.isKeyPressed(0x10020) && onFloor)
            && (partner == null || partner.kind != 8 || partner.state != 3)) {
          if (Game.isKeyPressed(1)) {
            Game.player.trySelectWeapon(2);
          }
          // FIRE keeps the gun while it is selected (without ammo trySelectWeapon(1) falls back to 0).
          if (Game.isKeyPressed(0x10020)) {
            Game.player.trySelectWeapon(selectedWeapon == 1 ? 1 : 0);
          }
          // selectedWeapon 0 freezes the actor and enters 93 from 87, 34 or 93, and enters
          // 74 otherwise.
          if (selectedWeapon == 0 && Game.isKeyPressed(0x10020)) {
            velX = 0;
            velY = 0;
            accelY = 0;
            setState(state != 87 && state != 34 && state != 93 ? 74 : 93);
          } else if (selectedWeapon != 8 && (selectedWeapon != 1 || gunAmmo <= 0) || state == 115 || !Game.isKeyPressed(0x10020)) {
            // selectedWeapon 2 with key 1: an attached hook starts the pull (122 standing,
            // 124 airborne); otherwise the hook is released and the actor falls with
            // selectedWeapon reset. player is set to 8 in both cases.
            if (selectedWeapon == 2 && Game.isKeyPressed(1)) {
              if (target != null) {
                if (target.isInView()) {
                  if (onFloor) {
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                    setState(122);
                  } else {
                    setState(124);
                  }
                } else {
                  target.releaseChild();
                  target = null;
                  velX = 0;
                  startFall(0);
                  selectedWeapon = 0;
                }
              }
              holdMeter = 8;
            }
          } else {
            // Reached for selectedWeapon 8, or 1 with gunAmmo above 0, outside state 115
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
      if (headTile == 7 || headTile == 9) {
        canJump = false;
      }
      if (canJump) {
        // The jump key starts 26 near a kind-16 NPC when standing or hunted. Otherwise the
        // tile above the head centre must be 12 or less and a jump-type key pressed. The
        // launch is 4 in water, 18 from 16/17, 23 from 87/34/36, and for other states 24
        // when airborne or 23 when standing. Input is cleared either way.
        if (Game.isKeyPressed(0x400E)) {
          if (activeNpc != null && activeNpc.kind == 16 && Game.isKeyPressed(0x4004) && (onFloor || hunter != null)) {
            setState(26);
            velY = 0;
          } else if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 10, bounds[1] / 10 - 1) <= 12
              && (Game.isKeyPressed(0x4004) || facingLeft && Game.isKeyPressed(0x0002)
              || !facingLeft && Game.isKeyPressed(0x0008))) {
            velY = 0;
            if (Game.nearbyEnemies > 0) {
              setState(4);
            } else if (state != 16 && state != 17) {
              if (state != 87 && state != 36 && state != 34) {
                if (!onFloor && hunter == null) {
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
        } else if ((facingLeft && Game.isKeyTapped(0x2040) || !facingLeft && Game.isKeyTapped(0x1010)) && Game.nearbyEnemies > 0) {
          // In water, tapping the direction opposite to facing starts 27 from rest.
          setState(27);
          velX = 0;
          velY = 0;
        }
      }
      // Pressing 0x8100 on floorTile 7 while in 87 or 86 enters 193.
      if (floorTile == 7 && (state == 87 || state == 86) && Game.isKeyPressed(0x8100)) {
        setState(193);
      }
      // Ammo 10 forces 57 with align 137. A ladder or edge grab is tried when the tile-9
      // condition fails, i.e. unless centre or left is 9 and bottom is 9. When that
      // condition holds, up or state 47 enters 57 with align 40.
      if (canClimb) {
        if (floorTile == 10) {
          applyAlign(57, 137);
          velX = 0;
          velY = 0;
          accelY = 0;
        } else if (headTile != 9 && belowHeadTile != 9 || aboveFloorTile != 9) {
          if (canGrabLedge && (tryGrabLedge() || tryEdgeGrab())) {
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
      // canLetGo is set only by state 65; there 0x8100 drops at 1280 and releases a kind-12
      // child.
      if (canLetGo && Game.isKeyPressed(0x8100)) {
        startFall(1280);
        if (child != null && child.kind == 12) {
          releaseChild();
        }
      }
      // In crouch-capable states, up or toward-facing keys arm anchorX, which the grab
      // branches consume when a side is touched.
      if (canGrabWall && (Game.isKeyHeld(0x4004) || Game.isKeyPressed(0x4004)
          || facingLeft && (Game.isKeyHeld(0x2048) || Game.isKeyPressed(0x2048))
          || !facingLeft && (Game.isKeyHeld(0x1012) || Game.isKeyPressed(0x1012)))) {
        anchorX = 1;
        Game.clearInput();
      }
      // Rolling onto tile 5 enters 42, freezes motion and pins posY to the row middle as
      // states 41/42 require.
      if (canCatchBar && headTile == 5) {
        setState(42);
        accelY = 0;
        accelX = 0;
        velY = 0;
        velX = 0;
        posY = (bounds[1] / 10) * 10 + 5;
      }
      // Ammo 12, 13 or 24 to 27 always resets motion. Ammo 14 to 17 resets only with 0x8100
      // pressed. States 29, 23 and 24 are exempt.
      if ((floorTile == 13 || floorTile == 12 || floorTile == 24 || floorTile == 25 || floorTile == 26 || floorTile == 27
          || floorTile >= 14 && floorTile <= 17 && Game.isKeyPressed(0x8100)) && state != 29 && state != 23 && state != 24) {
        startSlide();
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

  /*
   * Moves and animates a player-controlled actor through numbered states, mostly by polling key
   * masks from Game. Ground input starts in updateGround, which tests keys in priority order and
   * either commits to a movement state or falls through to walkForward or updateIdle; canClimb, canJump
   * and canAct are set true there and cleared by whichever path fails. Other paths handle sliding,
   * the swing in swingOnHook, aiming a shot along a stepped ray, panning the camera toward a target,
   * landing, and walking along a sloped partner actor. Many static fields are shared by every
   * instance, as one set of input, camera and target state. Positions use 8 fraction bits:
   * fixedX/fixedY and velocities shifted right by 8 give whole units, and the tile grid is 10 units
   * per cell.
   */

  /**
   * Facing comes from membership of floorTile in a fixed set of values. velY is larger when floorTile is
   * 13 or below, so 13 gives a left-facing slide at the steeper speed of 768.
   */
  private void startSlide() {
    facingLeft = floorTile == 26 || floorTile == 27 || floorTile == 13 || floorTile == 16 || floorTile == 17;
    setState(29);
    child = null;
    // 1536 fixed-point is 6 whole units per step.
    velX = facingLeft ? -1536 : 1536;
    if (floorTile <= 13) {
      velY = 768;
    } else {
      velY = 384;
    }
    accelY = 0;
  }

  // moves the camera towards the target, then back to the actor
  private void pullToHook() {
    // The attack-box centre in fixed point: (left + right) << 7 equals the midpoint << 8. For
    // example, 100 and 120 give 220 << 7 = 28160, which is 110 << 8.
    int x = attackBounds[0] + attackBounds[2] << 7;
    int y = attackBounds[1] + attackBounds[3] << 7;
    if (hookX == 0 && hookY == 0) {
      dir = 0;
      hookX = x;
      hookY = y;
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
      int distX = refX - hookX;
      int distY = refY - hookY;
      int dist = Game.distance(distX, distY);
      if (dist == 0) {
        hookX = refX;
        hookY = refY;
      } else {
        // Scaling the difference by 17920 / dist gives a step of length 70 units. For
        // example, a pure 140-unit x difference moves the camera exactly halfway.
        hookX += 17920 * (refX - hookX) / dist;
        hookY += 17920 * (refY - hookY) / dist;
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
          hookX = 0;
          hookY = 0;
          if (posX > target.posX && target.anchorX >= 0 && Game.player.isFacing(target)) {
            r3 = Game.findActor(target.anchorX).posX;
            r4 = Game.findActor(target.anchorX).posY;
            // Each axis gets a fixed speed of 2048 toward the destination, so the path
            // is diagonal rather than aimed.
            velX = posX < r3 ? 2048 : -2048;
            velY = posY < r4 ? 2048 : -2048;
          } else if (posX <= target.posX && target.linkId >= 0 && Game.player.isFacing(target)) {
            r3 = Game.findActor(target.linkId).posX;
            r4 = Game.findActor(target.linkId).posY;
            velX = posX < r3 ? 2048 : -2048;
            velY = posY < r4 ? 2048 : -2048;
          }

          // Either coordinate being zero or negative is treated as no destination, and
          // the actor drops to state 0.
          if (r3 > 0 && r4 > 0) {
            flyDestination[0] = r3;
            flyDestination[1] = r4;
            setState(230);
            return;
          }
          setState(0);
          return;
        } else if (target.kind == 17 && (partner == null || partner.state != 7)) {
          // The outcome depends on isHoldMeterFull(65568) and state 124. In one case
          // the target is released (player 0 or less) or ridden with a spawned child
          // (player above 0). In the other case it is ridden and the pan ends at once.
          if (!isHoldMeterFull(65568) && state != 124) {
            if (holdMeter <= 0) {
              setState(157);
              target.setState(5);
              child = null;
              target = null;
              hookY = 0;
              hookX = 0;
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
            hookY = 0;
            hookX = 0;
          }
          return;
        } else if (target.kind == 9) {
          if (!isHoldMeterFull(65568) && state != 124) {
            if (holdMeter <= 0) {
              setState(157);
              target.setState(2);
              child = null;
              target = null;
              hookY = 0;
              hookX = 0;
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
            hookY = 0;
            hookX = 0;
          }
          return;
        }


      }
    } else {
      // Return phase: the camera steps 70 units per call back toward the actor's attack
      // centre. Once within 70 units it is cleared and normal ground handling resumes
      // through updateGround.
      int distX = hookX - x;
      int distY = hookY - y;
      int dist = Game.distance(distX, distY);
      if (dist == 0) {
        hookX = x;
        hookY = y;
      } else {
        hookX -= 17920 * (hookX - x) / dist;
        hookY -= 17920 * (hookY - y) / dist;
      }
      if (dist < 17920) {
        hookX = 0;
        hookY = 0;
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
  private void swingOnHook() {
    if (angularVel != 0 || angle != 0) {
      // Angle integrates velocity, and velocity is pulled back by sin(angle), so the swing
      // oscillates around zero.
      angle += angularVel << 1;
      angularVel -= Game.sin(angle >> 8) << 1;
      int dir2 = dir;
      dir = angle > 0 ? 1 : -1;
      if (dir2 != dir) {
        // Each time the angle changes sign, an eighth of the velocity is removed, which
        // damps the swing.
        angularVel -= angularVel >> 3;
      }
      Game.player.facingLeft = angularVel < 0;
    }
    if (Game.isKeyRepeated(4112)) {
      facingLeft = true;
    } else if (Game.isKeyRepeated(8256)) {
      facingLeft = false;
    } else if (Game.isKeyHeld(2)) {
      facingLeft = true;
      setState(47);
      velX = facingLeft ? -1152 : 1152;
      velY = -1280;
      hookX = 0;
      hookY = 0;
      target = null;
      return;
    } else if (Game.isKeyHeld(8)) {
      facingLeft = false;
      setState(47);
      velX = facingLeft ? -1152 : 1152;
      velY = -1280;
      hookX = 0;
      hookY = 0;
      target = null;
      return;
    } else if (Game.isKeyHeld(8256)) {
      // An impulse is only added when the swing is not already moving against it. The angle
      // first jumps to -1280 (or advances by 512), then velocity gains (20480 + angle) / 80.
      // For example, an angle of -1280 gives 19200 / 80 = 240.
      if (!(angle > 0 || angularVel < 0)) {
        if (angle <= 0 && angle > -1280) {
          angle = -1280;
        } else {
          angle += 512;
        }
        angularVel += (20480 + angle) / 80;
      }
      setState(126);
    } else if (Game.isKeyHeld(4112)) {
      // Mirror of the impulse above. At an angle of 1280, velocity loses (20480 - 1280) / 80
      // = 240.
      if (!(angle < 0 || angularVel > 0)) {
        if (angle >= 0 && angle < 1280) {
          angle = 1280;
        } else {
          angle -= 512;
        }
        angularVel -= (20480 - angle) / 80;
      }
      setState(126);
    } else if (Game.isKeyHeld(16388)) {
      if (segment > 8) {
        segment--;
      }
    } else if (Game.isKeyHeld(33024)) {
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

    Actor player = Game.player;
    // Offset is length times sin and cos of the angle, shifted right by 8. With segment 10 the
    // length is 12800 (50 units). abs keeps the hero on the positive-y side of the pivot at
    // every angle.
    int dist = segment * 1280;
    int angle2 = angle >> 8;
    int distX = dist * Game.sin(angle2) >> 8;
    int distY = dist * Game.cos(angle2) >> 8;
    player.fixedX = hookX + distX;
    player.fixedY = hookY + Math.abs(distY);
    player.posX = player.fixedX >> 8;
    player.posY = player.fixedY >> 8;
    // Velocities and accelerations are zeroed so no other motion code moves the hero away from
    // the computed point.
    player.accelY = 0;
    player.accelX = 0;
    player.velY = 0;
    player.velX = 0;

    // Hitting the ±15360 limit also kills the velocity, so the swing stops dead at the
    // extreme.
    if (angle < -15360) {
      angle = -15360;
      angularVel = 0;
    }
    if (angle > 15360) {
      angle = 15360;
      angularVel = 0;
    }
    // stop swinging once both values are tiny
    if (Math.abs(angle) < 0x80 && Math.abs(angularVel) < 0x80) {
      angularVel = 0;
      angle = 0;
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
      targetCandidates[j] = null;
    }
    int n = 0;
    for (int j = 0; j < Game.entityCount; j++) {
      Actor monster;
      if ((monster = Game.entities[j]) == null || !((monster.kind == 3 && monster.state == 8
          && Game.distance(monster.posX - Game.player.posX, monster.posY - Game.player.posY) < 280
          || monster.kind == 17 && (monster.state == 5 || monster.state == 6))
          && Game.player.attributes <= 2 && Game.player.isFacing(monster) && posY > monster.posY
          || monster.kind == 9 && (monster.state == 3 || monster.state == 2)
          && Math.abs(monster.posY - Game.player.posY) / 10 < 2
          && Game.distance(monster.posX - Game.player.posX, monster.posY - Game.player.posY) < 280
          && monster.homeId == 2) || !(Game.player.isFacing(monster) && Game.player.attributes <= 2)) {
        continue;
      }
      targetCandidates[n++] = monster;
    }
    // The starting best exceeds 32768, so the real cut-off is the d2 < 32768 test (128 units).
    // target is not cleared first, so a previous target steers the preference rules below.
    int best = Game.distance(32768, 36608);
    for (int j = 0; j < 32 && targetCandidates[j] != null; j++) {
      targetCandidates[j].updateBounds();
      int d2;
      // A non-kind-3 candidate replaces a kind-3 current target even when farther away. A
      // kind-3 candidate is accepted only when there is no target or the target is also kind
      // 3.
      if (((d2 = Game.distance((targetCandidates[j].bounds[0] + targetCandidates[j].bounds[2] << 7) - x,
          (targetCandidates[j].bounds[1] + targetCandidates[j].bounds[3] << 7) - y)) < best
          || (targetCandidates[j].kind != 3 && target != null && target.kind == 3)) && d2 < 32768
          && (targetCandidates[j].kind != 3 || target == null || target.kind == 3)) {
        best = d2;
        activeNpc = target = targetCandidates[j];
      }
    }
    // A kind-17 choice is dropped again unless the hero's current state passes isGroundedState.
    if (target != null && target.kind == 17 && !isGroundedState(Game.player.state)) {
      target = null;
      activeNpc = null;
    }
  }

  /**
   * Updates the aim angle from keys and casts a stepped ray from the attack centre to find the
   * first candidate it touches. A tap of 65568 fires Game.projectile from that origin. Bit 0x80 of the
   * shot's flags must be set to aim; firing clears it, so later calls return at the first check
   * until the bit is set again.
   */
  private void updateAiming() {
    frame = (aimAngle - 30 + 10) / 20;
    if ((Game.projectile.flags & 0x80) == 0 || (selectedWeapon == 1 && gunAmmo <= 0)) {
      return;
    }
    // In states 45, 42 and 41 the aim is locked straight at 90. Otherwise up and down step it
    // by 5, and the facing-dependent keys snap it to 50 or 130.
    if (state != 45 && state != 42 && state != 41) {
      if (Game.isKeyHeld(16388)) {
        aimAngle -= 5;
      } else if (Game.isKeyHeld(33024)) {
        aimAngle += 5;
      }
      if (facingLeft) {
        if (Game.isKeyHeld(128)) {
          aimAngle = 130;
        } else if (Game.isKeyHeld(2)) {
          aimAngle = 50;
        }
      } else {
        if (Game.isKeyHeld(512)) {
          aimAngle = 130;
        } else if (Game.isKeyHeld(8)) {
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
    int found = 0;
    for (int k = 0; k < 32; k++) {
      targetCandidates[k] = null;
    }
    for (int k = 0; k < Game.entityCount; k++) {
      Actor npc;
      // Candidates are near-player actors, skipped when the hero's attributes exceed 2. With
      // selectedWeapon 1 only the listed kind and state pairs qualify, and with selectedWeapon 8
      // kind-3 actors in state 8 are excluded.
      if (!((npc = Game.entities[k]) == null || Game.player.attributes > 2 || (selectedWeapon != 1
          || !(npc.kind == 9 || npc.kind == 6 || npc.kind == 21 || npc.kind == 19
          || (npc.kind == 4 && npc.state == 10) || (npc.kind == 4 && npc.state == 39)
          || (npc.kind == 4 && npc.state == 40) || (npc.kind == 4 && npc.state == 55)
          || (npc.kind == 10 && npc.state == 4) || (npc.kind == 15 && npc.state == 2)
          || (npc.kind == 3 && npc.state == 18) || (npc.kind == 3 && npc.state == 32)
          || (npc.kind == 3 && npc.state == 30)))
          && (selectedWeapon != 8 || npc.kind != 3 || npc.state != 8)) && npc.isInView()) {
        targetCandidates[found++] = npc;
      }
    }
    originX = startX;
    originY = startY;
    curX = originX;
    curY = originY;
    // Each ray step is 2 * cos(90 - aim) across, signed by facing, and -2 * sin(90 - aim)
    // vertically.
    int stepX = 2 * Game.cos(90 - aimAngle) * (facingLeft ? -1 : 1);
    int stepY = -2 * Game.sin(90 - aimAngle);
    int cellX0 = (originX >> 8) / 10;
    int cellY0 = (originY >> 8) / 10;
    Actor npc;
    scan:
    while (true) {
      int cellX = (curX >> 8) / 10;
      int cellY = (curY >> 8) / 10;
      // The ray stops when it leaves a 128 by 143 unit window anchored at Game.cameraX and
      // Game.cameraY.
      if (curX < Game.cameraX << 8 || curX > Game.cameraX + Game.VIEW_WIDTH << 8
          || curY < Game.cameraY << 8 || curY > Game.cameraY + Game.VIEW_HEIGHT << 8) {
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
        if (targetCandidates[j] == null) {
          break;
        }
        (npc = targetCandidates[j]).updateBounds();
        // The first candidate whose bounds contain the ray point becomes both target and
        // activeNpc, and the whole scan ends.
        if (containsPoint(curX >> 8, curY >> 8, npc.bounds)) {
          activeNpc = npc;
          target = npc;
          break scan;
        }
      }
      curX += stepX;
      curY += stepY;
    }
    if (Game.isKeyTapped(65568)) {
      accelY = 0;
      accelX = 0;
      velY = 0;
      velX = 0;
      // Firing freezes the actor and picks state 46 or 116 depending on whether it was in a
      // locked-aim state. The shot takes the ray origin and the current aim frame.
      setState(state == 45 || state == 42 || state == 41 ? 46 : 116);
      Game.projectile.facingLeft = facingLeft;
      Game.projectile.fixedX = originX;
      Game.projectile.fixedY = originY;
      Game.projectile.posX = originX >> 8;
      Game.projectile.posY = originY >> 8;
      Game.projectile.flags &= ~0x80;
      Game.projectile.frame = (aimAngle - 30 + 10) / 20;
      activeNpc = null;
      if (selectedWeapon == 1) {
        Game.projectile.setState(1);
        gunAmmo--;
        Game.stateChanged = true;
      } else if (selectedWeapon == 8) {
        Game.projectile.setState(7);
      }
      // In combo 1 the last shot ends aiming: trySelectWeapon(0), then state 42 from states 45 or
      // 46, otherwise ground handling.
      if (selectedWeapon == 1 && gunAmmo <= 0) {
        trySelectWeapon(0);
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
      // Depending on floorTile and belowFloorTile, the result moves one row lower.
      if (floorTile != 3 && belowFloorTile == 3) {
        posY += 10;
      }
    } else if (floorTile < 12) {
      if (belowFloorTile >= 12) {
        posY += 10;
      }
    }
    int fell = 0;

    // velY is left at 1 unless the hurt path zeroes it.
    velY = 1;

    if (hurt) {
      accelY = 0;
      accelX = 0;
      velY = 0;
      velX = 0;
      timer = 18;
      setState(151);
    } else if (state == 19 || lastState == 19) {
      setState(34);
      velX = 0;
    } else if ((posY - fallStartY) / 10 >= 6) {
      setState(34);
      velX = 0;
      fell = 1;
    } else {
      setState(8);
      velX = 0;
      fell = 1;
    }
    if (state != 19 && lastState != 19 && !hurt && fell != 0) {
      if ((posY - fallStartY) / 10 >= 8 && !paused) {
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
      if (facingLeft && Game.isKeyHeld(8)) {
        setRiding(null);
        facingLeft = false;
        setState(24);
      } else if (!facingLeft && Game.isKeyHeld(2)) {
        setRiding(null);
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
      if (partner.state == 3 || partner.state == 21 || (partner.state == 2 && partner.stateTicks == 1)) {
        velX = 0;
        posX = toX;
        atEdge = true;
      } else if (onRight) {
        if (posX >= toX) {
          atEdge = true;
          posX = toX;
        } else if (posX < fromX) {
          startFall(0);
          setRiding(null);
          return;
        }
      } else {
        if (posX <= toX) {
          atEdge = true;
          posX = toX;
        } else if (posX > fromX) {
          startFall(0);
          setRiding(null);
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
      if (partner.state == 3 || partner.state == 21 || (partner.state == 2 && partner.stateTicks == 1) || toX == fromX) {
        posY = surfaceY;
      } else {
        // height along the sloped surface
        posY = surfaceEndY - (((surfaceEndY - surfaceY) * (onRight ? posX - fromX : fromX - posX) << 8)
            / (onRight ? toX - fromX : fromX - toX) >> 8);
      }
      if (state != 94 || partner.state != 3) {
        // At the end, key 65568 starts state 31. When its animation finishes, the actor
        // and partner move to 94 and 3 together.
        if (atEdge && state != 31 && state != 94 && Game.isKeyHeld(65568)) {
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
            spawnChild(12, 11, facingLeft ? 9 : 10, 302);
          }
          child.posY = bounds[1] - 20;
          child.posX = posX + (facingLeft ? 40 : -40);
          child.facingLeft = false;
          child.flags &= ~0x80;
          // The facing-dependent key mask during that frame releases the child, enters
          // state 95 and sets partner flag 0x40.
          if (facingLeft ? Game.isKeyHeld(24652) : Game.isKeyHeld(20502)) {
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
   * forward movement through walkForward, backing or turning, and holding state 14. It falls back
   * to updateIdle. The return value reports whether a ground action was taken.
   */
  private boolean updateGround() {
    linkedActor = null;
    anchorX = 0;
    canClimb = true;
    canJump = true;
    canAct = true;
    // In state 87 the first press only turns the actor and a press in the facing direction
    // moves it. boxMode uses state 177 at 640. Otherwise Game.sideHeldTicks below 4 without a
    // repeated key gives state 36 at 640, and all other cases give state 34 at 2304.
    if (state == 87) {
      if (Game.isKeyHeld(4112)) {
        if (boxMode) {
          if (facingLeft) {
            setState(177);
            velX = isLandingSide() ? 0 : -640;
          } else {
            facingLeft = true;
          }
        } else {
          if (facingLeft) {
            setState(Game.sideHeldTicks < 4 && !Game.isKeyRepeated(4112) ? 36 : 34);
            velX = isLandingSide() ? 0 : Game.sideHeldTicks < 4 && !Game.isKeyRepeated(4112) ? -640 : -2304;
          } else {
            facingLeft = true;
          }
        }
      } else if (Game.isKeyHeld(8256)) {
        if (boxMode) {
          if (!facingLeft) {
            setState(177);
            velX = isLandingSide() ? 0 : 640;
          } else {
            facingLeft = false;
          }
        } else {
          if (!facingLeft) {
            setState(Game.sideHeldTicks < 4 && !Game.isKeyRepeated(8256) ? 36 : 34);
            velX = isLandingSide() ? 0 : Game.sideHeldTicks < 4 && !Game.isKeyRepeated(8256) ? 640 : 2304;
          } else {
            facingLeft = false;
          }
        }
      }
      // Unless 16388 is held, state 87 returns here and skips the rest of the priority list.
      if (!Game.isKeyHeld(16388)) {
        if (onFloor || hunter != null) {
          return true;
        }
        return false;
      }
    }
    // Dash: needs attributes bit 8 clear, bit 0 of moveUnlockFlags set, and the facing key both down
    // and repeated. Speed is 1664, or 512 when the matching held count is 18 to 23.
    if ((attributes & 8) == 0 && (moveUnlockFlags & 1) != 0 && (facingLeft
        ? (Game.isKeyHeld(4112) && Game.isKeyRepeated(4112))
        : (Game.isKeyHeld(8256) && Game.isKeyRepeated(8256)))) {
      if (inContainer) {
        return false;
      }
      setState(16);
      if (facingLeft) {
        velX = leftWallTile >= 18 && leftWallTile <= 23 ? -512 : -1664;
      } else {
        velX = rightWallTile >= 18 && rightWallTile <= 23 ? 512 : 1664;
      }
      return true;
    } else if (Game.isKeyHeld(4112) && state != 174) {
      if (facingLeft) {
        // With inContainer set, tile value 20 one row above, 32 units ahead of the hero,
        // blocks forward movement.
        if (inContainer && Game.tileAt((Game.player.posX - 27 - 5) / 10, posY / 10 - 1) == 20) {
          return false;
        }
        return walkForward();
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
    } else if (Game.isKeyHeld(8256) && state != 174) {
      if (!facingLeft) {
        if (inContainer && Game.tileAt((Game.player.posX + 27 + 5) / 10, posY / 10 - 1) == 20) {
          return false;
        }
        return walkForward();
      } else {
        if (attributes == 0) {
          setState(13);
          velX = 2048;
          velX = isLandingSide() ? 0 : velX;
          return true;
        }
        facingLeft = false;
      }
    } else if (state == 15 && moveTicks >= 8 || state == 14) {
      if (state != 14 || !isAtFrameEnd()) {
        setState(14);
        velX = 0;
        return true;
      }
    }
    return updateIdle();
  }

  /**
   * Zeroes motion and chooses an idle state. It returns false, clearing canJump and canAct,
   * when neither onFloor nor hunter is set. While inContainer is set, the keys 16388 and 33024 also
   * make it return false without clearing them.
   */
  private boolean updateIdle() {
    velX = 0;
    velY = 0;
    if (inContainer && (Game.isKeyHeld(16388) || Game.isKeyHeld(33024))) {
      return false;
    }
    if (onFloor || hunter != null) {
      if (state == 87) {
        // Tile values of 12 or less above the centre allow the 16388 action in state 87,
        // which also calls Game.clearInput.
        if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 10, bounds[1] / 10 - 1) <= 12 && Game.isKeyHeld(16388)) {
          setState(88);
          Game.clearInput();
        }
      } else if (state == 4 && Game.isKeyHeld(49412)) {
        setState(9);
        canJump = false;
      } else if (state != 4 && Game.isKeyHeld(33024)) {
        setState(86);
      } else if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 10, bounds[1] / 10 - 1) <= 12 && Game.nearbyEnemies > 0) {
        setState(4);
      } else if (Game.tick % 100 == 0) {
        setState(1);
      } else {
        if ((state != 1 || isAtFrameEnd()) && state != 174) {
          int r3;
          if ((attributes & 8) != 0) {
            r3 = 142;
          } else {
            r3 = (state == 93 ? 87 : 0);
          }
          setState(r3);
        }
      }
    } else {
      startFall(0);
      canJump = false;
      canAct = false;
      return false;
    }
    if (state == 4) {
      canJump = false;
    }
    return true;
  }

  /**
   * Picks a forward movement state when onFloor or hunter is set: 141 with attributes bit 8, 28
   * near an unhit side edge when floorTile exceeds 18, 87 under tile value 20, otherwise 15.
   * moveTicks is reset only when 15 is newly entered.
   */
  private boolean walkForward() {
    velY = 0;
    if (onFloor || hunter != null) {
      if ((attributes & 8) != 0) {
        setState(141);
        velX = facingLeft ? -640 : 640;
      } else if (floorTile > 18 && (facingLeft && floorLeftTile < 12 && !hitLeft
          || !facingLeft && floorRightTile < 12 && !hitRight)) {
        setState(28);
        velX = facingLeft ? -640 : 640;
      } else if (Game.tileAt(posX / 10, posY / 10 - 2) == 20) {
        setState(87);
        velX = 0;
      } else {
        if (state != 15) {
          moveTicks = 0;
        }
        setState(15);
        if (facingLeft) {
          velX = leftWallTile >= 18 && leftWallTile <= 23 ? -512 : -1280;
        } else {
          velX = rightWallTile >= 18 && rightWallTile <= 23 ? 512 : 1280;
        }
      }
      // For floorTile 14 or 15 the vertical speed is half the horizontal speed; for 16 or 17 it
      // is the negated half. Negatives are then clamped to 0. For example, velX 1280 gives
      // 640 with floorTile 14 but 0 with floorTile 16, while velX -1280 with floorTile 16 gives 640.
      if (floorTile == 14 || floorTile == 15) {
        velY = velX >> 1;
      } else if (floorTile == 17 || floorTile == 16) {
        velY = -velX >> 1;
      }
      if (velY < 0) {
        velY = 0;
      }
    } else {
      canJump = false;
      canAct = false;
      return false;
    }
    return true;
  }

  /**
   * Drives one world object through a numbered state machine, one step per call to updateMachinery,
   * which switches on state and reads the hero held by Game, the entity list and the input. Most
   * states either wait for isAtFrameEnd and then call setState to move on, or wait for an overlap
   * with the hero or another entity. Objects link to each other by ids passed to Game.findActor, and
   * they cling to the result through partner via setRiding. Several states also poll partner.kind
   * and partner.state to follow it. The static fields hunter, onFloor, holdMeter and hitArmed are shared
   * by every instance, so only one platform can carry the hero at once and only one struggle or hit
   * counter runs at a time.
   */

  /**
   * Cases that call setState and then return stop at once, so no later code reads the new state
   * this tick. Cases that break only leave the switch.
   */
  private void updateMachinery() {
    int i, l;
    switch (state) {
    case 0:
    case 4:
      // Interaction needs onFloor or a carrying platform, an overlap with the hero and
      // hero.attributes equal to 2, and a marker is spawned 10 units above the top of the
      // box.
      if ((Actor.onFloor || Actor.hunter != null) && overlaps(Game.player.bounds, bounds) && Game.player.attributes == 2) {
        Game.player.spawnChildAt(7, posX, bounds[1] - 10);
        if (Game.isKeyPressed(16388)) {
          if (anchorX != -1) {
            // With rangeMax 0 the hero is attached to the linked object at once, and
            // any other value sets Game.transitionTimer to 80 instead.
            if (rangeMax == 0) {
              Actor actor = Game.findActor(anchorX);
              if (actor != null)
                Game.player.setRiding(actor);
            } else {
              Game.transitionTimer = 80;
            }
            // The hero is snapped to this x and its motion is zeroed only on first
            // entry into state 6, so a repeated press does not restart it.
            if (Game.player.state != 6) {
              Game.player.accelY = Game.player.accelX = Game.player.velY = Game.player.velX = 0;
              Game.player.posX = posX;
              Game.player.setState(6);
            }
          }
          // Clears the input so that no other object sees the same press this tick.
          Game.clearInput();
        }
        // In mode 1 the hero is attached only once it is in state 6, and flag 0x40 is set
        // on it when its animation ends.
        if (anchorX != -1 && rangeMax == 1 && Game.player.state == 6) {
          if (Game.player.isAtFrameEnd())
            Game.player.flags |= 0x40;
          Actor actor = Game.findActor(anchorX);
          if (actor != null)
            Game.player.setRiding(actor);
        }
      }
      // States 4, 18, 3 and 5 form a loop: a partner of kind 4 in state 39 sends 4 to 18, 18
      // ends in 3, a partner in state 42 sends 3 to 5, and 5 ends in 4.
      if (homeId != -1 && partner != null && partner.kind == 4 && partner.state == 39) {
        setState(18);
        return;
      }
      break;
    case 1:
    case 3:
      // Swallows the held key while the hero overlaps, so it cannot trigger anything else.
      if (anchorX != -1 && Game.isKeyHeld(16388) && overlaps(Game.player.bounds, bounds))
        Game.clearInput();
      // Retried on every tick while partner stays null, because the home object may not
      // exist yet.
      if (partner == null && homeId != -1)
        setRiding(Game.findActor(homeId));
      if (partner != null && partner.kind == 4 && partner.state == 42) {
        setState(5);
        return;
      }
      break;
    case 5:
      if (isAtFrameEnd()) {
        setState(4);
        return;
      }
      break;
    case 6:
      // The hero must not stand more than one unit above this object's y: with posY 100, a
      // hero at 99 gives 1 and passes, and a hero at 97 gives 3 and fails.
      if (Game.isKeyPressed(16388) && overlaps(Game.player.bounds, bounds) && posY - Game.player.posY < 2) {
        // interactTarget is set before applyAction, so the action can reach this object.
        Game.interactTarget = this;
        Game.player.applyAction(19, state, 0, this);
        Game.clearInput();
      }
      break;
    case 9:
    case 11:
      if (isAtFrameEnd()) {
        flags |= 0x40;
        return;
      }
      break;

    case 15:
      if (frame == 0 && frameTick == 0) {
        updateBounds();
        fillArea(bounds, false);
      }
      // If the tile under the column at posX / 10 and the row of the top edge is above 12,
      // the top is raised by one 10-unit tile. For example, posX 55 with a top of 130 checks
      // tile 5, 13.
      if (Game.tileAt(posX / 10, bounds[1] / 10) > 12)
        bounds[1] -= 10;
      if (overlaps(Game.player.bounds, bounds)) {
        setState(16);
        // The countdown in state 16 runs until timer goes negative, so with rangeMax 3 the
        // values are 2, 1, 0 and -1, and the object needs at least four ticks before it
        // moves to 17.
        timer = rangeMax;
        return;
      }
      break;
    case 16:
      timer--;
      if (timer < 0 && isAtFrameEnd()) {
        setState(17);
        return;
      }
      break;
    case 17:
      // The fill runs on frame 1 only while frameTick is 0, which marks a single point in the
      // animation.
      if (frame == 1 && frameTick == 0)
        fillArea(bounds, true);
      if (isAtFrameEnd()) {
        Game.removeActor(this);
        return;
      }
      break;

    case 18:
      if (isAtFrameEnd()) {
        setState(3);
        return;
      }
      break;

    case 19: {
      updateBounds();
      if ((Actor.onFloor || Actor.hunter != null) && overlaps(Game.player.bounds, bounds)) {
        // A press of key mask 65568 while the hero is near starts the struggle: the marker
        // is dropped, the hero is snapped to this x and its motion is stopped.
        if (Game.isKeyPressed(65568)) {
          if (child != null)
            releaseChild();
          setState(20);
          Game.player.setState(136);
          Game.player.accelY = Game.player.velY = Game.player.accelX = Game.player.velX = 0;
          Game.player.posX = posX;
          break;
        }
        // The marker is created once and kept 22 units above the top; clearing bit 0x80
        // shows it while the hero is near, and setting that bit when the hero leaves hides
        // it.
        if (child == null) {
          spawnChild(12, 11, 4, 302);
        }
        child.flags &= -129;
        child.posY = bounds[1] - 22;
        child.posX = posX;
        child.facingLeft = false;
        break;
      }
      if (child != null) {
        child.flags |= 128;
      }
      break;
    }
    case 20:
      if (isAtFrameEnd()) {
        // Seeds the shared counter at 8, so the struggle starts part filled.
        Actor.holdMeter = 8;
        setState(21);
        Game.player.setState(137);
        Game.player.spawnPrompt(17, 45);
      }
      break;
    case 21:
      // Holding the key adds 8 per tick, so 8, 16, 24, 32, 40 succeeds after four ticks.
      // Letting go subtracts 1 per tick, and a counter at 0 sends the object to 23 and back
      // to 19.
      if (isHoldMeterFull(65568)) {
        Game.player.releaseChild();
        Game.player.setState(138);
        setState(22);
        break;
      }
      if (Actor.holdMeter <= 0) {
        Game.player.releaseChild();
        Game.player.updateGround();
        setState(23);
      }
      break;
    case 22: {
      if (isAtFrameEnd()) {
        if (anchorX != -1) {
          Actor actor = Game.findActor(anchorX);
          if (actor != null) {
            // Sound 14 plays only while Game flag 1 is set, and since it clears that
            // flag, it plays once.
            if (Game.hasOneShotFlag(1)) {
              Game.clearOneShotFlag(1);
              Game.playSound(14);
            }
            actor.setState(5);
            actor.flags |= 0x10;
          }
        }
        // The linked object stays in state 5 for rangeMax ticks, or until the hero enters
        // state 7, and then state 25 returns it to 18 and this object to 19.
        timer = rangeMax;
        setState(24);
        flags |= 0x10;
      }
      break;
    }
    case 23:
      if (isAtFrameEnd())
        setState(19);
      break;
    case 24:
      timer--;
      if (Game.player.state == 7)
        timer = 0;
      if (timer <= 0)
        setState(25);
      break;
    case 25:
      if (isAtFrameEnd()) {
        if (anchorX != -1) {
          Actor actor = Game.findActor(anchorX);
          if (actor != null)
            actor.setState(18);
        }
        setState(19);
        timer = 0;
      }
      break;

    case 26:
      if (Actor.onFloor && Game.player.state != 16 && Game.player.state != 17 && overlaps(Game.player.bounds, bounds)) {
        // Each tick of overlap cuts the hero's x speed to 60 percent, with integer
        // division truncating toward zero: 500 becomes 300, and 7 becomes 4.
        Game.player.velX = Game.player.velX * 60 / 100;
        break;
      }
      break;
    case 28:
      if (isAtFrameEnd()) {
        // Contacts are checked once, when the first animation ends, and the object then
        // removes itself after state 29.
        checkContacts();
        setState(29);
      }
      break;
    case 29:
      if (isAtFrameEnd())
        Game.removeActor(this);
      break;
    case 31:
      // States 31 and 35 do the same thing: fill the box on frame 1, then remove the object
      // when its animation ends.
      if (frame == 1 && frameTick == 0) {
        updateBounds();
        fillArea(bounds, true);
      }
      if (isAtFrameEnd()) {
        Game.removeActor(this);
        return;
      }
      break;
    case 30:
      if (frame == 0 && frameTick == 0) {
        updateBounds();
        fillArea(bounds, false);
      }
      if (Actor.onFloor || Actor.hunter != null)
        if (overlaps(Game.player.attackBounds, bounds)) {
          Game.player.setState(11);
          return;
        }
      break;
    case 32:
    case 33:
    case 34:
      // Every state from 32 to 34 pushes a hero that is in a hit state or in state 37, 65 or
      // 66. States 33 and 34 also apply action 4 on any overlap.
      if (Game.player.state != 47 && (isAerialState(Game.player.state) || Game.player.state == 37 || Game.player.state == 65 || Game.player.state == 66)
          && overlaps(Game.player.bounds, bounds))
        Game.player.startFall(1280);
      if (overlaps(Game.player.bounds, bounds) && state != 32) {
        Game.player.applyAction(4, 0, 0, this);
        return;
      }
      break;
    case 35:
      if (frame == 1 && frameTick == 0) {
        updateBounds();
        fillArea(bounds, true);
      }
      if (isAtFrameEnd()) {
        Game.removeActor(this);
        return;
      }
      break;

    case 38:
      if (isAtFrameEnd()) {
        setState(36);
        return;
      }
      break;
    case 39:
      if (partner == null && anchorX != -1)
        setRiding(Game.findActor(anchorX));
      if (isPlayerStriking())
        if (overlaps(bounds, Game.player.attackBounds)) {
          Game.player.setDelay(2);
          // Resets the counter to exactly 15, whatever value an earlier struggle left in
          // it.
          Actor.holdMeter = 0;
          Actor.holdMeter += 15;
          Game.playSound(12);
          setState(40);
          if (partner != null) {
            partner.setState(37);
            return;
          }
        }
      break;
    case 40: {
      // A new hit adds 15, and a tick without a new hit takes away 1. For example, 15 drops
      // to 14, a fresh hit makes 29, and 26 plus 15 makes 41, which reaches 40 and succeeds.
      if (overlaps(bounds, Game.player.attackBounds) && Actor.hitArmed) {
        Game.playSound(12);
        Actor.holdMeter += 15;
        Actor.hitArmed = false;
      } else {
        Actor.holdMeter--;
        if (!overlaps(bounds, Game.player.attackBounds))
          Actor.hitArmed = true;
      }
      if (Actor.holdMeter < 0)
        Actor.holdMeter = 0;
      if (Actor.holdMeter >= 40) {
        // Sound 14 plays once, guarded by Game flag 4 in the same way as flag 1 above.
        if (Game.hasOneShotFlag(4)) {
          Game.clearOneShotFlag(4);
          Game.playSound(14);
        }
        Actor.holdMeter = 0;
        setState(41);
        if (partner != null) {
          partner.setState(38);
          return;
        }
      } else {
        if (Actor.holdMeter <= 0) {
          setState(39);
          if (partner != null) {
            partner.setState(36);
            return;
          }
        }
      }
      break;
    }
    case 41:
      // A kind-4 entity in state 55 that overlaps sends the object to 53, and otherwise the
      // end of the animation starts the state-42 countdown.
      for (i = 0; i < Game.entityCount; i++)
        if (Game.entities[i].kind == 4 && Game.entities[i].state == 55)
          if (overlaps(bounds, Game.entities[i].bounds)) {
            setState(53);
            break;
          }
      if (isAtFrameEnd()) {
        counter2 = rangeMax;
        setState(42);
        return;
      }
      break;
    case 42:
      // The test uses the value before the decrement, so rangeMax 2 is checked as 2, 1 and
      // 0, and the state ends after three ticks. Restoring rangeMax from priority gives the
      // next cycle the same length.
      if (rangeMax-- <= 0) {
        rangeMax = counter2;
        setState(43);
        return;
      }
      break;
    case 43:
      // A kind-3 entity in state 0 that overlaps holds the object in 44 until it leaves, and
      // the path then runs through 45 back to 39.
      for (i = 0; i < Game.entityCount; i++)
        if (Game.entities[i].kind == 3 && Game.entities[i].state == 0)
          if (overlaps(bounds, Game.entities[i].bounds)) {
            setState(44);
            break;
          }
      if (isAtFrameEnd()) {
        setState(39);
        return;
      }
      break;
    case 44:
      for (i = 0; i < Game.entityCount; i++)
        if (Game.entities[i].kind == 3 && Game.entities[i].state == 0)
          if (!overlaps(bounds, Game.entities[i].bounds))
            setState(45);
      break;
    case 45:
      if (isAtFrameEnd()) {
        setState(39);
        return;
      }
      break;
    case 47:
      // With extra 1, state 47 waits for partner state 39 and state 49 waits for 42. With
      // any other value the pairs are swapped, and that path goes through 50. Both paths end
      // in 51 and then 47.
      if (partner == null && anchorX != -1 && (flags & 0x10) != 0)
        setRiding(Game.findActor(anchorX));
      if (extra == 1) {
        if (partner != null && partner.kind == 4 && partner.state == 39) {
          setState(48);
        }
      } else if (partner != null && partner.kind == 4 && partner.state == 42)
        setState(48);
      // Touching the attack box stops this object's vertical motion and puts the hero in
      // state 54, and states 62 and 64 to 66 use the same pattern.
      if (overlaps(Game.player.bounds, attackBounds)) {
        accelY = velY = 0;
        Game.player.setState(54);
        break;
      }
      break;
    case 48:
      if (isAtFrameEnd()) {
        setState(49);
        return;
      }
      break;
    case 49:
      if (extra == 1 && partner == null && anchorX != -1 && (flags & 0x10) != 0)
        setRiding(Game.findActor(anchorX));
      if (extra == 1) {
        if (partner != null && partner.kind == 4 && partner.state == 42)
          setState(51);
      } else if (partner != null && partner.kind == 4 && partner.state == 39)
        setState(50);
      if (overlaps(Game.player.bounds, attackBounds)) {
        accelY = velY = 0;
        Game.player.setState(54);
        break;
      }
      break;
    case 50:
      if (isAtFrameEnd()) {
        setState(51);
        return;
      }
      break;
    case 51:
      if (isAtFrameEnd()) {
        setState(47);
      }
      // In state 51 only the first kind-6 entity found overlapping, and not in state 6, is
      // set to 5 with sound 7.
      for (i = 0; i < Game.entityCount; i++)
        if (Game.entities[i].kind == 6 && Game.entities[i].state != 6)
          if (overlaps(bounds, Game.entities[i].bounds)) {
            Game.entities[i].setState(5);
            Game.playSound(7);
            return;
          }
      break;
    case 53:
      for (i = 0; i < Game.entityCount; i++)
        if (Game.entities[i].kind == 4 && Game.entities[i].state == 56)
          if (overlaps(bounds, Game.entities[i].bounds)) {
            setState(54);
          }
      break;
    case 54:
      if (isAtFrameEnd()) {
        counter2 = rangeMax;
        setState(42);
        return;
      }
      break;
    case 55:
      break;
    case 56:
      if (isAtFrameEnd()) {
        Game.removeActor(this);
        return;
      }
      break;
    case 57:
      // With no break, state 57 zeroes velY on every tick and then runs the code for state
      // 58.
      velY = 0;
    case 58:
      // moving platform: attaches to its rail actor, then carries the hero standing on it
      if (partner == null && anchorX != -1) {
        // Attaches to the rail once, sets anchorX to -1 so the lookup is not repeated, and
        // takes the rail's x.
        Actor actor = Game.findActor(anchorX);
        if (actor != null) {
          setRiding(actor);
          anchorX = -1;
          posX = partner.posX;
          velX = accelX = velY = accelY = 0;
          if (state == 58) {
            // Speed is stored shifted left by 8, matching the velY >> 8 below:
            // rangeMax 2 with extra -1 gives -512, which is 2 units upward per tick. A
            // product of zero keeps the platform still in state 57.
            velY = rangeMax << 8;
            velY *= extra;
            if (velY == 0)
              setState(57);
          }
        }
      }
      if ((state == 58)) {
        boolean flag1 = false;
        // Reverses the speed when the next y would pass the rail's bottom while moving
        // down, or its top while moving up. For example, posY 198 with velY 768 gives 201,
        // which is past a bottom of 200, so velY becomes -768.
        if (partner != null && ((((posY + (velY >> 8)) > partner.bounds[3]) && (velY > 0)) || (posY + (velY >> 8)) < partner.bounds[1] && velY < 0))
          flag1 = true;
        if (flag1)
          velY = -velY;
      }
      updateBounds();
      if (hunter == null) {
        // Only a hero that is falling or still, strictly inside the left and right edges
        // and overlapping can be claimed.
        if (Game.player.velY >= 0 && Game.player.posX > bounds[0] && Game.player.posX < bounds[2] && overlaps(Game.player.bounds, bounds)) {
          hunter = this;
          // A still platform with a non-zero speed starts moving the first time the hero
          // lands on it.
          if (((rangeMax * extra) != 0 && state == 57)) {
            velY = rangeMax << 8;
            velY *= extra;
            setState(58);
          }
          Game.player.setState(8);
          // The hero is placed one unit below the top and given this platform's velocity
          // and acceleration, so it moves with it.
          Game.player.posY = bounds[1] + 1;
          Game.player.velX = velX;
          Game.player.velY = velY;
          Game.player.accelX = accelX;
          Game.player.accelY = accelY;
          // Key mask 16388, or a direction key matching the way the hero faces, moves
          // the hero to state 24.
          if (Game.isKeyPressed(16388) || Game.isKeyHeld(16388) || (Game.player.facingLeft && (Game.isKeyPressed(2) || Game.isKeyHeld(2))) || (!Game.player.facingLeft && (Game.isKeyPressed(8) || Game.isKeyHeld(8)))) {
            Game.player.setState(24);
            return;
          }
        }
      } else if (hunter == this) {
        // The claim is dropped once the hero leaves the box. Until then the hero's y and
        // vertical motion are locked to the platform on every tick.
        if (!overlaps(Game.player.bounds, bounds))
          hunter = null;
        else {
          Game.player.posY = bounds[1] + 1;
          Game.player.velY = velY;
          Game.player.accelY = accelY;
        }
      }
      break;
    case 61:
      // Set on every tick, so children created later with drawLayer - 1 receive 101.
      drawLayer = 102;
      if (partner != null && partner.kind == 3 && partner.state == 24)
        setState(62);
      if (partner == null && isAtFrameEnd())
        setState(62);
      break;
    case 62:

      updateBounds();
      if (overlaps(Game.player.bounds, attackBounds)) {
        accelY = velY = 0;
        Game.player.setState(54);
        break;
      }

      // The hero's partner, or any kind-3 entity in state 0 or 23, overlapping sends the
      // object to 63. Otherwise the end of the animation moves it on: 62 goes to 65, 64 to
      // 66, and 66 to 61.
      if (Game.player.partner != null && Game.player.partner.kind == 3 && (Game.player.partner.state == 0 || Game.player.partner.state == 23) && overlaps(bounds, Game.player.partner.bounds)) {
        setState(63);
        return;
      }
      for (i = 0; i < Game.entityCount; i++)
        if (Game.entities[i].kind == 3 && (Game.entities[i].state == 0 || Game.entities[i].state == 23)) {
          if (overlaps(bounds, Game.entities[i].bounds)) {
            setState(63);
            return;
          }
        }
      if (isAtFrameEnd())
        setState(65);
      break;
    case 63:

      // Works as a flag: it stays 1 only if nothing blocks this object, and in that case the
      // object moves to 64.
      i = 1;
      if (overlaps(bounds, Game.player.bounds))
        Game.player.setState(54);
      if (Game.player.partner != null && Game.player.partner.kind == 3 && (Game.player.partner.state == 23 || Game.player.partner.state == 0) && overlaps(bounds, Game.player.partner.bounds)) {
        i = 0;
        // The hero keeps a linked child at its partner's position only while in state 35
        // or 84, and otherwise the child is released.
        if (Game.player.state != 35 && Game.player.state != 84)
          Game.player.releaseChild();
        else {
          if (Game.player.child == null) {
            Game.player.spawnChild(7, 6, 22, drawLayer - 1);
          }
          Game.player.child.posX = Game.player.partner.posX;
          Game.player.child.posY = Game.player.partner.posY;
        }
      } else
        Game.player.releaseChild();
      for (l = 0; l < Game.entityCount; l++) {
        if (Game.entities[l].kind == 3 && (Game.entities[l].state == 23 || Game.entities[l].state == 0)) {
          if (overlaps(bounds, Game.entities[l].bounds)) {
            // Bit 0x10 marks entities inside the box, and the -17 mask below clears it
            // for those outside.
            Game.entities[l].flags |= 0x10;
            if (Game.entities[l].state == 23) {
              if (Game.entities[l].child == null)
                Game.entities[l].spawnChild(7, 6, 22, drawLayer - 1);
              Game.entities[l].child.posX = Game.entities[l].posX;
              Game.entities[l].child.posY = Game.entities[l].posY;
            } else
              Game.entities[l].child = null;
            i = 0;
          } else {
            Game.entities[l].flags &= -17;
            Game.entities[l].child = null;
          }
        }
      }
      if (i != 0) {
        setState(64);
        return;
      }
      break;
    case 64:

      updateBounds();
      if (overlaps(Game.player.bounds, attackBounds)) {
        accelY = velY = 0;
        Game.player.setState(54);
        break;
      }
      if (Game.player.partner != null && Game.player.partner.kind == 3 && (Game.player.partner.state == 0 || Game.player.partner.state == 23) && overlaps(bounds, Game.player.partner.bounds)) {
        setState(63);
        return;
      }
      for (l = 0; l < Game.entityCount; l++)
        if (Game.entities[l].kind == 3 && (Game.entities[l].state == 0 || Game.entities[l].state == 23)) {
          if (overlaps(bounds, Game.entities[l].bounds)) {
            setState(63);
            return;
          }
        }
      if (isAtFrameEnd())
        setState(66);
      break;
    case 65:

      updateBounds();
      if (homeId != -1 && partner == null)
        setRiding(Game.findActor(homeId));
      if (partner != null && partner.kind == 3 && partner.state == 25)
        setState(66);
      if (overlaps(Game.player.bounds, attackBounds)) {
        accelY = velY = 0;
        Game.player.setState(54);
        break;
      }
      // A blocking entity is stopped and pushed to the side its x lies on. For example, with
      // posX 40, a right edge of 52 and this left edge of 50, x moves by -3 to 37. Equal x
      // values go left.
      for (i = 0; i < Game.entityCount; i++)
        if (Game.entities[i].kind == 3 && (Game.entities[i].state == 0 || Game.entities[i].state == 23))
          if (overlaps(bounds, Game.entities[i].bounds)) {
            Game.entities[i].setState(0);
            Game.player.velX = Game.entities[i].velX = 0;
            // push the blocker out to the side it came from
            if (Game.entities[i].posX <= posX) {
              Game.entities[i].posX += (bounds[0] - Game.entities[i].bounds[2]) - 1;
            } else if (Game.entities[i].posX > posX) {
              Game.entities[i].posX += (bounds[2] - Game.entities[i].bounds[0]) + 1;
            }
            return;
          }
      if (partner == null && isAtFrameEnd())
        setState(66);
      break;
    case 66:

      updateBounds();
      if (overlaps(Game.player.bounds, attackBounds)) {
        accelY = velY = 0;
        Game.player.setState(54);
        break;
      }
      if (Game.player.partner != null && Game.player.partner.kind == 3 && (Game.player.partner.state == 0 || Game.player.partner.state == 23) && overlaps(bounds, Game.player.partner.bounds)) {
        setState(63);
        return;
      }
      for (l = 0; l < Game.entityCount; l++)
        if (Game.entities[l].kind == 3 && (Game.entities[l].state == 0 || Game.entities[l].state == 23))
          if (overlaps(bounds, Game.entities[l].bounds)) {
            setState(63);
            return;
          }
      if (isAtFrameEnd())
        setState(61);
      break;
    case 68:
      break;
    case 69:

      updateBounds();
      // Fills the box on every tick, not on one frame as in the states above.
      fillArea(bounds, true);
      if (isAtFrameEnd()) {
        Game.removeActor(this);
        return;
      }
      break;
    case 94:
    case 95:
    case 98:
      if (overlaps(bounds, Game.player.bounds))
        if (Game.hasItem(64)) {
          Game.removeItem(64);
          if (Game.openDialog(0, 2, 24, -1))
            Game.setMode(21);
        }
      if (overlaps(bounds, Game.player.attackBounds) && (Game.player.state == 74 || Game.player.state == 93)) {
        if (anchorX >= 0 && Game.findActor(anchorX) != null)
          Game.findActor(anchorX).flags = 0;
        setState(99);
        return;
      }
      break;
    case 99:
      if (isAtFrameEnd())
        Game.removeActor(this);
      break;
    case 114:

      updateBounds();
      // The capture skips a hero already in state 94, so it runs once per entry, and it
      // records this object as the hero's partner.
      if (Game.player.state != 94 && Game.player.state != 24 && Game.player.state != 47
          && Game.player.state != 54 && Game.player.state != 117
          && overlaps(Game.player.bounds, bounds)) {
        Game.player.posX = posX;
        Game.player.posY = posY;
        Game.player.velY = Game.player.velX = 0;
        Game.player.partner = this;
        Game.player.setState(94);
      }
      break;
    }
  }

  // Fills the shared counter while the key is held during the struggle states; true once it reaches 40.
  private static boolean isHoldMeterFull(int i) {
    // Outside states 137, 122 and 156 the counter resets to 0, so it never carries over. In
    // state 156 without a partner the rate is 5 per tick, which takes eight ticks to reach 40.
    if (Game.player.state != 137 && Game.player.state != 122 && Game.player.state != 156) {
      Actor.holdMeter = 0;
      return false;
    }
    if (Game.isKeyHeld(i))
      Actor.holdMeter += (Game.player.state == 156 && Game.player.partner == null) ? 5 : 8;
    else
      Actor.holdMeter--;
    if (Actor.holdMeter < 0)
      Actor.holdMeter = 0;
    if (Actor.holdMeter >= 40)
      return true;
    return false;
  }

  private void spawnEffect(int i, boolean flag, int px, int py) {
    // The child is created only once, so only the first call's i is used, and later calls just
    // move it and set its facing.
    if (child == null)
      spawnChild(7, 6, i, drawLayer - 1);
    child.facingLeft = flag;
    child.posX = px;
    child.posY = py;
  }

  /*
   * Runs three kinds of enemy as per-tick state machines that switch on `state`: a guard that
   * patrols around a home point and can grab the player, a boss that alternates attacks, dives and
   * fire volleys, and a ground enemy that chases, strikes and takes damage. Each routine first
   * refreshes `bounds`, records itself in `activeNpc`, and reads the player through `Game.player`.
   * It then moves by setting velocities and accelerations in 8.8 fixed point, where 256 is one unit
   * per tick and a tile is 10 units wide. Helper actors are made with `spawn`, which leaves the new
   * actor in the shared static `spawned`; each is configured there and handed to `Game.addActor`.
   */
  /**
   * Actor – игровой объект: позиция, скорость, прямоугольники коллизии,
   * текущее состояние конечного автомата и поведение врагов.
   */

  /**
   * Поведение стража: патруль, прыжки, захват игрока.
   */
  private void updateGrabbingBoss() {
    // An actor with `anchorX == -1` has no partner and does nothing this tick; otherwise the
    // partner is looked up once, and its X is kept in `airTimer` as the home point that states
    // 4, 14 and 21 walk back to.
    if (partner == null) {
      if (anchorX == -1) {
        return;
      }
      setRiding(Game.findActor(anchorX));
      airTimer = partner.posX;  // запомнить домашнюю X-позицию
    }
    updateBounds();
    activeNpc = this;

    switch (state) {
      case 1:
      {
        // Idle: keep facing the player and try an attack. `timer-- <= 0` tests the value
        // before it is decremented, so the 25 set in state 3 lasts 26 ticks. A guard whose
        // `hitPoints` is exactly 900 never leaves this state this way.
        if (!isFacing(Game.player)) {
          this.facingLeft = !this.facingLeft;
        }
        takePlayerHit();
        if (timer-- <= 0 && hitPoints != 900) {
          this.facingLeft = airTimer < this.posX;
          setState(4);
          return;
        }
        break;
      }

      case 2:
        // Snapshots `hitPoints` into `homeId` on every tick of state 2.
        homeId = hitPoints;
        if (isAtFrameEnd()) {
          // Below 90 the guard turns toward the player and starts the grab. Otherwise it
          // faces home (left if home lies left of it) and walks back.
          if (hitPoints < 90) {
            // Повернуться к игроку и захватить его
            if (!isFacing(Game.player)) {
              this.facingLeft = !this.facingLeft;
            }
            // The player is set to face the opposite way from the guard, so the two
            // face each other during the grab.
            Game.player.facingLeft = !this.facingLeft;
            setState(18);
            return;
          }
          this.facingLeft = airTimer < this.posX;
          setState(4);
          return;
        }
        break;

      case 3:
        if (isAtFrameEnd()) {
          timer = 25;
          setState(1);
          return;
        }
        break;

      case 4:
      {
        // 1024 is 4 units per tick. The test below snaps to home when the next step would
        // land farther from it than the current position. Example: posX 101, home 102,
        // step +4 gives distance 3 against 1, so posX becomes 102.
        velX = this.facingLeft ? -1024 : 1024;

        // Проверить, не прошли ли мы домашнюю позицию
        if (Math.abs(this.posX + (velX >> 8) - airTimer) > Math.abs(this.posX - airTimer)) {
          this.posX = airTimer;
          // After reaching home the guard is lifted 60 units before state 5 plays.
          posY -= 60;
          setState(5);
          return;
        }
        break;
      }

      case 5:
        // Motion is zeroed so the fixed-point integrator does not move the guard while the
        // animation plays.
        accelY = 0;
        accelX = 0;
        velY = 0;
        velX = 0;
        if (isAtFrameEnd()) {
          // The 45-unit offset in the facing direction is undone by the opposite shift
          // in state 6/7 and repeated in state 9. `repeatCount` holds the number of
          // passes from `Game.random(1, 3)`.
          this.posX += this.facingLeft ? -45 : 45;
          posY = posY;
          timer = 15;
          repeatCount = Game.random(1, 3);
          // Below 450 `hitPoints` the guard takes variant 7, which also gets an effect
          // actor of type 8; at 450 or more it uses plain state 6.
          setState(hitPoints < 450 ? 7 : 6);
          if (state == 7) {
            spawnEffect(8, this.facingLeft, this.posX, posY);
            return;
          }
        }
        break;

      case 6:
      case 7:
        accelY = 0;
        accelX = 0;
        velY = 0;
        velX = 0;
        if (this.facingLeft) {
          // The guard creeps 5 units per tick toward the tile under its leading edge
          // only while that tile's value is below 12. Example: `bounds[0]` 83 and posY
          // 137 test column 8, row 13.
          if (Game.tileAt(bounds[0] / 10, posY / 10) < 12) {
            this.posX -= 5;
          }
        } else if (Game.tileAt(bounds[2] / 10, posY / 10) < 12) {
          this.posX += 5;
        }
        // When the timer runs out, one pass is used up. The last pass turns the guard and
        // jumps (state 8); any other pass shifts back 45 units and enters state 9 with a
        // fresh 15-tick timer.
        if (timer-- <= 0) {
          child = null;
          if (--repeatCount == 0) {
            this.facingLeft = !this.facingLeft;
            setState(8);
            return;
          }
          this.posX += this.facingLeft ? 45 : -45;
          posY = posY;
          timer = 15;
          setState(9);
          return;
        }
        break;

      case 8:
      {
        // 768 adds 3 units per tick of downward speed each tick. On frame 1, tick 0 only,
        // the jump launches at 6.5 units per tick sideways and 8.5 upward.
        accelY = 768;
        if (frame == 1 && frameTick == 0) {
          velX = this.facingLeft ? -1664 : 1664;
          velY = -2176;
        }
        // After the variant-7 passes, the jump aims at the partner's X; otherwise it aims
        // at the player. Horizontal speed is cut as soon as a step would move away from
        // that X.
        int targetX = lastState == 7 ? partner.posX : Game.player.posX;
        if (Math.abs(this.posX + (velX >> 8) - targetX) > Math.abs(this.posX - targetX)) {
          velX = 0;
        }
        if (isAtFrameEnd()) {
          // The landing state follows the same 450 split; the 11 variant gets an effect
          // actor of type 9.
          setState(hitPoints < 450 ? 11 : 10);
          if (state == 11) {
            spawnEffect(9, this.facingLeft, this.posX, posY);
            return;
          }
        }
        break;
      }

      case 9:
        accelY = 0;
        accelX = 0;
        velY = 0;
        velX = 0;
        if (isAtFrameEnd()) {
          // The guard turns first, so the 45-unit shift and the next pass go the other
          // way.
          this.facingLeft = !this.facingLeft;
          this.posX += this.facingLeft ? -45 : 45;
          posY = posY;
          setState(hitPoints < 450 ? 7 : 6);
          if (state == 7) {
            spawnEffect(8, this.facingLeft, this.posX, posY);
            return;
          }
        }
        break;

      // Case 11 calls `spawnEffect` and then falls through into case 10, so both variants
      // share the falling, hitting and landing logic. `state` still tells them apart below.
      case 11:
        spawnEffect(9, this.facingLeft, this.posX, posY);
      case 10:
      {
        accelY = 768;
        int targetX = state == 11 ? partner.posX : Game.player.posX;
        if (Math.abs(this.posX + (velX >> 8) - targetX) > Math.abs(this.posX - targetX)) {
          velX = 0;
        }
        if (overlaps(Game.player.bounds, bounds)) {
          // Any overlap while falling hits the player with code 4.
          Game.player.applyAction(4, 0, 0, this);
        }
        // Keeps the most recently spawned actor attached to the falling guard.
        if (spawned != null) {
          spawned.posX = this.posX;
          spawned.posY = posY;
        }

        // Приземление на пол (тайл >= 18) в пределах двух клеток ниже
        if (Game.tileAt(this.posX / 10, posY / 10) >= 18 || Game.tileAt(this.posX / 10, posY / 10 + 1) >= 18
            || Game.tileAt(this.posX / 10, posY / 10 + 2) >= 18) {
          if (Game.tileAt(this.posX / 10, posY / 10) < 18) {
            if (Game.tileAt(this.posX / 10, posY / 10 + 1) >= 18) {
              posY += 10;
            } else if (Game.tileAt(this.posX / 10, posY / 10 + 2) >= 18) {
              posY += 20;
            }
          }
          posY = posY / 10 * 10 + 1;
          accelY = 0;
          accelX = 0;
          velY = 0;
          velX = 0;
          // Landing from variant 11 releases the child and sends out two type-7 actors
          // at the landing point, one facing right and one facing left.
          if (state == 11) {
            // Два эффекта приземления в разные стороны
            child = null;
            spawn(7, 6, 10, 201);
            spawned.facingLeft = false;
            spawned.fixedX = this.posX << 8;
            spawned.fixedY = posY << 8;
            spawned.posX = this.posX;
            spawned.posY = posY;
            spawned.accelY = 0;
            spawned.accelX = 0;
            spawned.velY = 0;
            spawned.velX = 0;
            spawned.updateBounds();
            Game.addActor(spawned);

            spawn(7, 6, 10, 201);
            spawned.facingLeft = true;
            spawned.fixedX = this.posX << 8;
            spawned.fixedY = posY << 8;
            spawned.posX = this.posX;
            spawned.posY = posY;
            spawned.accelY = 0;
            spawned.accelX = 0;
            spawned.velY = 0;
            spawned.velX = 0;
            spawned.updateBounds();
            Game.addActor(spawned);
          }
          setState(14);
          return;
        }
        break;
      }

      case 14:
      {
        takePlayerHit();
        if (isAtFrameEnd()) {
          this.facingLeft = airTimer < this.posX;
          setState(4);
          return;
        }
        break;
      }

      case 16:
        // State 16 forces `hitPoints` to 0 while its animation runs.
        hitPoints = 0;
        if (isAtFrameEnd()) {
          setState(17);
          return;
        }
        break;

      case 17:
        // Bit 0x20 makes the removal run once. It also sets bit 0x40 and spawns an actor
        // 20 units up, mirrored across the guard from the player. Example: guard at 200,
        // player at 170, spawn at 230.
        if ((flags & 0x20) == 0) {
          activeNpc = null;
          flags |= 0x40;
          flags |= 0x20;
          spawn(13, 12, 11, 201);
          spawned.facingLeft = false;
          spawned.posX = this.posX + (this.posX - Game.player.posX);
          spawned.posY = posY - 20;
          spawned.accelY = 0;
          spawned.accelX = 0;
          spawned.velY = 0;
          spawned.velX = 0;
          spawned.updateBounds();
          Game.addActor(spawned);
          return;
        }
        break;

      case 18:
        if (isAtFrameEnd()) {
          setState(19);
          if (!Game.player.isFacing(this)) {
            Game.player.facingLeft = !Game.player.facingLeft;
          }
          // When the grab animation ends, the player is put into state 156 with its
          // motion stopped. `spawnPrompt(17, 35)` runs and `holdMeter` starts at 20.
          Game.player.setState(156);
          Game.player.accelX = 0;
          Game.player.velY = 0;
          Game.player.velX = 0;
          spawnPrompt(17, 35);
          holdMeter = 20;
          return;
        }
        break;

      case 19:
        // When the hold runs out, the player is sent at 8 units per tick toward the
        // guard's side. If they overlap, the guard goes to state 21 and hits the player.
        if (holdMeter == 0) {
          if (child != null) {
            releaseChild();
          }
          Game.player.velX = this.posX > Game.player.posX ? 2048 : -2048;
          if (overlaps(bounds, Game.player.bounds)) {
            setState(21);
            Game.player.applyAction(4, 0, 0, this);
            Game.player.accelX = 0;
            Game.player.velY = 0;
            Game.player.velX = 0;
            return;
          }
          break;
        }
        // If the `keyHeld` test passes before the hold runs out, the guard enters state
        // 20.
        if (isHoldMeterFull(65568)) {
          setState(20);
          return;
        }
        break;

      case 20:
        if (child != null) {
          releaseChild();
        }
        // The guard rushes the player at 8 units per tick. On overlap it stops and enters
        // state 16, which ends in its removal, while the player enters state 53.
        velX = this.posX > Game.player.posX ? -2048 : 2048;
        if (overlaps(bounds, Game.player.bounds)) {
          velX = 0;
          setState(16);
          Game.player.setState(53);
          return;
        }
        break;

      case 21:
        if (isAtFrameEnd()) {
          // Recovery: once the animation ends, face home and walk back.
          this.facingLeft = airTimer < this.posX;
          setState(4);
          return;
        }
        break;

      case 23:
        if (isAtFrameEnd()) {
          setState(1);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Поведение босса: атаки, рывки, огненные залпы, погружение.
   */
  private void updateDivingBoss() {
    // Bit 0x10 is set whenever `isInView()` holds and is only cleared by state 27.
    if (isInView()) {
      flags |= 0x10;
    }
    updateBounds();
    activeNpc = this;

    // A spawned attack child is dropped as soon as its own animation finishes, before the
    // switch can read it.
    if (child != null && child.isAtFrameEnd()) {
      releaseChild();
    }

    // Ограничение скорости падения
    if (velY > 2560) {
      velY = 2560;
    }

    // Запомнить Y-позицию игрока
    if (angle == 0 && onFloor) {
      angle = Game.player.posY;
    }

    // Проверить пересечение с блоками-триггерами (kind == 4)
    boolean blocked = false;
    for (int idx = 0; idx < Game.entityCount; idx++) {
      if (Game.entities[idx].kind == 4 && overlaps(Game.entities[idx].bounds, bounds)) {
        if (Game.entities[idx].state == 38 && state != 37) {
          rangeMax = posY;
          setState(37);
          velY = 1280;
          accelY = 768;
          accelX = 0;
          velX = 0;
        } else if (Game.entities[idx].state != 38
            && (facingLeft && bounds[2] < Game.entities[idx].bounds[2]
            || !facingLeft && bounds[0] > Game.entities[idx].bounds[0])) {
          blocked = true;
        }
      }
    }

    switch (state) {
      case 24: {
        // `airTimer` 1 marks that the boss has just resurfaced (state 37). With 0 it
        // leaves the attack loop for the bombing run of state 33.
        if (airTimer == 0) {
          setState(33);
          return;
        }
        if (!isFacing(Game.player)) {
          facingLeft = !facingLeft;
        }
        takePlayerHit();
        // Each tick adds 1, and at every multiple of 10 the tens digit picks the attack:
        // odd gives 29, even gives 31. Adding 5 lets state 29/31 count back down to the
        // multiple of 10. Example: `timer` 9 from state 38 becomes 10, picks 29, and is
        // raised to 15.
        timer++;
        // Каждые 10 тиков чередовать две атаки
        if (timer % 10 == 0) {
          if (timer / 10 % 2 == 1) {
            setState(29);
          } else {
            setState(31);
          }
          timer += 5;
          return;
        }
        break;
      }

      case 25:
        // 1152 is 4.5 units per tick. The first branch ends a resurface once the player is
        // out of range. It restores the Y saved before the dive and faces toward
        // `Game.cameraX + 64`. With `repeatCount` 1 it also zeroes `angularVel`.
        velX = facingLeft ? -1152 : 1152;
        if (airTimer == 1 && !isInView()) {
          posY = rangeMax;
          if (posX <= Game.cameraX + 64) {
            facingLeft = false;
          } else {
            facingLeft = true;
          }
          airTimer = 0;
          homeId = hitPoints;
          if (repeatCount == 1) {
            angularVel = 0;
            return;
          }
          break;
        }
        // A blocked boss near the player turns and pauses in state 36, but only while
        // `repeatCount` is 0.
        if (airTimer == 0 && blocked && isInView() && repeatCount == 0) {
          facingLeft = !facingLeft;
          velX = 0;
          setState(36);
          return;
        }
        // After a pause with no volleys fired yet, reaching within 8 units of
        // `Game.cameraX + 64` starts the volley sequence in state 34.
        if (airTimer == 0 && repeatCount == 1 && extra == 0
            && posX >= Game.cameraX + 64 - 8 && posX <= Game.cameraX + 64 + 8) {
          velX = 0;
          setState(34);
          return;
        }
        // After volleys, the boss walks until the tile just above its feet row at its
        // leading edge is 20, then pauses and clears the volley count.
        if (airTimer == 0 && repeatCount == 1 && extra != 0
            && (facingLeft && Game.tileAt(bounds[0] / 10, bounds[3] / 10 - 1) == 20
            || !facingLeft && Game.tileAt(bounds[2] / 10, bounds[3] / 10 - 1) == 20)) {
          setState(36);
          velX = 0;
          extra = 0;
          return;
        }
        break;

      case 26:
        if (isAtFrameEnd()) {
          setState(24);
          // Rounding `timer` down to a multiple of 10 keeps the next attack choice in
          // state 24 aligned. For example, 17 becomes 10.
          timer -= timer % 10;
          return;
        }
        break;

      case 27:
        if (frame == 1) {
          Actor anchor;
          // On frame 1 the actor named by `anchorX`, if found, is reset to state 0 and
          // placed 27 units above the boss. A type-12 actor appears 80 units above the
          // player.
          if (anchorX != -1 && (anchor = Game.findActor(anchorX)) != null) {
            anchor.setState(0);
            anchor.drawLayer = 200;
            anchor.facingLeft = false;
            anchor.posX = posX;
            anchor.posY = posY - 27;
            anchor.accelY = 0;
            anchor.velY = 0;
            anchor.accelX = 0;
            anchor.velX = 0;
          }
          spawn(12, 11, 28, 201);
          spawned.facingLeft = true;
          spawned.fixedX = Game.player.posX << 8;
          spawned.fixedY = Game.player.posY - 80 << 8;
          spawned.posX = Game.player.posX;
          spawned.posY = Game.player.posY - 80;
          spawned.accelY = 0;
          spawned.velY = 0;
          spawned.accelX = 0;
          spawned.velX = 0;
          Game.addActor(spawned);
        }
        if (isAtFrameEnd()) {
          // At the end of this animation the boss marks itself with 0x40 and clears
          // 0x10.
          activeNpc = null;
          flags |= 0x40;
          flags &= ~0x10;
        }
        break;

      case 29:
      case 31:
      {
        takePlayerHit();
        if (child == null) {
          // The first tick spawns a child below the boss's layer, with animation 18 for
          // state 29 and 19 for state 31. Every tick the child is pinned to the boss's
          // position and facing.
          spawnChild(7, 6, state == 29 ? 18 : 19, drawLayer - 1);
        }
        // Синхронизировать дочерний актор с родителем
        child.facingLeft = facingLeft;
        child.posX = posX;
        child.posY = posY;
        // `timer` counts down from the odd multiple of 5 set in state 24. At the next
        // multiple of 10 the state moves to its follow-through (29 to 30, 31 to 32).
        // Example: 15 reaches 10 after five ticks.
        if (--timer % 10 == 0 && (state == 29 || state == 31)) {
          setState(state + 1);
          return;
        }
        break;
      }

      case 30:
      case 32:
        if (isAtFrameEnd()) {
          setState(24);
          // When the follow-through ends, a type-13 projectile leaves from the top-left
          // corner of `attackBounds` at 6 units per tick in the facing direction.
          timer -= timer % 10;
          // Снаряд из точки атаки
          spawn(13, 12, 23, 201);
          spawned.facingLeft = facingLeft;
          spawned.fixedX = this.attackBounds[0] << 8;
          spawned.fixedY = this.attackBounds[1] << 8;
          spawned.posX = this.attackBounds[0];
          spawned.posY = this.attackBounds[1];
          spawned.accelY = 0;
          spawned.accelX = 0;
          spawned.velY = 0;
          spawned.velX = spawned.facingLeft ? -1536 : 1536;
          spawned.updateBounds();
          Game.addActor(spawned);
          return;
        }
        break;

      case 33:
        velX = facingLeft ? -1152 : 1152;
        // The bombing run stops at the same tile-20 test as state 25.
        if (facingLeft && Game.tileAt(bounds[0] / 10, bounds[3] / 10 - 1) == 20
            || !facingLeft && Game.tileAt(bounds[2] / 10, bounds[3] / 10 - 1) == 20) {
          setState(36);
          velX = 0;
        }
        // Каждые 6 тиков сбросить снаряд вниз
        if (Game.tick % 6 == 0) {
          spawn(13, 12, 22, 201);
          spawned.facingLeft = false;
          spawned.fixedX = this.attackBounds[0] << 8;
          spawned.fixedY = this.attackBounds[1] << 8;
          spawned.posX = this.attackBounds[0];
          spawned.posY = this.attackBounds[1];
          spawned.accelY = 0;
          spawned.accelX = 0;
          spawned.velX = 0;
          spawned.velY = 1792;
          spawned.updateBounds();
          Game.addActor(spawned);
          return;
        }
        break;

      case 34:
        // Same child-pinning pattern as states 29/31, using animation 17.
        if (child == null) {
          spawnChild(7, 6, 17, drawLayer - 1);
        }
        child.facingLeft = facingLeft;
        child.posX = posX;
        child.posY = posY;
        if (isAtFrameEnd()) {
          setState(35);
          return;
        }
        break;

      case 35:
        if (isAtFrameEnd()) {
          spawn(13, 12, 24, 201);
          spawned.facingLeft = false;
          spawned.fixedX = this.attackBounds[0] << 8;
          spawned.fixedY = this.attackBounds[1] << 8;
          spawned.posX = this.attackBounds[0];
          spawned.posY = this.attackBounds[1];
          spawned.accelY = 0;
          spawned.accelX = 0;
          spawned.velX = 0;
          spawned.velY = 1792;
          spawned.updateBounds();
          Game.addActor(spawned);
          // Продолжить залпы или перейти к перемещению
          extra++;
          if (extra < 2 + (hitPoints < 300 ? 1 : 0)) {
            setState(34);
            return;
          }
          if (Game.random(0, 100) < 50) {
            facingLeft = !facingLeft;
          }
          setState(25);
          return;
        }
        break;

      case 36:
        if (isAtFrameEnd()) {
          // With `repeatCount` 1 the pause repeats for two more animation cycles before
          // the boss acts.
          if (angularVel < 2 && repeatCount == 1) {
            angularVel++;
            return;
          }
          // Above 600 `hitPoints` the boss bombs (state 33). Otherwise it walks with
          // `repeatCount` set to 1, which enables the volley and resurface paths of
          // state 25.
          if (hitPoints > 600) {
            setState(33);
          } else {
            setState(25);
            repeatCount = 1;
          }
          facingLeft = !facingLeft;
          angularVel = 0;
          return;
        }
        break;

      case 37:
        // The dive ends on a tile of 20 under the bottom-right corner, once the boss's
        // bottom is below both the player's top and `Game.cameraY + 120`. It reappears at
        // the stored player Y with `airTimer` 1.
        if (Game.tileAt(bounds[2] / 10, bounds[3] / 10) == 20
            && bounds[3] > Game.player.bounds[1]
            && bounds[3] > Game.cameraY + 120) {
          setState(38);
          velY = 0;
          accelY = 0;
          posY = angle;
          airTimer = 1;
          return;
        }
        break;

      case 38:
        if (isAtFrameEnd()) {
          // A `timer` of 9 makes state 24 launch an attack on its very next tick.
          timer = 9;
          setState(24);
          return;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Поведение наземного врага: преследование, атаки, получение урона.
   */
  private void updateFinalBoss() {
    if (isInView()) {
      flags |= 0x10;
    }
    // `contact` decides whether the player's attack is tested against this enemy after the
    // switch. States 14 and 22 start without it, and several cases switch it on or off.
    boolean contact = false;   // проверять попадание атаки игрока
    boolean freeMove = false;
    if (state != 22 && state != 14) {
      contact = true;
      freeMove = true;
    }
    updateBounds();
    activeNpc = this;
    // The contact result is cached for the push-out and chase tests. Some branches call
    // `detectContact()` again for a fresh value.
    contactType = chooseAttackMode();

    // Three nested labelled blocks route the tick. `break strike` runs the attack code, `break
    // chase` runs the pursuit code, and `break done` skips both and goes straight to the
    // shared damage and edge checks.
    done: {
      chase: {
        strike: {
          switch (state) {
            case 1:
              contact = true;
              if (!isFacing(Game.player)) {
                facingLeft = !facingLeft;
              }
              if (contactType != 0) {
                // A nonzero contact result ends idling.
                setState(4);
              }
              break done;
            case 2:
              break chase;
            case 3:
              // State 3 runs at 8 units per tick until it passes the X in
              // `airTimer`. It then stops and switches to the state number stored in
              // `rangeMax`.
              velX = facingLeft ? -2048 : 2048;
              if (facingLeft ? posX < airTimer : posX > airTimer) {
                accelY = 0;
                velY = 0;
                accelX = 0;
                velX = 0;
                setState(rangeMax);
              }
              break done;
            case 4:
              contact = true;
              if (isAtFrameEnd()) {
                if (freeMove) {
                  setState(2);
                } else {
                  accelY = 0;
                  accelX = 0;
                  velY = 0;
                  velX = 0;
                  // The enemy is placed at the left or right edge of the
                  // player's partner, chosen by a random draw. It takes the
                  // player's Y only if the player is in a grounded state.
                  if (Game.random(0, 2) == 1) {
                    posX = Game.player.partner.bounds[0];
                  } else {
                    posX = Game.player.partner.bounds[2];
                  }
                  if (isGroundedState(Game.player.state)) {
                    posY = Game.player.posY;
                  }
                  setState(20);
                }
              }
              break done;
            case 5:
              contact = true;
              if (isAtFrameEnd()) {
                setState(6);
                break done;
              }
              break;
            case 6:
              break;
            case 7:
            case 8:
              break strike;
            case 9:
              if (isAtFrameEnd()) {
                setState(2);
              }
              break done;
            case 10:
              // `anchorX` keeps `hitPoints` as of the last retreat. Once more than 360
              // has been lost since then, the mark resets and the enemy runs to the
              // X of the player's partner's partner, entering state 11 on arrival.
              // Example: mark 900, `hitPoints` 530 triggers.
              if (anchorX - hitPoints > 360) {
                anchorX = hitPoints;
                if (Game.player.partner != null && Game.player.partner.partner != null) {
                  airTimer = Game.player.partner.partner.posX;
                  rangeMax = 11;
                  setState(3);
                  break done;
                }
              }
              if (isAtFrameEnd()) {
                setState(2);
              }
              break done;
            case 11:
              contact = false;
              if (isAtFrameEnd()) {
                setState(17);
              }
              break done;
            case 12:
              // State 12 hits with code 20 if the player is airborne and code 4
              // otherwise.
              if (overlaps(this.attackBounds, Game.player.bounds)) {
                if (hitPause == 0) {
                  setDelay(3);
                }
                if (isAerialState(Game.player.state)) {
                  Game.player.applyAction(20, 0, 0, this);
                } else {
                  Game.player.applyAction(4, 0, 0, this);
                }
              }
              if (isAtFrameEnd()) {
                setState(22);
              }
              break done;
            case 13:
              // Inside the playable range of 50 to (levelWidth − 5) × 10, state 13
              // keeps chasing. Outside it, the enemy walks 2 units per tick and
              // enters state 5.
              if (posX >= 50 && posX <= (Game.levelWidth - 5) * 10) {
                break chase;
              }
              velX = facingLeft ? -512 : 512;
              setState(5);
              break done;
            case 14:
              if (isAtFrameEnd()) {
                // The defeat animation ends by marking the enemy for removal and
                // calling `Game.setMode(15)`.
                flags |= 0x40;
                Game.setMode(15);
                activeNpc = null;
              }
              break done;
            case 17:
              contact = false;
              velX = facingLeft ? -512 : 512;
              if (isAtFrameEnd()) {
                setState(18);
              }
              break done;
            case 18:
              // State 18 walks at 2 units per tick, then falls into state 19's hit
              // test. The two alternate through 19 and 17 until the bonus counter
              // below ends the loop.
              velX = facingLeft ? -512 : 512;
            case 19:
              contact = false;
              if (overlaps(this.attackBounds, Game.player.bounds)) {
                Game.player.applyAction(4, 0, 0, this);
              }
              if (!isAtFrameEnd()) {
                break done;
              }
              if (state == 18) {
                velX = 0;
                setState(19);
                break done;
              }
              setState(17);
              break done;
            case 20:
              if (isAtFrameEnd()) {
                setState(2);
              }
              break done;
            case 21:
              if (isAtFrameEnd()) {
                this.timer = 90;
                setState(22);
              }
              break done;
            case 22:
              this.timer--;
              // The 90-tick wait ends early only when the player is not in action 94
              // and a fresh contact check returns 1.
              if (this.timer > 0 && (Game.player.state == 94 || chooseAttackMode() != 1)) {
                break done;
              }
              setState(20);
              break done;
            default:
              break done;
          }
          // Выбор следующего действия случайным образом
          contact = true;
          if (isAtFrameEnd()) {
            int roll;
            if ((roll = Game.random(0, 10)) < 2) {
              setState(7);
              updateBounds();
            } else {
              if (roll >= 4) {
                setState(13);
                break done;
              }
              setState(8);
              updateBounds();
            }
          }
        }
        // Атака
        contact = true;
        // States 7 and 8 attack standing still.
        if (state == 7 || state == 8) {
          velX = 0;
        }
        if (overlaps(this.attackBounds, Game.player.bounds)) {
          if (hitPause == 0) {
            setDelay(3);
          }
          // During states 5 and 6, a player who faces the enemy and passes the
          // `Game.isKeyPressed` test takes code 34. All other hits use code 20 when
          // airborne and 4 otherwise.
          if (state != 5 && state != 6 || !Game.player.isFacing(this) || !Game.isKeyPressed(49412)) {
            if (isAerialState(Game.player.state)) {
              Game.player.applyAction(20, 0, 0, this);
            } else {
              Game.player.applyAction(4, 0, 0, this);
            }
          } else {
            Game.player.applyAction(34, 0, 0, this);
          }
        }
        if (isAtFrameEnd()) {
          // At 64 or more units away, the enemy chases at 2 units per tick. Closer than
          // that, it backs off at 1 unit per tick and enters state 13.
          if (Math.abs(posX - Game.player.posX) >= 64) {
            velX = facingLeft ? -512 : 512;
            setState(2);
          } else {
            velX = facingLeft ? 256 : -256;
            setState(13);
          }
        }
        break done;
      }
      // Преследование игрока
      contact = true;
      // With no contact the enemy idles in state 2. Otherwise it turns to face the player,
      // and a backing-off enemy in state 13 first returns to state 2.
      if (chooseAttackMode() == 0) {
        setState(2);
      } else {
        if (!isFacing(Game.player)) {
          if (state == 13) {
            setState(2);
            velX = 0;
          }
          facingLeft = !facingLeft;
        }
        // Contact types 4 and 5 approach only in states other than 2; type 6 always stops
        // and picks state 5 or 13 at random.
        if (contactType != 6 && (contactType <= 3 || state != 2)) {
          if (freeMove) {
            if (state == 13) {
              velX = facingLeft ? 256 : -256;
            } else {
              velX = facingLeft ? -512 : 512;
            }
          } else if (state == 13) {
            if (Game.random(0, 2) == 1) {
              setState(21);
              velX = 0;
            } else {
              setState(2);
              velX = facingLeft ? -512 : 512;
            }
          } else {
            // This path places the enemy beside the player's partner, choosing the
            // nearer edge, then enters state 20.
            accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
            if (Math.abs(Game.player.partner.bounds[0] - posX) < Math.abs(Game.player.partner.bounds[2] - posX)) {
              posX = Game.player.partner.bounds[0];
            } else {
              posX = Game.player.partner.bounds[2];
            }
            if (isGroundedState(Game.player.state)) {
              posY = Game.player.posY;
            }
            setState(20);
          }
        } else {
          velX = 0;
          if (Game.random(0, 2) == 0) {
            setState(5);
          } else {
            setState(13);
          }
        }
        // Backing off ends once the player is more than 5 tiles away. Example: a gap of 60
        // gives 6.
        if (state == 13 && Math.abs(Game.player.posX - posX) / 10 > 5) {
          setState(2);
        }
      }
    }

    // Попадание атаки игрока: блок или урон
    if (contact && overlaps(bounds, Game.player.attackBounds)) {
      // When the player's attack overlaps, the enemy blocks if the first draw (current
      // `hitPoints` to 900) comes out lower than the second (0 to 900). A block puts the player
      // in state 11. Otherwise the hit costs the difficulty's damage and leads to state 10,
      // or to state 14 with sound 7 at 0 or below.
      if (Game.random(hitPoints, 900) < Game.random(0, 900)) {
        Game.player.setState(11);
        setState(9);
      } else {
        hitPoints -= damageByLevel[Game.difficulty];
        if (hitPoints <= 0) {
          setState(14);
          Game.playSound(7);
        } else {
          setState(10);
        }
      }
    }

    // Близко к левому краю экрана на уровне игрока
    if (posX < Game.cameraX + Game.VIEW_WIDTH && posX > Game.cameraX && state < 17 && state != 11 && state != 0
        && state != 22 && state != 12 && state != 14
        && Math.abs(posY - Game.player.posY) < 40) {
      Game.player.applyAction(32, 0, 0, this);
      Game.inputLock = 60;
      if (!Game.player.isFacing(this)) {
        Game.player.facingLeft = !Game.player.facingLeft;
        accelY = 0;
        accelX = 0;
        velY = 0;
        velX = 0;
        Game.player.updateGround();
      }
    } else {
      Game.inputLock = 0;
    }

    // Выталкивание игрока при вплотную
    if (contactType == 6 && state != 14 && overlaps(bounds, Game.player.bounds)) {
      // Contact type 6 pushes the overlapping player one body width in the enemy's facing
      // direction. Example: posX 200, width 20, facing left gives 180.
      Game.player.posX = facingLeft ? posX + (bounds[0] - bounds[2]) : posX + (bounds[2] - bounds[0]);
    }

    // Переход к следующей фазе по порогу здоровья
    if (Game.bossPhase < GameTables.bossPhaseHealth.length && hitPoints - GameTables.bossPhaseHealth[Game.bossPhase] <= 0) {
      Game.bossPhase++;
      setState(11);
      velX = 0;
      if (Game.hasOneShotFlag(32) && Game.openDialog(2, 8, 5, 5)) {
        Game.setMode(21);
      }
    }

    // Every tick in states 17–19 adds to `Game.bossChargeTicks`. At 100 it resets and the enemy
    // leaves for state 13, clearing flag 32 if the event check passes.
    if (state >= 17 && state <= 19 && ++Game.bossChargeTicks >= 100) {
      Game.bossChargeTicks = 0;
      setState(13);
      if (Game.hasOneShotFlag(32) && Game.openDialog(2, 8, 7, 7)) {
        Game.setMode(21);
        Game.clearOneShotFlag(32);
      }
    }

    // Without contact, the enemy also drifts 4 units per tick in its facing direction, on top
    // of any velocity.
    if (chooseAttackMode() == 0 && state != 11) {
      posX += facingLeft ? -4 : 4;
    }

    // Развернуться у границ уровня
    if (posX <= 50 && facingLeft || posX >= (Game.levelWidth - 5) * 10 && !facingLeft) {
      facingLeft = !facingLeft;
    }
  }

  /**
   * A game entity: it holds a position, a velocity, a state number and edge arrays, and runs
   * per-kind update routines against shared Game data (the player, the actor list and the tile map).
   * Those routines test edge arrays against each other with overlaps, probe tiles at position
   * divided by 10, and treat a tile value of 12 or more as solid. Each routine moves the actor, or
   * the player, through numbered states with setState. Static fields carry flags such as the pause
   * latch, the alarm and the boss and box modes, and all actors share them, so one actor's update
   * can change what the next one sees.
   */

  /**
   * The lock for anchors 10 to 13 is cleared first and set again only inside the switch, so the
   * lock holds this actor's edge only while its bounds overlap Game.viewBounds.
   */
  private void updateCameraGate() {
    if (anchorX == 10 && bounds[0] == Game.clampLeft)    Game.clampLeft = 0;
    if (anchorX == 11 && bounds[2] == Game.clampRight)   Game.clampRight = 0;
    if (anchorX == 12 && bounds[1] == Game.clampTop)  Game.clampTop = 0;
    if (anchorX == 13 && bounds[3] == Game.clampBottom) Game.clampBottom = 0;
    // Nothing below runs unless this actor overlaps the trigger area.
    if (!overlaps(bounds, Game.viewBounds)) return;
    Actor av = Game.player;
    if ((Game.player.attributes & 32) != 0) av = null;
    // Without the player (bit 32) the anchors that test him do nothing; 10 to 13 go on.
    if (av == null && anchorX < 10) return;
    // Anchor 1 also needs the player to be inside attackBounds, not just bounds.
    if (anchorX == 1 && !overlaps(av.bounds, attackBounds)) return;

    switch (anchorX) {
      case 0:
      case 2:
        // State 81 keeps the player from being selected even while overlapping.
        if (overlaps(av.bounds, bounds) && av.state != 81) {
          Game.setFocus(this);
        } else if (Game.focusActor != null && !overlaps(av.bounds, Game.focusActor.bounds)) {
          Game.clearFocus();
        }
        if (overlaps(av.bounds, bounds) && Game.focusActor != null) {
          // The lock moves to this actor only when the focused actor's home actor is
          // missing or counts as ground support.
          if (isDefeated(Game.findActor(Game.focusActor.homeId))) {
            Game.clearFocus();
            Game.setScrollLock(this);
          }
        }
        break;

      case 1:
        if (Game.focusActor == null && overlaps(av.bounds, attackBounds)) Game.setFocus(this);
        if (Game.focusActor != null && isDefeated(Game.findActor(Game.focusActor.homeId))) {
          Game.clearFocus();
          Game.setScrollLock(this);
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
          Game.setScrollLock(this);
          return;
        }
        break;

      case 10:
        // Each slot stores a different edge: red the left edge, blue the right, green the
        // top, yellow the bottom.
        if (overlaps(bounds, Game.viewBounds)) Game.clampLeft    = bounds[0];
        break;
      case 11:
        if (overlaps(bounds, Game.viewBounds)) Game.clampRight   = bounds[2];
        break;
      case 12:
        if (overlaps(bounds, Game.viewBounds)) Game.clampTop  = bounds[1];
        break;
      case 13:
        if (overlaps(bounds, Game.viewBounds)) Game.clampBottom = bounds[3];
        break;

      default:
        break;
    }
  }

  /**
   * A missing actor counts as support, so a focus whose home actor cannot be found still lets
   * the lock move.
   */
  private static boolean isDefeated(Actor actor) {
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

  private boolean touchesHazard() {
    // A tile value of exactly 2 at the actor's own tile counts; solid values do not.
    if (Game.tileAt(posX / 10, posY / 10) == 2) return true;
    return false;
  }

  private boolean isWallBeside() {
    int tileX = posX / 10 + (facingLeft ? -1 : 1);
    if (Game.tileAt(tileX, posY / 10) >= 12) return true;
    return false;
  }

  private void updateHeavyEnemy() {
    if (viewDistance <= 0) flags |= 16;

    // Must run before the grab test below, which needs contactType 6.
    contactType = chooseAttackMode();

    // Slope tiles turn part of the horizontal speed into vertical speed
    int tb = Game.tileAt(posX / 10, (bounds[3] + 1) / 10);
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
        if (shoulderRideEnded) {
          dropPending = false;
          shoulderRideEnded = false;
          Game.alarmTimer    = 0;
          Game.setMode(12);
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
          heavyEnemyBeaten = true;
          Game.addSaveActor(this);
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
      shoulderRideTicks = 0;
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
      } else if (Game.isKeyHeld(65568)) {
        setState(7);
      }
    }

    if (checkPlayerContact()
      || takePlayerHit()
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

  private void updateMovingCover() {
    dirty = true;

    // An overlapping kind 8 actor in state 3 overrides the whole state machine for this
    // update.
    for (int i = 0; i < Game.entityCount; i++) {
      if (Game.entities[i] != null
          && Game.entities[i].kind == 8
          && Game.entities[i].state == 3
          && overlaps(bounds, Game.entities[i].bounds)) {
        drawLayer = Game.player.drawLayer + 1;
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
          Game.player.drawLayer = 98;
          drawLayer      = 99;
        } else {
          Game.player.drawLayer = 101;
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

  private void pursuePlayer() {
    flags |= 16;
    Game.inputLock = 60;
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
        if (timer <= 0 || !isInView()) {
          flags &= ~16;
          Game.inputLock = 0;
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
    // The dash speed of 1024 follows the facing direction. The state depends on wounded and
    // on mode: 15 or 11 when wounded, 16 or 12 otherwise.
    velX = facingLeft ? -1024 : 1024;
    if (wounded) setState(mode == 1 ? 15 : 11);
    else setState(mode == 1 ? 16 : 12);
  }

  private void spawnPrompt(int promptState, int height) {
    spawnChild(12, 11, promptState, 302);
    child.facingLeft = false;
    // The child is placed relative to the view origin: 64 across, and 80 down less height.
    child.posX = Game.cameraX + 64;
    child.posY = Game.cameraY + 80 - height;
  }

  private boolean isCaughtByCrusher(int k1, int k2) {
    for (int i = 0; i < Game.entityCount; i++) {
      // Looks for any kind 4 actor in state 47 whose attackBounds overlap this actor's
      // bounds; the null checks skip actors without attack bounds.
      if (Game.entities[i] != null
          && Game.entities[i].kind == 4
          && Game.entities[i].state == 47
          && Game.entities[i].attackBounds != null
          && bounds != null
          && overlaps(bounds, Game.entities[i].attackBounds)) {
        return true;
      }
    }
    return false;
  }

  private void alignToBar() {
    if (partner != null && partner.kind == 17) {
      posX = partner.posX;
      posY = partner.posY;
    } else if (Game.tileAt(posX / 10, bounds[1] / 10) == 5) {
      // Snaps posY to the middle of the bar row (tile 5) holding the top edge: a top of 137
      // gives 135. An enemy standing on the ground is left where it is.
      posY = bounds[1] / 10 * 10 + 5;
    }
  }

  private boolean tryStompEnemy() {
    if (overlaps(Game.player.attackBounds, bounds)) {
      Game.player.setDelay(2);
      // A stomp takes 250 from hitPoints and holds the player for 2 with setDelay.
      hitPoints -= 250;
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
        && canSeePlayer()) {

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

  private boolean hasFloorBelow() {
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
        // sets the player's drawLayer two below its own.
        if (boxMode && overlaps(bounds, Game.player.bounds)) {
          bossMode = true;
          Game.player.ground = this;
          Game.player.drawLayer = drawLayer - 2;
          return;
        }
        // Only the actor the player is attached to releases the player, which then gets
        // drawLayer 100.
        if (Game.player.ground == this) {
          bossMode = false;
          Game.player.ground = null;
          Game.player.drawLayer = 100;
        }
        break;
    }
  }

  /*
   * Runs the per-tick logic of a game object, where one integer `state` selects what the object does
   * this tick. The object keeps position, velocity, animation frame and collision boxes, plus links
   * to other actors. Three private handlers each switch on `state`: `updateMechanism` handles
   * rideable, grabbable and trigger objects; `updateMovement` handles falling, sliding and orbiting
   * objects; `updateInteraction` handles pickups, patrolling objects and dialog triggers. They share
   * the player object (`Game.player`), the actor list and static counters. They change the player
   * through `setRiding`, `setState` and `applyAction`, and move to the next state or remove the
   * actor when `isAtFrameEnd` reports the animation is done.
   */

  /**
   * Each case returns once it has acted; a `break` only leaves the switch, and nothing runs
   * after it.
   */
  private void updateMechanism() {
      switch (state) {
        case 0:
        case 23:
          return;
        case 2:
          updateBounds();
          // Boarding needs the player unattached, in stance 2, horizontally inside this
          // box, and facing the same way. Integer division makes `|dx/10| < 1` mean
          // `|dx| < 10`, and the vertical test mean `|dy| < 20`; a dx of 9 passes, while
          // 10 fails.
          if (Game.player.partner == null && Game.player.attributes == 2
              && bounds[0] < Game.player.posX
              && bounds[2] > Game.player.posX
              && Math.abs(
                  (posX - Game.player.posX) / 10) < 1
              && Math.abs(
                  ((posY - Game.player.posY) / 10)) < 2
              && facingLeft == Game.player.facingLeft
              && isGroundedState(Game.player.state)) {
            velY = 0;
            Game.player.velX = 0;
            Game.player.setRiding(this);
            Game.player.setState(97);
          }
          // While attached, the player is carried every tick, except in player state 54,
          // which the other riding cases also treat as letting go.
          if (Game.player.partner == this
              && Game.player.state != 54) {
            Game.player.rideMovingPlatform();
            return;
          }
          break;
        case 3:
        case 21:
          updateBounds();
          if (Game.player.partner == this
              && Game.player.state != 54) {
            Game.player.rideMovingPlatform();
          }
          if (isAtFrameEnd()) {
            setState(2);
            return;
          }
          break;
        case 4:
          if (Actor.overlaps(Game.player.bounds, bounds)
              && Game.player.velY >= 0) {
            // Midpoint of the player's box; a top of 100 and bottom of 140 give 120.
            // The bounce fires only if this is above our top and the player is not
            // rising (`velY >= 0`).
            int level = Game.player.bounds[1] + Game.player.bounds[3];
            level >>= 1;
            if (level < bounds[1]) {
              Game.player.trySelectWeapon(2);
              Game.player.facingLeft = !facingLeft;
              Game.player.applyAction(11, airTimer, variant, this);
              setState(5);
              return;
            }
          }
          break;
        case 5:
          if (isAtFrameEnd()) {
            setState(4);
            return;
          }
          break;
        case 6:
          timer++;
          // With `airTimer` nonzero, the actor also fires on its own once `timer`
          // reaches `variant`; with variant 60 that happens on the 60th tick after a
          // reset.
          repeatCount = (airTimer != 0 && timer >= variant) ? 1 : 0;
          if ((Actor.overlaps(Game.player.bounds, attackBounds) && Game.player.facingLeft == facingLeft)
              || repeatCount != 0) {
            timer = 0;
            // Only a contact by the player, not a timed firing, applies the action on
            // entry.
            if (repeatCount == 0) {
              Game.player.applyAction(24, 81, 0, this);
            }
            setState(7);
            return;
          }
          break;
        case 7:
          updateBounds();
          // When the animation ends, the actor resets to 6 and throws the player
          // sideways at 640 in its facing direction, 20 units lower.
          if (isAtFrameEnd()) {
            setState(6);
            Game.player.setState(47);
            Game.player.velX = facingLeft ? -640 : 640;
            Game.player.posY += 20;
            return;
          }

          // While animating, a player-triggered firing keeps applying action 24 if the
          // box has width. If the box is zero-width but not at `posX`, it applies action
          // 25 instead.
          if (repeatCount == 0) {
            if (bounds[0] != bounds[2]) {
              Game.player.applyAction(24, 81, 0, this);
              return;
            }
            if (bounds[0] != posX) {
              Game.player.applyAction(25, 81, 0, this);
              return;
            }
          }
          break;
        case 10:
          return;
        case 14:
          if (Game.player.state == 54) {
            velX = 0;
            Game.player.setRiding(null);
            return;
          }
          updateBounds();
          // `Game.cooldown` must run out before a grab, so the player does not re-grab
          // right after letting go.
          if (Game.player.partner == null && Game.cooldown <= 0) {
            // the player grabs on from the side or from below
            if (Actor.overlaps(Game.player.bounds, bounds)) {
              // Contact alone does not grab: the player must be in a climbable
              // state, or passable with key mask 16388 held.
              if (!isAerialState(Game.player.state)
                  && (!Game.isKeyPressed(16388) || !isGroundedState(Game.player.state))) {
                break;
              }
              Game.player.setRiding(this);
              Game.player.setState(57);
              Game.player.posX = posX;
              // Lifts the player only when our top is lower than theirs. posY
              // becomes our top plus the player's box height; a top of 200 with a
              // player box of 150..190 gives 240.
              if (bounds[1] > Game.player.bounds[1]) {
                Game.player.posY = (bounds[1] + Game.player.bounds[3])
                    - Game.player.bounds[1];
              }
              velX = 0;
              velY = 0;
              return;
            }
            // Second way to grab: posX lies within the player's width, our top is 1 to
            // 9 units below the player's bottom, and key mask 33024 is held.
            if (posX > Game.player.bounds[0] && posX < Game.player.bounds[2]
                && bounds[1] - Game.player.bounds[3] > 0
                && bounds[1] - Game.player.bounds[3] < 10
                && Game.isKeyPressed(33024)) {
              Game.player.setRiding(this);
              Game.player.setState(57);
              // Refreshed after the state change so the box height used below
              // matches the new state.
              Game.player.updateBounds();
              Game.player.posX = posX;
              Game.player.posY = (bounds[1] + Game.player.bounds[3])
                  - Game.player.bounds[1];
              velX = 0;
              velY = 0;
              return;
            }
            break;
          }
          if (Game.player.partner == this) {
            if (Game.player.state == 54) {
              Game.player.setRiding(null);
              return;
            }
            if (Actor.overlaps(Game.player.bounds, bounds)) {
              if (!isAerialState(Game.player.state)) {
                Game.player.posX = posX;
              }
              // Key mask 16388 either ends the ride with an event, when `headTile`
              // is 12 or more, or moves the player upward with velY -1024. A
              // `headTile` of 22 blocks both.
              if (Game.isKeyPressed(16388) && headTile != 22) {

                Game.player.velX = 0;

                if (headTile >= 12) {
                  Game.player.setRiding(null);
                  Game.player.applyAlign(59, 257);
                  Game.clearInput();
                  return;
                }

                Game.player.setState(55);
                Game.player.velY = -1024;

                if (bounds[1] > Game.player.bounds[1]) {
                  Game.player.posY = (bounds[1] + Game.player.bounds[3])
                      - Game.player.bounds[1];

                  Game.player.velY = 0;
                  return;
                }
                break;

              }
              if (Game.isKeyPressed(33024)) {

                Game.player.velX = 0;

                // With `onFloor` set, key mask 33024 releases the player into
                // event 8201 instead of moving them down.
                if (onFloor) {
                  Game.player.setRiding(null);
                  Game.player.applyAlign(0, 8201);
                  Game.clearInput();
                  return;
                }

                Game.player.setState(56);
                Game.player.velY = 1024;
                return;

              }
              // Sideways movement needs three clear columns beyond the edge. Both
              // objects then move together at ±512, with this actor in state 22 and
              // the player in 58.
              if (Game.isKeyPressed(4112)
                  && isEdgeClear(true)) {
                velX = -512;
                Game.player.velX = velX;
                Game.player.facingLeft = (facingLeft = true);
                setState(22);
                Game.player.setState(58);
                return;

              }
              if (Game.isKeyPressed(8256)
                  && isEdgeClear(false)) {
                velX = 512;
                Game.player.velX = velX;
                Game.player.facingLeft = (facingLeft = false);
                setState(22);
                Game.player.setState(58);
                return;

              }
              if (Game.isKeyPressed(2) && headTile != 22
                  && !isAerialState(Game.player.state)) {
                Game.player.facingLeft = true;
                Game.player.setState(24);
                return;

              }
              if (Game.isKeyPressed(8) && headTile != 22
                  && !isAerialState(Game.player.state)) {
                Game.player.facingLeft = false;
                Game.player.setState(24);
                return;

              }
              // With no input, the player is held still at our x, unless their state
              // is climbable.
              if (!isAerialState(Game.player.state)) {
                Game.player.setState(57);
                Game.player.velX = 0;
                Game.player.velY = 0;
                Game.player.posX = posX;
                return;
              }
              break;
            }
            // Once the player no longer overlaps, they are detached.
            Game.player.setRiding(null);
            return;
          }
          break;
        case 15:
          updateBounds();
          return;
        case 16:
          updateBounds();
          // Captures an overlapping player and pins them to our position, unless they
          // are already in state 111 or 112.
          if (Game.player.state != 111
              && Game.player.state != 112
              && Actor
                  .overlaps(
                      Game.player.bounds,
                      bounds)) {
            Game.player.posX = posX;
            Game.player.posY = posY;
            Game.player.velY = 0;
            Game.player.velX = 0;
            Game.player.setState(111);
            return;
          }
          break;
        case 18:
          if (isPlayerStriking()
              && Actor
                  .overlaps(
                      Game.player.attackBounds,
                      bounds)) {
            Game.player.hitPause = 0;
            Game.player.setDelay(2);

            Game.playSound(17);
            setState(19);
            return;
          }
          break;
        case 19:
          // On frame 2 the linked actor loses flag 0x80 (`-129` is `~0x80`). At the end
          // it loses 0x20, and `anchorX` is cleared before removal.
          if (frame == 2 && anchorX != -1) {
            Actor a = Game.findActor(anchorX);
            if (a != null) {
              a.flags &= -129;
            }
          }

          if (isAtFrameEnd()) {
            if (anchorX != -1) {
              Actor a = Game.findActor(anchorX);
              if (a != null) {
                a.flags &= -33;
              }
              anchorX = -1;
            }
            Game.removeActor(this);
            return;
          }
          break;
        case 20:
          if (isAtFrameEnd()) {
            Game.removeActor(this);
            return;
          }
          break;
        case 22:
          if (Game.player.state == 54) {
            velX = 0;
            setState(14);
            Game.player.setRiding(null);
            return;
          }
          if (isAtFrameEnd()) {
            velX = 0;
            setState(14);
            Game.player.setState(57);
          }
          Game.player.velY = 0;
          Game.player.velX = velX;
          Game.player.posX = posX;
          return;
        case 24:
        case 25: {
          // Pressed by the player, or by any kind-3 actor in state 0, 23, 37 or 38. That
          // actor gets flag 0x10, and sound 14 plays only while queue item 2 is pending,
          // which is then cleared.
          boolean pressed = false;
          if (Actor.overlaps(bounds, Game.player.bounds)) {
            pressed = true;
          }
          if (!pressed) {
            for (int i = 0; i < Game.entityCount; i++) {
              if (Game.entities[i] != null && Game.entities[i].kind == 3
                  && (Game.entities[i].state == 0 || Game.entities[i].state == 23
                      || Game.entities[i].state == 37 || Game.entities[i].state == 38)
                  && Actor.overlaps(bounds, Game.entities[i].bounds)) {
                if (Game.hasOneShotFlag(2)) {
                  Game.clearOneShotFlag(2);
                  Game.playSound(14);
                }
                Game.entities[i].flags |= 0x10;
                pressed = true;
                break;
              }
            }
          }
          // State 24 is up and 25 is down. In 25, flag 0x40 makes the linked actor go to
          // state 5 only on the first completed animation, and releasing sends it to
          // state 18.
          if (state == 24) {
            if (pressed) {
              setState(25);
              return;
            }
            break;
          }
          if (isAtFrameEnd() && (flags & 0x40) == 0) {
            flags |= 0x40;
            Actor a;
            if (anchorX != -1 && (a = Game.findActor(anchorX)) != null) {
              a.setState(5);
            }
          }
          if (!pressed) {
            setState(24);
            Actor a;
            if (anchorX != -1 && (a = Game.findActor(anchorX)) != null) {
              a.setState(18);
              return;
            }
          }
          break;
        }
        case 26:
          if (Actor.overlaps(Game.player.bounds, bounds)) {
            // Key mask 33024 with `onFloor` attaches the player in state 143 and sets
            // `drawLayer` to 1. Otherwise the child is spawned on first contact, shown,
            // and placed 20 units below our bottom.
            if (Game.isKeyPressed(33024) && Game.player.partner != this && onFloor) {
              if (child != null) {
                releaseChild();
              }
              Game.player.setState(143);
              Game.player.setRiding(this);
              Game.player.posX = posX;
              drawLayer = 1;
              return;
            }
            if (child == null) {
              spawnChild(12, 11, 6, 302);
            }
            child.flags &= ~0x80;
            child.posY = bounds[3] + 20;
            child.posX = posX;
            child.facingLeft = false;
            return;
          }
          if (Game.player.partner == this) {
            Game.player.setRiding(null);
          }
          // Out of contact, the child is hidden with flag 0x80 rather than removed.
          if (child != null) {
            child.flags |= 0x80;
            return;
          }
          break;
        case 27:
          updateBounds();
          // Stops a kind-3 actor the player carries if it moves toward us. For example,
          // with it at 100, us at 200 and velX 256, the product is positive. The
          // player's ground is refreshed and the ride ends.
          if (Game.player.partner != null && Game.player.partner.kind == 3
              && (Game.player.partner.state == 0 || Game.player.partner.state == 23)
              && Game.player.partner.velX * (posX - Game.player.partner.posX) > 0
              && Actor.overlaps(Game.player.partner.bounds, bounds)) {
            Game.player.partner.setState(0);

            Game.player.updateGround();
            Game.player.partner.velX = 0;
            Game.player.velX = 0;

            Game.player.setRiding(null);
            return;
          }
          // The same stop rule applied to every actor in the list, without releasing the
          // player.
          for (int i = 0; i < Game.entityCount; i++) {
            if (Game.entities[i].kind == 3
                && (Game.entities[i].state == 0 || Game.entities[i].state == 23)
                && Actor.overlaps(Game.entities[i].bounds, bounds)
                && Game.entities[i].velX
                    * (posX - Game.entities[i].posX) > 0) {
              Game.entities[i].setState(0);
              Game.entities[i].velX = 0;
            }
          }
          break;
        case 31:
          if (isAtFrameEnd()) {
            Game.removeActor(this);
            return;
          }
          break;
        case 33: {
          // The linked actor is released from state 35 to 8 once; clearing `anchorX`
          // prevents repeats.
          if (anchorX != -1) {
            Actor a = Game.findActor(anchorX);
            if (a != null && a.kind == 3 && a.state == 35) {
              a.setState(8);
            }
            anchorX = -1;
          }
          if (velY > 5120) {
            velY = 5120;
          }
          // keep falling until a solid tile is reached
          int tile = Game.tileAt(posX / 10, posY / 10);
          // Keeps falling through tiles below 20, except tile 2. On landing, posY snaps
          // down to a multiple of 10, so 1237 becomes 1230.
          if (tile < 20 && tile != 2) {
            break;
          }
          velY = 0;
          posY = posY / 10 * 10;
          setState(34);
          return;
        }
        case 34:
          if (isAtFrameEnd()) {
            flags |= 0x40;
            return;
          }
          break;
        case 36:
          if (isAtFrameEnd()) {
            Game.removeActor(this);
            return;
          }
          break;
        case 37:
          // States 37 and 38 alternate on `hasFloorBelow`. When blocked, the actor rests on
          // its box bottom with posY = bottom/10*10+1, so a bottom of 457 gives 451.
          // When free, it falls with accelY 512.
          drawLayer = 101;
          if (!hasFloorBelow()) {
            setState(38);
            return;
          }
          break;
        case 38:
          drawLayer = 101;
          if (hasFloorBelow()) {
            setState(37);
            updateBounds();
            fillArea(bounds, false);
            posY = bounds[3] / 10 * 10 + 1;
            velY = 0;
            accelY = 0;
            return;
          }
          accelY = 512;
          return;
        case 43:
          // `updateBounds` supplies the fresh box. The whole flags value is compared, so
          // only exactly 128 prevents collection.
          if (overlaps(Game.player.bounds, updateBounds())
              && flags != 128) {
            if (anchorX >= 0) {
              Game.findActor(anchorX).flags = 0;
            }
            Game.onCollect();
            Game.playSound(6);
            setState(44);
            return;
          }
          break;
        case 44:
          if (isAtFrameEnd()) {
            Game.removeActor(this);
          }
          break;
        default:
          break;
      }
  }

  /**
   * Only cases that `break` (4, 5, 18) reach `pushPlayerOut` at the end; all others return first.
   */
  private void updateMovement() {
    switch (state) {
      case 0:
        // A hero just launched from here (state 22) is not caught again at once.
        if (isAerialState(Game.player.state) && Actor.overlaps(Game.player.bounds, bounds)
            && (Game.player.state != 22 || Game.player.frame > 4)) {
          Game.player.posX = posX;
          Game.player.posY = posY;
          Game.player.velY = 0;
          Game.player.velX = 0;
          Game.player.setState(61);
          return;
        }
        return;
      case 1:
        if (isAerialState(Game.player.state) && Actor.overlaps(Game.player.bounds, bounds)
            && (Game.player.state != 22 || Game.player.frame > 4)) {
          Game.player.posX = posX;
          Game.player.posY = posY;
          Game.player.velY = 0;
          Game.player.velX = 0;
          Game.player.setState(61);
          // A grab sets `timer` to 60. It then counts down by one per tick and holds at
          // 1, and player state 22 resets it to 0.
          timer = 60;
        }
        if (Game.player.state == 22) {
          timer = 0;
        }
        if (timer > 1) {
          timer--;
        }
        // At 1, the object drops the player if they are in 64 or 62, or have finished
        // state 71. The player is moved 25 units down, and the object goes to state 2.
        if (timer == 1 && (Game.player.state == 64 || Game.player.state == 62
            || Game.player.state == 71 && Game.player.isAtFrameEnd())) {
          Game.playSound(17);
          setState(2);
          Game.player.setState(47);
          Game.player.posY += 25;
          timer = 0;
          return;
        }
        return;
      case 2:
        if (isAtFrameEnd()) {
          setState(3);
          return;
        }
        return;
      case 4:
      case 5:
        // By Java precedence, this reads as `(!onFloor && hunter == null) || !overlap`.
        // The player is sent to 11 only on an attack overlap while `onFloor` is set or
        // `hunter` exists.
        if (!onFloor && hunter == null
            || !Actor.overlaps(Game.player.attackBounds, bounds)) {
          break;
        }
        Game.player.setState(11);
        break;
      case 7:
        velY = 2048;
        // Row +1 is the tile underneath. The object falls at 2048 per tick until that tile
        // is 2 or at least 12.
        if (Game.tileAt(posX / 10, (posY / 10) + 1) == 2
            || Game.tileAt(posX / 10, (posY / 10) + 1) >= 12) {
          velY = 0;
          setState(8);
        }
        // Hurts the player only if the object overlaps while still above the player's top.
        if (Actor.overlaps(bounds,
            Game.player.bounds)
            && posY < Game.player.bounds[1]) {
          Game.player.applyAction(4, 0, 0,
              this);
          return;
        }
        return;
      case 8:
      case 12:
        velY = 0;
        if (isAtFrameEnd()) {
          Game.removeActor(this);
        }
        return;
      case 9:
        if (isAtFrameEnd()) {
          setState(11);
          return;
        }
        return;
      case 10:
        if (isAtFrameEnd()) {
          setState(7);
          return;
        }
        return;
      case 11:
        velY = 2048;
        if (Actor.overlaps(bounds,
            Game.player.bounds)
            && posY < Game.player.bounds[1]) {
          Game.player.applyAction(4, 0, 0,
              this);
        }
        if (Game.tileAt(posX / 10, (posY / 10) + 1) != 2
            && Game.tileAt(posX / 10, (posY / 10) + 1) < 12) {
          return;
        }
        velY = 0;
        setState(12);
        return;
      case 13:
        if (isAtFrameEnd()) {
          setState(15);
          return;
        }
        return;
      case 14:
        if (isAtFrameEnd()) {
          setState(16);
          return;
        }
        return;
      case 18:
        break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        // Centers the actor in its tile row (347 becomes 345). A tile other than 5
        // underneath ends the slide in state 26.
        posY = ((posY / 10) * 10) + 5;
        velY = 0;

        if (Game.tileAt(posX / 10, (posY / 10)) != 5) {
          velX = 0;
          setState(26);
        }
        if (state == 20) {
          pushPlayerOut();
        }
        if (Actor.overlaps(Game.player.bounds,
            attackBounds)) {
          velX = 0;
          Game.player.applyAction(4, 0, 0,
              this);
          if (state != 20) {
            setState(26);
            return;
          }
          return;
        }
        // `velX * (posX - playerX) <= 0` means the actor is not moving toward the player.
        if (Actor.overlaps(
            Game.player.bounds, bounds)
            && (velX * (posX - Game.player.posX)) <= 0
            && selectedWeapon == 0
            && Game.isKeyPressed(0x10020)) {
          Game.player.setState(43);
        }
        // A hit in 20 launches the actor at ±768 by player facing. Later hits add a
        // quarter and reverse, so 768 becomes -960. `state + 1` walks 20..25, and the hit
        // in 25 goes to 26, which removes it.
        if (isPlayerStriking()
            && Actor.overlaps(Game.player.attackBounds, bounds)
            && (velX * (posX - Game.player.posX)) <= 0) {
          if (state == 20) {
            velX = Game.player.facingLeft ? -768 : (768);
          } else {
            velX += velX >> 2;
            velX = -velX;
          }
          setState(state + 1);
          Game.player.setRiding(this);
          Game.player.setDelay(2);
          return;
        }
        return;
      case 26:
        if (isAtFrameEnd()) {
          Game.player.setRiding(null);
          Game.removeActor(this);
          return;
        }
        return;
      case 27:
        return;
      case 28:
        if (Game.player.state == 54) {
          Game.player.setRiding(null);
        }

        // circle around the linked actor at a fixed radius
        if (partner == null) {
          // On the first tick, the actor links to the anchor and stores the radius.
          // `hypot` works on distances shifted left 8, and the result is shifted back.
          setRiding(Game.findActor(anchorX));
          if (partner != null) {
            variant = Game.distance(Math.abs(posX - partner.posX) << 8, Math
                .abs(posY - partner.posY) << 8);
            variant = variant >> 8;
          }
        }

        // The `>>8` treats the cos/sin results as 8-bit fixed point. The angle `airTimer`
        // advances by `rangeMax` each tick.
        posX = partner.posX + ((Game.cos(airTimer) * variant) >> 8);
        posY = partner.posY + ((Game.sin(airTimer) * variant) >> 8);

        airTimer += rangeMax;

        if (isAerialState(Game.player.state)) {
          if (Actor.overlaps(Game.player.bounds, bounds)) {
            // Flag 0x100 stops a climbing player from attaching.
            if (Game.player.partner != this
                && (flags & 0x100) == 0) {
              Game.player.setRiding(this);
              Game.player.setState(42);
              Game.clearInput();
            }
          } else if (Game.player.partner == this) {
            Game.player.setRiding(null);
          }
        }

        // In states 42 to 46 (except 44), an attached player has all motion zeroed and is
        // held at the orbit point.
        if (Game.player.partner == this
            && (Game.player.state == 45
                || Game.player.state == 46
                || Game.player.state == 42
                || Game.player.state == 43)) {
          Game.player.accelX = 0;
          Game.player.accelY = 0;
          Game.player.velX = 0;
          Game.player.velY = 0;
          Game.player.posX = posX;
          Game.player.posY = posY;
          return;
        }
        return;
      default:
        return;
    }
    pushPlayerOut();
  }

  /**
   * Checks three columns past the leading edge, one row inside the top and the bottom; any tile
   * above 12 blocks the move. A left edge of 125 checks columns 12, 11 and 10.
   */
  private boolean isEdgeClear(boolean left) {
    int step = left ? -1 : 1;
    int column = left ? bounds[0] / 10 : bounds[2] / 10;
    int bottomRow = bounds[3] / 10 - 1;
    int topRow = bounds[1] / 10 + 1;
    for (int n = 0; n < 3; n++) {
      if (Game.tileAt(column, bottomRow) > 12) {
        return false;
      }
      if (Game.tileAt(column, topRow) > 12) {
        return false;
      }
      column += step;
    }
    return true;
  }

  private void updateInteraction() {
      // Set on every call, whatever the state.
      dirty = true;
      switch (state) {
        case 0:
        case 1:
          if (isGroundedState(Game.player.state)
              && Actor.overlaps(Game.player.bounds, bounds)) {
            // Pending item 2 opens dialog 57 once and is then cleared, so later
            // pickups skip the dialog.
            if (Game.isPending(2)) {
              Game.clearPending(2);
              if (Game.openDialog(0, 0,
                  57, -1)) {
                Game.setMode(21);
              }
            }

            counters[1] += healByLevel[Game.difficulty];
            if (counters[1] > Game.maxHealth) {
              counters[1] = Game.maxHealth;
            }
            setState(10);

            Game.playSound(6);
            Game.stateChanged = true;
            return;
          }
          break;
        case 2:
          if (Actor.overlaps(
              Game.player.bounds,
              attackBounds)) {
            Game.player.applyAction(4, 0, 0,
                this);
            return;
          }
          // Our box hit by the player's attack box sends the actor into its one-way
          // sequence 3 then 4. The end of state 4 clears flag 0x10 (`-17` is `~0x10`).
          if (Actor
              .overlaps(
                  Game.player.attackBounds,
                  bounds)) {
            setState(3);
          }
          // Faces left when the player is to the right.
          facingLeft = posX < Game.player.posX;
          return;
        case 3:
          if (isAtFrameEnd()) {
            setState(4);
            return;
          }
          break;
        case 4:
          if (isAtFrameEnd()) {
            flags = flags & -17;
          }
          return;
        case 5:
          moveWithSurface(true);
          // Patrols at ±2048, reversing when `isLandingSide` reports an edge, and stops
          // in state 6 once the player is more than 64 units away horizontally.
          if (isLandingSide()) {
            facingLeft = !facingLeft;
            velX = facingLeft ? -2048 : 2048;
          }

          if (Math.abs(Game.player.posX - posX) > 64) {
            velX = 0;
            setState(6);
            return;
          }
          break;
        case 6:
          // Within 64 units, facing is set left when the player is to the right, so velX
          // moves the actor away from the player.
          if (Math.abs(Game.player.posX - posX) < 64) {
            facingLeft = posX < Game.player.posX;
            velX = facingLeft ? -2048 : 2048;
            setState(5);
            return;
          }
          break;
        case 7:
        case 10:
        case 12:
          if (isAtFrameEnd()) {
            Game.removeActor(this);
            return;
          }
          break;
        case 11:

          if (isGroundedState(Game.player.state)
              && Actor.overlaps(
                  bounds,
                  Game.player.bounds)) {
            // Touching the actor advances `Game.targetActor` from 18 to 19. The player
            // is frozen in state 119 with all motion zeroed, and dialog 31 opens.
            if (Game.targetActor.state == 18) {
              Game.targetActor.setState(19);
            }

            setState(12);
            Game.playSound(6);
            if (Game.openDialog(0, 0, 31, -1)) {
              Game.setMode(21);
            }

            Game.player.setState(119);

            Game.clearInput();

            Game.player.accelY = 0;
            Game.player.accelX = 0;
            Game.player.velY = 0;
            Game.player.velX = 0;
            return;
          }
          break;
        case 13:
          if (isGroundedState(Game.player.state)
              && Actor.overlaps(
                  bounds,
                  Game.player.bounds)) {
            setState(14);
            Game.player.setState(119);

            Game.playSound(6);
            Game.clearInput();

            Game.player.accelY = 0;
            Game.player.accelX = 0;
            Game.player.velY = 0;
            Game.player.velX = 0;
            return;
          }
          break;
        case 14:
          Game.clearInput();

          // When the animation ends, the mode changes to 17 and the actor is removed.
          // `Game.linkedActor` is then sent to state 21.
          if (isAtFrameEnd()) {
            Game.setMode(17);
            Game.removeActor(this);
            Game.linkedActor.setState(21);
            return;
          }

          break;
        case 16:
          // Refills only when either cap differs from the difficulty table, so standing
          // on it while full does nothing.
          if (isGroundedState(Game.player.state)
              && (weapon4Ammo != weapon4AmmoByLevel[Game.difficulty]
                  || gunAmmo != gunAmmoByLevel[Game.difficulty])
              && Actor.overlaps(
                  Game.player.bounds,
                  bounds)) {
            weapon4Ammo = weapon4AmmoByLevel[Game.difficulty];
            gunAmmo = gunAmmoByLevel[Game.difficulty];
            Game.player
                .setState(119);

            Game.player.accelY = 0;
            Game.player.accelX = 0;
            Game.player.velY = 0;
            Game.player.velX = 0;

            Game.playSound(6);

            setState(17);
            return;
          }
          break;
        case 17:
          // Returns to 16 after the animation and then shows dialog 80.
          if (isAtFrameEnd()) {
            setState(16);
            if (Game.openDialog(0, 0, 80, -1)) {
              Game.setMode(21);
              return;
            }
          }
          break;
        case 18:
          if (Actor.overlaps(bounds,
              Game.player.bounds)) {
            setState(19);

            // Opens a dialog whose second argument is offset by `Game.stageIndex`, and
            // resets `Game.selectedIndex` to -1.
            if (Game.openDialog(2,
                2 + Game.stageIndex, 3, 5)) {
              Game.setMode(21);
              Game.selectedIndex = -1;
            }

            Game.clearInput();
            Game.player.accelY = 0;
            Game.player.accelX = 0;
            Game.player.velY = 0;
            Game.player.velX = 0;
            return;
          }
          break;
        case 19:
          if (isAtFrameEnd()) {
            Game.removeActor(this);
          }
          break;
        case 20:
          // Same heal as states 0 and 1, but blocked while flag 0x80 is set. It also
          // clears every flag on the actor whose id is `linkId`.
          if (Actor.overlaps(
              Game.player.bounds,
              bounds)
              && (flags & 0x80) == 0) {
            if (linkId >= 0 && Game.findActor(linkId) != null) {
              Game.findActor(linkId).flags = 0;
            }
            if (Game.isPending(2)) {
              if (Game.openDialog(0, 0, 57, -1)) {
                Game.setMode(21);
              }
              Game.clearPending(2);
            }
            counters[1] += healByLevel[Game.difficulty];
            if (counters[1] > Game.maxHealth) {
              counters[1] = Game.maxHealth;
            }
            Game.playSound(6);
            Game.stateChanged = true;
            setState(21);
            return;
          }
          break;
        case 21:
          if (isAtFrameEnd()) {
            Game.removeActor(this);
            return;
          }
          break;

        default:
          break;
      }
    }

  /*
   * Holds the per-actor fields and the static state shared by all actors, along with the routines
   * for ropes, trigger zones, contacts, projectile hits and swinging. Positions are kept twice:
   * fixedX/fixedY carry 8 fractional bits, and posX/posY are the whole-pixel values, as
   * positionRider shows with posX = fixedX >> 8. Boxes are four-int arrays {left, top, right,
   * bottom} tested with overlaps. Most routines read or change Game.player and scan Game.entities,
   * so they depend on the pool and the player being set before they run. A rope and its rider are
   * tied both ways through linkedActor, and updateSwing, positionRider and dismount all depend on
   * that two-way link.
   */
  /**
   * Represents any object in the game world, including the player, enemies,
   * items, and environmental elements. Each Actor has a kind, state, and position.
   */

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

    int playerX = -1;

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
      playerX = (Game.player.posX >= rope[0] && Game.player.posX <= rope[2]) ? Game.player.posX - Game.cameraX : -1;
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
      if (playerX != -1 && Game.player.bounds[1] >= middle_y - 10 &&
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

        // Drop-off branch. The player is moved 80 pixels down and probed. Then floorTile is
        // compared with 20: at 20 or below the player falls in state 47, otherwise it is
        // lifted back 20 pixels (a net 60 down) and its loop animates.
        if (Game.isKeyPressed(33024)) {
          Game.player.posY += 80;
          Game.player.probeSurface();
          if (floorTile <= 20) {
            Game.player.setState(47);
          } else {
            Game.player.posY -= 20;
            Game.player.settleOnFloor();
          }
        } else if (Game.isKeyPressed(16388) || dir && Game.isKeyPressed(8) || !dir && Game.isKeyPressed(2)) {
          Game.player.posY -= 20;
          Game.player.setState(173);
          if (dir) {
            Game.player.velX = 1152;
          } else {
            Game.player.velX = -1152;
          }
          Game.player.velY = -1280;
          Game.player.probeSurface();
          if (floorTile <= 20) {
            Game.player.setState(173);
          } else {
            Game.player.velY = 0;
            Game.player.velX = 0;
            Game.player.settleOnFloor();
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
    if (playerX == -1) {
      graphics.setColor(-3584205);
      graphics.drawLine(linex1, left_y, linex2, right_y);
      graphics.setColor(-3584205);
      graphics.drawLine(linex1 + 1, left_y + 1, linex2 + 1, right_y + 1);
    } else {
      // the rope sags to the point where the player hangs on it
      graphics.setColor(-3584205);
      // The rope is bent at the player's screen point, (playerX, middle_y), which already
      // includes the 5-pixel sag.
      graphics.drawLine(linex1, left_y, playerX, middle_y);
      graphics.drawLine(playerX, middle_y, linex2, right_y);
      graphics.setColor(-3584205);
      graphics.drawLine(linex1 + 1, left_y + 1, playerX + 1, middle_y + 1);
      graphics.drawLine(playerX + 1, middle_y + 1, linex2 + 1, right_y + 1);
    }
  }

  /**
   * Runs the effect of a trigger-zone actor, with state choosing the effect. Most cases react to
   * the zone overlapping the player's box, and many call Game.removeActor so the effect fires
   * only once.
   */
  private void updateTriggerZone() {
    switch (state) {
      case 1:
        // Needs player attribute 0x80 and a player partner whose box overlaps this zone,
        // plus one of the held or pressed key masks. It then sets the player's anchorX to
        // 1 and records the player's height in fallStartY.
        if ((Game.player.attributes & 0x80) != 0 && overlaps(bounds, Game.player.partner.bounds)
            && (Game.isKeyHeld(16388) || Game.isKeyPressed(16388)
            || (Game.player.facingLeft ? Game.isKeyHeld(2) : Game.isKeyHeld(8)))) {
          Game.player.anchorX = 1;
          fallStartY = Game.player.posY;
          return;
        }
        break;
      case 4:
        if (overlaps(bounds, Game.player.bounds)) {
          // A hintTimer of -1 keeps the text shown while the player stands here. Once
          // the player leaves and the timer is 0 or below, the text is cleared, by this
          // zone only when it is its own text, so another hint zone cannot clear it.
          Game.hintText = Game.getText(2 + Game.stageIndex, anchorX);
          Game.hintTimer = -1;
          return;
        }
        if (Game.hintTimer <= 0 && Game.getText(2 + Game.stageIndex, anchorX).equals(Game.hintText)) {
          Game.hintText = null;
          return;
        }
        break;
      case 5:
        if (overlaps(bounds, Game.player.bounds)
            && (Game.isKeyHeld(16388) || Game.isKeyPressed(16388)
            || (Game.player.facingLeft ? Game.isKeyHeld(2) : Game.isKeyHeld(8)))) {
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
              Game.player.setRiding(null);
              return;
            }
            break;
          }
          partner = null;
          Game.player.setRiding(null);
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
        // Marks every live kind-9 actor inside the zone with inAlarmArea. debugMode is
        // rewritten at each kind-0 actor in pool order, so each one sees only the hits
        // found at or before its slot, and the last kind-0 actor decides the final value.
        for (int i = 0; i < Game.entityCount; i++) {
          Actor m = Game.entities[i];
          if (m.kind == 9 && overlaps(m.bounds, bounds) && m.state != 0) {
            m.inAlarmArea = true;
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
            if (other.anchorX == 10 && other.bounds[0] == Game.clampLeft) {
              Game.clampLeft = 0;
            }
            if (other.anchorX == 11 && other.bounds[2] == Game.clampRight) {
              Game.clampRight = 0;
            }
            if (other.anchorX == 12 && other.bounds[1] == Game.clampTop) {
              Game.clampTop = 0;
            }
            if (other.anchorX == 13 && other.bounds[3] == Game.clampBottom) {
              Game.clampBottom = 0;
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
          Game.player.spawnChildAt(8, posX, bounds[1] - 20);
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
        // 30000 ms and timerEnd to now plus 30000. timerIcon is set to -1 so that the next
        // state-33 zone spawns its display.
        if (m != null && (heavyEnemyBeaten && m.kind == 6 || m.attributes == 2 && m.kind == 9)) {
          Game.timerActive = true;
          timerIcon = -1;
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
          // timerIcon is below 0 only right after state 31 has started the cooldown. This
          // actor's position is moved to a spot relative to the camera before
          // spawn, and the new actor is then added. Setting timerIcon to param keeps
          // this from spawning again.
          if (timerIcon < 0) {
            posX = Game.cameraX + Game.VIEW_WIDTH - 22;
            posY = Game.cameraY + 35;
            spawn(12, 11, 101 + param, 200);
            Game.addActor(spawned);
          }
          timerIcon = param;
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
    for (int i = 0; i < Game.entityCount; i++) {
      Actor other = Game.entities[i];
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
          // Kind 9 reacts according to its own homeId, and in both cases its hitPoints is
          // reset to 0.
          if (other.homeId == 1) {
            other.setState(35);
            other.anchorX = 20;
          } else
            other.setState(71);
          ret = true;
          other.hitPoints = 0;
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

  private void updateHangingTarget() {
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
          this.pushPlayerOut();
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
        if (isPlayerStriking() && overlaps(Game.player.attackBounds, this.bounds)) {
          this.velY = 2560;
          this.accelY = 0x200;
          this.flags |= 0x10;
          this.setState(5);
          if (this.anchorX > 0) {
            Game.addItem(Game.itemFor(anchorX));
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
        if (Game.tileAt(posX / 10, posY / 10) >= 20) {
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
        if (Game.isKeyHeld(65568)) {
          player.setState(107);
        } else if (Game.isKeyRepeated(4112)) {
          player.facingLeft = true;
        } else if (Game.isKeyRepeated(8256)) {
          player.facingLeft = false;
        } else if (Game.isKeyHeld(2)) {
          player.facingLeft = true;
          player.dismount();
        } else if (Game.isKeyHeld(8)) {
          player.facingLeft = false;
          player.dismount();
        } else if (Game.isKeyHeld(8256)) {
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
        } else if (Game.isKeyHeld(4112)) {
          if (m.angle >= 0 && m.angularVel <= 0) {
            if (m.angle >= 0 && m.angle < 1280) {
              m.angle = 1280;
            } else {
              m.angle -= 0x200;
            }
            m.angularVel -= (20480 - m.angle) / 80;
          }
          player.setState(player.facingLeft ? 105 : 106);
        } else if (Game.isKeyHeld(16388)) {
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
        } else if (Game.isKeyHeld(33024)) {
          // Climbing down only works on a still rope. At the lowest grip, ropeLength -
          // 2, the player lets go in state 47 and the rope is unlinked just as dismount
          // does, but with no sideways speed.
          if (m.angularVel == 0 && m.angle == 0) {
            if (m.segment + 2 <= m.ropeLength - 2) {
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
    if (isAerialState(Game.player.state)) {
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
            int condY = 2048 * ropeLength;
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
            // clamped to 0..ropeLength-2, and is rounded down to even. For example,
            // 20480 below gives (20480 - 6144) / 2048 = 7, which becomes 6. If
            // ropeLength is under 2, the clamp leaves it negative and there is no
            // grab.
            segment = (player.fixedY - fixedY - 2048 * 3) / 2048;
            if (segment < 0) {
              segment = 0;
            }
            if (segment > ropeLength - 2) {
              segment = ropeLength - 2;
            }
            if (segment < 0) {
              segment = -1;
              break;
            }
            segment &= 0xfffe;
          } while (
              false);
          if (segment >= 0) {
            trySelectWeapon(0);
            // Keys are cleared so that the press that caused the grab does not also
            // act on the rope in the same moment.
            Game.clearInput();
            this.segment = segment;
            attributes = 1;
            linkedActor = Game.player;
            Game.player.linkedActor = this;
            Game.player.drawLayer = 101;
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

  /*
   * Runs the per-tick behaviour of one game entity, chosen by its numeric kind and state codes.
   * Positions are world units, with one tile every 10 units; Game.tileAt and Game.setTile read and
   * write the tile grid, and overlaps tests [left, top, right, bottom] rectangles. The static fields
   * hold data shared across actors: the unlocked-action mask, the chosen action, ammo counts, and
   * the endpoints and target of the line shot. updateWeapon moves that line shot one step toward the
   * cursor and resolves what it hits, and it also handles pickups and thrown objects. hitOverlappingActors
   * applies this actor's attack area to every live actor. saveToSlot writes progress into the save
   * slot when the player touches a checkpoint.
   */

  /**
   * Per-tick logic for three kinds of marker: a drop that settles at a screen-relative height
   * (state 32), a cycling indicator pinned to the camera (states 101 to 104), and a trigger that
   * disappears once the player has touched it and then moved away.
   */
  private void updateMarker() {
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
        // With timerIcon 2, for example, the next loop plays state 103; timerIcon must stay
        // between 0 and 3 to keep the state inside 101 to 104.
        setState(101 + timerIcon);
      }
      // Position is rewritten every tick, so the indicator follows the camera instead of
      // moving through the world.
      posX = Game.cameraX + Game.VIEW_WIDTH - 22;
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
          Game.setTile(tx, ty, 0);
        } else if (kind == 3 && state == 30) {
          Game.setTile(tx, ty, 2);
        } else {
          Game.setTile(tx, ty, 20);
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
    // Offset 14 only ever rises to Game.highestLevel here and never falls, so it keeps the
    // highest value reached.
    if (Game.tileAt(Game.slotBase, 14) < Game.highestLevel) {
      Game.setTile(Game.slotBase, 14, Game.highestLevel);
    }

    // setTile stores each value as a short, keeping only the low 16 bits; values above 32767, such
    // as a posX of 40000, wrap around.
    Game.setTile(Game.slotBase, 15, id);
    Game.setTile(Game.slotBase, 16, posX);
    Game.setTile(Game.slotBase, 18, posY);
    Game.setTile(Game.slotBase, 20, Game.player.facingLeft ? 1 : 0);
    Game.setTile(Game.slotBase, 22, capFlags);
    Game.setTile(Game.slotBase, 24, selectedWeapon);
    Game.setTile(Game.slotBase, 32, Game.stats[0]);
    Game.setTile(Game.slotBase, 34, Game.stats[3]);
    // Stored in thousands, so 12345 is saved as 12.
    Game.setTile(Game.slotBase, 36, Game.stats[2] / 1000);
    Game.setTile(Game.slotBase, 38, Game.stats[4]);
    Game.setTile(Game.slotBase, 26, Game.savedCameraX);
    Game.setTile(Game.slotBase, 28, Game.savedCameraY);
    Game.setTile(Game.slotBase, 30, Game.savedLevel);
    Game.removeActor(this);
    for (int i = 0; i < Game.saveCount; i++) {
      // Actors whose layer is -98 are skipped; every other non-null entry is written through
      // Game.saveActor with its own drawLayer.
      if (Game.saveActors[i] != null && Game.saveActors[i].drawLayer != -98) {
        Game.saveActor(Game.saveActors[i], Game.saveActors[i].drawLayer);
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
  private boolean trySelectWeapon(int action) {
    if (action != 0 && (capFlags & action) == 0) {
      return false;
    }
    // stateChanged and selectedWeapon are set before the later checks, so they also change on the
    // paths that return false.
    Game.stateChanged = true;
    selectedWeapon = action;
    // A kind-13 child of the target in state 2 or 8 is released before any new action starts.
    if (target != null && target.child != null && target.child.kind == 13
        && (target.child.state == 2 || target.child.state == 8)) {
      target.releaseChild();
    }
    if (action == 1 || action == 8) {
      if (gunAmmo > 0 || action == 8) {
        // From state 42 or 45 the aim continues in state 45; from any other state it
        // starts in state 115.
        if (state == 42 || state == 45) {
          setState(45);
        } else {
          setState(115);
        }
        Game.clearInput();
        aimAngle = 90;
        // Turns the angle into a frame: (90 - 30 + 10) / 20 = 3, and an angle of 30 gives
        // frame 0.
        frame = (aimAngle - 30 + 10) / 20;
        updateBounds();
        updateAiming();
      } else {
        // Without ammo, action 1 falls back to action 0, which always succeeds, and then
        // reports failure to the caller.
        trySelectWeapon(0);
        if (target != null && target.child != null && target.child.kind == 13
            && target.child.state == 2) {
          target.releaseChild();
        }
        return false;
      }
    } else if (action != 0 && (state == 42 || state == 45)) {
      selectedWeapon = 0;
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
      anim.drawFrame(graphics, frame, sx2 >> 8, sy2 >> 8, 0, 0, 0);
      return;
    }
    int dx = (sx2 - sx1) / steps;
    int dy = (sy2 - sy1) / steps;
    // The loop stops before the last step, so it draws from the start up to but not including
    // the end point.
    for (int step = 0; step < steps; step++) {
      anim.drawFrame(graphics, frame, sx1 + step * dx >> 8, sy1 + step * dy >> 8, 0, 0, 0);
    }
  }

  /**
   * Per-tick logic for line shots (states 1, 7 and 12), pickups, and thrown or falling hazards.
   * The line shot moves one fixed step along origin-to-cursor from fixedX and resolves its
   * target when that step reaches the cursor.
   */
  private void updateWeapon() {
    if ((state == 1 || state == 7 || state == 12) && (flags & 0x80) == 0) {
      // Touching a tile of value 20 ends the shot.
      if (Game.tileAt(posX / 10, posY / 10) == 20) {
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
        Game.player.trySelectWeapon(0);
        if (Game.player.state != 42 && Game.player.state != 45 && Game.player.state != 46 && Game.player.state != 44) {
          Game.player.updateGround();
        } else {
          Game.player.setState(43);
        }
        Game.projectile.setState(1);
        Game.projectile.flags |= 0x80;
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
                Game.inputLock = 0;
              }
              // A riding kind-9 target is knocked off. Otherwise a hit from the
              // front costs damage and puts it in state 8, a hit from behind sets
              // its hitPoints to 0, and reaching 0 or below gives state 25.
              if (target.state == 39 || target.state == 38 || target.state == 40) {
                target.setState(30);
                target.setRiding(null);
              } else {
                if (target.isFacing(Game.player)) {
                  target.setState(8);
                  target.hitPoints -= damageByLevel[Game.difficulty];
                } else {
                  target.hitPoints = 0;
                }
                if (target.hitPoints <= 0) {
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
                target.hitPoints -= damageByLevel[Game.difficulty];
                if (target.hitPoints <= 0) {
                  target.setState(14);
                } else {
                  target.setState(10);
                }
              } else if (target.kind == 19) {
                // Kind 19 takes the larger heavyDamageByLevel damage, and its reaction depends
                // on whether its state is between 6 and 12, whatever hitPoints is
                // left.
                target.hitPoints -= heavyDamageByLevel[Game.difficulty];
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
                Game.playSound(14);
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
                Actor next = Game.findActor(door.anchorX);
                // The door's link is set to -1 after it has been read, so the
                // chain cannot be followed from this door again.
                door.anchorX = -1;
                if (next != null && next.kind == 4) {
                  next.setState(9);
                  Actor next2;
                  if ((next2 = Game.findActor(next.anchorX)) != null && next2.kind == 4) {
                    Game.playSound(14);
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
        Game.projectile.setState(1);
        Game.projectile.flags |= 0x80;
      }
      // posX and posY come from the clamped fixed-point step; fixedX takes them up at the
      // fold at the start of the next update.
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
        if (Game.openDialog(0, 0, 28, -1)) {
          Game.setMode(21);
        }
        // The refill comes from the difficulty table; with difficulty 1, weapon4Ammo becomes 10.
        Actor.weapon4Ammo = weapon4AmmoByLevel[Game.difficulty];
        Game.stateChanged = true;
        Game.playSound(6);
        Game.player.setState(119);
        Game.clearInput();
        // Velocity and acceleration are both cleared, so the player freezes in place for
        // the pickup pose.
        Game.player.accelY = 0;
        Game.player.accelX = 0;
        Game.player.velY = 0;
        Game.player.velX = 0;
        Game.removeActor(this);
        return;
      } else if (state == 27
          && Actor.overlaps(bounds, Game.player.bounds)) {
        if (Game.openDialog(0, 0, 29, -1)) {
          Game.setMode(21);
        }
        Actor.gunAmmo = gunAmmoByLevel[Game.difficulty];
        Game.playSound(6);
        Game.player.setState(119);
        Game.clearInput();
        Game.player.accelY = 0;
        Game.player.accelX = 0;
        Game.player.velY = 0;
        Game.player.velX = 0;
        Game.removeActor(this);
        return;
      } else if (state == 13
          && Actor.overlaps(bounds, Game.player.bounds)) {
        if (Game.openDialog(0, 0, 28, -1)) {
          Game.setMode(21);
        }
        // Sets the unlock bit first, because trySelectWeapon(4) would refuse an action whose bit
        // is not yet in capFlags.
        Actor.addUnlockFlag(4);
        Actor.weapon4Ammo = weapon4AmmoByLevel[Game.difficulty];
        Game.stateChanged = true;
        Game.player.trySelectWeapon(4);
        Game.playSound(6);
        Game.player.setState(119);
        Game.clearInput();
        Game.player.accelY = 0;
        Game.player.accelX = 0;
        Game.player.velY = 0;
        Game.player.velX = 0;
        Game.removeActor(this);
        return;
      } else if (state == 0
          && Actor.overlaps(bounds, Game.player.bounds)) {
        if (Game.openDialog(0, 0, 29, -1)) {
          Game.setMode(21);
        }
        // Ammo is filled and the bit unlocked before trySelectWeapon(1), which needs both to
        // enter aiming.
        Actor.addUnlockFlag(1);
        Actor.gunAmmo = gunAmmoByLevel[Game.difficulty];
        Game.player.trySelectWeapon(1);
        Game.playSound(6);
        Game.player.setState(119);
        Game.clearInput();
        Game.player.accelY = 0;
        Game.player.accelX = 0;
        Game.player.velY = 0;
        Game.player.velX = 0;
        Game.removeActor(this);
        return;
      } else if (state == 11
          && Actor.overlaps(bounds, Game.player.bounds)) {
        if (Game.openDialog(0, 0, 30, -1)) {
          Game.setMode(21);
        }
        Actor.addUnlockFlag(2);
        Game.player.trySelectWeapon(2);
        Game.playSound(6);
        Game.player.setState(119);
        Game.clearInput();
        Game.player.accelY = 0;
        Game.player.accelX = 0;
        Game.player.velY = 0;
        Game.player.velX = 0;
        Game.removeActor(this);
        return;
      }
      switch (state) {
        case 14:
          // State 14 waits for its animation, then strikes once and becomes 15, which
          // keeps striking every tick until its animation ends.
          if (isAtFrameEnd()) {
            updateBounds();
            hitOverlappingActors();
            setState(15);
          }
          break;
        case 15:
          if (frame == 1 && frameTick == 0) {
            Game.playSound(16);
          }
          updateBounds();
          hitOverlappingActors();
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
          if (hitOverlappingActors()) {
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
            boolean hitWall = false;
            if (bounds != null) {
              // Tests the tile column just beyond the leading edge, across every row
              // the bounds cover; a value of 12 or more counts as a wall.
              int col = (facingLeft ? bounds[0] : bounds[2])
                  / 10 + (facingLeft ? -1 : 1);
              for (int cy = bounds[1] / 10; cy <= bounds[3] / 10; cy++) {
                if (Game.tileAt(col, cy) >= 12) {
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
          if (velY >= 0 && Game.tileAt(posX / 10, posY / 10) >= 12) {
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
          if (hitOverlappingActors()) {
            Game.removeActor(this);
            break;
          }
          // Game.isKeyHeld and onFloor or hunter decide whether the player may switch to
          // the deflect state 160 when facing this object.
          if (Actor.overlaps(bounds, Game.player.bounds) && Game.player.isFacing(this) && (onFloor
              || hunter != null) && Game.isKeyHeld(65568)) {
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
                spawned.accelY = 0;
                spawned.accelX = 0;
                spawned.velY = 0;
                spawned.velX = 0;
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
          if (Game.tileAt(posX / 10, posY / 10) >= 20) {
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
            break;
          }
          if (Actor.overlaps(Game.player.bounds, bounds)) {
            Game.player.applyAction(4, 0, 0, this);
            Game.removeActor(this);
          } else if (state == 22 && Game.tileAt(bounds[2] / 10,
              bounds[3] / 10) == 20 && bounds[3] > Game.player.bounds[1]) {
            setState(25);
            accelY = 0;
            accelX = 0;
            velY = 0;
            velX = 0;
          } else {
            // A state-23 hazard disappears once it is no longer near the player.
            if (state == 23 && !isInView()) {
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
          if (Game.tileAt(bounds[2] / 10, bounds[3] / 10) == 20 && bounds[3] > Game.player.bounds[1]) {
            spawn(7, 6, 10, 201);
            spawned.facingLeft = false;
            spawned.fixedX = posX << 8;
            spawned.fixedY = posY << 8;
            spawned.posX = posX;
            spawned.posY = posY;
            spawned.accelY = 0;
            spawned.accelX = 0;
            spawned.velY = 0;
            spawned.velX = 0;
            spawned.updateBounds();
            Game.addActor(spawned);
            spawn(7, 6, 10, 201);
            spawned.facingLeft = true;
            spawned.fixedX = posX << 8;
            spawned.fixedY = posY << 8;
            spawned.posX = posX;
            spawned.posY = posY;
            spawned.accelY = 0;
            spawned.accelX = 0;
            spawned.velY = 0;
            spawned.velX = 0;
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

  private boolean hitOverlappingActors() {
    // Applies this actor's attack area to every actor in Game.entities. Each kind reacts by
    // moving to another state, and the method returns true if any reaction happened, which
    // callers use to end or remove the attacker.
    boolean found = false;

    for (int slot = 0; slot < Game.entityCount; slot++) {
      Actor other;
      // Actors without bounds are skipped, and so is the whole scan when this actor has no
      // attack area.
      if ((other = Game.entities[slot]) != null && other.bounds != null && attackBounds != null && Actor.overlaps(other.bounds, attackBounds)) {
        if (other.kind == 4) {
          // An earlier reaction in the scan still counts when this one does not react.
          boolean reacted = found;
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
                Game.clampLeft = 0;
              }
              if (linkedGate.anchorX == 11) {
                Game.clampRight = 0;
              }
              if (linkedGate.anchorX == 12) {
                Game.clampTop = 0;
              }
              if (linkedGate.anchorX == 13) {
                Game.clampBottom = 0;
              }
              Game.removeActor(linkedGate);
            }
          } else if (other.state == 30) {
            other.setState(31);
          } else if (other.state == 68) {
            other.setState(69);
          } else {
            found = reacted;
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
            other.setRiding(null);
          } else {
            other.setState(71);
          }
          found = true;
          // hitPoints is set to 0 whichever reaction applied.
          other.hitPoints = 0;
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
          other.hitPoints -= damageByLevel[Game.difficulty];
          if (other.hitPoints > 0) {
            if (other.kind == 16) {
              if (other.variant == 0) {
                other.setState(3);
              } else {
                // Turns the actor around once its total loss is more than four
                // hits' worth; at difficulty 0 that is 200, so homeId 500 with
                // hitPoints 250 turns it (250 > 200).
                if (other.homeId - other.hitPoints > damageByLevel[Game.difficulty] << 2) {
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
          Game.playSound(7);
          found = true;
        }
      }
    }

    return found;
  }

  public static void addMoveUnlockFlag(int flag) {
    moveUnlockFlags |= flag;
  }

  /** Kind 25 has no behaviour; no level places it. */
  private void updateRope() {
  }
}
