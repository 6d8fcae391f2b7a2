import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/* The start: GloftASC2 under MicroEmulator loads level0.txt and GameScreen's own loop ticks it. */
public class StartTest {

    @Test
    public void midletTicksLevelZeroAndTheKeysMoveThePlayer() throws Exception {
        GameScreen screen = Play.startMidlet();
        assertNotNull(screen);
        assertEquals(333, Game.levelWidth);
        assertNotNull(Game.player);
        assertSame(Game.projectile, Play.find(13, 1));
        int tick = Game.tick;
        int x = Game.player.posX;
        screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
        Thread.sleep(700);
        screen.keyReleased(screen.getKeyCode(Canvas.RIGHT));
        assertTrue(Game.tick > tick + 5);
        assertTrue(Game.player.posX > x + 20);
        GloftASC2.instance.destroyApp(true);
        Thread.sleep(300);
        tick = Game.tick;
        Thread.sleep(300);
        assertEquals(tick, Game.tick);
    }
}
