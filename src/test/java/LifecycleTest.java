import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LifecycleTest extends Emulator {

	private static int ticksInASecond() {
		int from = get("tickCounter");
		sleep(1000);
		return get("tickCounter") - from;
	}

	@Test
	public void startReturnsAtOncePauseStopsTheLoopStartResumesTheSameGameDestroyEndsIt() throws Exception {
		newGame();
		assertTrue("the host's startApp returned while the game runs", startAppReturned());
		GameCanvas game = canvas();
		midlet().pauseApp();
		sleep(300);
		int time = get("timeLeft");
		assertEquals(0, ticksInASecond());

		resume();
		waitFor("startApp to return", 1, Emulator::startAppReturned);
		int tick = get("tickCounter");
		waitFor("the loop to tick again", 3, () -> get("tickCounter") != tick);
		assertSame(game, canvas());
		assertEquals(2, get("state"));
		assertEquals(0, get("levelType"));
		assertEquals(4, get("lives"));
		assertEquals(time, get("timeLeft"), 1);

		// A pause at once followed by a resume, while a tick is under way (the in-game menu blocks
		// in one): one loop goes on, at ten ticks a second.
		openGameMenu();
		midlet().pauseApp();
		resume();
		tap(SOFT_RIGHT);
		int ticks = ticksInASecond();
		assertTrue(ticks + " ticks", ticks > 0 && ticks <= 12);

		// Between two ticks: the host stops painting at once, and a tick already under way would
		// wait for its repaint for good.
		int now = get("tickCounter");
		waitFor("a tick", 2, () -> get("tickCounter") != now);
		sleep(30);
		midlet().destroyApp(true);
		waitFor("the MIDlet to be gone", 3, () -> canvas() == null);
	}
}
