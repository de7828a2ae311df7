/*
 * Plays the start of stage 0 on foot: turning in place, shooting ahead and up, ducking, jumps in
 * open air and under a block, a ledge, a strike that wakes the prisoner and a grenade throw.
 * lowestYOfAJump taps jump and samples playerY every 5 ms until the player is back on 112 with
 * actionFlags & 0xF000 clear. It returns the smallest y seen, 70 in the open and 104 under the
 * block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OnFootTest extends Emulator {

	private static int lowestYOfAJump() {
		tap(STAR);
		int top = get("playerY");
		waitFor("the jump to start", 2, () -> get("playerY") < 112);
		// A smaller y is higher up, so the minimum kept here is the peak of the jump.
		while (get("playerY") != 112 || (get("actionFlags") & 0xF000) != 0) {
			top = Math.min(top, get("playerY"));
			sleep(5);
		}
		return top;
	}

	@Test
	public void walkTurnLedgesJumpBumpDuckShootStrikeAndThrow() {
		newGame();
		waitFor("the player to land", 5, () -> get("playerY") == 112 && (get("actionFlags") & 0xF000) == 0);
		int x = get("playerX");
		tap(LEFT);
		assertEquals(-1, get("facing"));
		holdUntil("a shot ahead", 2, () -> count("bullets", b -> b[6] == 1 && b[4] < 0) > 0, FIRE);
		holdUntil("a shot up", 2, () -> count("bullets", b -> b[6] == 1 && b[5] < 0) > 0, UP);
		holdUntil("ducking", 2, () -> (get("actionFlags") & 0xF000) == 4096, DOWN);
		tap(UP);
		assertEquals(0, get("actionFlags") & 0xF000);
		tap(RIGHT);
		assertEquals(1, get("facing"));
		// A tapped arrow only turns the player, so the x read before the taps is unchanged.
		assertEquals(x, get("playerX"));

		assertEquals(70, lowestYOfAJump());
		holdUntil("walking under the block", 2, () -> get("playerX") >= 42, RIGHT);
		assertEquals(104, lowestYOfAJump());

		holdUntil("a step up the ledge", 3, () -> get("playerY") == 104, RIGHT);
		holdUntil("a step down off it", 3, () -> get("playerY") == 112 && get("playerX") >= 80, RIGHT);
		holdUntil("a strike at the prisoner", 2, () -> get("animSet") == 2, FIRE);
		waitFor("the prisoner to wake", 2, () -> count("prisoners", h -> h[5] > 0) == 1);

		holdUntil("a grenade", 2, () -> count("bullets", b -> b[6] == 1 && b[8] == 1) == 1, GRENADE);
		assertEquals(9, get("grenades"));
		assertTrue(get("playerX") < 100);
		waitFor("the grenade to fall through the pit and out of the view", 3,
				() -> count("bullets", b -> b[6] == 1 && b[8] == 1) == 0);
	}
}
