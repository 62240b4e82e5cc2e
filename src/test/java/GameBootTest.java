import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start as the README's headless command does it (see GameHost): the JAD's properties, the
 * way from the sound prompt into the game, its menu bar and its save.
 */
public class GameBootTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test(timeout = 30000)
	public void stateZeroReadsTheVersionAndTheStoreSwitchFromTheJad() throws Exception {
		// State 0 keeps MIDlet-Version 1.0.0 as the bytes {0, 1, 0, 0} and IAP-EnableIAP "1" as
		// timerLocked; both are set in the first frame that the game loop dispatches.
		while (read("saveBytes") == null) {
			Thread.sleep(20);
		}
		assertArrayEquals(new byte[] {0, 1, 0, 0}, (byte[]) read("saveBytes"));
		assertEquals(Boolean.TRUE, read("timerLocked"));
	}

	@Test(timeout = 90000)
	public void keysLeadFromTheSoundScreenThroughTheTitleToTheGameItsMenuAndItsSave() throws Exception {
		// State 0 asks for the loading state (1), which loads the splash (2); the splash asks for
		// the sound screen (9) through another load. Key 5 there goes to the title (3), and key 5
		// on the title loads the game state (5).
		enterGame();
		// The device is as large as the screen the game draws for (ScreenSize).
		Canvas canvas = (Canvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		assertEquals(320, canvas.getWidth());
		assertEquals(240, canvas.getHeight());
		// The game's menu bar is panel 48, which the right soft key (-7 on MicroEmulator's 320 x 240
		// device) opens.
		press(-7);
		while (!((boolean[]) read("keysDown"))[48]) {
			Thread.sleep(20);
		}
		awaitState(5);
		// The platform's exit (GloftPSHF.destroyApp) saves: it writes the game's record stores.
		assertEquals("ended", SaveTest.exit());
		List<String> stores = Arrays.asList(RecordStore.listRecordStores());
		for (String name : new String[] {"Tree", "TreeRes", "PETSTATUS0", "PETINVENTORY0", "PETSTORAGE0", "PETCOLLECTIONS0", "PETACHIVEMENTS0"}) {
			assertTrue(name, stores.contains(name));
		}
	}
}
