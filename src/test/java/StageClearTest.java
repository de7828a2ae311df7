/*
 * Clears stage 0 by firing, arriving with 13 grenades, plays to stage 3, and holds right and fire
 * until the stage-clear screen. It then checks that the victory frames take about three seconds
 * before the high scores open, with the final score first both on screen and in the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageClearTest extends Emulator {

	@Test
	public void clearingLoadsTheNextStageWithTheGrenadesAndTheFinishedStageSavesTheScore() throws Exception {
		newGame();
		assertTrue(playStage0(true));
		assertEquals(1, get("levelType"));
		assertEquals(13, get("grenades"));
		playToStage(3);
		assertTrue(flag("finished"));
		holdUntil("the stage clear", 20, () -> get("subState") == 6, RIGHT, FIRE);
		long cleared = System.currentTimeMillis();
		waitFor("the high scores", 10, () -> get("state") == 3 && field("highScores") != null);
		// The 30 victory frames run at the game's tick rate.
		assertTrue(System.currentTimeMillis() - cleared > 2900);
		assertEquals(43, get("animSet"));
		assertEquals(112, get("playerY"));
		int score = get("score");
		assertTrue(score > 0);
		assertEquals(score, ((int[]) field("highScores"))[0]);
		assertEquals(score, savedScores()[0]);
	}
}
