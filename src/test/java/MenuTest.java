import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The side menu (right soft key: panel 48, layer 5, entries 4, 6, 5, 2, 8, 9, 7) and the game's
 * menu (layer 12, which entry 7 opens): each entry opens its screen by keys and comes back to the
 * game. The restart, which reloads the game, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		playTutorial();
	}

	static int[] rootValues() throws Exception {
		Object root = call("PetRegistry", "getRootNode", new Class<?>[0]);
		java.lang.reflect.Field values = root.getClass().getDeclaredField("values");
		values.setAccessible(true);
		return (int[]) values.get(root);
	}

	static boolean down(int slot) throws Exception {
		return ((boolean[]) read("keysDown"))[slot];
	}

	static void await(String what, String field, Object value) throws Exception {
		for (int i = 0; i < 100 && !value.equals(read(field)); i++) {
			Thread.sleep(50);
		}
		assertEquals(what, value, read(field));
		assertRunning();
	}

	static void awaitSlot(int slot, boolean shown) throws Exception {
		for (int i = 0; i < 100 && down(slot) != shown; i++) {
			Thread.sleep(50);
		}
		assertEquals("slot " + slot, shown, down(slot));
		assertRunning();
	}

	/** Back in the game: its bar (47) shown, no side panel, no game menu. */
	static void awaitGame() throws Exception {
		awaitState(5);
		awaitSlot(47, true);
		awaitSlot(48, false);
		await("game menu", "inCombo", Boolean.FALSE);
	}

	/** Right soft key, then from the highlighted entry (5, third) to the entry at index. */
	static void sideEntry(int index) throws Exception {
		awaitGame();
		press(-7);
		await("side menu cursor", "formCount", Integer.valueOf(2));
		assertArrayEquals(new int[] {4, 6, 5, 2, 8, 9, 7}, (int[]) read("formList"));
		for (int i = 2; i > index; i--) {
			press(-1);
		}
		for (int i = 2; i < index; i++) {
			press(-2);
		}
		press(-5);
	}

	/** Side menu entry 7: the game menu, on its first entry (the link, as the JAD has URL-OPERATOR). */
	static void gameMenu() throws Exception {
		sideEntry(6);
		await("game menu", "inCombo", Boolean.TRUE);
		assertEquals(0, readInt("bossY"));
		assertEquals(7, readInt("formCount"));
		assertArrayEquals(new int[] {62, 37, 7, 10}, java.util.Arrays.copyOf((int[]) read("enemyFrames"), 4));
	}

	/** From the game menu's first mode, the left soft key back to the game. */
	static void closeMenu() throws Exception {
		await("menu", "bossY", Integer.valueOf(0));
		press(-6);
		awaitGame();
	}

	static void gameMenuEntry(int cell) throws Exception {
		gameMenu();
		for (int i = 7; i < cell; i++) {
			press(-2);
		}
		press(-5);
	}

	@Test(timeout = 60000)
	public void a_entry4ShowsTheCollectionAndBackReturns() throws Exception {
		sideEntry(0);
		awaitSlot(33, true);
		press(-7);
		awaitGame();
	}

	@Test(timeout = 60000)
	public void b_entry6OpensTheLevelBrowserWithItsArrow() throws Exception {
		sideEntry(1);
		await("browser", "bandwagonPhase", Boolean.TRUE);
		// On its first page the browser shows the next-page arrow (cell 19) and not the previous one.
		short[][][] cells = (short[][][]) read("animFrames");
		assertEquals(1, cells[56][19][10]);
		assertEquals(0, cells[56][20][10]);
		press(-7);
		await("browser", "bandwagonPhase", Boolean.FALSE);
		awaitGame();
	}

	@Test(timeout = 60000)
	public void c_entry5OpensTheShopAndBackReturns() throws Exception {
		sideEntry(2);
		awaitSlot(40, true);
		press(-7);
		awaitSlot(40, false);
		awaitGame();
	}

	@Test(timeout = 60000)
	public void d_entry2OpensTheUpgradeTiersOnTheCellsItsHandlersActOn() throws Exception {
		sideEntry(3);
		awaitSlot(39, true);
		assertArrayEquals(new int[] {19, 22, 25}, (int[]) read("formList"));
		press(-7);
		awaitSlot(39, false);
		awaitGame();
	}

	@Test(timeout = 60000)
	public void e_gameMenuOpensOnItsFirstEntryAndLeftSoftCloses() throws Exception {
		gameMenu();
		closeMenu();
	}

	@Test(timeout = 60000)
	public void f_optionsToggleMusicAndHelpComesBackToOptions() throws Exception {
		gameMenuEntry(9);
		await("options", "bossY", Integer.valueOf(2));
		boolean music = ((boolean[]) read("channelBusy"))[1];
		press(-5);
		for (int i = 0; i < 40 && ((boolean[]) read("channelBusy"))[1] == music; i++) {
			Thread.sleep(50);
		}
		assertEquals(!music, ((boolean[]) read("channelBusy"))[1]);
		press(-2);
		press(-2);
		press(-5);
		awaitState(10);
		assertEquals("Help 1", ((String[][]) read("textTable"))[28][5]);
		assertEquals("Help text 1", ((String[][]) read("textTable"))[28][10]);
		press(-7);
		awaitState(5);
		await("options", "bossY", Integer.valueOf(2));
		press(-7);
		closeMenu();
	}

	@Test(timeout = 60000)
	public void g_petsPagesComeBackToTheMenu() throws Exception {
		gameMenuEntry(10);
		awaitState(11);
		assertTrue(((String[][]) read("textTable"))[28][6].startsWith("Pets: "));
		press(-7);
		awaitState(5);
		await("menu", "inCombo", Boolean.TRUE);
		closeMenu();
	}

	/** A game menu entry that asks first (mode): its first answer, No, goes back to the menu. */
	static void askAndAnswerNo(int cell, int mode) throws Exception {
		gameMenuEntry(cell);
		await("prompt", "bossY", Integer.valueOf(mode));
		press(-5);
		closeMenu();
	}

	@Test(timeout = 60000)
	public void h_linkAsksAndNoComesBack() throws Exception {
		askAndAnswerNo(7, 8);
	}

	@Test(timeout = 60000)
	public void i_restartAsksAndNoComesBack() throws Exception {
		askAndAnswerNo(8, 5);
	}

	@Test(timeout = 90000)
	public void z_restartYesReloadsAResetPlayerWithTheMenuClosed() throws Exception {
		gameMenuEntry(8);
		await("restart prompt", "bossY", Integer.valueOf(5));
		press(-2);
		press(-5);
		awaitState(1);
		while (readInt("screenId") != 5) {
			assertRunning();
			if (readInt("loadProgress") >= readInt("loadTotal")) {
				press('5');
			}
			Thread.sleep(50);
		}
		Thread.sleep(500);
		assertRunning();
		assertFalse((Boolean) read("inCombo"));
		assertFalse((Boolean) read("startRequested"));
		assertEquals(0, rootValues()[4]);
		assertTrue(down(38));
		// The restart from a finished tutorial marks it not done in "is_tut" too (saveTutorialFlag).
		RecordStore store = RecordStore.openRecordStore("is_tut", false);
		assertArrayEquals(new byte[] {1}, store.getRecord(1));
		store.closeRecordStore();
	}

	/** The restarted game runs its tutorial again: its second shop visit turns to the pets tab. */
	@Test(timeout = 120000)
	public void zz_theRestartedGamePlaysItsTutorialToItsEnd() throws Exception {
		assertFalse(TutorialTest.tutorialDone());
		awaitSlot(1, true);
		press(-7);
		awaitSlot(47, true);
		followTutorial();
		assertEquals(860, PetTest.coins());
	}
}
