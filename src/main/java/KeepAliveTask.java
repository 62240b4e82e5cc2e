final class KeepAliveTask implements Runnable {
	
	// Main routine
	
	public final void run() {

        // Makes the pending platform request, retrying once per second while platformRequested
        // stays set.
        while(GameEngine.loaded)
   		{
			GameEngine.finishPlatformLaunch();

			try { Thread.sleep(1000); } catch(Exception e) { }
		}
	}

}
