/*
 * Times the splash from start: each of the three bands must show a white screen, and band 0 must
 * begin within three seconds. Bands 1 and 2 must each last 0.7 to 3 seconds, measured up to the
 * next band or the main menu. The menu then shows its title image with the cursor on item 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Emulator {

	@Test
	public void threeSplashBandsThenTheMainMenu() {
		start();
		long[] began = new long[4];
		long now = System.currentTimeMillis();
		for (int phase = 0; phase < 3; phase++) {
			final int p = phase;
			waitFor("splash band " + p, 5, () -> get("state") == 0 && get("splashPhase") == p);
			began[phase] = System.currentTimeMillis();
			waitFor("a white splash screen", 2, () -> pixel(0, 0) == 0xffffff);
		}
		waitFor("the main menu", 5, () -> get("state") == 1);
		began[3] = System.currentTimeMillis();
		for (int phase = 1; phase < 3; phase++) {
			long length = began[phase + 1] - began[phase];
			assertTrue("band " + phase + " lasted " + length + " ms", length > 700 && length < 3000);
		}
		assertTrue(began[0] - now < 3000);
		waitFor("the menu's title image", 2, () -> pixel(64, 20) == 0x604020);
		assertEquals(0, get("menuCursor"));
	}
}
