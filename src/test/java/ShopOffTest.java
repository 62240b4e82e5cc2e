import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With IAP-EnableIAP "0" in the JAD a store entry of the side menu, which opens nothing (see
 * StoreOffTest), leaves its store request unanswered, and the shop still buys with coins after it.
 */
public class ShopOffTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start("memory", StoreTest.jad("IAP-EnableIAP: 0"));
		playTutorial();
	}

	@Test(timeout = 90000)
	public void afterAStoreEntryTheShopStillBuys() throws Exception {
		StoreTest.chooseInSideMenu(4);
		// Habitat 1 (150 coins): down enters the list, right moves to it.
		PetTest.buy(-2, -4, -5);
		assertEquals(710, PetTest.coins());
	}
}
