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
		start("memory", StoreTest.jad("IAP-EnableIAP: 0"));
		enterGame();
		// Stands in for the end of the tutorial (issue 14), after which the side menu offers the
		// store entries.
		((int[]) field("TreeNode", "values").get(call("PetRegistry", "getRootNode", new Class<?>[0])))[4] = 1;
	}

	@Test(timeout = 30000)
	public void theStoreEntriesOfferNothing() throws Exception {
		for (int place = 4; place <= 5; place++) {
			press(-7);
			while (!StoreTest.open(48) || ((int[]) read("formList")).length != 7) {
				assertRunning();
				Thread.sleep(20);
			}
			for (int i = 2; i < place; i++) {
				press(-2);
			}
			press(-5);
			Thread.sleep(1000);
			assertRunning();
			assertFalse(StoreTest.open(14));
			assertEquals(Integer.valueOf(0), call("GameState", "state", new Class<?>[0]));
			assertNull(read("GameState.smsConnection"));
		}
	}
}
