/**
 * Finishes the platform launch, stops sound, waits one second, then resets the pending screen
 * action.
 */
final class ExitTask implements Runnable 
{
	
	// Main routine
	
	public final void run() {

		GameEngine.finishPlatformLaunch();
		SoundPlayer.refreshSound();
		try { Thread.sleep(1000); } catch(InterruptedException e) { }
		Screens.resetPendingAction();

	}

}
