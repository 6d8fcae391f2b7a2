/*
 * Checks level-2 fighting moves, each on its own level loaded through Play.level: punch chains,
 * block and parry, takedowns, the gun, deflecting a thrown object, and death with a restart. Each
 * test presses keys with Play.hold or keyDown/keyUp and advances with Play.ticks. It then checks
 * the player's and enemies' state numbers, Actor.gunAmmo, Actor.capFlags and the health counter
 * Actor.counters[1]. A key held with keyDown stays down across ticks until keyUp, which is how
 * held stances and aiming are kept.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/* Level 2's fighting, each on a small level of its own (levels 150-155), through Game. */
public class FightTest {

    @Test
    public void punchesChainNearAGuardAndTheCrouchPunchLands() throws Exception {
        Actor p = Play.level(150);
        Actor guard = Game.findActor(3);
        // One idle tick first, so the FIRE tap on the next tick starts the first punch, state 74.
        Play.ticks(1);
        Play.hold(Play.FIRE, 1);
        assertEquals(74, p.state);
        Play.ticks(1);
        Play.hold(Play.FIRE, 1);
        Play.until(p, 75, 10);
        Play.hold(Play.FIRE, 1);
        Play.until(p, 76, 10);
        Play.until(p, 4, 20);
        Play.hold(Play.RIGHT, 8);
        Game.keyDown(Play.DOWN);
        Play.until(p, 87, 10);
        Play.hold(Play.FIRE, 1);
        Game.keyUp(Play.DOWN);
        assertEquals(93, p.state);
        Play.ticks(6);
        assertTrue("crouch punch landed: " + guard.hitPoints, guard.hitPoints < 300);
    }

    @Test
    public void stanceBlockAndParryThrowTheGuardBack() throws Exception {
        Actor p = Play.level(151);
        Actor guard = Game.findActor(3);
        Play.hold(Play.UP, 1);
        assertEquals(4, p.state);
        // UP is held from here until after the parry: a single tap gave state 4, while holding it
        // gives state 9.
        Game.keyDown(Play.UP);
        Play.ticks(1);
        assertEquals(9, p.state);
        // Waits up to 60 ticks for the guard's state 12 at frame 2, then records his x so the
        // throw-back can be measured.
        for (int i = 0; i < 60 && !(guard.state == 12 && guard.frame == 2); i++) {
            Play.ticks(1);
        }
        int x = guard.posX;
        // DOWN is tapped while UP is still held. The guard goes to state 21 and the player stays
        // in 9.
        Play.hold(Play.DOWN, 1);
        assertEquals(21, guard.state);
        assertEquals(9, p.state);
        Play.ticks(8);
        Game.keyUp(Play.UP);
        // Health must still be 100, and the guard must end farther right than the recorded x.
        assertEquals(100, Actor.counters[1]);
        assertTrue(guard.posX > x);
    }

    @Test
    public void takedownsFromAboveFromBehindAndTheThrow() throws Exception {
        Actor p = Play.level(152);
        Actor rider = Game.findActor(3);
        Actor back = Game.findActor(4);
        Actor thrown = Game.findActor(5);
        Play.hold(Play.RIGHT, 4);
        Play.hold(0x8, 1);
        Play.until(p, 117, 30);
        assertEquals(28, rider.state);
        Play.hold(Play.FIRE, 2);
        assertEquals(23, rider.state);
        assertEquals(0, rider.hitPoints);

        Play.until(p, 0, 30);
        Game.keyDown(Play.RIGHT);
        // Walks right until the second enemy is at most 22 pixels ahead, for at most 60 ticks, so
        // the two-tick FIRE lands from behind.
        for (int i = 0; i < 60 && back.posX - p.posX > 22; i++) {
            Play.ticks(1);
        }
        Game.keyUp(Play.RIGHT);
        Play.hold(Play.FIRE, 2);
        assertEquals(53, p.state);
        assertEquals(25, back.state);

        Play.until(p, 0, 40);
        Game.keyDown(Play.RIGHT);
        for (int i = 0; i < 60 && thrown.posX - p.posX > 40; i++) {
            Play.ticks(1);
        }
        Game.keyUp(Play.RIGHT);
        // one punch that leaves him at half his hit points or less makes him wind up to throw (11)
        thrown.hitPoints = 200;
        Play.fight(thrown, 300, () -> thrown.state == 8 || thrown.state == 20);
        Game.keyDown(Play.DOWN);
        // DOWN is held for up to 300 ticks until the player reaches state 134.
        Play.until(p, 134, 300);
        Game.keyUp(Play.DOWN);
        // the guard's first wind-up opens a hint dialog that stops the world until FIRE
        Play.hold(Play.FIRE, 1);
        Play.until(thrown, 23, 30);
        assertEquals(133, p.state);
    }

    @Test
    public void gunPickupAimFireRefillAndFireFromTheBar() throws Exception {
        Actor p = Play.level(153);
        Actor target = Game.findActor(4);
        Play.hold(Play.RIGHT, 3);
        assertEquals(119, p.state);
        assertEquals(15, Actor.gunAmmo);
        // The pickup leaves bit 1 of capFlags set and fills gunAmmo to 15.
        assertEquals(1, Actor.capFlags & 1);
        Play.hold(Play.FIRE, 1);
        Play.until(p, 0, 20);
        Play.hold(Play.FIRE, 1);
        assertEquals(115, p.state);
        assertEquals(3, p.frame);
        // Key 0x8 moves the aim frame from 3 to 1, and eight ticks of DOWN bring it back to 3.
        Play.hold(0x8, 1);
        assertEquals(1, p.frame);
        Play.hold(Play.DOWN, 8);
        assertEquals(3, p.frame);
        Play.hold(Play.FIRE, 1);
        // One tick after the FIRE tap, gunAmmo drops from 15 to 14.
        Play.ticks(1);
        assertEquals(14, Actor.gunAmmo);
        Play.ticks(6);
        assertNotEquals(4, target.state);

        Play.ticks(6);
        Game.keyDown(Play.RIGHT);
        // Walking back until state 119 shows again refills gunAmmo to 15.
        Play.until(p, 119, 30);
        Game.keyUp(Play.RIGHT);
        assertEquals(15, Actor.gunAmmo);
        Play.hold(Play.FIRE, 1);
        Play.ticks(20);
        Play.hold(Play.RIGHT, 4);
        Play.hold(Play.UP, 1);
        Play.until(p, 45, 20);
        // Fired while in state 45, the shot puts the player in state 46 and costs one round,
        // leaving 14.
        Play.hold(Play.FIRE, 1);
        Play.ticks(1);
        assertEquals(46, p.state);
        assertEquals(14, Actor.gunAmmo);
    }

    @Test
    public void fireDeflectsTheThrownObjectAndSetsTheBomb() throws Exception {
        Actor p = Play.level(154);
        Game.keyDown(Play.FIRE);
        Play.until(p, 160, 40);
        // Looked up as soon as the player reaches state 160; three ticks later its velX must point
        // right.
        Actor object = Play.find(13, 17);
        Play.ticks(3);
        Game.keyUp(Play.FIRE);
        assertTrue(object.velX > 0);
        assertEquals(100, Actor.counters[1]);

        Play.ticks(10);
        Play.hold(Play.LEFT, 10);
        Play.until(p, 0, 20);
        Play.hold(Play.FIRE, 1);
        assertEquals(187, p.state);
        Play.until(p, 0, 20);
        Play.hold(Play.RIGHT, 12);
    }

    @Test
    public void aBlowKnocksBackAndDeathRestartsAtTheCheckpoint() throws Exception {
        Actor p = Play.level(155);
        int x = p.posX;
        Play.until(p, 12, 40);
        assertTrue(Actor.counters[1] < 100);
        Play.ticks(2);
        assertTrue(p.posX < x);
        Play.hold(Play.LEFT, 10);
        Play.until(p, 54, 20);
        // Ticks until Game.player is a different actor, for at most 80 ticks. The new player must
        // stand at x 45 with the health counter back at 100.
        for (int i = 0; i < 80 && Game.player == p; i++) {
            Play.ticks(1);
        }
        assertEquals(45, Game.player.posX);
        assertEquals(100, Actor.counters[1]);
    }
}
