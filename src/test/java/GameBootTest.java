import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way its users start it: MicroEmulator loading the MIDlet GloftPSHF with the
 * application properties of the JAD, as the README's headless start command does. The game's
 * classes come through MicroEmulator's MIDlet class loader, so their state is read through it.
 */
public class GameBootTest {

	private static Class<?> engine;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "GloftPSHF", "--propertiesjad", "src/main/jad/GloftPSHF.jad"});
		MIDlet midlet = null;
		for (int i = 0; i < 500 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
			Thread.sleep(20);
		}
		engine = midlet.getClass().getClassLoader().loadClass("GameEngine");
	}

	static Object read(String name) throws Exception {
		Field field = engine.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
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

	static void awaitState(int state) throws Exception {
		while (((Integer) read("screenId")).intValue() != state) {
			Thread.sleep(20);
		}
		// An exception in a frame sets the exit code negative, which ends the game.
		assertTrue("the game stopped", ((Integer) read("redrawCount")).intValue() >= 0);
	}

	static void press(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(100);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	@Test(timeout = 90000)
	public void keysLeadFromTheSoundScreenThroughTheTitleToTheGameItsMenuAndItsSave() throws Exception {
		// State 0 asks for the loading state (1), which loads the splash (2); the splash asks for
		// the sound screen (9) through another load. Key 5 there goes to the title (3), and key 5
		// on the title loads the game state (5).
		awaitState(9);
		press(Canvas.KEY_NUM5);
		awaitState(3);
		press(Canvas.KEY_NUM5);
		awaitState(1);
		assertEquals(Integer.valueOf(5), read("objectCount"));
		awaitState(5);
		Thread.sleep(500);
		awaitState(5);
		// The game's menu bar is panel 48, which the right soft key (-7 on MicroEmulator's default
		// device) opens.
		press(-7);
		while (!((boolean[]) read("keysDown"))[48]) {
			Thread.sleep(20);
		}
		awaitState(5);
		// The save that GloftPSHF.destroyApp runs writes the game's record stores.
		Method save = engine.getDeclaredMethod("clearPending");
		save.setAccessible(true);
		save.invoke(null);
		List<String> stores = Arrays.asList(RecordStore.listRecordStores());
		for (String name : new String[] {"Tree", "TreeRes", "PETSTATUS0", "PETINVENTORY0", "PETSTORAGE0", "PETCOLLECTIONS0", "PETACHIVEMENTS0"}) {
			assertTrue(name, stores.contains(name));
		}
	}

	@Test(timeout = 30000)
	public void aPurchaseBySmsEndsUnpaid() throws Exception {
		// The store's purchase goes out through SmsSender; with IAP-EnableIAP "1" and no short
		// code in the JAD it reports error -1, and nothing counts as paid.
		Class<?> store = engine.getClassLoader().loadClass("GameState");
		Method start = store.getDeclaredMethod("start", String.class);
		Method send = store.getDeclaredMethod("send", int.class, String.class);
		Method state = store.getDeclaredMethod("state");
		start.setAccessible(true);
		send.setAccessible(true);
		state.setAccessible(true);
		start.invoke(null, "en");
		send.invoke(null, Integer.valueOf(2), "Cash");
		int now;
		while ((now = ((Integer) state.invoke(null)).intValue()) == 1) {
			Thread.sleep(20);
		}
		assertEquals(3, now);
		Method confirmed = store.getDeclaredMethod("isConfirmed", int.class);
		confirmed.setAccessible(true);
		assertEquals(Boolean.FALSE, confirmed.invoke(null, Integer.valueOf(2)));
	}
}
