import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** A MIDlet-Version of two numbers, major.minor, starts the game as well as one of three. */
public class VersionTest extends GameHost {

	@Test(timeout = 30000)
	public void aTwoPartVersionGivesMicroZero() throws Exception {
		start("memory", StoreTest.jad("MIDlet-Version: 1.2"));
		while (read("saveBytes") == null || ((byte[]) read("saveBytes"))[1] == 0) {
			assertRunning();
			Thread.sleep(20);
		}
		assertArrayEquals(new byte[] {0, 1, 2, 0}, (byte[]) read("saveBytes"));
	}
}
