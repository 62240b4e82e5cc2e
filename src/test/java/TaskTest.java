import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskTest extends GameHost {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		playTutorial();
	}

	static String dump() throws Exception {
		return "track=" + readInt("trackCount") + " xs=" + java.util.Arrays.toString((int[]) read("trackXs"))
				+ " tileCount=" + readInt("tileCount") + " trackIndex=" + readInt("trackIndex") + " offsetX=" + readInt("offsetX")
				+ " screen=" + readInt("currentScreen") + " formList=" + java.util.Arrays.toString((int[]) read("formList"))
				+ " formCount=" + readInt("formCount") + " sel=" + readInt("selectedTask") + " coins=" + PetTest.coins()
				+ " xp=" + PetTest.values()[3] + " down49=" + PetTest.open(49) + " down18=" + PetTest.open(18) + " down47=" + PetTest.open(47);
	}

	@Test(timeout = 120000)
	public void a_explore() throws Exception {
		for (int i = 0; i < 10; i++) {
			System.out.println("T " + dump());
			Thread.sleep(300);
		}
		press(-6);
		Thread.sleep(500);
		System.out.println("T after -6 " + dump());
		press(-5);
		Thread.sleep(500);
		System.out.println("T after -5 " + dump());
		Thread.sleep(1000);
		System.out.println("T " + dump());
	}
}
