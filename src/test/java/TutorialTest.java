import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new game runs its tutorial, section 0 of the level script (pack /9), and the user follows its
 * guide by keys.
 */
public class TutorialTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test(timeout = 60000)
	public void aNewGameGuidesTheUserByKeysFromTheMenuButtonThroughTheSideMenuToItsShopEntry() throws Exception {
		enterGame();
		// The level parse queued section 0 and the frame made it active; its first step turns
		// the guide on and points it at the menu button (layer 3, item 0).
		while (readInt("trackCount") != 1) {
			Thread.sleep(20);
		}
		assertEquals(Boolean.TRUE, read("npcDone"));
		assertEquals(3, readInt("lastTickCount"));
		assertEquals(0, readInt("borderScroll"));
		// The right soft key opens the side menu (panel 48); the script sees it and points the
		// guide at the shop entry (layer 5, item 5), so the menu lists that entry and entry 7.
		press(-7);
		while (readInt("borderScroll") != 5 || ((int[]) read("formList")).length != 2) {
			assertRunning();
			Thread.sleep(20);
		}
		assertArrayEquals(new int[] {5, 7}, (int[]) read("formList"));
		// Key 5 chooses the entry the guide points at: the guide's route is done and the shop
		// (panel 40) opens, where the next route waits for a habitat and a pet to be bought.
		press('5');
		while (((int[][][]) read("colorGrid"))[0][0][1] != 1) {
			Thread.sleep(20);
		}
		assertTrue(((boolean[]) read("keysDown"))[40]);
	}
}
