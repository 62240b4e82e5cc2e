import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tier draw (side menu entry 2, panel 39 on layer 59, then the draw, panel 37 on layer 60):
 * tier 0 costs 50 coins; three different keys within the rapid-tap window (10 s) fill the meter,
 * and the full meter draws: the first draw gives one of the two new pets viewBounds[40..41] names.
 * Its result (panel 36, layer 64) closes by keys: fire sets the input delay to 2, and at 1 the layer
 * sends itself event 5; the right soft key then leaves the new pet's view (its note, slot 1, closes
 * by the same key) and the side menu opens again.
 */
public class RewardTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		playTutorial();
	}

	@Test(timeout = 90000)
	public void theTierDrawDrawsAPetChargesItsPriceAndItsResultClosesByKeys() throws Exception {
		MenuTest.sideEntry(3);
		MenuTest.awaitSlot(39, true);
		press(-5);
		MenuTest.awaitSlot(37, true);
		short[][] owned = (short[][]) read("tileMap");
		assertEquals(0, owned[1][1] + owned[1][2]);
		for (int i = 0; i < 100 && readInt("rewardPetId") <= 0; i++) {
			press('1' + i % 3);
		}
		int pet = readInt("rewardPetId");
		assertTrue("drew pet " + pet, pet == 2 || pet == 3);
		assertEquals(790, PetTest.coins());
		MenuTest.awaitSlot(36, true);
		for (int i = 0; i < 100 && readInt("playerState") > 0; i++) {
			Thread.sleep(50);
		}
		press(-5);
		MenuTest.awaitSlot(36, false);
		MenuTest.awaitSlot(37, false);
		press(-7);
		MenuTest.awaitSlot(1, true);
		press(-7);
		MenuTest.awaitSlot(1, false);
		MenuTest.awaitGame();
		press(-7);
		MenuTest.awaitSlot(48, true);
		MenuTest.await("side menu cursor", "formCount", Integer.valueOf(2));
		assertArrayEquals(new int[] {4, 6, 5, 2, 8, 9, 7}, (int[]) read("formList"));
	}
}
