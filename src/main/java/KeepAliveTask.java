final class KeepAliveTask implements Runnable {
	
	// Main routine
	
	public final void run() {

        // Ticks the engine once per second until running becomes false.
        while(GameEngine.running)
   		{
			GameEngine.tick();

			try { Thread.sleep(1000); } catch(Exception e) { }
		}
	}

}
