import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tier draw (side menu entry 2, panel 39 on layer 59, then the draw, panel 37 on layer 60):
 * tier 0 costs 50 coins; three different keys within the rapid-tap window (10 s) fill the meter,
 * and the full meter draws: the first draw gives one of the two new pets viewBounds[40..41] names.
 * Its result (panel 36, layer 64) closes by keys: fire sets the input delay to 2, and at 1 the layer
 * sends itself event 5; the right soft key then leaves the new pet's view (its note, slot 1, closes
 * by the same key) and the side menu opens again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
		assertEquals(810, PetTest.coins());
		MenuTest.awaitSlot(36, true);
		for (int i = 0; i < 100 && readInt("playerState") > 0; i++) {
			Thread.sleep(50);
		}
		press(-5);
		leaveResult();
		MenuTest.awaitGame();
		press(-7);
		MenuTest.awaitSlot(48, true);
		MenuTest.await("side menu cursor", "formCount", Integer.valueOf(2));
		assertArrayEquals(new int[] {4, 6, 5, 2, 8, 9, 7}, (int[]) read("formList"));
	}

	/**
	 * Pets 9 and 10 only a draw gives (viewBounds[29..30]); tier 0's pool holds pet 9, tier 1's
	 * (100 coins, the right key from tier 0) pet 10. Once both are drawn, achievement 10 opens
	 * panel 30 (layer 70) over the result: it shows its reward, 10 coins, and pays them.
	 */
	@Test(timeout = 90000)
	public void theTierDrawsGiveTheDrawOnlyPetsAndAchievement10PaysWhatItShows() throws Exception {
		press(-7);
		MenuTest.awaitSlot(48, false);
		for (int tier = 0; tier < 2; tier++) {
			MenuTest.sideEntry(3);
			MenuTest.awaitSlot(39, true);
			if (tier == 1) {
				press(-4);
			}
			press(-5);
			MenuTest.awaitSlot(37, true);
			for (int i = 0; i < 100 && readInt("rewardPetId") != 9 + tier; i++) {
				press('1' + i % 3);
			}
			assertEquals(9 + tier, readInt("rewardPetId"));
			MenuTest.awaitSlot(36, true);
			if (tier == 1) {
				PetTest.awaitOpen(30);
				String[][] texts = (String[][]) read("textTable");
				assertEquals(10, readInt("bonusIndex"));
				assertEquals("Reward 11", texts[70][4]);
				assertEquals("10", texts[70][9]);
			}
			assertEquals(tier == 0 ? 760 : 760 - 100 + 10, PetTest.coins());
			for (int i = 0; i < 10 && (PetTest.open(30) || PetTest.open(36)); i++) {
				press(-5);
				Thread.sleep(300);
			}
			leaveResult();
		}
		MenuTest.awaitGame();
	}

	/**
	 * Closing achievement 10's panel starts the gallery's timed view (panel 56, about 5 s). The shop
	 * that the side menu opens over it keeps its list when the view ends: right and left turn its
	 * tabs, and down, right and fire buy habitat 1 (150 coins).
	 */
	@Test(timeout = 60000)
	public void theTimedViewLeavesTheShopOpenedOverItItsListAndTheShopBuys() throws Exception {
		assertTrue((Boolean) read("bandwagonPhase"));
		assertEquals(1, readInt("titleStep"));
		press(-7);
		MenuTest.awaitSlot(48, true);
		MenuTest.await("side menu cursor", "formCount", Integer.valueOf(2));
		press(-5);
		MenuTest.awaitSlot(40, true);
		MenuTest.await("timed view", "bandwagonPhase", Boolean.FALSE);
		assertArrayEquals(new int[] {6, 8, 10, 12, 14}, (int[]) read("formList"));
		press(-4);
		assertEquals(1, readInt("listMode"));
		press(-3);
		assertEquals(0, readInt("listMode"));
		press(-2);
		press(-4);
		press(-5);
		PetTest.awaitPlaced();
		assertEquals(670 - 150, PetTest.coins());
	}

	/** The draw's result and panel are gone; the right soft key leaves the new pet's view and closes its note (slot 1). */
	static void leaveResult() throws Exception {
		MenuTest.awaitSlot(36, false);
		MenuTest.awaitSlot(37, false);
		press(-7);
		MenuTest.awaitSlot(1, true);
		press(-7);
		MenuTest.awaitSlot(1, false);
	}
}
