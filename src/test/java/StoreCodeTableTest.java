import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With no IAP-ShortCode in the JAD, a price row's SMS goes to the short code in field 11 of the
 * IAP-CodeTable row whose field 0 is the row (see StoreTest for the store's keys).
 */
public class StoreCodeTableTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		StoreTest.enterGameWith("IAP-ShortCode: ", "IAP-CodeTable: 1,,,,,,,,,,,1000;2,,,,,,,,,,,2222");
	}

	@Test(timeout = 30000)
	public void aRowGoesOutToItsCodeTableShortCode() throws Exception {
		StoreTest.openStore(4);
		assertEquals("sms://2222", StoreTest.buy(2));
		assertEquals(Boolean.FALSE, StoreTest.paid());
	}
}
