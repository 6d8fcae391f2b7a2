import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Test helper: starts GloftASC2 under MicroEmulator's Headless host (one per test JVM; surefire forks
 * a JVM per test class), so Image graphics work, and drives Game tick by tick like GameScreen does.
 */
final class Play {

    static final int LEFT = 0x1000, RIGHT = 0x2000, UP = 0x4000, DOWN = 0x8000, FIRE = 0x10000;

    private static Graphics graphics;
    static Image image;

    /* Starts the MIDlet and waits until its GameScreen has ticked; returns that screen. */
    static GameScreen startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GloftASC2"});
        for (int i = 0; i < 100 && (GloftASC2.gameScreen == null || Game.tick < 3); i++) {
            Thread.sleep(50);
        }
        return GloftASC2.gameScreen;
    }

    /* Stops the MIDlet's own tick loop and loads /level<n>.txt through Game. */
    static Actor level(int n) throws Exception {
        if (graphics == null) {
            startMidlet();
            GameScreen.shutdown();
            Thread.sleep(300);
            image = Image.createImage(Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
            graphics = image.getGraphics();
        }
        Game.loadLevel(n);
        return Game.player;
    }

    /* Runs ticks with the keys held, then lets them go. */
    static void hold(int keys, int ticks) {
        Game.keyDown(keys);
        ticks(ticks);
        Game.keyUp(keys);
    }

    /* The colour drawn at (x, y) of the screen by the last tick. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            Game.update();
            Game.draw(graphics);
        }
    }
}
