import static org.junit.Assert.*;

import org.junit.Test;

/* Issue 13: trigger zones, events, camera gates, block rectangles, dialogs and the goal. */
public class ZoneTest {

    /* Holds RIGHT until the player reaches x (at most 60 ticks), then one tick more: the zones
       see where he stands from the next tick on, as he moves after them. */
    private static void walkTo(int x) {
        Game.keyDown(Play.RIGHT);
        for (int i = 0; i < 60 && Game.player.posX < x; i++) {
            Play.ticks(1);
        }
        Game.keyUp(Play.RIGHT);
        Play.ticks(1);
    }

    @Test
    public void zonesShowHintsPlaySoundSwitchBoxModePokeLinksAndRunTheCountdown() throws Exception {
        Play.level(250);
        Play.ticks(1);
        assertTrue(Game.timerActive);
        assertEquals(101, Game.entities[Game.entityCount - 1].state);
        assertEquals(2, Game.findActor(13).state);
        walkTo(36);
        assertEquals("[2:3]", Game.hintText);
        walkTo(46);
        assertEquals(5, Game.soundId);
        walkTo(76);
        assertTrue(Actor.boxMode);
        walkTo(96);
        assertTrue((Game.findActor(10).flags & 0x10) != 0);
        walkTo(116);
        assertFalse(Actor.boxMode);
        assertNull(Game.hintText);
        while (System.currentTimeMillis() <= Game.timerEnd) {
            Thread.sleep(20);
        }
        Play.ticks(1);
        assertEquals(12, Game.gameMode);
    }

    @Test
    public void eventZoneAppliesTheLevelsEventLinesToTheirActors() throws Exception {
        Play.level(251);
        walkTo(36);
        assertEquals(16, Game.findActor(3).flags & 0x10);
        assertNull(Game.findActor(4));
    }

    @Test
    public void cameraGateClampsUntilOpenedFocusZoneCentresAndBlockRectangleStops() throws Exception {
        Play.level(253);
        walkTo(170);
        assertEquals(200 - Game.VIEW_WIDTH, Game.cameraX);
        walkTo(185);
        assertNull(Game.findActor(3));
        walkTo(230);
        Play.ticks(12);
        assertEquals(250 - Game.VIEW_WIDTH / 2, Game.cameraX);
        Play.hold(Play.RIGHT, 30);
        assertTrue(Game.player.bounds[2] <= 300);
    }

    @Test
    public void keyMovesTargetOnDialogPagesTurnAndTheGoalLoadsTheNextLevel() throws Exception {
        Play.level(252);
        walkTo(30);
        assertEquals("[0:31]", Game.dialogText);
        assertNull(Game.findActor(4));
        Play.hold(Play.FIRE, 1);
        walkTo(60);
        for (int page = 3; page <= 5; page++) {
            assertEquals("[2:" + page + "]", Game.dialogText);
            Play.hold(Play.FIRE, 1);
        }
        assertEquals(0, Game.gameMode);
        walkTo(100);
        Play.ticks(5);
        Play.hold(Play.FIRE, 1);
        Play.ticks(40);
        assertEquals(253, Game.level);
        assertEquals(220, Game.player.posX);
    }
}
