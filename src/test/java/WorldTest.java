import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		playTutorial();
		Thread.sleep(300);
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
		// last steps creep by 2 up to 315) and from y 18 (the top bar) to 210 (30 above the
		// bottom). Passing x 1 to 10 keeps the game running: the cursor's previous x is no hint.
		hold(-4, 2500);
		assertTrue("right edge " + readInt("cursorPosX"), readInt("cursorPosX") >= 312);
		hold(-2, 2000);
		assertTrue("bottom edge " + readInt("cursorPosY"), readInt("cursorPosY") >= 200);
		// A held key steps up to 16 at a time and stops short of an edge that a step would cross;
		// single presses step by 2.
		hold(-3, 2500);
		for (int i = 0; i < 8 && readInt("cursorPosX") > 1; i++) {
			press(-3);
		}
		assertTrue("left edge " + readInt("cursorPosX"), readInt("cursorPosX") <= 1);
		hold(-1, 2000);
		for (int i = 0; i < 8 && readInt("cursorPosY") > 19; i++) {
			press(-1);
		}
		assertTrue("top edge " + readInt("cursorPosY"), readInt("cursorPosY") <= 19);
		assertRunning();
		assertEquals(0, readInt("popupPage"));
		tap(319, 239);
		assertEquals(319, readInt("cursorPosX"));
		assertEquals(239, readInt("cursorPosY"));
		tap(160, 120);
		assertRunning();
	}

	@Test(timeout = 30000)
	public void anExperienceGainRaisesTheLevelPerTheTable() throws Exception {
		// Stand-in for the pet's care that pays experience: stat 2 grows. The level
		// table (/7 entry 9) starts level i at 50 * i * (i + 1) (levels 1, 2, 3 at 100, 300, 600),
		// so a gain to the start of the level after next raises the HUD's level by two; the first
		// gain also earns an achievement whose reward (/7 entry 10) is paid.
		int[] root = saveRoot();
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
		// Stand-in for the experience of the pet's care, as above. Crossing level 49
		// (score 122500 in /7 entry 9) from a recorded level queues hint 8 (popupPage), which the
		// world's draw pass turns into a queued message (text 716) and then clears. Key 5 closes
		// what the gains opened before (a message, the reward panel 30), which the statistics
		// wait behind.
		int[] root = saveRoot();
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

	/**
	 * Beside habitat 0 in area 0 with pet 0 on its spot 1, which the tutorial left, from the shop
	 * (side-menu entry 5, as PetTest goes): habitat 1 in area 1 with pet 1 on its spot 1; area 1
	 * is then the current one.
	 */
	static void buildTwoAreasWithPets() throws Exception {
		if (readInt("evolveType") < 2) {
			PetTest.buy(-2, -4, -5);
			PetTest.buy(-4, -2, -4, -5);
		}
	}

	/** Waits until the camera rests on the current area (x 200 + 160 * area, aimed 64 before). */
	private static int awaitCameraOnArea() throws Exception {
		int area;
		while ((Boolean) read("seasonFlag") || readInt("cameraOffsetX") != 200 + 160 * (area = readInt("levelGems")) - 64) {
			assertRunning();
			Thread.sleep(20);
		}
		return area;
	}

	/** A field of an object of the game. */
	static Object get(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test(timeout = 120000)
	public void aPetShowsAsAnActorThatMovesWithRunningTimers() throws Exception {
		// The pet of the current area (1) is an Actor that plays its animations (/10): the frame
		// runs through 0..8 and command 41 moves its part toward (4, -2); its idle timer counts down
		// to its next action.
		buildTwoAreasWithPets();
		TaskTest.closeTaskPanels();
		int[] pet = PetTest.values(1, 0, 1, 0, 0);
		Object actor = ((Object[]) read("enemyList"))[pet[2]];
		int idle = (Integer) get(actor, "respawnTimer");
		java.util.Set<Integer> frames = new java.util.HashSet<Integer>();
		java.util.Set<Integer> offsets = new java.util.HashSet<Integer>();
		for (int i = 0; i < 20; i++) {
			int[][] data = (int[][]) get(actor, "frameData");
			frames.add(data[0][0]);
			offsets.add(data[1][7]);
			Thread.sleep(50);
		}
		assertRunning();
		assertTrue("frames " + frames, frames.size() > 3);
		assertTrue("offsets " + offsets, offsets.size() > 1);
		assertTrue((Integer) get(actor, "respawnTimer") != idle);
		// A care game's result (the free mover game from the pet's info panel, playMover)
		// sets the pet's rest (values[4], PetRegistry.updateNode) and takes its marker away; the
		// rest counts down in updateTimers, and at its end the pet shows the marker that it waits
		// (Screens.updatePetSprites).
		playMover(actor);
		press(-5);
		assertTrue(pet[4] > 0);
		assertTrue(get(actor, "headPart") == null);
		while (pet[4] > 0 || get(actor, "headPart") == null) {
			assertRunning();
			Thread.sleep(20);
		}
		assertRunning();
	}

	@Test(timeout = 60000)
	public void starAndHashSwitchToTheAreasWhosePetsWait() throws Exception {
		// '*' (action 16) and '#' (17) go to the previous / next area holding a pet whose timer
		// has run out (both pets wait from their placing on): the HUD's buttons 5 and 6 that
		// scanRoutes turns on.
		buildTwoAreasWithPets();
		int from = awaitCameraOnArea();
		press(from == 0 ? '#' : '*');
		assertEquals(1 - from, awaitCameraOnArea());
		press(from == 0 ? '*' : '#');
		assertEquals(from, awaitCameraOnArea());
	}

	/** The pointer goes down at x, y and comes up at the middle of the screen's width. */
	private static void touch(int x, int y) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
		Thread.sleep(100);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(160, y);
		Thread.sleep(100);
	}

	@Test(timeout = 60000)
	public void theCursorAtAnEdgeScrollsTheCameraAcrossTheAreas() throws Exception {
		// The 12-pixel zone at the left edge pages to the previous area and the one at the right
		// edge to the next, while the cursor stays there; each page puts the cursor on the other
		// page arrow (HUD layer 3). The pointer goes low on the screen, away from the pets (a tap
		// on one opens its care menu).
		buildTwoAreasWithPets();
		assertEquals(1, awaitCameraOnArea());
		touch(4, 230);
		assertEquals(0, awaitCameraOnArea());
		assertEquals(136, readInt("cameraOffsetX"));
		touch(316, 230);
		assertEquals(1, awaitCameraOnArea());
		assertEquals(296, readInt("cameraOffsetX"));
		// Paged back to area 0, the view (x 136 to 456) holds the pet of area 1 (x 420) too: it is
		// drawn with its sheets, and a tap on it opens its info panel (32) for area 1, which the
		// right soft key closes.
		touch(4, 230);
		assertEquals(0, awaitCameraOnArea());
		Object pet = ((Object[]) read("enemyList"))[PetTest.values(1, 0, 1, 0, 0)[2]];
		tap(((Integer) get(pet, "screenX")).intValue() + 12, ((Integer) get(pet, "screenY")).intValue() + 20);
		PetTest.awaitOpen(32);
		assertEquals(1, readInt("levelGems"));
		press(-7);
		while (PetTest.open(32)) {
			assertRunning();
			Thread.sleep(20);
		}
	}
}
