import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop after the tutorial (860 coins), by keys: a row that costs more than the coins held
 * asks first (panel 5, "Yes" / "No"); No keeps the shop, Yes opens that currency's store.
 */
public class ShopTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		playTutorial();
	}

	/** In the shop's habitat list (down enters it at 0, right steps 0, 1, 4, 5), fire on habitat 4 (300 coins). */
	static void chooseHabitat4() throws Exception {
		PetTest.openShop();
		press(-2);
		press(-4);
		press(-4);
		press(-5);
	}

	static void awaitQuestion() throws Exception {
		while (!PetTest.open(5) && !PetTest.open(14)) {
			assertRunning();
			Thread.sleep(20);
		}
		// Seen for a while, not answered by the fire that asked.
		Thread.sleep(500);
		assertTrue(PetTest.open(5));
		assertFalse(PetTest.open(14));
	}

	@Test(timeout = 90000)
	public void aRowThatCostsTooMuchAsksFirst() throws Exception {
		// Habitats 5 (350) and 3 (250) leave 260 coins.
		PetTest.buy(-2, -4, -4, -4, -5);
		PetTest.buy(-2, -2, -4, -5);
		assertEquals(260, PetTest.coins());
		chooseHabitat4();
		awaitQuestion();
		// Right moves to "No": the question closes and the shop stays, nothing bought.
		press(-4);
		press(-5);
		while (PetTest.open(5)) {
			assertRunning();
			Thread.sleep(20);
		}
		assertTrue(PetTest.open(40));
		assertFalse(PetTest.open(14));
		assertEquals(260, PetTest.coins());
		// Asked again, "Yes" opens the Coin store.
		press(-5);
		awaitQuestion();
		press(-5);
		while (!PetTest.open(14)) {
			assertRunning();
			Thread.sleep(20);
		}
		assertEquals("Coin pack S", StoreTest.prices()[0]);
		assertEquals(260, PetTest.coins());
	}
}
