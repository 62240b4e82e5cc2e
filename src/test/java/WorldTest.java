import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game world (state 5) after the tutorial: the cursor over the whole view, the camera over
 * the map, experience and levels.
 */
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

	static Object rootNode() throws Exception {
		return call("PetRegistry", "getRootNode", new Class<?>[0]);
	}

	static Object values(Object node) throws Exception {
		java.lang.reflect.Field f = node.getClass().getDeclaredField("values");
		f.setAccessible(true);
		return f.get(node);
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
		// Stand-in for the pet's care that pays experience (issue 19): stat 2 grows by 350. The
		// level table (/7 entry 9) starts levels 1, 2 and 3 at 100, 300 and 600, so the HUD's
		// statistics take level 2, and the achievement the gain earns pays its reward (/7 entry 10).
		int coins = ((int[]) values(rootNode()))[1];
		call("GameEngine", "applyStat", new Class<?>[] {int.class, int.class, boolean.class}, 2, 350, true);
		Thread.sleep(1000);
		assertRunning();
		assertEquals(2, readInt("soundVolume"));
		assertEquals(coins + 10, ((int[]) values(rootNode()))[1]);
	}

	/**
	 * Stand-in for buying and building habitats in the shop (issue 19): areas 0 to count - 1 of
	 * the save root stand built (values[1] = 1) with a row of habitat item 0, as processEntry
	 * builds them, and area 0 is the current one.
	 */
	static void standInAreas(int count) throws Exception {
		Object root = rootNode();
		Object[] areas = (Object[]) field("TreeNode", "children").get(root);
		for (int i = 0; i < count; i++) {
			java.lang.reflect.Constructor<?> make = type("TreeNode").getDeclaredConstructor();
			make.setAccessible(true);
			Object row = make.newInstance();
			field("TreeNode", "type").set(row, 2);
			field("TreeNode", "values").set(row, new int[] {100 + i, 0});
			java.lang.reflect.Method add = type("TreeNode").getDeclaredMethod("addChild", type("TreeNode"));
			add.setAccessible(true);
			add.invoke(areas[i], row);
			((int[]) values(areas[i]))[1] = 1;
		}
		write("evolveType", count);
		write("levelGems", 0);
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
	public void theCursorAtAnEdgeScrollsTheCameraAcrossTheAreas() throws Exception {
		// The 12-pixel zone at the right edge pages to the next area and the one at the left edge
		// to the previous one; each page puts the cursor on the other page arrow (HUD layer 3).
		standInAreas(3);
		tap(316, 100);
		int area = awaitCameraOnArea();
		assertTrue("paged to " + area, area >= 1);
		assertTrue(readInt("pathLength") >= 296);
		tap(4, 100);
		assertTrue(awaitCameraOnArea() < area);
	}
}
