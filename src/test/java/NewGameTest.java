/*
 * Starts a game from the menu's first item and checks the loading bar's pixel. It then checks the
 * starting health 6, four lives, no score and ten grenades, the drawn health bar and the clock
 * stepping to 98.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends Emulator {

	@Test
	public void aLoadingBarThenTheHudWithFullHealthFourLivesAndTheClock() {
		toMenu();
		press(FIRE);
		release(FIRE);
		waitFor("the loading bar", 5, () -> pixel(60, 68) == 5131854);
		waitFor("stage 0", 5, () -> get("state") == 2 && !flag("loading"));
		assertEquals(6, get("health"));
		assertEquals(4, get("lives"));
		assertEquals(0, get("score"));
		assertEquals(10, get("grenades"));
		waitFor("the health bar", 2, () -> pixel(3, 14) == 22932 && pixel(44, 14) == 22932);
		waitFor("the clock to count down", 3, () -> get("timeLeft") == 98);
	}
}
