/*
 * Runs level-3 hazards and mechanisms on one small level each. Several checks share one test by
 * calling Play.level again, which resets keys, weapons, ammo and the rng seed each time. Checks
 * read tiles through Game.tileAt(column, row), actors through Game.findActor, which returns null
 * once an actor is gone, and the dialog through Game.dialogText. Play.walkTo stops at the given x
 * or when the world freezes, then runs one tick more. Play.shoot sets the gun, five rounds and
 * state 115 directly before firing, so no pickup is needed. The local punch helper is one FIRE tap
 * plus six ticks.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/*
 * Level 3's hazards and mechanisms, each on small levels of the tests' own (level190.txt to level209.txt): hazards,
 * machinery (kind 4), mechanisms (kind 3), hanging targets (kind 10), the trolley and the block.
 */
public class HazardTest {

    @Test
    public void hazardsHurtKillAndGiveWay() throws Exception {
        Actor p = Play.level(190);
        Play.ticks(2);
        // Two ticks in, the player is already in state 12 and the health counter is below 100;
        // walking to x 90 must lower it further.
        assertEquals(12, p.state);
        int health = Actor.counters[1];
        assertTrue(health < 100);
        Play.ticks(10);
        Play.walkTo(90);
        assertTrue(Actor.counters[1] < health);

        p = Play.level(191);
        // Tile (6, 5) reads 2 before the walk that ends in state 54.
        assertEquals(2, Game.tileAt(6, 5));
        Play.hold(Play.RIGHT, 10);
        assertEquals(54, p.state);

        p = Play.level(192);
        Play.hold(Play.RIGHT, 10);
        assertEquals(151, p.state);
        Play.ticks(25);
        // After 25 more ticks the player rests at posY 79.
        assertEquals(79, p.posY);

        p = Play.level(193);
        Play.hold(Play.RIGHT, 14);
        assertEquals(12, p.state);
        assertTrue(Game.findActor(4).posY > 10);

        p = Play.level(194);
        Play.hold(Play.RIGHT, 14);
        assertEquals(54, p.state);

        p = Play.level(195);
        Play.ticks(32);
        // After 32 ticks, actors 3 and 4 must have reached states 62 and 63 before the walk right.
        assertEquals(62, Game.findActor(3).state);
        assertEquals(63, Game.findActor(4).state);
        Play.hold(Play.RIGHT, 12);
        assertEquals(54, p.state);
    }

    @Test
    public void machineryWorksItsLinks() throws Exception {
        Play.level(196);
        Play.walkTo(45);
        Play.hold(Play.FIRE, 12);
        Play.ticks(10);
        assertEquals(4, Game.findActor(4).state);

        Play.level(197);
        Play.walkTo(35);
        // Four punches in a row, each one FIRE tap plus six ticks.
        for (int i = 0; i < 4; i++) {
            punch();
        }
        Play.ticks(15);
        assertEquals(42, Game.findActor(3).state);
        assertEquals(47, Game.findActor(4).state);

        Actor p = Play.level(198);
        Play.ticks(1);
        // Tiles at columns 5 and 15 of row 3 read 20 after one tick. After FIRE and 33 ticks,
        // actors 4 and 5 are gone and row-5 tiles at columns 15 and 20 are 0.
        assertEquals(20, Game.tileAt(5, 3));
        assertEquals(20, Game.tileAt(15, 3));
        Play.hold(Play.FIRE, 1);
        Play.ticks(3);
        assertEquals(11, p.state);
        Play.ticks(30);
        assertNull(Game.findActor(4));
        assertNull(Game.findActor(5));
        assertEquals(0, Game.tileAt(15, 5));
        assertEquals(0, Game.tileAt(20, 5));

        // a thrower on a pillar: each throw breaks wall 32 a step, and the third removes it
        Play.level(209);
        Play.walkTo(120);
        Play.ticks(25);
        // After 25 ticks actor 3 is in state 33, and 90 ticks later it no longer exists.
        assertEquals(33, Game.findActor(3).state);
        Play.ticks(90);
        assertNull(Game.findActor(3));

        Play.level(199);
        Play.shoot();
        // A single shot leaves actors 3 to 6 in states 11, 10, 9 and 4.
        assertEquals(11, Game.findActor(3).state);
        assertEquals(10, Game.findActor(4).state);
        assertEquals(9, Game.findActor(5).state);
        assertEquals(4, Game.findActor(6).state);

        Play.level(200);
        Play.walkTo(60);
        // Reaching x 60 opens a dialog with this exact text. The FIRE tap closes it so the punch
        // that follows reaches actor 3.
        assertEquals("[2:24]", Game.dialogText);
        Play.hold(Play.FIRE, 1);
        punch();
        Play.ticks(6);
        assertNull(Game.findActor(3));
        assertEquals(0, Game.findActor(4).flags);

        p = Play.level(201);
        Play.hold(Play.RIGHT, 15);
        // Fifteen ticks of RIGHT must leave him short of x 90; only the walk to 150 and 12 more
        // ticks clear tile (15, 6) and set posY 79.
        assertTrue(p.posX < 90);
        Play.walkTo(150);
        Play.ticks(12);
        assertEquals(0, Game.tileAt(15, 6));
        assertEquals(79, p.posY);
    }

    @Test
    public void mechanismsCatchCarryAndDrop() throws Exception {
        Actor p = Play.level(202);
        Play.walkTo(50);
        assertEquals(81, p.state);
        Play.ticks(20);
        assertTrue(p.posX > 70);
        Play.walkTo(115);
        // Walking on to x 115 puts him in state 111, and 30 ticks later he is at posY 99.
        assertEquals(111, p.state);
        Play.ticks(30);
        assertEquals(99, p.posY);

        p = Play.level(203);
        Play.walkTo(58);
        Play.ticks(3);
        Play.hold(Play.DOWN, 1);
        assertEquals(143, p.state);
        Play.ticks(20);
        assertEquals(99, p.posY);

        Play.level(204);
        Play.walkTo(35);
        Play.ticks(20);
        assertEquals(37, Game.findActor(4).state);
        assertEquals(25, Game.findActor(5).state);
        assertEquals(4, Game.findActor(6).state);

        Play.level(205);
        punch();
        Play.ticks(6);
        assertNull(Game.findActor(5));
        // The punch removes actor 5 and clears bit 0x80 of actor 6's flags; the shot then moves
        // actors 3 and 4 to states 34 and 8.
        assertEquals(0, Game.findActor(6).flags & 0x80);
        Play.shoot();
        Play.ticks(6);
        assertEquals(34, Game.findActor(3).state);
        assertEquals(8, Game.findActor(4).state);
    }

    @Test
    public void hangingTargetsHurtFallAndGiveTheirItem() throws Exception {
        Actor p = Play.level(206);
        Play.hold(Play.RIGHT, 8);
        assertEquals(12, p.state);
        assertTrue(Actor.counters[1] < 100);

        Play.level(208);
        // The count before the punch is also the index of the new item slot, so itemKinds[items]
        // is the kind just added, 7.
        int items = Game.itemCount;
        Play.walkTo(62);
        punch();
        assertEquals(items + 1, Game.itemCount);
        assertEquals(7, Game.itemKinds[items]);
        Play.ticks(14);
        assertNull(Game.findActor(4));
        assertEquals(0, Game.tileAt(10, 5));
        Actor target = Game.findActor(6);
        Play.shoot();
        // target is fetched before the shot because findActor could return null afterwards.
        assertEquals(5, target.state);
    }

    @Test
    public void trolleyRollsWhenPunchedAndTheBlockStops() throws Exception {
        Actor p = Play.level(207);
        Play.walkTo(60);
        punch();
        Actor trolley = Game.findActor(3);
        assertEquals(21, trolley.state);
        int x = trolley.posX;
        Play.ticks(4);
        // Four ticks after the punch the trolley must have moved more than 8 pixels right.
        assertTrue(trolley.posX > x + 8);
        Play.ticks(30);
        Play.hold(Play.RIGHT, 40);
        // Forty ticks of RIGHT still leave the player left of x 180.
        assertTrue(p.posX < 180);
    }

    /**
     * One FIRE tap followed by six ticks, so the blow has landed before the caller checks.
     */
    private static void punch() {
        Play.hold(Play.FIRE, 1);
        Play.ticks(6);
    }
}
