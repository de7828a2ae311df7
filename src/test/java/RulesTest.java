/*
 * The @Before starts and pauses a game only when no game in state 2 with startApp returned is
 * running, so tests in one JVM share it. It reloads stage 0 through loadStage before each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, called on a game whose loop is paused, so nothing else moves. */
public class RulesTest extends Emulator {

	@Before
	public void aPausedGameOnStage0() {
		if (canvas() == null || get("state") != 2 || !startAppReturned()) {
			newGame();
			midlet().pauseApp();
			waitFor("startApp to return", 3, Emulator::startAppReturned);
		}
		call("loadStage", 0);
	}

	@Test
	public void highScoresKeepTheBestEightInDescendingOrder() throws Exception {
		if (RecordStore.listRecordStores() != null) {
			RecordStore.deleteRecordStore("highlist");
		}
		for (int score : new int[] { 500, 900, 300, 600, 100, 700, 200, 800, 400, 600, 50 }) {
			call("saveHighScore", score);
		}
		// With the store deleted first, eleven saves keep the best eight in descending order: both
		// 600s stay, and 100 and 50 drop out.
		assertArrayEquals(new int[] { 900, 800, 700, 600, 600, 500, 400, 300 }, savedScores());
	}

	@Test
	public void anExtraLifeEachTimeTheScorePassesAMultipleOf10000() {
		set("lives", 2);
		set("score", 9950);
		// 9950 + 100 = 10050 passes 10000, so lives go from 2 to 3.
		call("addScore", 100);
		assertEquals(3, get("lives"));
		// Landing exactly on 20000 gives no life here.
		call("addScore", 9950);
		assertEquals(20000, get("score"));
		assertEquals(3, get("lives"));
		// 45000 passes both 30000 and 40000, yet lives rise by only one.
		call("addScore", 25000);
		assertEquals(4, get("lives"));
	}

	@Test
	public void tilesAreTwoAByteAndLandingStopsOnSolidAndFloorOnlyTiles() {
		// Rows are column, row and expected tile. -1 comes back off the map: at column -1, at
		// column 64 past stage 0's 64 columns, and at row 16.
		int[][] tiles = { { 8, 13, 1 }, { 9, 13, 1 }, { 7, 13, 0 }, { 11, 13, 0 }, { 21, 10, 2 }, { 22, 10, 2 },
				{ 16, 14, 0 }, { 19, 14, 1 }, { -1, 5, -1 }, { 64, 5, -1 }, { 5, 16, -1 } };
		for (int[] tile : tiles) {
			assertEquals(tile[0] + "," + tile[1], tile[2], call("getTile", tile[0], tile[1]));
		}
		set("bodyWidth", 8);
		set("bodyHeight", 8);
		// x, y, velocityY, where it lands (-1: it doesn't); falling checks checkLanding, rising checkHeadBump
		int[][] moves = { { 30, 100, 200, 112 }, { 180, 70, 200, 80 }, { 30, 50, 200, -1 }, { 180, 90, -180, -1 },
				{ 44, 90, -180, 88 } };
		for (int[] move : moves) {
			set("playerX", move[0]);
			set("playerY", move[1]);
			set("velocityY", move[2]);
			// A positive velocityY picks checkLanding and a negative one checkHeadBump. A true
			// return must move playerY to the stop value, and a false one must leave it.
			assertEquals(move[3] >= 0, call(move[2] > 0 ? "checkLanding" : "checkHeadBump"));
			assertEquals(move[3] >= 0 ? move[3] : move[1], get("playerY"));
		}
	}

	@Test
	public void eachStageIsFoundByItsIndexInPlatBin() {
		// Rows are mapCols, levelType, nextStage, followCamera and finished for stages 0 to 3;
		// only stage 3 leads back to 0 and is marked finished.
		int[][] stages = { { 64, 0, 1, 1, 0 }, { 32, 1, 2, 0, 0 }, { 32, 2, 3, 0, 0 }, { 24, 0, 0, 1, 1 } };
		for (int n = 0; n < stages.length; n++) {
			call("loadStage", n);
			assertArrayEquals(stages[n], new int[] { get("mapCols"), get("levelType"), get("nextStage"),
					flag("followCamera") ? 1 : 0, flag("finished") ? 1 : 0 });
		}
	}

	@Test
	public void hitsCostHealthWithAShortInvulnerabilityAndTheClockOrAFallKills() {
		set("lives", 4);
		set("health", 6);
		set("invulnerableTicks", 0);
		set("deathTimer", 0);
		call("damagePlayer", 2);
		assertEquals(4, get("health"));
		// The hit right after the first is ignored while invulnerableTicks still runs, so health
		// stays 4.
		call("damagePlayer", 2);
		assertEquals(4, get("health"));
		set("invulnerableTicks", 0);
		// 4 damage from 4 health costs a life and sets deathTimer to 30.
		call("damagePlayer", 4);
		assertEquals(3, get("lives"));
		assertEquals(30, get("deathTimer"));

		set("deathTimer", 0);
		set("timeLeft", 0);
		call("updatePlayer");
		assertEquals(2, get("lives"));

		set("deathTimer", 0);
		set("timeLeft", 50);
		set("playerY", 16 * 8 + 1);
		// A playerY past 16 * 8 kills by itself while timeLeft is still above zero.
		call("updatePlayer");
		assertEquals(1, get("lives"));
		assertFalse(get("deathTimer") == 0);
		assertTrue(get("timeLeft") > 0);
	}
}
