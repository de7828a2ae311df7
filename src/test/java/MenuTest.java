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
		for (int k = 0; k < 8 && get("menuCursor") > 0; k++) {
			tap(UP);
		}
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

	@Test
	public void helpScrollsSevenLinesAtATimeAndGoesBack() {
		tap(DOWN);
		tap(DOWN);
		tap(FIRE);
		waitFor("the help", 2, () -> get("subState") == 1);
		assertEquals(0, get("helpScroll"));
		holdUntil("a scroll down", 2, () -> get("helpScroll") > 0, DOWN);
		holdUntil("a scroll up", 2, () -> get("helpScroll") == 0, UP);
		holdUntil("held down to scroll to the last page", 5, () -> get("helpScroll") == 35 - 7, DOWN);
		press(DOWN);
		sleep(100);
		release(DOWN);
		assertEquals(35 - 7, get("helpScroll"));
		holdUntil("the main menu", 2, () -> get("subState") == 0 && get("state") == 1, SOFT_RIGHT);
	}

	@Test
	public void creditsShowTheMidletVersionAndScroll() {
		for (int k = 0; k < 3; k++) {
			tap(DOWN);
		}
		tap(FIRE);
		waitFor("the credits", 2, () -> get("subState") == 3);
		assertEquals("Version1.0.0", ((String[]) field("creditsTexts"))[1]);
		holdUntil("held down to scroll to the end", 5, () -> get("creditsScroll") == 29 - 7, DOWN);
		press(DOWN);
		sleep(100);
		release(DOWN);
		assertEquals(29 - 7, get("creditsScroll"));
		holdUntil("the main menu", 2, () -> get("subState") == 0 && get("state") == 1, SOFT_RIGHT);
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
		store.addRecord(bytes.toByteArray(), 0, 32);
		store.closeRecordStore();
		tap(DOWN);
		tap(FIRE);
		waitFor("the high scores", 2, () -> get("state") == 3 && field("highScores") != null);
		assertArrayEquals(kept, (int[]) field("highScores"));
		waitFor("the high-score rules", 2, () -> pixel(64, 18) == 15589996 && pixel(64, 112) == 15589996);
		tap(FIRE);
		tap(SOFT_LEFT);
		assertEquals(3, get("state"));
		tap(SOFT_RIGHT);
		waitFor("the main menu", 2, () -> get("state") == 1);
	}
}
