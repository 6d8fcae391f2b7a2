import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/* The start: GloftASC2 under MicroEmulator loads level0.txt and GameScreen's own loop ticks it. */
public class StartTest {

    @Test
    public void midletTicksLevelZeroAndTheKeysMoveThePlayer() throws Exception {
        GameScreen screen = Play.startMidlet();
        assertNotNull(screen);
        assertEquals(333, Game.levelWidth);
        assertNotNull(Game.player);
        assertSame(Game.projectile, Play.find(13, 1));
        walksRight(screen);
        // The window is minimized and restored: the host calls pauseApp, then startApp. startApp runs on
        // the event thread here, so its setCurrent's notifications come after its own resume().
        MIDletAccess host = MIDletBridge.getMIDletAccess(GloftASC2.instance);
        Display display = Display.getDisplay(GloftASC2.instance);
        host.pauseApp();
        display.callSerially(() -> {
            try {
                host.startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Thread.sleep(300);
        walksRight(screen);
        // Another screen made current hides the canvas: the ticks stop until it is shown again.
        display.setCurrent(new Form(""));
        Thread.sleep(300);
        int tick = Game.tick;
        Thread.sleep(300);
        assertEquals(tick, Game.tick);
        display.setCurrent(screen);
        Thread.sleep(300);
        assertTrue(Game.tick > tick + 2);
        GloftASC2.instance.destroyApp(true);
        Thread.sleep(300);
        tick = Game.tick;
        Thread.sleep(300);
        assertEquals(tick, Game.tick);
    }

    /* RIGHT held for 0.7 s: the loop ticks and the player walks. */
    private static void walksRight(GameScreen screen) throws Exception {
        int tick = Game.tick;
        int x = Game.player.posX;
        screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
        Thread.sleep(700);
        screen.keyReleased(screen.getKeyCode(Canvas.RIGHT));
        assertTrue(Game.tick > tick + 5);
        assertTrue(Game.player.posX > x + 20);
    }
}
