/*
 * GameScreen is the canvas the MIDlet shows. Its thread ticks Game about 15 times a second and
 * repaints after each tick; paint draws the 128 x 160 game screen in the middle of the canvas.
 * Key events become Game's key bits: digit n is bit n, and the game actions LEFT, RIGHT, UP, DOWN
 * and FIRE are bits 12 to 16.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas implements Runnable {

    static final int TICK_MS = 66;

    private static volatile boolean quitting;
    private static volatile boolean paused;
    private static Thread loop;

    public GameScreen() {
        setFullScreenMode(true);
        Actor.addMoveUnlockFlag(1);
        Game.loadLevel(0);
    }

    public void run() {
        loop = Thread.currentThread();
        while (!quitting) {
            long start = System.currentTimeMillis();
            if (!paused) {
                Game.update();
                repaint();
                serviceRepaints();
            }
            long wait = TICK_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                // shutdown() wakes the loop so it can end
            }
        }
        loop = null;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        int left = Math.max(0, (width - Game.SCREEN_WIDTH) / 2);
        int top = Math.max(0, (height - Game.SCREEN_HEIGHT) / 2);
        g.translate(left, top);
        Actor.graphics = g;
        Game.draw(g);
        g.translate(-left, -top);
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        if (bits != 0) {
            Game.keyDown(bits);
        }
    }

    protected void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        if (bits != 0) {
            Game.keyUp(bits);
        }
    }

    private int keyBits(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case LEFT:
                return Game.KEY_LEFT;
            case RIGHT:
                return Game.KEY_RIGHT;
            case UP:
                return Game.KEY_UP;
            case DOWN:
                return Game.KEY_DOWN;
            case FIRE:
                return Game.KEY_FIRE;
            default:
                return 0;
        }
    }

    /** The canvas went out of sight: the ticks stop until resume(). The host also sends it when this
        canvas is made current again, after its showNotify; then the canvas is still shown and ticks on. */
    protected void hideNotify() {
        paused = !isShown();
        Game.clearInput();
    }

    protected void showNotify() {
        resume();
    }

    void resume() {
        paused = false;
    }

    static void setQuitting(boolean value) {
        quitting = value;
    }

    /** Ends the tick loop; its thread finishes after the current tick. */
    static void shutdown() {
        quitting = true;
        Thread t = loop;
        if (t != null) {
            t.interrupt();
        }
    }
}
