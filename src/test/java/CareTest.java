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
		int x = readInt("pathLength");
		press(-7);
		awaitCursorY(1);
		assertTrue(!PetTest.open(24));
		assertEquals(0, readInt("pendingCount"));
		assertEquals(x, readInt("pathLength"));
		assertEquals(0, readInt("pathStep"));
		assertRunning();
	}

	@Test(timeout = 60000)
	public void b_theThrowGamesItemHandedToThePetIsCarriedToTheAim() throws Exception {
		// The bubble's care mode 1 is the throw game: fire starts it, with the item (Actor task
		// 12) 80 pixels left of the pet. Dragged onto the pet, it rides in the pet's hand (role 14
		// of the pets' animation) while the pet walks to x 50, where the aim begins (flag 0x4).
		tapBubble();
		press(-5);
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
		assertEquals(50, ((Integer) PetTest.get(pet, "posX")).intValue());
		assertTrue((((Integer) PetTest.get(item, "flags")).intValue() & 0x4) != 0);
		assertRunning();
	}
}
