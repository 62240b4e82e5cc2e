import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The next start of a saved game: a first start plays the tutorial by keys and exits through the
 * platform (destroyApp, which saves); a second start, a JVM of its own running main below on the
 * same record stores (file RMS under a temporary user.home, as TutorialTest's nextStart), goes
 * into the restored game by keys, where the game bar, the side menu and the shop answer.
 */
public class NextStartTest extends GameHost {

	static File home;

	@BeforeClass
	public static void startGame() throws Exception {
		home = Files.createTempDirectory("nextstarttest").toFile();
		System.setProperty("user.home", home.getPath());
		start("file", SaveTest.JAD);
	}

	@Test(timeout = 180000)
	public void theRestoredGameOpensTheSideMenuByKeysAndItsShopBuys() throws Exception {
		playTutorial();
		assertEquals("ended", SaveTest.exit());
		// The second start: the bar (panel 47), the full side menu on the right soft key, and in
		// its shop habitat 1 (150 coins: down enters the list, right moves to it, fire buys) built
		// in area 1, the first empty one, which becomes the current area.
		assertEquals("bar true menu 7 coins 690 areas 2 area 1", nextStart());
	}

	static String nextStart() throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), "NextStartTest")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String result = null;
		for (String line; (line = out.readLine()) != null;) {
			if (line.startsWith("NextStartTest ")) {
				result = line.substring(14);
			}
		}
		process.waitFor();
		return result;
	}

	static boolean open(int panel) throws Exception {
		return ((boolean[]) read("keysDown"))[panel];
	}

	/** From the start into the restored game by keys; prints what the side menu and shop did. */
	public static void main(String[] args) throws Exception {
		try {
			start("file", SaveTest.JAD);
			awaitState(9);
			press('5');
			awaitState(3);
			press('5');
			awaitState(5);
			for (int i = 0; i < 100 && !open(47); i++) {
				Thread.sleep(20);
			}
			boolean bar = open(47);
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
			System.out.println("NextStartTest bar " + bar + " menu " + entries + " coins " + PetTest.coins() + " areas "
					+ readInt("evolveType") + " area " + readInt("levelGems"));
		} finally {
			System.exit(0);
		}
	}
}
