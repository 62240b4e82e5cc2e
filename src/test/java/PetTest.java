import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A pet's life from a new game, by keys and pointer: the shop (side-menu entry 5), a habitat, two
 * pets. The tests run in name order, each going on from the state the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		playTutorial();
		Thread.sleep(300);
	}

	/** The save root, as PetRegistry.getRootNode finds it. */
	static Object root() throws Exception {
		Object tree = read("actionTree");
		return ((Object[]) get(tree, "children"))[((int[]) get(tree, "values"))[1]];
	}

	/** A field of an object of the game (a TreeNode's values, children, ...). */
	static Object get(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The save tree's child at each index of the path, from the root (area, row, cell, ...). */
	static Object node(int... path) throws Exception {
		return at(root(), path);
	}

	/** The node at the path below n. */
	static Object at(Object n, int... path) throws Exception {
		for (int i : path) {
			n = ((Object[]) get(n, "children"))[i];
		}
		return n;
	}

	static int[] values(int... path) throws Exception {
		return (int[]) get(node(path), "values");
	}

	static int coins() throws Exception {
		return values()[1];
	}

	/** The right soft key opens the menu bar (panel 48); its entry 5 opens the shop (layer 40). */
	static void openShop() throws Exception {
		press(-7);
		while (((int[]) read("keyTimers"))[48] != 0 || !((boolean[]) read("keysDown"))[48]) {
			assertRunning();
			Thread.sleep(20);
		}
		int[] entries = (int[]) read("formList");
		assertEquals(5, entries[readInt("formCount")]);
		press(-5);
		assertTrue(((boolean[]) read("keysDown"))[40]);
	}

	/** Waits until the placing (frameSpeed 1 build, 2 place) is over. */
	static void awaitPlaced() throws Exception {
		for (int i = 0; i < 100 && readInt("frameSpeed") != 0; i++) {
			Thread.sleep(20);
		}
		assertRunning();
		assertEquals(0, readInt("frameSpeed"));
	}

	/** A tap on the spot of the current area (x moved by dx) and fire place the pet bought. */
	static void placeAt(int area, int spot, int dx) throws Exception {
		int[] at = (int[]) call("GameEngine", "findLocation", new Class<?>[] {int.class, int.class, int.class, int[].class}, area, spot, 0, null);
		tap(at[0] - readInt("cameraOffsetX") + dx, at[1] - readInt("cameraOffsetY") + 4);
		press(-5);
		awaitPlaced();
	}

	/** Opens the shop, presses the keys and waits until what they bought is placed. */
	static void buy(int... keys) throws Exception {
		openShop();
		for (int key : keys) {
			press(key);
		}
		awaitPlaced();
	}

	@Test(timeout = 60000)
	public void a_theShopBuildsHabitatsAndDifferentPetsArePlaced() throws Exception {
		// The tutorial bought habitat 0 (100 coins), built in area 0 with its two pet spots and the
		// parts of its sprite's point groups, and pet 0 (kind 1, 30 x 2 coins) on its spot 1; its
		// care game paid 10 coins, and the first game's achievement 10.
		assertEquals(860, coins());
		assertEquals(1, values(0)[1]);
		assertEquals(2, ((Number) get(node(0, 0), "childCount")).intValue());
		assertEquals(1, values(0, 0, 1, 0)[1]);
		assertEquals(1, values(0, 0, 1, 0, 0)[1]);
		// Habitat 1 (150 coins), four spots: down enters the list, right moves to it. It takes
		// area 1, and pet 1 (kind 2, 50 x 2 coins: down, right) its spot 1.
		buy(-2, -4, -5);
		assertEquals(4, ((Number) get(node(1, 0), "childCount")).intValue());
		buy(-4, -2, -4, -5);
		assertEquals(2, values(1, 0, 1, 0, 0)[1]);
		// That pet ends the task after the tutorial (TaskTest): +50 coins, +100 XP, its panels.
		TaskTest.closeTaskPanels();
		// Habitat 2 (200 coins: down) in area 2, pet 2 (kind 3, 70 x 2 coins: down) on its spot
		// 1. The lists run in blocks of two by two.
		buy(-2, -2, -5);
		assertEquals(1, values(2)[1]);
		buy(-4, -2, -2, -5);
		assertEquals(3, values(2, 0, 1, 0, 0)[1]);
		assertEquals(320, coins());
		assertRunning();
	}

	@Test(timeout = 60000)
	public void b_aToyFromTab2GoesOnTheHolderOfAPetsSpot() throws Exception {
		// Tab 2 (right twice) lists the toys (doorLayer sets of category 2): fire buys toy 0 (12
		// coins), and as the cursor stands on the item holder of spot 1 of area 2, where pet 2
		// is, the same press puts it there.
		int before = coins();
		openShop();
		press(-4);
		press(-4);
		assertEquals(2, readInt("listMode"));
		press(-5);
		awaitPlaced();
		assertEquals(before - 12, coins());
		Object holder = null;
		for (Object part : (Object[]) get(node(2, 0, 1), "children")) {
			if (part != null && ((Number) get(part, "type")).intValue() == 7) {
				holder = part;
			}
		}
		assertEquals(1, ((int[]) get(holder, "values"))[1]);
	}

	@Test(timeout = 60000)
	public void c_aPetPlacedOnATakenSpotSendsThePetThereToTheStorage() throws Exception {
		// Pet 3 (kind 4, 90 x 2 coins: down, down, right) goes on spot 1 of area 0, taken by the
		// tutorial's pet 0: the left strip pages back from area 2 to area 0, where a tap on the
		// spot (pet 0's hit box lies 5 pixels right of the cursor) and fire place it, and pet 0
		// goes to the storage (counted in overlayMap).
		for (int area = 1; area >= 0; area--) {
			tap(4, 230);
			for (int i = 0; i < 150 && ((Boolean) read("seasonFlag") || readInt("cameraOffsetX") != 200 + 160 * area - 64); i++) {
				Thread.sleep(20);
			}
			assertEquals(area, readInt("levelGems"));
		}
		openShop();
		press(-4);
		press(-2);
		press(-2);
		press(-4);
		press(-5);
		placeAt(0, 1, 10);
		assertEquals(4, values(0, 0, 1, 0, 0)[1]);
		assertEquals(1, ((short[][]) read("overlayMap"))[1][0]);
		// Its bubble (Actor task 8 for pet kind 1) went with it.
		for (Object a = ((Object[]) read("Actor.slotHeads"))[0]; a != null; a = get(a, "nextInSlot")) assertTrue(((Integer) get(a, "taskType")).intValue() != 8 || ((int[]) get(a, "props"))[3] != 1);
		// 942 coins spent in all, past the goal of achievement 0 (viewBounds[17]): it pays 10.
		assertTrue(coins() >= 58);
	}

	@Test(timeout = 60000)
	public void d_theSetsCollectionAndTheAchievementShowTheirPanels() throws Exception {
		// Pet 3 was the last of the pet set (ladderLayer row 0) not yet had: panel 19 (layer 55)
		// shows the collection and pays its 40 XP. The spent coins' achievement (0) shows its
		// reward on panel 30 (layer 70) with its strings 461 and 473.
		awaitOpen(19);
		awaitOpen(30);
		String[][] texts = (String[][]) read("textTable");
		assertEquals("Collected: Friends", texts[55][4]);
		assertEquals(5 + 100 + 40, values()[3]);
		assertEquals(0, readInt("bonusIndex"));
		assertEquals("Reward 1", texts[70][4]);
		assertEquals("Well done! 1", texts[70][13]);
		// Fire closes them, one after the other.
		for (int i = 0; i < 5 && (open(19) || open(30)); i++) {
			press(-5);
			Thread.sleep(300);
		}
		assertTrue(!open(19) && !open(30));
		assertRunning();
	}

	@Test(timeout = 60000)
	public void e_aPetsInfoPanelShowsItsNameAndStage() throws Exception {
		// A tap on pet 3 (area 0, spot 1; Actor task 1, hit on its role-0 part, whose 40 x 40 frame
		// hangs right and down from the part's point, 4 right and 2 above the pet's) opens its info
		// panel (key 32, layer 38) for its kind, alone: the bubble's range ends 10 above the pet.
		Object pet = ((Object[]) read("enemyList"))[values(0, 0, 1, 0, 0)[2]];
		tap(((Integer) get(pet, "screenX")).intValue() + 20, ((Integer) get(pet, "screenY")).intValue() + 20);
		awaitOpen(32);
		Thread.sleep(200);
		assertTrue(!open(24));
		assertEquals(0, readInt("levelGems"));
		assertEquals(1, readInt("eatenGems"));
		String[][] texts = (String[][]) read("textTable");
		assertEquals("Pony", texts[38][13]);
		assertEquals("Baby", texts[38][14]);
		assertEquals(12, ((int[]) read("formList"))[0]);
		assertRunning();
	}

	@Test(timeout = 60000)
	public void g_aCareGamePlayedFromThePetsInfoRunsToItsResult() throws Exception {
		// Pet 3's info panel (left open by e_): fire on its care entry (12) opens the care mode
		// (state 2) with the care menu (panel 24), where fire picks the free game: the mover, which
		// the pet, drawn in care mode with its shadow (sprite 136), waits for.
		press(-5);
		awaitOpen(24);
		assertEquals(2, readInt("cursorY"));
		press(-5);
		awaitOpen(25);
		// Dragged from its start, 80 pixels left of the pet, and dropped on the pet's box, the mover
		// starts the run (panel 26), whose end shows the result (panel 23): its reward is at least
		// the free game's (tier 0) 10 coins (viewBounds[0]), with its 5 drops (viewBounds[1]).
		Object pet = read("currentNpc");
		int x = ((Integer) get(pet, "screenX")).intValue();
		int y = ((Integer) get(pet, "screenY")).intValue();
		drag(x - 80, y, x + 10, y + 10);
		awaitOpen(26);
		for (int i = 0; i < 300 && !open(23); i++) {
			Thread.sleep(50);
		}
		assertTrue(open(23));
		assertTrue(readInt("totalReward") >= 10);
		assertEquals(5, readInt("charId"));
		assertRunning();
		// Fire closes the result: back in the habitat (state 1), the drops fly to their counters
		// and pay out, each adding 1 to the pet's growth (its record's value 7).
		press(-5);
		for (int i = 0; i < 300 && values(0, 0, 1, 0, 0)[7] < 5; i++) {
			Thread.sleep(20);
		}
		assertEquals(1, readInt("cursorY"));
		assertEquals(5, values(0, 0, 1, 0, 0)[7]);
		assertRunning();
	}

	/** Presses the pointer at (x0, y0), drags it in five steps to (x1, y1) and releases it there. */
	static void drag(int x0, int y0, int x1, int y1) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x0, y0);
		Thread.sleep(100);
		for (int i = 1; i <= 5; i++) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().pointerDragged(x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
			Thread.sleep(100);
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x1, y1);
		Thread.sleep(100);
	}

	static boolean open(int key) throws Exception {
		return ((boolean[]) read("keysDown"))[key];
	}

	static void awaitOpen(int key) throws Exception {
		for (int i = 0; i < 100 && !((boolean[]) read("keysDown"))[key]; i++) {
			Thread.sleep(20);
		}
		assertTrue("key " + key + " open", ((boolean[]) read("keysDown"))[key]);
	}
}
