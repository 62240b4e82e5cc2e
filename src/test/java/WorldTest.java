import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The game world (state 5) after the tutorial: the cursor over the whole view, the camera over
 * the map, '*' / '#' between areas, a pet's Actor, experience, levels and their hint. The tests
 * share one game, in name order, and each closes what it opened.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		enterGame();
		// Stand-in for the tutorial's end (issue 14): the save root's values[4] = 1.
		int[] root = (int[]) values(rootNode());
		root[4] = 1;
		Thread.sleep(300);
	}

	/** The save root, PetRegistry.getRootNode(). */
	static Object rootNode() throws Exception {
		Object tree = read("actionTree");
		return ((Object[]) field("TreeNode", "children").get(tree))[((int[]) values(tree))[1]];
	}

	static Object values(Object node) throws Exception {
		java.lang.reflect.Field f = node.getClass().getDeclaredField("values");
		f.setAccessible(true);
		return f.get(node);
	}

	/** Key 5 closes a queued message or the reward panel (30) when one shows. */
	private static boolean closeMessage() throws Exception {
		boolean open = readInt("mapWidth") > 0 || ((boolean[]) read("keysDown"))[30];
		if (open) {
			press('5');
		}
		Thread.sleep(20);
		return open;
	}

	/** Holds a key for the given time, so that the cursor's step grows as the game repeats it. */
	private static void hold(int keyCode, int millis) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(150);
	}

	@Test(timeout = 60000)
	public void theCursorReachesEveryEdgeOfTheViewByKeysAndByPointer() throws Exception {
		// The view is the 320 x 240 screen; keys move the cursor from x 0 to the right edge (the
		// last steps creep by 2 up to 315) and from y 18 (the top bar) to 210 (30 above the bottom). Passing x 1 to 10 keeps the game running: the
		// cursor's previous x is no hint number.
		hold(-4, 2500);
		assertTrue("right edge " + readInt("babyTimer"), readInt("babyTimer") >= 312);
		hold(-2, 2000);
		assertTrue("bottom edge " + readInt("babyAnim"), readInt("babyAnim") >= 200);
		// A held key steps up to 16 at a time and stops short of an edge that a step would cross;
		// single presses step by 2.
		hold(-3, 2500);
		press(-3);
		press(-3);
		press(-3);
		assertTrue("left edge " + readInt("babyTimer"), readInt("babyTimer") <= 1);
		hold(-1, 2000);
		press(-1);
		press(-1);
		press(-1);
		assertTrue("top edge " + readInt("babyAnim"), readInt("babyAnim") <= 19);
		assertRunning();
		assertEquals(0, readInt("popupPage"));
		tap(319, 239);
		assertEquals(319, readInt("babyTimer"));
		assertEquals(239, readInt("babyAnim"));
		tap(160, 120);
		assertRunning();
	}

	@Test(timeout = 30000)
	public void anExperienceGainRaisesTheLevelPerTheTable() throws Exception {
		// Stand-in for the pet's care that pays experience (issue 19): stat 2 grows. The level
		// table (/7 entry 9) starts level i at 50 * i * (i + 1) (levels 1, 2, 3 at 100, 300, 600),
		// so a gain to the start of the level after next raises the HUD's level by two; the first
		// gain also earns an achievement whose reward (/7 entry 10) is paid.
		int[] root = (int[]) values(rootNode());
		int level = readInt("soundVolume");
		call("GameEngine", "applyStat", new Class<?>[] {int.class, int.class, boolean.class}, 2, 50 * (level + 2) * (level + 3) - root[3], true);
		while (readInt("soundVolume") == level) {
			assertRunning();
			closeMessage();
		}
		assertEquals(level + 2, readInt("soundVolume"));
		while (closeMessage()) {
			assertRunning();
		}
	}

	@Test(timeout = 30000)
	public void reachingLevel49QueuesItsHint() throws Exception {
		// Stand-in for the experience of the pet's care (issue 19), as above. Crossing level 49
		// (score 122500 in /7 entry 9) from a recorded level queues hint 9 (popupPage), which the
		// world's draw pass turns into a queued message (text 716) and then clears. Key 5 closes
		// what the gains opened before (a message, the reward panel 30), which the statistics
		// wait behind.
		int[] root = (int[]) values(rootNode());
		Class<?>[] types = {int.class, int.class, boolean.class};
		call("GameEngine", "applyStat", types, 2, 100, false);
		while (readInt("soundVolume") == 0) {
			assertRunning();
			Thread.sleep(20);
		}
		call("GameEngine", "applyStat", types, 2, 122500 - root[3], false);
		while (!(Boolean) read("inTitle")) {
			assertRunning();
			closeMessage();
		}
		assertEquals(49, readInt("soundVolume"));
		assertEquals(0, readInt("popupPage"));
		assertEquals(1, readInt("mapWidth"));
		while (closeMessage()) {
			assertRunning();
		}
	}

	// The stand-ins make many nodes: method handles, as reflection's accessors for the game's
	// classes fail after a few calls.
	private static MethodHandle newNode;
	private static MethodHandle addChild;

	static Object node(int type, int[] values) throws Throwable {
		if (newNode == null) {
			java.lang.reflect.Constructor<?> make = type("TreeNode").getDeclaredConstructor();
			make.setAccessible(true);
			newNode = MethodHandles.lookup().unreflectConstructor(make);
			java.lang.reflect.Method add = type("TreeNode").getDeclaredMethod("addChild", type("TreeNode"));
			add.setAccessible(true);
			addChild = MethodHandles.lookup().unreflect(add);
		}
		Object node = newNode.invoke();
		field("TreeNode", "type").set(node, type);
		field("TreeNode", "values").set(node, values);
		return node;
	}

	static Object add(Object parent, Object child) throws Throwable {
		addChild.invoke(parent, child);
		return child;
	}

	static Object area(int index) throws Exception {
		return ((Object[]) field("TreeNode", "children").get(rootNode()))[index];
	}

	/**
	 * Stand-in for buying and building habitats in the shop (issue 19): areas 0 to count - 1 of
	 * the save root stand built (values[1] = 1) with a row of habitat item 0, as processEntry
	 * builds them; area 0 is the current one, with the camera on it.
	 */
	static void standInAreas(int count) throws Throwable {
		for (int i = 0; i < count; i++) {
			if (((int[]) values(area(i)))[1] == 0) {
				add(area(i), node(2, new int[] {100 + i, 0}));
				((int[]) values(area(i)))[1] = 1;
			}
		}
		write("evolveType", Math.max(count, readInt("evolveType")));
		write("levelGems", 0);
		write("pathLength", 200 - 64);
	}

	/**
	 * Stand-in for adopting and placing a pet (issue 19): the area's row gets a cell whose
	 * holder (type 5, values[1] = 1) holds a pet (type 8) whose timer values[4] is -1, as
	 * Screens.placeSelectedPet leaves it.
	 */
	static Object standInPet(int index, int actor) throws Throwable {
		Object row = ((Object[]) field("TreeNode", "children").get(area(index)))[0];
		Object holder = add(add(row, node(4, new int[] {200 + index})), node(5, new int[] {300 + index, 1}));
		return add(holder, node(8, new int[] {400 + index, 1, actor, -1, -1, 0, 0, 0, 0, 0, -1}));
	}

	/** Waits until the camera rests on the current area (x 200 + 160 * area, aimed 64 before). */
	private static int awaitCameraOnArea() throws Exception {
		int area;
		while ((Boolean) read("seasonFlag") || readInt("pathLength") != 200 + 160 * (area = readInt("levelGems")) - 64) {
			assertRunning();
			Thread.sleep(20);
		}
		return area;
	}

	@Test(timeout = 30000)
	public void theCursorAtAnEdgeScrollsTheCameraAcrossTheAreas() throws Throwable {
		// The 12-pixel zone at the right edge pages to the next area and the one at the left edge
		// to the previous one; each page puts the cursor on the other page arrow (HUD layer 3). The
		// taps go low on the screen, away from the pets (a tap on one opens its care menu).
		standInAreas(3);
		tap(316, 230);
		int area = awaitCameraOnArea();
		assertTrue("paged to " + area, area >= 1);
		assertTrue(readInt("pathLength") >= 296);
		tap(4, 230);
		assertTrue(awaitCameraOnArea() < area);
	}

	@Test(timeout = 30000)
	public void starAndHashSwitchToTheAreasWhosePetsWait() throws Throwable {
		// '*' (action 16) and '#' (17) go to the previous / next area holding a pet whose timer
		// has run out: the HUD's buttons 5 and 6 that scanRoutes turns on.
		standInAreas(2);
		standInPet(0, standInPetActor());
		standInPet(1, standInPetActor());
		Thread.sleep(300);
		press('#');
		int area = awaitCameraOnArea();
		assertEquals(1, area);
		press('*');
		assertEquals(0, awaitCameraOnArea());
	}

	/**
	 * Stand-in for adopting a pet (issue 19): the pet's Actor as Screens.placeSelectedPet makes it
	 * (PetRegistry.allocateSlot), in view. Pet id 1 needs a second catalogue row (hitMasks) until
	 * the catalogue of /7 has one.
	 */
	static int standInPetActor() throws Exception {
		if (((int[][]) read("hitMasks")).length < 2) {
			write("hitMasks", new int[2][33]);
		}
		int index = (Integer) call("PetRegistry", "allocateSlot", new Class<?>[] {int.class, int.class}, 1, 0);
		Object actor = ((Object[]) read("enemyList"))[index];
		java.lang.reflect.Field x = type("Actor").getDeclaredField("posX");
		x.setAccessible(true);
		x.set(actor, readInt("pathLength") + 60);
		java.lang.reflect.Field y = type("Actor").getDeclaredField("posY");
		y.setAccessible(true);
		y.set(actor, readInt("pathStep") + 100);
		return index;
	}

	static int[][] frameData(Object actor) throws Exception {
		java.lang.reflect.Field f = type("Actor").getDeclaredField("frameData");
		f.setAccessible(true);
		return (int[][]) f.get(actor);
	}

	@Test(timeout = 30000)
	public void aPetShowsAsAnActorThatMovesWithRunningTimers() throws Throwable {
		// The pet's Actor plays its animations (/10): the frame runs through 0..8 and command 41
		// moves its part toward (4, -2); the pet's countdown (values[4]) runs in updateTimers and
		// at its end the pet shows the marker that it waits (Screens.updatePetSprites).
		standInAreas(1);
		int index = standInPetActor();
		int[] pet = (int[]) values(standInPet(0, index));
		pet[4] = 1500;
		Object actor = ((Object[]) read("enemyList"))[index];
		java.util.Set<Integer> frames = new java.util.HashSet<Integer>();
		java.util.Set<Integer> offsets = new java.util.HashSet<Integer>();
		for (int i = 0; i < 20; i++) {
			int[][] data = frameData(actor);
			frames.add(data[0][0]);
			offsets.add(data[1][7]);
			Thread.sleep(50);
		}
		assertRunning();
		assertTrue("frames " + frames, frames.size() > 3);
		assertTrue("offsets " + offsets, offsets.size() > 1);
		java.lang.reflect.Field marker = type("Actor").getDeclaredField("headPart");
		marker.setAccessible(true);
		while (pet[4] > 0 || marker.get(actor) == null) {
			assertRunning();
			Thread.sleep(20);
		}
		assertRunning();
	}
}
