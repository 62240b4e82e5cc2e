import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The purchase by SMS from the store, by keys: the side menu (right soft key) entries 8 "Coin" and
 * 9 "Cash" open the store with that currency's four price rows; a chosen row goes out through
 * SmsSender to the SMS stand-in, which delivers nothing, so the failure screen follows and nothing
 * is paid. The JAD asks for a short code per price row (IAP-PaymentMode "1"): row 1 has its own,
 * which comes before the fallback IAP-ShortCode that row 2 takes.
 */
public class StoreTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		enterGameWith("IAP-PaymentMode: 1", "IAP-ShortCode-PP1: 1111", "IAP-ShortCode: 3333");
	}

	/** Starts the game with the JAD changed by the given lines and goes into the game. */
	static void enterGameWith(String... jadLines) throws Exception {
		start("memory", jad(jadLines));
		// After the tutorial the side menu offers the store entries.
		playTutorial();
	}

	/** The game's JAD with the given lines in place of those of the same keys, in a temporary file. */
	static String jad(String... lines) throws Exception {
		List<String> all = new ArrayList<String>(Files.readAllLines(new File("src/main/jad/GloftPSHF.jad").toPath(), StandardCharsets.UTF_8));
		for (String line : lines) {
			String key = line.substring(0, line.indexOf(':') + 1);
			for (int i = all.size() - 1; i >= 0; i--) {
				if (all.get(i).startsWith(key)) {
					all.remove(i);
				}
			}
			all.add(line);
		}
		File file = File.createTempFile("store", ".jad");
		file.deleteOnExit();
		Files.write(file.toPath(), all, StandardCharsets.UTF_8);
		return file.getPath();
	}

	static boolean open(int panel) throws Exception {
		return ((boolean[]) read("keysDown"))[panel];
	}

	/** Opens the side menu (panel 48) and chooses its entry at the given place (4: 8 "Coin", 5: 9 "Cash"). */
	static void chooseInSideMenu(int place) throws Exception {
		press(-7);
		while (!open(48) || ((int[]) read("formList")).length != 7) {
			assertRunning();
			Thread.sleep(20);
		}
		for (int i = 2; i < place; i++) {
			press(-2);
		}
		press(-5);
	}

	/** Chooses the side menu's entry and waits for the store (panel 14) rather than the failure screen. */
	static void openStore(int place) throws Exception {
		chooseInSideMenu(place);
		while (!open(14) && !open(11)) {
			assertRunning();
			Thread.sleep(20);
		}
		assertFalse(open(11));
	}

	/** Chooses the store's row (1 to 4) and waits for the failure screen (panel 11). */
	static String buy(int row) throws Exception {
		for (int i = 1; i < row; i++) {
			press(-2);
		}
		press(-5);
		while (!open(11)) {
			assertRunning();
			Thread.sleep(20);
		}
		Object connection = read("GameState.smsConnection");
		Field address = connection.getClass().getDeclaredField("address");
		address.setAccessible(true);
		return (String) address.get(connection);
	}

	/** The right soft key closes the note of the unpaid row, then the failure screen. */
	static void leaveFailure() throws Exception {
		while (open(11)) {
			press(-7);
			Thread.sleep(200);
		}
	}

	static String[] prices() throws Exception {
		String[] cells = ((String[][]) read("textTable"))[14];
		return new String[] {cells[4], cells[5], cells[11], cells[12], cells[18], cells[19], cells[25], cells[26]};
	}

	static Object paid() throws Exception {
		return call("GameState", "isConnected", new Class<?>[0]);
	}

	@Test(timeout = 60000)
	public void theCashStoreShowsItsPricesAndARowGoesOutWithItsOwnShortCodeUnpaid() throws Exception {
		openStore(5);
		assertArrayEquals(new String[] {"Cash pack S", "10", "Cash pack M", "25", "Cash pack L", "60", "Cash pack XL", "150"}, prices());
		assertEquals("sms://1111", buy(1));
		assertEquals(Boolean.FALSE, paid());
		leaveFailure();
	}

	@Test(timeout = 60000)
	public void afterAFailureTheStoreOpensAgainWithItsPricesAndSendsAgain() throws Exception {
		openStore(4);
		buy(2);
		leaveFailure();
		// The failed session was closed: the store shows the prices again instead of the failure.
		openStore(4);
		assertArrayEquals(new String[] {"Coin pack S", "100", "Coin pack M", "250", "Coin pack L", "600", "Coin pack XL", "1500"}, prices());
		assertEquals("sms://3333", buy(2));
		assertEquals(Boolean.FALSE, paid());
		leaveFailure();
	}
}
