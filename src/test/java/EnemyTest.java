/*
 * Drives each level-2 enemy through Game one tick at a time, using a small level per test.
 * Play.level must come first: on its first call it starts the MIDlet and creates the image that
 * Play.ticks draws into. Each call also releases all keys, clears weapons and ammo, and reseeds
 * Game's rng with 1. Tests look actors up with Game.findActor and step with Play.ticks, hold and
 * until. They assert on state numbers, positions, hit points and the shared health counter
 * Actor.counters[1]. Play.until fails the test itself when the state is not reached in time, so
 * many of its calls also act as assertions.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/* Level 2's enemies, each on a small level of its own (levels 170-177), through Game. */
public class EnemyTest {

    @Test
    public void guardPatrolsChargesStrikesAndGoesDown() throws Exception {
        Play.level(170);
        Actor guard = Game.findActor(3);
        // Sixty ticks with no key down, after which the guard must face left and stand left of x
        // 190.
        Play.ticks(60);
        assertTrue(guard.facingLeft);
        assertTrue(guard.posX < 190);
        boolean charged = false;
        // RIGHT stays down only while the guard is in state 3 or 2 and goes up once he leaves
        // them. The loop ends at state 16 or after 60 ticks. charged becomes true if state 4 or 26
        // shows on any tick.
        Game.keyDown(Play.RIGHT);
        for (int i = 0; i < 60 && guard.state != 16; i++) {
            Play.ticks(1);
            charged |= guard.state == 4 || guard.state == 26;
            if (guard.state != 3 && guard.state != 2) {
                Game.keyUp(Play.RIGHT);
            }
        }
        assertTrue(charged);
        assertEquals(16, guard.state);
        // Each tick, for up to 700 ticks, Play.fight steps toward the guard, turns to him or
        // punches him, and stops once he reaches state 25.
        Play.fight(guard, 700, () -> guard.state == 25);
        assertEquals(25, guard.state);
        assertTrue(Actor.counters[1] < 100);
    }

    @Test
    public void guardOnTheBarFallsAfterTwoKicks() throws Exception {
        Actor p = Play.level(171);
        Actor guard = Game.findActor(3);
        Play.hold(Play.UP, 1);
        Play.until(p, 42, 10);
        Game.keyDown(Play.RIGHT);
        // Walks right until the guard is at most 24 pixels ahead, for at most 40 ticks. The player
        // is then waited back into state 42 before the kick.
        for (int i = 0; i < 40 && guard.posX - p.posX > 24; i++) {
            Play.ticks(1);
        }
        Game.keyUp(Play.RIGHT);
        Play.until(p, 42, 10);
        Play.hold(Play.FIRE, 1);
        Play.until(guard, 41, 10);
        assertEquals(50, guard.hitPoints);
        Play.until(guard, 39, 20);
        Play.hold(Play.FIRE, 1);
        Play.until(guard, 30, 30);
        Play.until(guard, 0, 30);
        assertEquals(91, guard.posY);
    }

    @Test
    public void fireHeldCatchesTheDashOfAGuardHitByAThrownObject() throws Exception {
        Actor p = Play.level(173);
        Actor guard = Game.findActor(3);
        Play.until(guard, 35, 40);
        // FIRE is held from the guard's state 35 into state 36, and the player must then be in
        // state 160.
        Game.keyDown(Play.FIRE);
        Play.until(guard, 36, 20);
        Game.keyUp(Play.FIRE);
        assertEquals(160, p.state);
    }

    @Test
    public void guardWalksWhenTheHidingContainerMoves() throws Exception {
        Play.level(172);
        Actor guard = Game.findActor(4);
        Play.ticks(1);
        assertEquals(2, guard.state);
        Play.hold(Play.RIGHT, 16);
        assertEquals(85, guard.state);
        assertTrue(guard.posX > 30);
    }

    @Test
    public void throwerThrowsAndPunchesBeatHim() throws Exception {
        Actor p = Play.level(175);
        Actor thrower = Game.findActor(3);
        Actor object = null;
        // Polls for up to 40 ticks for the first actor of kind 13 in state 17. Play.find returns
        // null until one exists.
        for (int i = 0; i < 40 && object == null; i++) {
            Play.ticks(1);
            object = Play.find(13, 17);
        }
        assertNotNull(object);
        Play.until(p, 12, 30);
        assertTrue(Actor.counters[1] < 100);
        Play.fight(thrower, 300, () -> thrower.state == 10 || thrower.state == 11);
        Play.until(thrower, 11, 20);
    }

    @Test
    public void hopperDropsOnThePlayerAndPunchesBeatIt() throws Exception {
        Actor p = Play.level(176);
        Actor hopper = Game.findActor(3);
        Play.until(hopper, 7, 40);
        int top = hopper.posY;
        // Keeps the least posY until state 8 or 60 ticks. A smaller posY is higher, so top < 50
        // means it rose above y 50.
        for (int i = 0; i < 60 && hopper.state != 8; i++) {
            Play.ticks(1);
            top = Math.min(top, hopper.posY);
        }
        assertTrue("rose to " + top, top < 50);
        Play.until(p, 12, 10);
        assertTrue(Actor.counters[1] < 100);
        // it is short: only the crouch punch reaches it, once it has landed beside him
        Game.keyDown(Play.DOWN);
        for (int i = 0; i < 400 && hopper.state != 4 && hopper.state != 5; i++) {
            // DOWN stays held for the whole loop. FIRE is added only on ticks when the player is
            // in state 87, and the loop runs for at most 400 ticks, until the hopper reaches state
            // 4 or 5.
            Play.hold(p.state == 87 ? Play.FIRE : 0, 1);
        }
        Game.keyUp(Play.DOWN);
        Play.until(hopper, 5, 20);
    }

    @Test
    public void heavyEnemyCarriesThePlayerAndIsTakenDown() throws Exception {
        Actor p = Play.level(177);
        Actor heavy = Game.findActor(3);
        Actor other = Game.findActor(4);
        Play.hold(Play.RIGHT, 4);
        // 0x8 is the key bit that RigTest names KEY3.
        Play.hold(0x8, 1);
        Play.until(p, 117, 30);
        assertEquals(9, heavy.state);
        Play.ticks(1);
        // One tick after state 117, the player rides exactly 45 pixels above the heavy enemy's
        // posY.
        assertEquals(heavy.posY - 45, p.posY);
        Play.hold(Play.FIRE, 1);
        assertEquals(118, p.state);
        Play.until(heavy, 6, 20);

        Play.until(p, 0, 30);
        Game.keyDown(Play.RIGHT);
        for (int i = 0; i < 40 && other.posX - p.posX > 20; i++) {
            Play.ticks(1);
        }
        Game.keyUp(Play.RIGHT);
        Play.hold(Play.FIRE, 2);
        assertEquals(53, p.state);
        Play.until(other, 6, 20);
    }
}
