/**
 * Shuts the engine down, stops audio and clears any pending sound, then waits one second before
 * returning.
 */
final class CleanupTask
    implements Runnable
{
    public final void run()
    {
        GameEngine.finishPlatformLaunch();
        AudioPlayer.stop();
        try
        {
            Thread.sleep(1000L);
        }
        catch (InterruptedException interruptedexception)
        {
            return;
        }
    }//end run()
}
