/*
 * MIDlet lifecycle entry point: the first start builds one game screen, shows it and runs it on a
 * new thread, while later starts show and resume that same screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftASC2 extends MIDlet
{

    static GloftASC2 instance;
    static GameScreen gameScreen = null;
    private static Display display = null;

    public GloftASC2()
    {
        instance = this;
    }

    public void startApp()
    {
        if(display == null)
            display = Display.getDisplay(this);
        if(gameScreen == null)
        {
            gameScreen = new GameScreen();
            display.setCurrent(gameScreen);
            (new Thread(gameScreen)).start();
        } else
        {
            display.setCurrent(gameScreen);
            gameScreen.resume();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        if(gameScreen != null)
        {
            // The quitting flag is set before shutdown is called, and the platform is notified
            // only afterwards.
            GameScreen.setQuitting(true);
            GameScreen.shutdown();
        }
        notifyDestroyed();
    }

}
