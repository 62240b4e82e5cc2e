import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With IAP-EnableIAP "0" in the JAD the store offers nothing: the side menu's "Coin" and "Cash"
 * entries open no store, start no purchase and send no SMS.
 */
public class StoreOffTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		StoreTest.enterGameWith("IAP-EnableIAP: 0");
	}

	@Test(timeout = 30000)
	public void theStoreEntriesOfferNothing() throws Exception {
		for (int place = 4; place <= 5; place++) {
			StoreTest.chooseInSideMenu(place);
			Thread.sleep(1000);
			assertRunning();
			assertFalse(StoreTest.open(14));
			assertEquals(Integer.valueOf(0), call("GameState", "state", new Class<?>[0]));
			assertNull(read("GameState.smsConnection"));
		}
	}
}
