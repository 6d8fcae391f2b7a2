/*
 * Runs three kinds of enemy as per-tick state machines that switch on `action`: a guard that
 * patrols around a home point and can grab the player, a boss that alternates attacks, dives and
 * fire volleys, and a ground enemy that chases, strikes and takes damage. Each routine first
 * refreshes `bounds`, records itself in `activeActor`, and reads the player through `Game.player`.
 * It then moves by setting velocities and accelerations in 8.8 fixed point, where 256 is one unit
 * per tick and a tile is 10 units wide. Helper actors are made with `spawn`, which leaves the new
 * actor in the shared static `spawned`; each is configured there and handed to `Game.addActor`.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Actor – игровой объект: позиция, скорость, прямоугольники коллизии,
 * текущее состояние конечного автомата и поведение врагов.
 */
public final class Actor implements GameTables {

    // ── Физические поля ───────────────────────────────────────────────────────────
    public int fixedX;           // позиция X в 8.8 фиксированной точке
    private int fixedY;          // позиция Y в 8.8 фиксированной точке
    public int flags;            // битовые флаги: бит4=на экране, бит5=активирован, бит6=удалить
    private int lastState = -1;  // предыдущее состояние
    public int action = -1;      // текущее состояние конечного автомата
    public int frame;            // текущий кадр анимации состояния
    public int frameTick;        // счётчик тиков внутри кадра

    /**
     * Refreshed by `updateBounds()` at the start of every behaviour tick, so every overlap test
     * below sees this tick's position.
     */
    public int[] bounds;         // [x1, y1, x2, y2] – прямоугольник коллизии
    public int[] attackBounds;   // прямоугольник атаки

    /**
     * The boss releases it through `releaseChild()` as soon as the child's own animation reports
     * its frame end; the guard drops it by setting it to null.
     */
    public Actor child;          // дочерний актор (эффект атаки)
    /**
     * For the guard this is resolved lazily from the id held in `anchorX`, and its X position
     * becomes the guard's home point.
     */
    public Actor partner;        // связанный актор

    public int velX;             // скорость X в 8.8 фиксированной точке
    private int velY;            // скорость Y в 8.8 фиксированной точке
    private int accelX;          // ускорение X
    private int accelY;          // ускорение Y (гравитация)

    public int posX;             // позиция X
    public int posY;             // позиция Y
    public boolean facingLeft;   // направление взгляда (true = влево)
    public int variant;
    public int kind;             // вид актора (4 = блок-триггер)
    public int layer;            // слой отрисовки
    private int contactType;     // результат проверки контакта с игроком
    public int dirty2;           // здоровье
    public int timer;            // таймер текущего состояния
    private int airTimer;        // целевая X-позиция или флаг фазы
    private int rangeMax;        // сохранённая Y-позиция или следующее состояние
    public int anchorX;          // идентификатор связанного актора / отметка здоровья
    private int homeId;          // здоровье на момент последней проверки
    private int repeatCount;     // счётчик повторений
    private int extra;           // счётчик залпов

    // ── Статические поля ──────────────────────────────────────────────────────────
    public static Actor spawned;        // последний созданный актор
    public static Actor activeActor;    // текущий обновляемый актор
    /**
     * While this is set, the boss records the player's Y into `angle` once, the first time `angle`
     * is still 0.
     */
    public static boolean canFire;
    public static Graphics graphics;    // графический контекст для отрисовки
    /**
     * `setHitCooldown(3)` is called only when this is 0, so a strike that keeps overlapping the
     * player does not restart the count.
     */
    private int hitCooldown = 0;        // задержка повторного удара
    public static boolean paused2 = false;
    public static boolean stateFlag;
    /**
     * The guard sets this to 20 when it grabs the player, then waits in state 19 until it reads 0.
     */
    public static int holdTimer;        // таймер захвата игрока

    /**
     * Indexed by `Game.difficulty`, which must lie in 0..2; for example index 1 takes 40 from
     * `dirty2` per hit that is not blocked.
     */
    private static int[] damageByLevel = {50, 40, 30};   // урон по уровню сложности
    /**
     * Counts extra frame ends the boss spends in state 36 before turning, at most two, and only
     * while `repeatCount` is 1; it is reset to 0 on every exit from 36.
     */
    private int angularVel = 0;  // счётчик пауз перед разворотом
    /**
     * A value of 0 means no player Y has been stored yet; state 37 teleports the boss to this Y
     * when it resurfaces.
     */
    private int angle = 0;       // сохранённая Y-позиция игрока

    public static final int[] actors = {15, 10, 5};
    public static final int[] actorCount = {15, 10, 5};

    /**
     * Поведение стража: патруль, прыжки, захват игрока.
     */
    private void runStateMachine() {
        // An actor with `anchorX == -1` has no partner and does nothing this tick; otherwise the
        // partner is looked up once, and its X is kept in `airTimer` as the home point that states
        // 4, 14 and 21 walk back to.
        if (partner == null) {
            if (anchorX == -1) {
                return;
            }
            setPartner(Game.findActor(anchorX));
            airTimer = partner.posX;  // запомнить домашнюю X-позицию
        }
        updateBounds();
        activeActor = this;

        switch (action) {
            case 1:
            {
                // Idle: keep facing the player and try an attack. `timer-- <= 0` tests the value
                // before it is decremented, so the 25 set in state 3 lasts 26 ticks. A guard whose
                // `dirty2` is exactly 900 never leaves this state this way.
                if (!isFacing(Game.player)) {
                    this.facingLeft = !this.facingLeft;
                }
                tryAttack2();
                if (timer-- <= 0 && dirty2 != 900) {
                    this.facingLeft = airTimer < this.posX;
                    setState(4);
                    return;
                }
                break;
            }

            case 2:
                // Snapshots `dirty2` into `homeId` on every tick of state 2.
                homeId = dirty2;
                if (isAtFrameEnd()) {
                    // Below 90 the guard turns toward the player and starts the grab. Otherwise it
                    // faces home (left if home lies left of it) and walks back.
                    if (dirty2 < 90) {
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
                    int x = this.posX;
                    boolean facing = this.facingLeft;
                    this.posX = x;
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
                    // Below 450 `dirty2` the guard takes variant 7, which also gets an effect
                    // actor of type 8; at 450 or more it uses plain state 6.
                    setState(dirty2 < 450 ? 7 : 6);
                    if (action == 7) {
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
                    setState(dirty2 < 450 ? 11 : 10);
                    if (action == 11) {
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
                    setState(dirty2 < 450 ? 7 : 6);
                    if (action == 7) {
                        spawnEffect(8, this.facingLeft, this.posX, posY);
                        return;
                    }
                }
                break;

            // Case 11 calls `spawnEffect` and then falls through into case 10, so both variants
            // share the falling, hitting and landing logic. `action` still tells them apart below.
            case 11:
                spawnEffect(9, this.facingLeft, this.posX, posY);
            case 10:
            {
                accelY = 768;
                int targetX = action == 11 ? partner.posX : Game.player.posX;
                if (Math.abs(this.posX + (velX >> 8) - targetX) > Math.abs(this.posX - targetX)) {
                    velX = 0;
                }
                if (overlaps(Game.player.bounds, bounds)) {
                    // Any overlap while falling hits the player with code 4.
                    Game.player.receiveHit(4, 0, 0, this);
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
                    if (action == 11) {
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
                tryAttack2();
                if (isAtFrameEnd()) {
                    this.facingLeft = airTimer < this.posX;
                    setState(4);
                    return;
                }
                break;
            }

            case 16:
                // State 16 forces `dirty2` to 0 while its animation runs.
                dirty2 = 0;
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
                    activeActor = null;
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
                    // motion stopped. `startHold(17, 35)` runs and `holdTimer` starts at 20.
                    Game.player.setState(156);
                    Game.player.accelX = 0;
                    Game.player.velY = 0;
                    Game.player.velX = 0;
                    startHold(17, 35);
                    holdTimer = 20;
                    return;
                }
                break;

            case 19:
                // When the hold runs out, the player is sent at 8 units per tick toward the
                // guard's side. If they overlap, the guard goes to state 21 and hits the player.
                if (holdTimer == 0) {
                    if (child != null) {
                        releaseChild();
                    }
                    Game.player.velX = this.posX > Game.player.posX ? 2048 : -2048;
                    if (overlaps(bounds, Game.player.bounds)) {
                        setState(21);
                        Game.player.receiveHit(4, 0, 0, this);
                        Game.player.accelX = 0;
                        Game.player.velY = 0;
                        Game.player.velX = 0;
                        return;
                    }
                    break;
                }
                // If the `keyHeld` test passes before the hold runs out, the guard enters state
                // 20.
                if (keyHeld(65568)) {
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
    private void runSpecialStates() {
        // Bit 0x10 is set whenever `isNearPlayer()` holds and is only cleared by state 27.
        if (isNearPlayer()) {
            flags |= 0x10;
        }
        updateBounds();
        activeActor = this;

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
        if (angle == 0 && canFire) {
            angle = Game.player.posY;
        }

        // Проверить пересечение с блоками-триггерами (kind == 4)
        boolean blocked = false;
        for (int idx = 0; idx < Game.objectCount; idx++) {
            if (Game.objects[idx].kind == 4 && overlaps(Game.objects[idx].bounds, bounds)) {
                if (Game.objects[idx].action == 38 && action != 37) {
                    rangeMax = posY;
                    setState(37);
                    velY = 1280;
                    accelY = 768;
                    accelX = 0;
                    velX = 0;
                } else if (Game.objects[idx].action != 38
                        && (facingLeft && bounds[2] < Game.objects[idx].bounds[2]
                        || !facingLeft && bounds[0] > Game.objects[idx].bounds[0])) {
                    blocked = true;
                }
            }
        }

        switch (action) {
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
                tryAttack2();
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
                if (airTimer == 1 && !isNearPlayer()) {
                    posY = rangeMax;
                    if (posX <= Game.cameraX + 64) {
                        facingLeft = false;
                    } else {
                        facingLeft = true;
                    }
                    airTimer = 0;
                    homeId = dirty2;
                    if (repeatCount == 1) {
                        angularVel = 0;
                        return;
                    }
                    break;
                }
                // A blocked boss near the player turns and pauses in state 36, but only while
                // `repeatCount` is 0.
                if (airTimer == 0 && blocked && isNearPlayer() && repeatCount == 0) {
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
                        anchor.layer = 200;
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
                    activeActor = null;
                    flags |= 0x40;
                    flags &= ~0x10;
                }
                break;

            case 29:
            case 31:
            {
                tryAttack2();
                if (child == null) {
                    // The first tick spawns a child below the boss's layer, with animation 18 for
                    // state 29 and 19 for state 31. Every tick the child is pinned to the boss's
                    // position and facing.
                    spawnChild(7, 6, action == 29 ? 18 : 19, layer - 1);
                }
                // Синхронизировать дочерний актор с родителем
                child.facingLeft = facingLeft;
                child.posX = posX;
                child.posY = posY;
                // `timer` counts down from the odd multiple of 5 set in state 24. At the next
                // multiple of 10 the state moves to its follow-through (29 to 30, 31 to 32).
                // Example: 15 reaches 10 after five ticks.
                if (--timer % 10 == 0 && (action == 29 || action == 31)) {
                    setState(action + 1);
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
                if (Game.tickCount % 6 == 0) {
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
                    spawnChild(7, 6, 17, layer - 1);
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
                    if (extra < 2 + (dirty2 < 300 ? 1 : 0)) {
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
                    // Above 600 `dirty2` the boss bombs (state 33). Otherwise it walks with
                    // `repeatCount` set to 1, which enables the volley and resurface paths of
                    // state 25.
                    if (dirty2 > 600) {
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
    private void runMovementStates() {
        if (isNearPlayer()) {
            flags |= 0x10;
        }
        // `contact` decides whether the player's attack is tested against this enemy after the
        // switch. States 14 and 22 start without it, and several cases switch it on or off.
        boolean contact = false;   // проверять попадание атаки игрока
        boolean freeMove = false;
        if (action != 22 && action != 14) {
            contact = true;
            freeMove = true;
        }
        updateBounds();
        activeActor = this;
        // The contact result is cached for the push-out and chase tests. Some branches call
        // `detectContact()` again for a fresh value.
        contactType = detectContact();

        // Three nested labelled blocks route the tick. `break strike` runs the attack code, `break
        // chase` runs the pursuit code, and `break done` skips both and goes straight to the
        // shared damage and edge checks.
        done: {
            chase: {
                strike: {
                    switch (action) {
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
                                    if (isGroundedState(Game.player.action)) {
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
                            // `anchorX` keeps `dirty2` as of the last retreat. Once more than 360
                            // has been lost since then, the mark resets and the enemy runs to the
                            // X of the player's partner's partner, entering state 11 on arrival.
                            // Example: mark 900, `dirty2` 530 triggers.
                            if (anchorX - dirty2 > 360) {
                                anchorX = dirty2;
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
                                if (hitCooldown == 0) {
                                    setHitCooldown(3);
                                }
                                if (isAerialState(Game.player.action)) {
                                    Game.player.receiveHit(20, 0, 0, this);
                                } else {
                                    Game.player.receiveHit(4, 0, 0, this);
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
                                activeActor = null;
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
                                Game.player.receiveHit(4, 0, 0, this);
                            }
                            if (!isAtFrameEnd()) {
                                break done;
                            }
                            if (action == 18) {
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
                            if (this.timer > 0 && (Game.player.action == 94 || detectContact() != 1)) {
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
                if (action == 7 || action == 8) {
                    velX = 0;
                }
                if (overlaps(this.attackBounds, Game.player.bounds)) {
                    if (hitCooldown == 0) {
                        setHitCooldown(3);
                    }
                    // During states 5 and 6, a player who faces the enemy and passes the
                    // `Game.isKeyPressed` test takes code 34. All other hits use code 20 when
                    // airborne and 4 otherwise.
                    if (action != 5 && action != 6 || !Game.player.isFacing(this) || !Game.isKeyPressed(49412)) {
                        if (isAerialState(Game.player.action)) {
                            Game.player.receiveHit(20, 0, 0, this);
                        } else {
                            Game.player.receiveHit(4, 0, 0, this);
                        }
                    } else {
                        Game.player.receiveHit(34, 0, 0, this);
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
            if (detectContact() == 0) {
                setState(2);
            } else {
                if (!isFacing(Game.player)) {
                    if (action == 13) {
                        setState(2);
                        velX = 0;
                    }
                    facingLeft = !facingLeft;
                }
                // Contact types 4 and 5 approach only in states other than 2; type 6 always stops
                // and picks state 5 or 13 at random.
                if (contactType != 6 && (contactType <= 3 || action != 2)) {
                    if (freeMove) {
                        if (action == 13) {
                            velX = facingLeft ? 256 : -256;
                        } else {
                            velX = facingLeft ? -512 : 512;
                        }
                    } else if (action == 13) {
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
                        if (isGroundedState(Game.player.action)) {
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
                if (action == 13 && Math.abs(Game.player.posX - posX) / 10 > 5) {
                    setState(2);
                }
            }
        }

        // Попадание атаки игрока: блок или урон
        if (contact && overlaps(bounds, Game.player.attackBounds)) {
            // When the player's attack overlaps, the enemy blocks if the first draw (current
            // `dirty2` to 900) comes out lower than the second (0 to 900). A block puts the player
            // in state 11. Otherwise the hit costs the difficulty's damage and leads to state 10,
            // or to state 14 with sound 7 at 0 or below.
            if (Game.random(dirty2, 900) < Game.random(0, 900)) {
                Game.player.setState(11);
                setState(9);
            } else {
                dirty2 -= damageByLevel[Game.difficulty];
                if (dirty2 <= 0) {
                    setState(14);
                    Game.playSound(7);
                } else {
                    setState(10);
                }
            }
        }

        // Близко к левому краю экрана на уровне игрока
        if (posX < Game.cameraX + 128 && posX > Game.cameraX && action < 17 && action != 11 && action != 0
                && action != 22 && action != 12 && action != 14
                && Math.abs(posY - Game.player.posY) < 40) {
            Game.player.receiveHit(32, 0, 0, this);
            Game.alertTimer = 60;
            if (!Game.player.isFacing(this)) {
                Game.player.facingLeft = !Game.player.facingLeft;
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                Game.player.updateGround();
            }
        } else {
            Game.alertTimer = 0;
        }

        // Выталкивание игрока при вплотную
        if (contactType == 6 && action != 14 && overlaps(bounds, Game.player.bounds)) {
            // Contact type 6 pushes the overlapping player one body width in the enemy's facing
            // direction. Example: posX 200, width 20, facing left gives 180.
            Game.player.posX = facingLeft ? posX + (bounds[0] - bounds[2]) : posX + (bounds[2] - bounds[0]);
        }

        // Переход к следующей фазе по порогу здоровья
        if (Game.phaseIndex < GameTables.bonusScores.length && dirty2 - GameTables.bonusScores[Game.phaseIndex] <= 0) {
            Game.phaseIndex++;
            setState(11);
            velX = 0;
            if (Game.hasFlag(32) && Game.checkEvent(2, 8, 5, 5)) {
                Game.setMode(21);
            }
        }

        // Every tick in states 17–19 adds to `Game.bonusCounter`. At 100 it resets and the enemy
        // leaves for state 13, clearing flag 32 if the event check passes.
        if (action >= 17 && action <= 19 && ++Game.bonusCounter >= 100) {
            Game.bonusCounter = 0;
            setState(13);
            if (Game.hasFlag(32) && Game.checkEvent(2, 8, 7, 7)) {
                Game.setMode(21);
                Game.clearFlag(32);
            }
        }

        // Without contact, the enemy also drifts 4 units per tick in its facing direction, on top
        // of any velocity.
        if (detectContact() == 0 && action != 11) {
            posX += facingLeft ? -4 : 4;
        }

        // Развернуться у границ уровня
        if (posX <= 50 && facingLeft || posX >= (Game.levelWidth - 5) * 10 && !facingLeft) {
            facingLeft = !facingLeft;
        }
    }
}
