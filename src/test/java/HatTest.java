import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A hat from shop tab 4 put on a pet, from the tutorial's end (pet 0 on spot 1 of area 0), by keys. */
public class HatTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		playTutorial();
		Thread.sleep(300);
	}

	/**
	 * Tab 4 (right four times) lists the hats: fire buys hat 0 (14 coins) and, as the cursor
	 * stands on the pet's spot (area 0, spot 1), the same press puts it on the pet (as a toy's in
	 * PetTest.b_).
	 */
	static void putHatOnPet() throws Exception {
		PetTest.openShop();
		for (int i = 0; i < 4; i++) {
			press(-4);
		}
		assertEquals(4, readInt("listMode"));
		press(-5);
		PetTest.awaitPlaced();
	}

	@Test(timeout = 60000)
	public void aHatFromTab4GoesOnThePetAndIsDrawnInCareMode() throws Exception {
		// The hat on the pet: its record's value 10 and its Actor's props[42], which
		// Actor.drawSlot draws the hat at.
		putHatOnPet();
		assertEquals(846, PetTest.coins());
		assertEquals(0, PetTest.values(0, 0, 1, 0, 0)[10]);
		Object pet = ((Object[]) read("enemyList"))[PetTest.values(0, 0, 1, 0, 0)[2]];
		assertEquals(0, ((int[]) PetTest.get(pet, "props"))[42]);
		// A tap on its bubble opens care mode (tapBubble), whose pet wears the hat too (props[42]
		// from the record's value 10), drawn from the hat's fields 16-17: the game draws on.
		CareTest.tapBubble();
		assertEquals(0, ((int[]) PetTest.get(read("currentNpc"), "props"))[42]);
		Thread.sleep(1000);
		assertRunning();
	}
}
