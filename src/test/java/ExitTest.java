/*
 * Picks the last of the five main-menu items and waits until the display no longer shows the game
 * canvas.
 */
import org.junit.Test;

public class ExitTest extends Emulator {

	@Test
	public void menuExitEndsTheLoopAndTheMidletDestroysItself() {
		toMenu();
		for (int k = 0; k < 4; k++) {
			tap(DOWN);
		}
		tap(FIRE);
		waitFor("the MIDlet to be gone", 3, () -> canvas() == null);
	}
}
