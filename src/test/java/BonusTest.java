import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event bonus (panel 34, layer 66): habitat 1's four spots filled with the four pets of the
 * set "Farm friends" (pets 4-7, ladderLayer row 1) queue bonus 5 (a full habitat) and bonus 6 (a
 * full habitat of one set), PetRegistry.checkTrigger; each opens panel 34 in turn, the second once
 * the first has closed, and each close pays its growthTable row (coins, XP) as its panel shows it.
 */
public class BonusTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		playTutorial();
		Thread.sleep(300);
	}

	@Test(timeout = 90000)
	public void aHabitatFilledWithOneSetOpensTheEventBonusAndItPaysWhatItShows() throws Exception {
		// Habitat 1 (four spots) in area 1, then pet 4 (shop tab 1, the second block: right,
		// down, right, right), placed on spot 1; as the first pet after the tutorial it ends the task.
		PetTest.buy(-2, -4, -5);
		PetTest.buy(-4, -2, -4, -4, -5);
		TaskTest.closeTaskPanels();
		// Pets 5, 6 and 7 onto spots 0, 2 and 3.
		int[][] keys = {{-4}, {-2}, {-2, -4}};
		int[] spots = {0, 2, 3};
		for (int p = 0; p < 3; p++) {
			PetTest.openShop();
			for (int key : new int[] {-4, -2, -4, -4}) {
				press(key);
			}
			for (int key : keys[p]) {
				press(key);
			}
			press(-5);
			PetTest.placeAt(1, spots[p], 0);
		}
		for (int spot = 0; spot < 4; spot++) {
			assertEquals(5 + new int[] {1, 0, 2, 3}[spot], PetTest.values(1, 0, spot, 0, 0)[1]);
		}
		// The set's collection (panel 19) and the bonus panel open; the panel shows bonus 5's row.
		PetTest.awaitOpen(19);
		PetTest.awaitOpen(34);
		assertBonusShown(5);
		int coins = PetTest.coins();
		int xp = PetTest.values()[3];
		// Fire closes the collection; the bonus panel closes by itself after 4 s and pays what it
		// showed. Then bonus 6 opens the panel and shows its row, and is paid when it closes.
		TaskTest.close(19);
		TaskTest.await("bonus 6 shown", () -> readInt("bonusType") == 6);
		assertBonusShown(6);
		TaskTest.await("bonus 5 paid", () -> PetTest.coins() == coins + 10 && PetTest.values()[3] == xp + 5);
		assertTrue(PetTest.open(34));
		TaskTest.await("bonus panel closed", () -> !PetTest.open(34));
		TaskTest.await("bonus 6 paid", () -> PetTest.coins() == coins + 2 * 10 && PetTest.values()[3] == xp + 2 * 5);
		assertRunning();
	}

	/** Panel 34 is open once, on the bonus's name and row (growthTable: 10 coins, 5 XP). */
	static void assertBonusShown(int bonus) throws Exception {
		assertEquals(bonus, readInt("bonusType"));
		assertEquals(1, ((int[]) read("levelCols"))[34]);
		String[] texts = ((String[][]) read("textTable"))[66];
		assertEquals("Event bonus " + (bonus + 1), texts[1]);
		assertEquals("+10", texts[5]);
		assertEquals("+5", texts[6]);
	}
}
