import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Test helper: starts GloftASC2 under MicroEmulator's Headless host (one per test JVM; surefire forks
 * a JVM per test class), so Image graphics work, and drives Game tick by tick like GameScreen does.
 */
final class Play {

    static final int LEFT = Game.KEY_LEFT, RIGHT = Game.KEY_RIGHT, UP = Game.KEY_UP, DOWN = Game.KEY_DOWN, FIRE = Game.KEY_FIRE;

    private static Graphics graphics;
    private static Image image;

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
        // A test starts as a new game does, with no key down: weapons and their ammo carry over from
        // level to level, not from one test to the next.
        Game.keyUp(0x1FFFF);
        Actor.selectedWeapon = 0;
        Actor.capFlags = 0;
        Actor.gunAmmo = 0;
        Actor.weapon4Ammo = 0;
        // The enemies' dice (Game.random) start from one seed, so a test sees the same fight each run.
        java.lang.reflect.Field rng = Game.class.getDeclaredField("rng");
        rng.setAccessible(true);
        rng.set(null, new java.util.Random(1));
        Game.loadLevel(n);
        return Game.player;
    }

    /* Runs ticks with the keys held, then lets them go. */
    static void hold(int keys, int ticks) {
        Game.keyDown(keys);
        ticks(ticks);
        Game.keyUp(keys);
    }

    /* Walks right until x or a frozen dialog (at most 100 ticks), then one tick more: the actors
       see where he stands from the next tick on, as he moves after them. */
    static void walkTo(int x) {
        Game.keyDown(RIGHT);
        for (int i = 0; i < 100 && Game.player.posX < x && !Game.frozen; i++) {
            ticks(1);
        }
        Game.keyUp(RIGHT);
        ticks(1);
    }

    /* Runs n ticks and returns the highest point (the least posY) the actor reached. */
    static int highest(Actor a, int n) {
        int top = a.posY;
        for (int i = 0; i < n; i++) {
            ticks(1);
            top = Math.min(top, a.posY);
        }
        return top;
    }

    /* The first actor of the level with this kind and state, or null. */
    static Actor find(int kind, int state) {
        for (int i = 0; i < Game.entityCount; i++) {
            if (Game.entities[i].kind == kind && Game.entities[i].state == state) {
                return Game.entities[i];
            }
        }
        return null;
    }

    /* The colour drawn at screen pixel (x, y) by the last tick. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /* Ticks until the actor is in the state; fails after max ticks. */
    static void until(Actor a, int state, int max) {
        for (int i = 0; i < max && a.state != state; i++) {
            ticks(1);
        }
        org.junit.Assert.assertEquals(state, a.state);
    }

    /* Fights the enemy until done() holds (at most the given ticks), then lets the keys go. Each
       tick the player walks toward the enemy, turns to it, or punches it. */
    static void fight(Actor enemy, int ticks, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
            fightTick(enemy);
        }
        Game.keyUp(LEFT | RIGHT | FIRE);
    }

    private static void fightTick(Actor enemy) {
        Actor p = Game.player;
        int dx = enemy.posX - p.posX;
        boolean free = p.state == 0 || p.state == 4 || p.state == 15 || p.state == 74 || p.state == 75;
        // Keys are let go now and then: a fighting stance needs fresh presses to step.
        int keys = !free || Game.tick % 4 == 3 ? 0 : Math.abs(dx) > 18 || p.facingLeft != dx < 0 ? dx < 0 ? LEFT : RIGHT : FIRE;
        Game.keyUp((LEFT | RIGHT) & ~keys | FIRE);
        Game.keyDown(keys);
        ticks(1);
    }

    /* The gun aimed level (as trySelectWeapon(1) leaves it, state 115), then a tap of FIRE. */
    static void shoot() {
        Actor.selectedWeapon = 1;
        Actor.gunAmmo = 5;
        Game.player.setState(115);
        ticks(2);
        hold(FIRE, 1);
        ticks(8);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            Game.update();
            Game.draw(graphics);
        }
    }
}
