import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A pet's care menu and its throw game, from the tutorial's end (pet 0 on spot 1 of area 0), by
 * keys and pointer. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		playTutorial();
		Thread.sleep(300);
	}

	/** A tap on the bubble (Actor task 8) over pet 0: care mode (state 2) with the care menu (panel 24). */
	static void tapBubble() throws Exception {
		Object bubble = null;
		for (Object a = ((Object[]) read("Actor.slotHeads"))[0]; a != null; a = PetTest.get(a, "nextInSlot")) {
			if (((Integer) PetTest.get(a, "taskType")).intValue() == 8) {
				bubble = a;
			}
		}
		tap(((Integer) PetTest.get(bubble, "screenX")).intValue(), ((Integer) PetTest.get(bubble, "screenY")).intValue());
		PetTest.awaitOpen(24);
		awaitCursorY(2);
	}

	/** Waits until the pet's rest (its timer, counted down in real time) is over. */
	static void awaitRested() throws Exception {
		while (PetTest.values(0, 0, 1, 0, 0)[4] > 0) {
			assertRunning();
			Thread.sleep(100);
		}
	}

	static void awaitCursorY(int mode) throws Exception {
		for (int i = 0; i < 100 && readInt("cursorY") != mode; i++) {
			Thread.sleep(20);
		}
		assertEquals(mode, readInt("cursorY"));
	}

	@Test(timeout = 60000)
	public void a_theCareMenusRightSoftKeyLeavesCare() throws Exception {
		tapBubble();
		// The right soft key closes the menu and leaves care mode: back in the habitat (state 1),
		// with the achievement queue untouched and the camera where it was.
		int x = readInt("cameraOffsetX");
		press(-7);
		awaitCursorY(1);
		assertTrue(!PetTest.open(24));
		assertEquals(0, readInt("pendingCount"));
		assertEquals(x, readInt("cameraOffsetX"));
		assertEquals(0, readInt("cameraOffsetY"));
		assertRunning();
	}

	@Test(timeout = 60000)
	public void b_theThrowGamesItemHandedToThePetIsCarriedToTheAim() throws Exception {
		// The bubble's care mode 1 is the throw game: once the pet has rested from the tutorial's
		// game, fire starts it, with the item (Actor task 12) 80 pixels left of the pet. Dragged
		// onto the pet, it rides in the pet's hand (role 14 of the pets' animation) while the pet
		// walks to x 50, where the aim begins (flag 0x4).
		awaitRested();
		tapBubble();
		press(-5);
		Object item = handItemToPet();
		Object pet = read("currentNpc");
		assertEquals(50, ((Integer) PetTest.get(pet, "posX")).intValue());
		assertTrue((((Integer) PetTest.get(item, "flags")).intValue() & 0x4) != 0);
		assertRunning();
	}

	@Test(timeout = 60000)
	public void c_theThrowGamesLaunchRunsToItsResult() throws Exception {
		// Pulled from the aim (left and down) and let go, the item flies with its launch sound (41);
		// the pet chases it, and the landing ends the game with the result (panel 23).
		launchItem();
		assertTheGamePays();
	}

	/**
	 * Once the care menu has started the throw game: its item (Actor task 12), dragged onto the
	 * pet, waits in the pet's hand for the aim (flag 0x4); returns the item.
	 */
	static Object handItemToPet() throws Exception {
		for (int i = 0; i < 100 && PetTest.open(24); i++) {
			Thread.sleep(20);
		}
		Object item = ((Object[]) read("Actor.slotHeads"))[5];
		Object pet = read("currentNpc");
		assertEquals(12, ((Integer) PetTest.get(item, "taskType")).intValue());
		int x = ((Integer) PetTest.get(pet, "screenX")).intValue();
		int y = ((Integer) PetTest.get(pet, "screenY")).intValue();
		PetTest.drag(((Integer) PetTest.get(item, "screenX")).intValue(), ((Integer) PetTest.get(item, "screenY")).intValue(), x + 10, y + 5);
		for (int i = 0; i < 300 && (((Integer) PetTest.get(item, "flags")).intValue() & 0x4) == 0; i++) {
			assertRunning();
			Thread.sleep(20);
		}
		return item;
	}

	/** From the aim, the item pulled left and down and let go flies until the result (panel 23). */
	static void launchItem() throws Exception {
		Object item = null;
		for (Object a = ((Object[]) read("Actor.slotHeads"))[4]; a != null; a = PetTest.get(a, "nextInSlot")) {
			item = a;
		}
		assertEquals(12, ((Integer) PetTest.get(item, "taskType")).intValue());
		int x = ((Integer) PetTest.get(item, "screenX")).intValue();
		int y = ((Integer) PetTest.get(item, "screenY")).intValue();
		PetTest.drag(x, y, x - 60, y + 40);
		for (int i = 0; i < 300 && !PetTest.open(23); i++) {
			assertRunning();
			Thread.sleep(50);
		}
		assertTrue(PetTest.open(23));
	}

	/**
	 * Fire closes the result (panel 23): back in the habitat, the game's reward is paid, and its
	 * drops (charId) grow the pet (c_'s 5, after the tutorial's game's 5, past its growth needed,
	 * 10, to its next stage); the panels the achievements open close by fire.
	 */
	static void assertTheGamePays() throws Exception {
		int coins = PetTest.coins() + readInt("totalReward");
		int[] pet = PetTest.values(0, 0, 1, 0, 0);
		int growth = pet[3] * 10 + pet[7] + readInt("charId");
		press(-5);
		for (int i = 0; i < 300 && (PetTest.coins() < coins || PetTest.values(0, 0, 1, 0, 0)[3] * 10 + PetTest.values(0, 0, 1, 0, 0)[7] < growth); i++) {
			Thread.sleep(20);
		}
		assertEquals(1, readInt("cursorY"));
		assertEquals(growth, PetTest.values(0, 0, 1, 0, 0)[3] * 10 + PetTest.values(0, 0, 1, 0, 0)[7]);
		assertTrue(PetTest.coins() >= coins);
		for (int i = 0; i < 20 && (PetTest.open(30) || PetTest.open(22) || PetTest.open(23)); i++) {
			press(-5);
			Thread.sleep(300);
		}
		assertRunning();
	}

	@Test(timeout = 60000)
	public void d_thePetsNextGameInTurnFromItsInfoRunsToItsResult() throws Exception {
		// Rested, the pet's info panel (a tap on it) offers its care (entry 12): fire opens the
		// care menu, whose fire starts its game in turn (its record's value 8, which a game's end
		// steps round the two games the XP milestone opened): after the tutorial's mover and c_'s
		// throw, the throw. Handed over and launched, its item runs to the result: the free game
		// (tier 0) of a pet that has grown pays coins but no drops, and sets its rest time from
		// the grow-times row of its growth needed.
		awaitRested();
		assertEquals(1, PetTest.values(0, 0, 1, 0, 0)[8]);
		Object pet = ((Object[]) read("enemyList"))[PetTest.values(0, 0, 1, 0, 0)[2]];
		tap(((Integer) PetTest.get(pet, "screenX")).intValue() + 20, ((Integer) PetTest.get(pet, "screenY")).intValue() + 20);
		PetTest.awaitOpen(32);
		press(-5);
		PetTest.awaitOpen(24);
		press(-5);
		handItemToPet();
		launchItem();
		assertEquals(0, readInt("charId"));
		assertTheGamePays();
	}

	@Test(timeout = 60000)
	public void e_thePetsSecondMoverGameRunsToItsResult() throws Exception {
		// The game in turn after d_'s is the mover again (the tutorial's was the first): from the
		// rested pet's info panel to its result, paid, with no drops for the grown pet.
		awaitRested();
		assertEquals(0, PetTest.values(0, 0, 1, 0, 0)[8]);
		playMover(((Object[]) read("enemyList"))[PetTest.values(0, 0, 1, 0, 0)[2]]);
		assertTheGamePays();
	}
}
