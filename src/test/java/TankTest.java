/*
 * Takes a new game to the tank stage and checks moving, jumping, lowering with DOWN, aim turning
 * and the fire toggle. muzzleFlashShown tests one pixel 16 to the right of and 12 above the tank's
 * position in the view. flashesIn20Frames samples that pixel every 50 ms for about a second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TankTest extends Emulator {

	private static boolean muzzleFlashShown() {
		int x = get("playerX") - get("cameraX");
		int y = get("playerY") - 12 - get("cameraY");
		return pixel(x + 16, y) == 0x505050;
	}

	private static int flashesIn20Frames() {
		int flashes = 0;
		for (int k = 0; k < 20; k++) {
			flashes += muzzleFlashShown() ? 1 : 0;
			sleep(50);
		}
		return flashes;
	}

	@Test
	public void movesJumpsLowersTurnsTheAimThroughEightDirectionsAndTogglesFire() {
		newGame();
		playStage0(true);
		playToStage(2);
		waitFor("the tank to land", 5, () -> get("playerY") == 112 && (get("actionFlags") & 15) == 0);
		int x = get("playerX");
		holdUntil("a move ahead", 2, () -> get("playerX") > x + 20, RIGHT);
		holdUntil("a move back", 2, () -> get("playerX") < x + 15, LEFT);
		tap(STAR);
		waitFor("a jump", 2, () -> get("playerY") < 100);
		waitFor("a landing", 3, () -> get("playerY") == 112 && (get("actionFlags") & 15) == 0);
		holdUntil("the tank lowered", 2, () -> (get("actionFlags") & 15) == 1 && get("animSet") == 6, DOWN);

		Set<Integer> aims = new HashSet<>();
		int[][] turns = { { RIGHT, 0 }, { UP, 2 }, { LEFT, 4 }, { DOWN, 6 }, { RIGHT, 0 } };
		for (int[] turn : turns) {
			// Each arrow is tapped, at most eight times, until the aim reaches its target. Going
			// round from 0 through 2, 4 and 6 back to 0 must pass all eight aims.
			for (int k = 0; k < 8 && get("aimDirection") != turn[1]; k++) {
				tap(turn[0]);
				aims.add(get("aimDirection"));
			}
		}
		assertEquals(8, aims.size());
		assertEquals(0, get("aimDirection"));
		waitFor("the aim overlay", 2, () -> pixel(get("playerX") - get("cameraX") + 5, get("playerY") - 12) == 0x505050);

		assertFalse(flag("autoFire"));
		// With autoFire off, no sample in that second may show the flash.
		assertEquals(0, flashesIn20Frames());
		tap(FIRE);
		assertTrue(flag("autoFire"));
		waitFor("shots", 2, () -> count("bullets", b -> b[6] == 1 && b[9] == 4) > 0);
		assertTrue(flashesIn20Frames() > 0);
		tap(FIRE);
		assertFalse(flag("autoFire"));
	}
}
