/*
 * Watches stage 0's objects through the game's own lists: stacking crates and their items, the
 * prisoner and its item, the turret's bursts, the three enemy kinds and a looping scenery effect.
 * walkToTheCrates walks right without firing until playerX is 201.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class WorldTest extends Emulator {

	private static void walkToTheCrates() {
		walkStage0(false, false, () -> get("playerX") == 201);
	}

	@Test
	public void cratesFallStackBreakAndDropItemsForScoreAndGrenades() {
		newGame();
		waitFor("the crates to stack", 5, () -> count("crates", p -> p[2] == 96) == 1
				&& count("crates", p -> p[2] == 96 - 16 + 1) == 1);
		walkToTheCrates();
		holdUntil("the crates broken", 5, () -> size("crates") == 0, FIRE);
		assertTrue(count("effects", e -> e[18] == 3) > 0);
		assertEquals(1, count("items", p -> p[2] == 0 && p[3] == 100));
		assertEquals(1, count("items", p -> p[2] == 2 && p[3] == 3));
		int score = get("score");
		holdUntil("the items picked up", 3, () -> size("items") == 0, RIGHT);
		// The two items together add 3 grenades to the starting 10 and at least 100 points,
		// matching the values at index 3 checked above.
		assertEquals(13, get("grenades"));
		assertTrue(get("score") >= score + 100);
		int[] popup = new int[2];
		// The predicate stores the matching popup's index 1 in popup[0] while testing it, and the
		// next wait needs that value to fall.
		waitFor("a rising number", 2, () -> count("popups", p -> p[3] == 100 && (popup[0] = p[1]) > 0) == 1);
		waitFor("the number to rise", 2, () -> count("popups", p -> p[3] == 100 && p[1] < popup[0]) == 1);
	}

	@Test
	public void aPrisonerDropsWakesWhenHitReleasesOneItemAndFades() {
		newGame();
		waitFor("the prisoner on the floor", 3, () -> count("prisoners", h -> h[2] == 104 && h[5] == 0) == 1);
		holdUntil("a shot to wake it", 3, () -> count("prisoners", h -> h[5] > 0) == 1, FIRE);
		waitFor("its item", 2, () -> size("items") == 1);
		waitFor("the prisoner to fade away", 5, () -> size("prisoners") == 0);
		assertEquals(1, count("items", p -> p[2] == 1 && p[3] == 200));
	}

	@Test
	public void theTurretTurnsTowardThePlayerAndFiresBurstsOfThree() {
		newGame();
		waitFor("the turret aiming left", 2, () -> count("turrets", d -> d[3] == 0) == 1);
		walkToTheCrates();
		StringBuilder shots = new StringBuilder();
		// Builds one character per game tick, caught by polling every 2 ms: x when a bullet
		// matching the turret's shot is present, . otherwise.
		int tick = -1;
		while (shots.length() < 50) {
			if (get("tickCounter") != tick) {
				tick = get("tickCounter");
				boolean fresh = count("bullets", b -> b[6] == 0 && b[1] == 104 && b[0] >= 222 && b[0] <= 232) > 0;
				shots.append(fresh ? 'x' : '.');
			}
			sleep(2);
		}
		// Up to three x and a gap may be cut off at the start. After that, three x, seventeen
		// dots, three x and seventeen dots must follow, so bursts start 20 ticks apart.
		assertTrue(shots.toString(), shots.toString().matches("x{0,3}\\.{0,17}x{3}\\.{17}x{3}.*"));
		walkStage0(false, true, () -> get("playerX") > 270);
		waitFor("the turret aiming right", 3, () -> count("turrets", d -> d[3] == 6) == 1);
	}

	@Test
	public void theThreeEnemyKindsPatrolChargeShootFlyAreHurtAndDieForScore() {
		newGame();
		walkToTheCrates();
		holdUntil("the crates broken", 5, () -> size("crates") == 0, FIRE);
		int score = get("score");
		Map<Integer, Set<Integer>> states = new HashMap<>();
		Map<Integer, Set<Integer>> places = new HashMap<>();
		boolean bombs = false;
		boolean shots = false;
		boolean firing = false;
		int debris = -1;
		int blasts = 0;
		press(RIGHT);
		long end = System.currentTimeMillis() + 30000;
		while (get("levelType") == 0) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// count serves only to walk the enemies. Per kind at index 0 it keeps each state seen
			// at index 6, and per kind * 10 + state it keeps each value at index 2. The
			// non-short-circuit & makes both adds run.
			count("enemies", e -> states.computeIfAbsent(e[0], k -> new HashSet<>()).add(e[6])
					& places.computeIfAbsent(e[0] * 10 + e[6], k -> new HashSet<>()).add(e[2]));
			bombs |= count("bullets", b -> b[6] == 0 && b[8] == 1) > 0;
			shots |= count("bullets", b -> b[6] == 0 && b[8] == 0 && b[1] != 104) > 0;
			// Once a kind-0 enemy reaches state 1, the player stops walking and fires from then
			// on.
			if (!firing && states.getOrDefault(0, new HashSet<>()).contains(1)) {
				release(RIGHT);
				press(FIRE);
				firing = true;
			}
			if (debris < 0 && count("enemies", e -> e[0] == 2) == 0) {
				debris = count("effects", e -> e[18] == 6 && e[17] == 2);
				blasts = count("effects", e -> e[18] == 3);
			}
			sleep(2);
		}
		release(FIRE);
		release(RIGHT);
		assertTrue("soldier " + states.get(0), states.get(0).containsAll(java.util.Arrays.asList(0, 1, 2, 3)));
		assertTrue("soldier patrol " + places.get(0), places.get(0).size() > 2);
		assertTrue("gunner " + states.get(1), states.get(1).containsAll(java.util.Arrays.asList(0, 1, 3)));
		// Key 10 is kind 1 in state 0, and key 20 below is kind 2 in state 0.
		assertTrue("gunner approach " + places.get(10), places.get(10).size() > 2);
		assertTrue("flyer " + states.get(2), states.get(2).contains(0) && !states.get(2).contains(3));
		assertTrue("debris " + debris, debris >= 4 && blasts > 0);
		assertTrue("flyer moves " + places.get(20), places.get(20).size() > 2);
		assertTrue(shots);
		assertTrue(bombs);
		assertTrue(get("score") >= score + 50 + 60 + 70);
	}

	@Test
	public void aSceneryEffectLoopsForTheWholeStage() {
		newGame();
		Set<Integer> frames = new HashSet<>();
		for (int k = 0; k < 20; k++) {
			// Each of the 20 samples must find exactly one effect with 1 at index 17. The | true
			// keeps that effect counted whatever frames.add returns, and two index-11 values in
			// all show it cycling.
			assertEquals(1, count("effects", e -> e[17] == 1 && frames.add(e[11]) | true));
			sleep(50);
		}
		assertEquals(2, frames.size());
	}
}
