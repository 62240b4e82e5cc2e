import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way its users start it: MicroEmulator loading the MIDlet GloftPSHF on a
 * 320 x 240 device with the application properties of a JAD, as the README's headless start
 * command does. The game's classes come through MicroEmulator's MIDlet class loader, so their
 * state is read through it. One MicroEmulator runs per JVM; surefire gives each test class its own.
 */
class GameHost {

	static Class<?> engine;

	/** Starts the MIDlet with the given record stores ("memory" or "file") and JAD. */
	static void start(String rms, String jad) throws Exception {
		Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", rms, "GloftPSHF", "--propertiesjad", jad});
		MIDlet midlet = null;
		for (int i = 0; i < 500 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
			Thread.sleep(20);
		}
		engine = midlet.getClass().getClassLoader().loadClass("GameEngine");
	}

	static void start() throws Exception {
		start("memory", "src/main/jad/GloftPSHF.jad");
	}

	static Class<?> type(String name) throws Exception {
		return engine.getClassLoader().loadClass(name);
	}

	static Field field(String owner, String name) throws Exception {
		Field field = type(owner).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A static field of GameEngine, or of another class as "Class.field". */
	static Object read(String name) throws Exception {
		int dot = name.indexOf('.');
		return dot < 0 ? field("GameEngine", name).get(null) : field(name.substring(0, dot), name.substring(dot + 1)).get(null);
	}

	static int readInt(String name) throws Exception {
		return ((Number) read(name)).intValue();
	}

	/** Calls the static method of that name with those parameter types. */
	static Object call(String owner, String name, Class<?>[] types, Object... args) throws Exception {
		Method method = type(owner).getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	/** Waits for the state that GameEngine's frame dispatches; a negative exit code means a frame failed. */
	static void awaitState(int state) throws Exception {
		while (readInt("screenId") != state) {
			assertRunning();
			Thread.sleep(20);
		}
		assertRunning();
	}

	static void assertRunning() throws Exception {
		assertTrue("the game stopped", readInt("redrawCount") >= 0);
	}

	static void press(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(100);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(100);
	}

	static void tap(int x, int y) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
		Thread.sleep(100);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
		Thread.sleep(100);
	}

	/**
	 * From the start: the sound prompt (9), key 5 to the title (3), key 5 into the game (5), where
	 * the tutorial's first page (panel 1) shows; the right soft key closes it and the game bar
	 * (panel 47) shows.
	 */
	static void enterGame() throws Exception {
		awaitState(9);
		press('5');
		awaitState(3);
		press('5');
		awaitState(5);
		while (!((boolean[]) read("keysDown"))[1]) {
			assertRunning();
			Thread.sleep(20);
		}
		press(-7);
		while (!((boolean[]) read("keysDown"))[47]) {
			assertRunning();
			Thread.sleep(20);
		}
	}

	/**
	 * From the start through the tutorial by keys and taps, as TutorialTest walks it: the side
	 * menu's shop entry, habitat 0 bought into area 0, the shop again, pet 0 bought onto spot 1
	 * (840 coins left), then a care game with it (playMover) whose end ends the tutorial; fire
	 * closes the panels its pay opens (the achievement's reward, 30, and the XP milestone, 22),
	 * and the level browser that the reward's close shows for 5 s (bandwagonPhase) leaves.
	 */
	static void playTutorial() throws Exception {
		enterGame();
		followTutorial();
	}

	/** From the game bar after the tutorial's first page: the rest of playTutorial. */
	static void followTutorial() throws Exception {
		press(-7);
		while (readInt("borderScroll") != 5 || ((int[]) read("formList")).length != 2) {
			assertRunning();
			Thread.sleep(20);
		}
		press('5');
		while (((int[][][]) read("beatStates"))[0][0][1] != 1) {
			Thread.sleep(20);
		}
		press(-5);
		PetTest.awaitPlaced();
		while (readInt("lastTickCount") != 3) {
			assertRunning();
			Thread.sleep(20);
		}
		PetTest.buy(-5, -5);
		playMover(((Object[]) read("enemyList"))[PetTest.values(0, 0, 1, 0, 0)[2]]);
		press(-5);
		while (!TutorialTest.tutorialDone()) {
			assertRunning();
			Thread.sleep(20);
		}
		for (int panel : new int[] {30, 22}) {
			while (!PetTest.open(panel)) {
				assertRunning();
				Thread.sleep(20);
			}
			while (PetTest.open(panel)) {
				press(-5);
				Thread.sleep(300);
			}
		}
		while ((Boolean) read("bandwagonPhase")) {
			assertRunning();
			Thread.sleep(20);
		}
	}

	/**
	 * A care game by taps and keys: a tap on the pet opens its info panel (32), fire its care
	 * entry's menu (24), fire the mover game (25); dragged from its start, 80 pixels left of the
	 * pet, onto the pet, the mover runs (26) to the result (23), which stays open.
	 */
	static void playMover(Object pet) throws Exception {
		tap(((Integer) PetTest.get(pet, "screenX")).intValue() + 20, ((Integer) PetTest.get(pet, "screenY")).intValue() + 20);
		PetTest.awaitOpen(32);
		press(-5);
		PetTest.awaitOpen(24);
		press(-5);
		PetTest.awaitOpen(25);
		pet = read("currentNpc");
		int x = ((Integer) PetTest.get(pet, "screenX")).intValue();
		int y = ((Integer) PetTest.get(pet, "screenY")).intValue();
		PetTest.drag(x - 80, y, x + 10, y + 10);
		PetTest.awaitOpen(26);
		for (int i = 0; i < 300 && !PetTest.open(23); i++) {
			assertRunning();
			Thread.sleep(50);
		}
		assertTrue(PetTest.open(23));
	}

	/** The values of the save root, as PetRegistry.getRootNode finds it. */
	static int[] saveRoot() throws Exception {
		Object tree = read("actionTree");
		Field values = field("TreeNode", "values");
		return (int[]) values.get(((Object[]) field("TreeNode", "children").get(tree))[((int[]) values.get(tree))[1]]);
	}
}
