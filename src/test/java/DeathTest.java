/*
 * Frees the prisoner and takes its item for a known score of 200, then walks into stage 0's pit
 * once per life, from lives 3 down to 0. After each fall it checks that the respawned player has
 * full health and lands, until Game Over puts 200 first in the saved scores and waits for a key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest extends Emulator {

	@Test
	public void fallsBelowTheMapCostLivesUntilGameOverSavesTheScoreAndWaitsForAKey() throws Exception {
		newGame();
		holdUntil("a shot to free the prisoner", 3, () -> count("prisoners", h -> h[5] > 0) == 1, FIRE);
		holdUntil("its item picked up", 5, () -> get("score") == 200, RIGHT);
		for (int lives = 3; lives >= 0; lives--) {
			final int left = lives;
			holdUntil("a fall into the pit", 10, () -> get("lives") == left, RIGHT);
			assertTrue(get("playerY") > 16 * 8);
			if (lives > 0) {
				waitFor("the player to drop back in", 6, () -> get("deathTimer") == 0 && get("playerY") < 100);
				assertEquals(6, get("health"));
				waitFor("a landing", 3, () -> get("playerY") == 112 && (get("actionFlags") & 0xF000) == 0);
			}
		}
		waitFor("Game Over", 6, () -> get("subState") == 5);
		assertEquals(200, savedScores()[0]);
		// The half-second pause shows Game Over stays put without a key.
		sleep(500);
		assertEquals(5, get("subState"));
		tap(FIRE);
		waitFor("the main menu", 3, () -> get("state") == 1 && get("subState") == 0);
	}
}
