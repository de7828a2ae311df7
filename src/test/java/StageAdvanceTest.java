/*
 * Walks off stage 0's right edge without firing, which playStage0 must not report as a clear. It
 * then checks that stage 1 loads in place: same state, score 0, and player and view back at the
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StageAdvanceTest extends Emulator {

	@Test
	public void walkingOffTheRightEdgeLoadsTheNextStageInPlace() {
		newGame();
		assertEquals(1, get("nextStage"));
		assertFalse(playStage0(false));
		assertEquals(2, get("state"));
		assertEquals(1, get("levelType"));
		assertEquals(32, get("mapCols"));
		assertEquals(2, get("nextStage"));
		assertEquals(0, get("score"));
		waitFor("the player back at the left", 2, () -> get("playerX") < 64 && get("cameraX") < 64);
	}
}
