import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A pet's care from a new game: two pets on a pair of spots (PetTest covers the care game). */
public class PetCareTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		PetTest.startGame();
	}

	@Test(timeout = 60000)
	public void twoPetsOnAPairOfSpotsGetThePairToy() throws Exception {
		// Habitat 0 and pet 0 on its spot 1 (as the tutorial leaves them), then pet 1 (tab 1: down,
		// right) placed by a tap on spot 0: the pair's tile (a type-11 part of spot 0) gets the pair
		// toy, a type-12 node, whose actor draws its shadow from sprite 136.
		PetTest.openShop();
		press(-4);
		press(-2);
		press(-4);
		press(-5);
		PetTest.placeAt(0, 0, 0);
		Object tile = null;
		for (Object part : (Object[]) PetTest.get(PetTest.node(0, 0, 0), "children")) {
			if (part != null && ((Number) PetTest.get(part, "type")).intValue() == 11) {
				tile = part;
			}
		}
		assertEquals(12, ((Number) PetTest.get(PetTest.at(tile, 0), "type")).intValue());
		Thread.sleep(500);
		assertRunning();
		// A tap on the toy (Actor task 9; its box is the frame of its idle animation) plays it with
		// both pets, then it rests (state 1) and drops its coins (an Actor task 7 of type 0).
		Object toy = null;
		for (Object a = ((Object[]) read("Actor.slotHeads"))[0]; a != null; a = PetTest.get(a, "nextInSlot")) {
			if (((Integer) PetTest.get(a, "taskType")).intValue() == 9) {
				toy = a;
			}
		}
		tap(((Integer) PetTest.get(toy, "screenX")).intValue() + 8, ((Integer) PetTest.get(toy, "screenY")).intValue() + 8);
		Thread.sleep(300);
		assertEquals(1, ((int[]) PetTest.get(toy, "props"))[5]);
		Object drop = ((Object[]) read("Actor.slotHeads"))[1];
		while (drop != null && ((Integer) PetTest.get(drop, "taskType")).intValue() != 7) {
			drop = PetTest.get(drop, "nextInSlot");
		}
		assertEquals(0, ((int[]) PetTest.get(drop, "params"))[0]);
		assertRunning();
	}
}
