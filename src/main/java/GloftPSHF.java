/*
 * Hosts the game as a MIDlet and hands the lifecycle calls on to a single GameEngine. On destroy
 * it saves the engine state at most once and sets the exit code.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftPSHF extends MIDlet
{
    private static  GameEngine app1 = null;
    public  static GloftPSHF app = null;

    public GloftPSHF()
    {
        app = this;
    }//end GloftPSHF()

    public final void startApp()
    {
        // The engine is built and initialised only on the first start, and resume runs on every
        // start, including a restart after pauseApp.
        if (app1 == null)
        {
            app1 = new GameEngine(app, Display.getDisplay(app));
            app1.initGame();
        } //end if

        app1.resumeGame();
    }//end startApp()

    protected final void pauseApp()
    {
        app1.pauseGame();
    }//end pauseApp()

    public final void destroyApp(boolean flag)
    {
        if (app1 != null)
        {
            // The stateSaved flag keeps the state from being saved twice when saving has already
            // happened elsewhere.
            if (!GameEngine.stateSaved)
            {
                GameEngine.clearPending();
                GameEngine.stateSaved = true;
            } //end if

            GameEngine.redrawCount = -1;
        } //end if

        notifyDestroyed();
    }//end destroyApp()

}//end GloftPSHF
