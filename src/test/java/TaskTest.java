import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The task after the tutorial (/9 section 1, queued by the tutorial's end): the task panel (left
 * soft key, panel 49) lists it and its row opens the task screen (18, layer 41) on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		playTutorial();
	}

	static void await(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 150 && !done.call(); i++) {
			assertRunning();
			Thread.sleep(40);
		}
		assertTrue(what, done.call());
	}

	@Test(timeout = 60000)
	public void a_theTaskPanelOpensTheTaskScreenOnTheTask() throws Exception {
		await("the task runs", () -> readInt("trackCount") == 1 && ((int[]) read("trackXs"))[0] == 1);
		press(-6);
		await("task panel on its row", () -> PetTest.open(49) && ((int[]) read("formList")).length == 1);
		assertEquals(2, ((int[]) read("formList"))[0]);
		press(-5);
		await("task screen", () -> PetTest.open(18));
		assertEquals(1, readInt("selectedTask"));
		assertEquals("Adopt a friend", ((String[][]) read("textTable"))[41][7]);
		press(-7);
		await("back in the game", () -> !PetTest.open(18) && PetTest.open(47));
	}
}
