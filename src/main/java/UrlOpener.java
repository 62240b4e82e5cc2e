/**
 * Reads the URL-SUPPORT property when built; when run, opens that trimmed URL, waits a second,
 * then clears the pending action.
 */
final class UrlOpener implements Runnable {

	private String urlSupport;
	
	// Constructor
	
	public UrlOpener() {
		urlSupport = GameEngine.midlet.getAppProperty("URL-SUPPORT");
	}
	
	// Main routine
	
	public final void run() {

		GameEngine.launchUrl(urlSupport.trim());
		try { Thread.sleep(1000); } catch(InterruptedException e) { }
        Screens.resetPendingAction();
	}

}
