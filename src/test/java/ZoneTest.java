/*
 * Exercises levels 250 to 253 through the shared Play helpers: each test loads a level with
 * Play.level, moves the player with Play.walkTo or Play.hold, advances with Play.ticks, and then
 * asserts on the static fields of Game and Actor that the zones changed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/* Trigger zones, events, camera gates, block rectangles, dialogs and the goal. */
public class ZoneTest {

    @Test
    public void zonesShowHintsPlaySoundSwitchBoxModePokeLinksCarryAndRunTheCountdown() throws Exception {
        Play.level(250);
        Play.ticks(1);
        assertTrue(Game.timerActive);
        assertEquals(101, Game.entities[Game.entityCount - 1].state);
        assertEquals(2, Game.findActor(13).state);
        Play.walkTo(36);
        assertEquals("[2:3]", Game.hintText);
        Play.walkTo(46);
        assertEquals(5, Game.soundId);
        Play.walkTo(76);
        assertTrue(Actor.boxMode);
        Play.walkTo(96);
        assertTrue((Game.findActor(10).flags & 0x10) != 0);
        Play.walkTo(116);
        assertFalse(Actor.boxMode);
        assertNull(Game.hintText);
        Play.walkTo(126);
        assertSame(Game.findActor(16), Game.player.partner);
        Play.walkTo(140);
        assertNull(Game.player.partner);
        // The countdown ends on wall-clock time, Game.timerEnd in milliseconds, not on a tick
        // count, so the test sleeps past it and then runs one tick to reach gameMode 12.
        while (System.currentTimeMillis() <= Game.timerEnd) {
            Thread.sleep(20);
        }
        Play.ticks(1);
        assertEquals(12, Game.gameMode);
    }

    @Test
    public void eventZoneAppliesTheLevelsEventLinesToTheirActors() throws Exception {
        Play.level(251);
        Play.walkTo(36);
        assertEquals(16, Game.findActor(3).flags & 0x10);
        assertNull(Game.findActor(4));
    }

    @Test
    public void cameraGateClampsUntilOpenedFocusZoneCentresAndBlockRectangleStops() throws Exception {
        Play.level(253);
        Play.walkTo(170);
        // The gate holds the view's right edge at 200, so cameraX plus VIEW_WIDTH equals 200.
        assertEquals(200 - Game.VIEW_WIDTH, Game.cameraX);
        Play.walkTo(185);
        assertNull(Game.findActor(3));
        Play.walkTo(230);
        Play.ticks(12);
        // Focus centres x 250: cameraX is 250 minus half of VIEW_WIDTH.
        assertEquals(250 - Game.VIEW_WIDTH / 2, Game.cameraX);
        assertSame(Game.findActor(6), Game.scrollLock);
        Play.hold(Play.RIGHT, 30);
        // After 30 ticks of RIGHT, bounds[2] must still be at most 300.
        assertTrue(Game.player.bounds[2] <= 300);
    }

    @Test
    public void keyMovesTargetOnDialogPagesTurnAndTheGoalLoadsTheNextLevel() throws Exception {
        Play.level(252);
        Play.walkTo(30);
        assertEquals("[0:31]", Game.dialogText);
        assertNull(Game.findActor(4));
        Play.hold(Play.FIRE, 1);
        Play.walkTo(60);
        // FIRE turns each page from 3 to 5 of dialog group 2, after which gameMode returns to 0.
        for (int page = 3; page <= 5; page++) {
            assertEquals("[2:" + page + "]", Game.dialogText);
            Play.hold(Play.FIRE, 1);
        }
        assertEquals(0, Game.gameMode);
        Play.walkTo(100);
        Play.ticks(5);
        Play.hold(Play.FIRE, 1);
        Play.ticks(40);
        assertEquals(253, Game.level);
        assertEquals(220, Game.player.posX);
    }
}
