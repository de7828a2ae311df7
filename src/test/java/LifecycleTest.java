import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LifecycleTest extends Emulator {

	@Test
	public void pauseStopsTheLoopStartResumesTheSameGameDestroyEndsIt() throws Exception {
		newGame();
		GameCanvas game = canvas();
		midlet().pauseApp();
		waitFor("startApp to return", 3, Emulator::startAppReturned);
		int tick = get("tickCounter");
		int time = get("timeLeft");
		sleep(500);
		assertEquals(tick, get("tickCounter"));

		resume();
		waitFor("the loop to tick again", 3, () -> get("tickCounter") != tick);
		assertSame(game, canvas());
		assertEquals(2, get("state"));
		assertEquals(0, get("levelType"));
		assertEquals(4, get("lives"));
		assertEquals(time, get("timeLeft"), 1);

		// Between two ticks: the host stops painting at once, and a tick already under way would
		// wait for its repaint for good.
		int now = get("tickCounter");
		waitFor("a tick", 2, () -> get("tickCounter") != now);
		sleep(30);
		midlet().destroyApp(true);
		waitFor("startApp to return", 3, Emulator::startAppReturned);
	}
}
