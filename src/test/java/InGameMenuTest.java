/*
 * Walks the in-game menu of a new game. Its cursor stops at 2 without wrapping, and help leads
 * back to the menu. The first item or the right soft key resumes play, and the third item with the
 * left soft key leaves for the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest extends Emulator {

	private static void assertResumed() {
		waitFor("the game to go on", 2, () -> get("subState") == 0);
		int tick = get("timerTicks");
		waitFor("a tick", 2, () -> get("timerTicks") != tick);
	}

	@Test
	public void movesOpensHelpResumesAndLeaves() {
		newGame();
		openGameMenu();
		int tick = get("timerTicks");
		tap(DOWN);
		assertEquals(1, get("inGameMenuCursor"));
		tap(DOWN);
		tap(DOWN);
		assertEquals(2, get("inGameMenuCursor"));
		tap(UP);
		tap(FIRE);
		waitFor("the help", 2, () -> get("subState") == 1);
		holdUntil("the menu again", 2, () -> get("subState") == 2, SOFT_RIGHT);
		// Unchanged since the menu opened: the game ticks stand still under the menu and its help.
		assertEquals(tick, get("timerTicks"));
		tap(UP);
		tap(FIRE);
		assertResumed();
		openGameMenu();
		tap(SOFT_RIGHT);
		assertResumed();
		openGameMenu();
		tap(DOWN);
		tap(DOWN);
		tap(SOFT_LEFT);
		waitFor("the main menu", 2, () -> get("state") == 1 && get("subState") == 0);
	}
}
