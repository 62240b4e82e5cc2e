import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With IAP-EnableIAP "0" in the JAD the side menu's store entries open nothing, and the shop
 * still buys with coins afterwards (see ShopTest, StoreOffTest).
 */
public class ShopOffTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start("memory", StoreTest.jad("IAP-EnableIAP: 0"));
		playTutorial();
	}

	@Test(timeout = 90000)
	public void afterTheStoreEntriesTheShopStillBuys() throws Exception {
		StoreTest.chooseInSideMenu(4);
		Thread.sleep(500);
		assertFalse(StoreTest.open(14));
		// Habitat 1 (150 coins): down enters the list, right moves to it.
		PetTest.buy(-2, -4, -5);
		assertEquals(690, PetTest.coins());
	}
}
