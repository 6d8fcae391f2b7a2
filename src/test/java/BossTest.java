import static org.junit.Assert.*;

import org.junit.Test;

/* The bosses of level 4 on small levels of their own (level210.txt to level213.txt and level215.txt), through Game. */
public class BossTest {

    @Test
    public void bossZeroGrabsThePlayerWhoStrugglesFreeAndDropsTheHook() throws Exception {
        Play.level(210);
        Actor boss = Game.findActor(3);
        // Hurt, it swings round its home and jumps onto the player; one punch then takes it
        // below 90 hit points, and it grabs the player instead of falling back.
        boss.hitPoints = 100;
        Play.fight(boss, 600, () -> boss.state == 2);
        boolean held = false;
        for (int i = 0; i < 80 && boss.state != 17; i++) {
            held |= Game.player.state == 156;
            Play.hold(Game.player.state == 156 ? Play.FIRE : 0, 1);
        }
        assertTrue(held);
        Play.ticks(2);
        assertEquals(17, boss.state);
        assertNotNull(Play.find(13, 11));
    }

    @Test
    public void bossOneDivesThroughTheHatchFightsBelowAndDropsTheGun() throws Exception {
        Actor p = Play.level(211);
        Actor boss = Game.findActor(3);
        Actor lever = Game.findActor(6);
        Play.fight(lever, 80, () -> boss.state != 28);
        assertEquals(37, boss.state);
        Play.ticks(20);
        assertEquals(p.posY, boss.posY);
        boss.hitPoints = 40;
        Play.fight(boss, 200, () -> boss.state == 27);
        Play.ticks(8);
        Actor gun = Game.findActor(5);
        assertEquals(0, gun.state);
        assertEquals(boss.posY - 27, gun.posY);
    }

    @Test
    public void finalBossChangesPhaseWithADialogAndItsDefeatReloadsTheLevel() throws Exception {
        Play.level(213);
        Actor boss = Game.findActor(3);
        Play.fight(boss, 400, () -> Game.bossPhase == 1);
        assertEquals(1, Game.bossPhase);
        assertEquals(21, Game.gameMode);
        Play.hold(Play.FIRE, 1);
        Play.ticks(120);
        // The last phase is reached: one hit that gets through beats it.
        boss.hitPoints = 20;
        Game.bossPhase = GameTables.bossPhaseHealth.length;
        Play.fight(boss, 600, () -> Game.gameMode == 15);
        assertEquals(14, boss.state);
        Play.ticks(Game.END_TICKS + 2);
        assertEquals(213, Game.level);
        assertNotSame(boss, Game.findActor(3));
        assertEquals(0, Game.bossPhase);
    }

    @Test
    public void aShotThatLeavesTheFinalBossNoHitPointsBeatsIt() throws Exception {
        Play.level(215);
        Actor boss = Game.findActor(4);
        // In its last phase, one shot's damage (50 at difficulty 0) is all it has left.
        boss.hitPoints = 50;
        Game.bossPhase = GameTables.bossPhaseHealth.length;
        Play.shoot();
        assertEquals(0, boss.hitPoints);
        assertEquals(14, boss.state);
    }

    @Test
    public void beatenHeavyEnemyIsSavedAtTheCheckpointAndLeftOutOfTheRestart() throws Exception {
        Play.level(212);
        Actor enemy = Game.findActor(3);
        Actor zone = Game.findActor(4);
        Play.hold(Play.RIGHT, 8);
        assertSame(zone, Game.focusActor);
        Play.fight(enemy, 80, () -> enemy.state == 6);
        Play.ticks(2);
        assertEquals(1, Game.saveCount);
        assertNull(Game.focusActor);
        assertSame(zone, Game.scrollLock);
        Play.hold(Play.RIGHT, 60);
        Play.ticks(Game.END_TICKS + 30);
        assertEquals(220, Game.player.posX);
        assertNull(Game.findActor(3));
    }
}
