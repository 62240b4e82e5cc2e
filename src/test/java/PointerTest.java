import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game (state 5) played by keys and pointer together: screens that close on the pressed key
 * (the strips' way back is AreaTest's).
 */
public class PointerTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		playTutorial();
	}

	static boolean open(int slot) throws Exception {
		return ((boolean[]) read("keysDown"))[slot];
	}

	@Test(timeout = 60000)
	public void key5ClosesALevelsIntroPanel() throws Exception {
		// Stand-in for a level started from the return queue (the pet care games, issue 19): its
		// row and its intro message (25), which shows panel 17 (layer 39).
		write("offsetX", Integer.valueOf(0));
		call("GameEngine", "queueMessage", new Class<?>[] {int.class, String.class, int.class, String.class}, 25, "", -1, null);
		for (int i = 0; i < 100 && !open(17); i++) {
			Thread.sleep(20);
		}
		assertTrue(open(17));
		press('5');
		Thread.sleep(300);
		assertFalse(open(17));
		assertRunning();
	}
}
