/*
 * Takes a new game through stage 0 with fire held into the airplane stage and checks it there. The
 * view scrolls by itself, and a wall pins the plane at playerX 81 while the view goes on. The left
 * edge costs a life, and arrows move the plane and set its aim. Fire works as a toggle whose
 * autoFire flag outlasts its own release.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AirplaneTest extends Emulator {

	@Test
	public void scrollsMovesShootsAimsIsHeldByWallsAndDiesOffTheLeftEdge() {
		newGame();
		playStage0(true);
		assertEquals(1, get("levelType"));
		int camera = get("cameraX");
		waitFor("the view to scroll by itself", 2, () -> get("cameraX") > camera + 4);
		waitFor("the wall to hold the plane", 10, () -> get("playerX") == 81);
		// Taken once the plane is held, so the next wait shows the view moving past a plane that
		// stays put.
		int held = get("cameraX");
		waitFor("the view to scroll on", 2, () -> get("cameraX") > held + 4);
		assertEquals(81, get("playerX"));
		waitFor("the left edge to kill the plane", 15, () -> get("lives") == 3);
		assertEquals(1, count("effects", e -> e[18] == 3));
		waitFor("a new plane", 5, () -> get("deathTimer") == 0);

		int y = get("playerY");
		holdUntil("a climb", 2, () -> get("playerY") < y - 5, UP);
		assertEquals(1, get("aimDirection"));
		holdUntil("a dive", 3, () -> get("playerY") > y + 5, DOWN);
		assertEquals(7, get("aimDirection"));
		int x = get("playerX") - get("cameraX");
		holdUntil("a move back", 2, () -> get("playerX") - get("cameraX") < x - 5, LEFT);
		holdUntil("a move ahead", 2, () -> get("playerX") - get("cameraX") > x + 5, RIGHT);

		assertFalse(flag("autoFire"));
		press(FIRE);
		tap(UP);
		assertTrue("shooting kept on through another press", flag("autoFire"));
		release(FIRE);
		waitFor("shots", 2, () -> count("bullets", b -> b[6] == 1 && b[9] == 4) > 0);
		tap(FIRE);
		assertFalse(flag("autoFire"));
		waitFor("the shots to stop", 3, () -> count("bullets", b -> b[6] == 1) == 0);
	}
}
