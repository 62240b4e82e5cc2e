import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The world's areas after the tutorial (habitat 0 in area 0): the camera rests 64 pixels before
 * an area's x (200 + 160 * area) and the edge strips page over the areas and the empty build row.
 */
public class AreaTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		playTutorial();
	}

	private static void awaitCamera(int x) throws Exception {
		for (int i = 0; i < 150 && ((Boolean) read("seasonFlag") || readInt("cameraOffsetX") != x); i++) {
			assertRunning();
			Thread.sleep(20);
		}
		assertEquals(x, readInt("cameraOffsetX"));
	}

	@Test(timeout = 60000)
	public void theLeftStripBringsTheCameraBackFromTheEmptyRow() throws Exception {
		// The right strip (command 9) frames the empty row after the last area, 360 - 64; the left
		// strip (command 10) frames the last area again, as highlightItem parks it.
		awaitCamera(200 - 64);
		tap(316, 230);
		awaitCamera(360 - 64);
		assertEquals(0, readInt("levelGems"));
		tap(4, 230);
		awaitCamera(200 - 64);
		assertEquals(0, readInt("levelGems"));
	}
}
