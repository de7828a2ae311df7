/*
 * Checks the main menu from its first item, where toMenu leaves each test. The cursor runs 0 to 4
 * without wrapping, and Fire and the left soft key both pick. The help and credits screens scroll
 * one line per short press down to a last page, and the high-score screen shows eight ints written
 * straight into the "highlist" store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends Emulator {

	@Before
	public void atTheTopOfTheMainMenu() {
		toMenu();
	}

	@Test
	public void upAndDownStepWithoutWrappingAndFireOrLeftSoftKeyPicks() {
		tap(UP);
		assertEquals(0, get("menuCursor"));
		for (int item = 1; item <= 4; item++) {
			tap(DOWN);
			assertEquals(item, get("menuCursor"));
		}
		tap(DOWN);
		assertEquals(4, get("menuCursor"));
		tap(UP);
		tap(UP);
		tap(UP);
		// Three UPs from item 4 land on item 1, the high scores.
		tap(SOFT_LEFT);
		waitFor("the high scores", 2, () -> get("state") == 3);
		tap(SOFT_RIGHT);
		waitFor("the main menu", 2, () -> get("state") == 1);
		assertEquals(0, get("menuCursor"));
		tap(DOWN);
		tap(DOWN);
		tap(FIRE);
		waitFor("the help", 2, () -> get("subState") == 1);
		holdUntil("the main menu", 2, () -> get("subState") == 0 && get("state") == 1, SOFT_RIGHT);
	}

	/** Picks a text screen, scrolls it down and up, holds down to its last page, then goes back. */
	private static void scrollsToTheLastPageAndGoesBack(int item, int subState, String scroll, int lines) {
		for (int k = 0; k < item; k++) {
			tap(DOWN);
		}
		tap(FIRE);
		waitFor("the text", 2, () -> get("subState") == subState);
		assertEquals(0, get(scroll));
		// A short press moves one line: the screen runs at the game's tick rate.
		press(DOWN);
		sleep(50);
		release(DOWN);
		sleep(250);
		assertEquals(1, get(scroll));
		holdUntil("a scroll up", 2, () -> get(scroll) == 0, UP);
		// The last reachable scroll is lines - 7, a page of seven lines: help's 35 lines stop at
		// 28, the credits' 29 at 22.
		holdUntil("held down to scroll to the last page", 10, () -> get(scroll) == lines - 7, DOWN);
		// A further press on the last page must not move the scroll.
		press(DOWN);
		sleep(100);
		release(DOWN);
		assertEquals(lines - 7, get(scroll));
		holdUntil("the main menu", 2, () -> get("subState") == 0 && get("state") == 1, SOFT_RIGHT);
	}

	@Test
	public void helpScrollsSevenLinesAtATimeAndGoesBack() {
		scrollsToTheLastPageAndGoesBack(2, 1, "helpScroll", 35);
	}

	@Test
	public void creditsShowTheMidletVersionAndScroll() {
		scrollsToTheLastPageAndGoesBack(3, 3, "creditsScroll", 29);
		assertEquals("Version1.0.0", ((String[]) field("creditsTexts"))[1]);
	}

	@Test
	public void highScoresShowTheEightKeptScoresUntilTheRightSoftKey() throws Exception {
		int[] kept = { 9000, 7000, 5000, 3000, 1000, 500, 200, 100 };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int score : kept) {
			out.writeInt(score);
		}
		RecordStore store = RecordStore.openRecordStore("highlist", true);
		// Eight four-byte ints from DataOutputStream make the 32 bytes the game reads back as
		// highScores.
		store.addRecord(bytes.toByteArray(), 0, 32);
		store.closeRecordStore();
		tap(DOWN);
		tap(FIRE);
		waitFor("the high scores", 2, () -> get("state") == 3 && field("highScores") != null);
		assertArrayEquals(kept, (int[]) field("highScores"));
		waitFor("the high-score rules", 2, () -> pixel(64, 18) == 15589996 && pixel(64, 112) == 15589996);
		tap(FIRE);
		// Neither Fire nor the left soft key leaves this screen; the right soft key below does.
		tap(SOFT_LEFT);
		assertEquals(3, get("state"));
		tap(SOFT_RIGHT);
		waitFor("the main menu", 2, () -> get("state") == 1);
	}
}
