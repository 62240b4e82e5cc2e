import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game runs its tutorial, section 0 of the level script (pack /9), and the user follows its
 * guide by keys and taps to its end. The record stores are kept on disk under a temporary user.home, so a
 * second start (a JVM of its own running main below, as in SaveTest) finds the tutorial done and
 * the restored game playable. The tests run in name order: the next starts read the first's save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest extends GameHost {

	static File home;

	@BeforeClass
	public static void startGame() throws Exception {
		home = Files.createTempDirectory("tutorialtest").toFile();
		System.setProperty("user.home", home.getPath());
		start("file", SaveTest.JAD);
	}

	@Test(timeout = 120000)
	public void aNewGameGuidesTheUserByKeysThroughTheShopToTheTutorialsEndWhichStaysDone() throws Exception {
		enterGame();
		// The level parse queued section 0 and the frame made it active; after its first page
		// (closed in enterGame) the guide points at the menu button (layer 3, item 0).
		assertEquals(1, readInt("activeUnitCount"));
		assertEquals(Boolean.TRUE, read("npcDone"));
		assertEquals(3, readInt("lastTickCount"));
		assertEquals(0, readInt("borderScroll"));
		// The right soft key opens the side menu (panel 48); the script sees it and points the
		// guide at the shop entry (layer 5, item 5), so the menu lists that entry and entry 7.
		press(-7);
		while (readInt("borderScroll") != 5 || ((int[]) read("formList")).length != 2) {
			assertRunning();
			Thread.sleep(20);
		}
		assertArrayEquals(new int[] {5, 7}, (int[]) read("formList"));
		// Key 5 chooses the entry the guide points at: the guide's route is done and the shop
		// (panel 40) opens, where the next route waits for a habitat and a pet to be bought.
		press('5');
		while (((int[][][]) read("beatStates"))[0][0][1] != 1) {
			Thread.sleep(20);
		}
		assertTrue(((boolean[]) read("keysDown"))[40]);
		// The shop opens on its habitat list with the cursor on habitat 0: fire buys it (route 1
		// waits for it) and builds it in area 0.
		press(-5);
		PetTest.awaitPlaced();
		assertEquals(1, PetTest.values(0)[1]);
		// The guide leads through the menu button and the side menu to the shop again; there fire
		// turns to the pets tab and fire buys pet 0 to spot 1 of area 0.
		while (readInt("lastTickCount") != 3) {
			assertRunning();
			Thread.sleep(20);
		}
		PetTest.buy(-5, -5);
		assertEquals(1, PetTest.values(0, 0, 1, 0)[1]);
		assertEquals(840, PetTest.coins());
		// Route 2 guides to the pet (opcode 63, Actor task 1) and waits for a care game's end
		// (opcode -4): a tap on the pet, its care entry and the mover game, as playTutorial
		// plays them. The result's fire ends the game, whose end ends the tutorial.
		playMover(((Object[]) read("enemyList"))[PetTest.values(0, 0, 1, 0, 0)[2]]);
		assertTrue(!tutorialDone());
		press(-5);
		while (!tutorialDone()) {
			assertRunning();
			Thread.sleep(20);
		}
		// The game pays 10 coins, and the first game's achievement (1) 10 more on its panel (30);
		// its 5 drops pay the first XP, which reach the milestone (panel 22, layer 77, string
		// 299). Fire closes both; the level browser that the reward's close shows leaves by itself.
		PetTest.awaitOpen(30);
		assertEquals(1, readInt("bonusIndex"));
		TaskTest.close(30);
		TaskTest.await("milestone", () -> PetTest.open(22));
		assertEquals("Big pets are here!", ((String[][]) read("textTable"))[77][11]);
		TaskTest.close(22);
		TaskTest.await("coins paid", () -> PetTest.coins() == 860);
		assertEquals(5, PetTest.values()[3]);
		TaskTest.await("browser gone", () -> !(Boolean) read("bandwagonPhase"));
		// The right soft key now opens the full side menu and closes it again.
		press(-7);
		while (((int[]) read("formList")).length != 7) {
			assertRunning();
			Thread.sleep(20);
		}
		assertArrayEquals(new int[] {4, 6, 5, 2, 8, 9, 7}, (int[]) read("formList"));
		press(-7);
		while (((boolean[]) read("keysDown"))[48]) {
			assertRunning();
			Thread.sleep(20);
		}
		assertEquals("ended", SaveTest.exit());
		// The next start finds the tutorial done and the task its end queued (/9 section 1) running;
		// the restored game shows its bar (panel 47), the right soft key opens the full side menu,
		// and its shop builds habitat 1 (150 coins: down enters the list, right moves to it, fire
		// buys) in area 1, the first empty one, which becomes the current area.
		assertEquals("true 1 bar true menu 7 coins 710 areas 2 area 1", nextStart());
	}

	@Test(timeout = 120000)
	public void theSavedGamesNextStartPutsAHatBoughtOnThePet() throws Exception {
		// The restored pet 0 has the sheets of its parts (its body's, sprite 17, included), so
		// a hat from the shop goes on it as on a new game's pet (HatTest) and is drawn there.
		assertEquals("hat 0 props 0 coins 846", nextStart("hat"));
	}

	static boolean tutorialDone() throws Exception {
		return (Boolean) call("ScreenController", "isInBattle", new Class<?>[0]);
	}

	/** The next start with the same stores, in another JVM: main's line after "TutorialTest ". */
	static String nextStart(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), "TutorialTest"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String result = null;
		for (String line; (line = out.readLine()) != null;) {
			if (line.startsWith("TutorialTest ")) {
				result = line.substring(13);
			}
		}
		process.waitFor();
		return result;
	}

	/**
	 * From the start into the restored game by keys; prints whether the tutorial is done, how many
	 * sections run, and what the game bar, the side menu and its shop did; with "hat", what the
	 * hat bought there did.
	 */
	public static void main(String[] args) throws Exception {
		try {
			start("file", SaveTest.JAD);
			// Into the game as enterGame goes, but with the tutorial done no first page shows.
			awaitState(9);
			press('5');
			awaitState(3);
			press('5');
			awaitState(5);
			for (int i = 0; i < 100 && !((boolean[]) read("keysDown"))[47]; i++) {
				Thread.sleep(20);
			}
			if (args.length > 0) {
				// A hat on pet 0 (area 0, spot 1): its record's value 10 and its Actor's
				// props[42], drawn on the pet for a second.
				HatTest.putHatOnPet();
				int[] pet = PetTest.values(0, 0, 1, 0, 0);
				int props = ((int[]) PetTest.get(((Object[]) read("enemyList"))[pet[2]], "props"))[42];
				Thread.sleep(1000);
				assertRunning();
				System.out.println("TutorialTest hat " + pet[10] + " props " + props + " coins " + PetTest.coins());
				return;
			}
			String restored = tutorialDone() + " " + readInt("activeUnitCount") + " bar " + ((boolean[]) read("keysDown"))[47];
			press(-7);
			for (int i = 0; i < 100 && ((int[]) read("formList")).length != 7; i++) {
				Thread.sleep(20);
			}
			int entries = ((int[]) read("formList")).length;
			// Entry 5, where the cursor stands, opens the shop (panel 40).
			while (((int[]) read("keyTimers"))[48] != 0) {
				Thread.sleep(20);
			}
			press(-5);
			press(-2);
			press(-4);
			press(-5);
			for (int i = 0; i < 150 && readInt("evolveType") != 2; i++) {
				Thread.sleep(20);
			}
			PetTest.awaitPlaced();
			System.out.println("TutorialTest " + restored + " menu " + entries + " coins " + PetTest.coins() + " areas "
					+ readInt("evolveType") + " area " + readInt("levelGems"));
		} finally {
			System.exit(0);
		}
	}
}
