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

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Settings kept across starts and the platform's exit (destroyApp) on every screen. The record
 * stores are kept on disk under a temporary user.home; MicroEmulator runs once per JVM, so each
 * further start is a JVM of its own running main below.
 */
public class SaveTest extends GameHost {

	static final String JAD = "src/main/jad/GloftPSHF.jad";

	static File home;

	@BeforeClass
	public static void startGame() throws Exception {
		home = Files.createTempDirectory("savetest").toFile();
		System.setProperty("user.home", home.getPath());
		start("file", JAD);
	}

	@Test(timeout = 180000)
	public void aSettingChangedInTheGameIsInConfigAfterTheExitAndReadBackOnTheNextStart() throws Exception {
		// Key 5 on the sound prompt turns both sound flags on.
		playTutorial();
		// Options -> music off: the side menu's last entry opens the game menu, its third entry
		// Options, whose first entry is the music toggle.
		press(-7);
		while (readInt("formCount") != 2) {
			Thread.sleep(20);
		}
		for (int i = 2; i < 6; i++) {
			press(-2);
		}
		press(-5);
		while (readInt("formCount") != 7) {
			Thread.sleep(20);
		}
		press(-2);
		press(-2);
		press(-5);
		while (readInt("bossY") != 2) {
			Thread.sleep(20);
		}
		press(-5);
		while (((boolean[]) read("channelBusy"))[1]) {
			Thread.sleep(20);
		}
		assertEquals("ended", exit());
		// Header {0, 1, 0, 0}, then ints: save slot 0, sound on, music off, language 0.
		RecordStore config = RecordStore.openRecordStore("CONFIG", false);
		byte[] record = config.getRecord(1);
		config.closeRecordStore();
		assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, record);
		// The next start loads the flags before its sound prompt, which still asks.
		assertEquals(Arrays.asList("[true, false]", "ended"), nextStart(home, 9));
	}

	@Test(timeout = 180000)
	public void theExitEndsTheMidletOnTheSplashTheSoundPromptAndTheTitle() throws Exception {
		File fresh = Files.createTempDirectory("savetest").toFile();
		assertEquals("ended", nextStart(fresh, 2).get(1));
		assertEquals("ended", nextStart(fresh, 9).get(1));
		assertEquals("ended", nextStart(fresh, 3).get(1));
	}

	@Test(timeout = 180000)
	public void theExitEndsTheMidletWhileTheGameLoads() throws Exception {
		// State 1 after the title: the save tree is there (step 8) before the level (step 9).
		assertEquals("ended", nextStart(Files.createTempDirectory("savetest").toFile(), 1).get(1));
	}

	/** The platform's exit; "ended" once the MIDlet has gone and its frame loop stops. */
	static String exit() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
		return !"GloftPSHF".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()) && readInt("redrawCount") < 0 ? "ended" : "running";
	}

	/** Starts the game in another JVM with that user.home; main's two lines: the flags on the screen, then the exit. */
	static List<String> nextStart(File userHome, int state) throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-Duser.home=" + userHome.getPath(), "-cp", System.getProperty("java.class.path"), "SaveTest", "" + state)
				.redirectErrorStream(true).start();
		List<String> lines = new ArrayList<String>();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line; (line = out.readLine()) != null;) {
			if (line.startsWith("SaveTest ")) {
				lines.add(line.substring(9));
			}
		}
		assertEquals(0, process.waitFor());
		assertTrue(lines.toString(), lines.size() == 2);
		return lines;
	}

	/** The next start: the game from its start up to the given screen (key 5 on the prompt for the title), then the platform's exit there. */
	public static void main(String[] args) throws Exception {
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
			System.exit(1);
		});
		watchdog.setDaemon(true);
		watchdog.start();
		try {
			start("file", JAD);
			int state = Integer.parseInt(args[0]);
			if (state == 3 || state == 1) {
				awaitState(9);
				press('5');
			}
			if (state == 1) {
				awaitState(3);
				press('5');
				awaitState(1);
				while (read("actionTree") == null) {
					Thread.sleep(1);
				}
			}
			awaitState(state);
			System.out.println("SaveTest " + Arrays.toString((boolean[]) read("channelBusy")));
			System.out.println("SaveTest " + exit());
		} catch (Throwable t) {
			System.out.println("SaveTest " + t);
		} finally {
			System.exit(0);
		}
	}
}
