import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The task after the tutorial (/9 section 1, queued by the tutorial's end): the task panel (left
 * soft key, panel 49) lists it and its row opens the task screen (18, layer 41) on it; a pet
 * bought in the shop ends it, its end panel (17, layer 39) shows what it pays, its 100 XP raise
 * the level and open the level-up summary (20, layer 49), and with no task left hint 6 follows.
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
		await("the task runs", () -> readInt("activeUnitCount") == 1 && ((int[]) read("activeUnits"))[0] == 1);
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

	/** The panels a task's end brings, in turn: end panel, level-up summary, hint 6. */
	static void closeTaskPanels() throws Exception {
		for (int key : new int[] {17, 20, 1}) {
			await("panel " + key, () -> PetTest.open(key));
			close(key);
		}
	}

	/** Fire closes the open panel (key) and waits until it is gone. */
	static void close(int key) throws Exception {
		press(-5);
		await("panel " + key + " closed", () -> !PetTest.open(key));
	}

	@Test(timeout = 60000)
	public void b_aPetBoughtEndsTheTaskAndItsEndPanelPaysWhatItShows() throws Exception {
		// Habitat 1 (150 coins) and pet 1 (100 coins) from the shop, as PetTest buys them: the
		// pet's purchase is the task's goal (opcode 118, category 1).
		PetTest.buy(-2, -4, -5);
		PetTest.buy(-4, -2, -4, -5);
		await("task over", () -> readInt("activeUnitCount") == 0);
		// The end panel: title, text and the reward, 50 coins and 100 XP, as paid.
		await("end panel", () -> PetTest.open(17));
		String[] texts = ((String[][]) read("textTable"))[39];
		assertEquals("Adopt a friend", texts[9]);
		assertEquals("Your new friend is happy!", texts[20]);
		assertEquals("+50", texts[11]);
		assertEquals("+100", texts[12]);
		assertEquals(860 - 150 - 100 + 50, PetTest.coins());
		assertEquals(5 + 100, PetTest.values()[3]);
		close(17);
	}

	@Test(timeout = 60000)
	public void c_theTasksXpRaiseTheLevelAndItsSummaryShows() throws Exception {
		// 100 XP start level 1 (levelThresholds), which releases toy 9 (its field 7): the summary
		// shows level 2 as the player counts; then hint 6 (string 308), as no task is left.
		await("level-up summary", () -> PetTest.open(20));
		assertEquals("2", ((String[][]) read("textTable"))[49][7]);
		close(20);
		assertEquals(1, readInt("soundVolume"));
		await("hint 6", () -> PetTest.open(1));
		assertEquals("All tasks done for now", ((String[][]) read("textTable"))[7][2]);
		close(1);
		await("back in the game", () -> PetTest.open(47));
	}
}
