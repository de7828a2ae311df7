import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real MIDlet in MicroEmulator without a window, the way org.microemu.app.Headless
 * does (in-memory record stores, a 128x128 device), presses keys on its canvas as the host
 * delivers a player's keys, and reads what the game keeps and shows. Tests extend it for its
 * helpers. One emulator a JVM: the build gives each test class its own.
 */
public abstract class Emulator {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
			STAR = 42, GRENADE = 48;

	private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
	private static Common common;
	private static Thread app;
	private static volatile boolean startAppReturned;

	private static final EmulatorContext context = new EmulatorContext() {
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return screen;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			return false;
		}
	};

	/** Loads the MIDlet and runs its startApp on a thread of its own, as the host's main does. */
	public static synchronized void start() {
		if (common == null) {
			common = new Common(context);
			List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "128",
					"--appclassloader", "system", "--propertiesjad", System.getProperty("midlet.attributes"),
					"Metalslug"));
			common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
					J2SEDevice.class);
			app = runApp(() -> common.initMIDlet(true));
			waitFor("the MIDlet to show its canvas", 10, () -> canvas() != null);
		}
	}

	private static Thread runApp(Runnable startApp) {
		startAppReturned = false;
		Thread thread = new Thread(() -> {
			startApp.run();
			startAppReturned = true;
		}, "startApp");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public static MIDletAccess midlet() {
		return MIDletBridge.getMIDletAccess();
	}

	private static DisplayAccess display() {
		MIDletAccess access = midlet();
		return access == null ? null : access.getDisplayAccess();
	}

	public static GameCanvas canvas() {
		DisplayAccess display = display();
		return display != null && display.getCurrent() instanceof GameCanvas ? (GameCanvas) display.getCurrent() : null;
	}

	/** Calls startApp again, as the host does after a pause. */
	public static void resume() {
		app = runApp(() -> {
			try {
				midlet().startApp();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	public static boolean startAppReturned() {
		return startAppReturned && !app.isAlive();
	}

	public static void press(int key) {
		display().keyPressed(key);
	}

	public static void release(int key) {
		display().keyReleased(key);
	}

	/** A short tap: the game sees the press on its next tick, and the key is up by then. */
	public static void tap(int key) {
		press(key);
		release(key);
		sleep(250);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(String what, int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	/** Starts the emulator if needed, waits out the splash and steps up to the menu's first item. */
	public static void toMenu() {
		start();
		waitFor("the main menu", 10, () -> get("state") == 1);
		for (int k = 0; k < 8 && get("menuCursor") > 0; k++) {
			tap(UP);
		}
	}

	/** Opens the in-game menu and waits until it has dropped the press that opened it. */
	public static void openGameMenu() {
		tap(SOFT_LEFT);
		waitFor("the in-game menu", 5, () -> get("subState") == 2 && get("pressedKeys") == 0);
	}

	/** Leaves a game through the in-game menu if one is on, picks Start and waits for stage 0. */
	public static void newGame() {
		start();
		if (get("state") == 2) {
			openGameMenu();
			tap(DOWN);
			tap(DOWN);
			tap(FIRE);
		}
		toMenu();
		tap(FIRE);
		waitFor("stage 0", 10, () -> get("state") == 2 && !flag("loading") && get("levelType") == 0);
	}

	/** Holds the keys until the condition holds, then lets them go. */
	public static void holdUntil(String what, int seconds, BooleanSupplier condition, int... keys) {
		for (int key : keys) {
			press(key);
		}
		try {
			waitFor(what, seconds, condition);
		} finally {
			for (int key : keys) {
				release(key);
			}
		}
	}

	/**
	 * Walks right through stage 0, holding fire if asked, and jumps its pit; hops on after the pit
	 * if asked. Stops when the condition holds or stage 0 is left. Returns whether the stage was
	 * left by a clear: no enemy and no crate left, and the player short of the right edge.
	 */
	public static boolean walkStage0(boolean fire, boolean hop, BooleanSupplier until) {
		press(RIGHT);
		if (fire) {
			press(FIRE);
		}
		boolean jumping = false;
		boolean cleared = false;
		int lastX = 0;
		long end = System.currentTimeMillis() + 60000;
		while (get("levelType") == 0 && get("state") == 2 && !until.getAsBoolean()) {
			assertTrue("timed out in stage 0", System.currentTimeMillis() < end);
			// Read in this order, a stage load (which empties the lists) is never taken for a clear.
			cleared |= size("enemies") == 0 && size("crates") == 0 && !flag("loading") && get("levelType") == 0;
			int x = get("playerX");
			if (!flag("loading")) {
				lastX = x;
			}
			boolean jump = x >= 108 && x < 128 || hop && x > 160;
			if (jump != jumping) {
				if (jump) {
					press(STAR);
				} else {
					release(STAR);
				}
				jumping = jump;
			}
			sleep(1);
		}
		release(STAR);
		release(FIRE);
		release(RIGHT);
		waitFor("the stage to load", 5, () -> !flag("loading"));
		return cleared && lastX < 63 * 8 - 16;
	}

	/** Firing clears stage 0 on the way; without fire the player walks off its right edge. */
	public static boolean playStage0(boolean fire) {
		return walkStage0(fire, !fire, () -> false);
	}

	/** From stage 1 on: dives under the airplane stage's wall, then hops the tank to stage 3. */
	public static void playToStage(int stage) {
		holdUntil("a dive", 5, () -> get("playerY") > 96, DOWN);
		holdUntil("the tank stage", 40, () -> get("levelType") == 2 && !flag("loading"), RIGHT);
		if (stage == 3) {
			holdUntil("the last stage", 40, () -> get("levelType") == 0 && !flag("loading"), RIGHT, STAR);
		}
	}

	public static Object field(String name) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(canvas());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(String name, int value) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(canvas(), value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static int get(String name) {
		return ((Number) field(name)).intValue();
	}

	public static boolean flag(String name) {
		return (Boolean) field(name);
	}

	public static int size(String list) {
		return ((Vector<?>) field(list)).size();
	}

	/** How many records of one of the game's lists (of short[] or int[]) match. */
	public static int count(String list, java.util.function.Predicate<int[]> match) {
		int found = 0;
		for (Object record : ((Vector<?>) field(list)).toArray()) {
			int[] values;
			if (record instanceof short[]) {
				short[] shorts = (short[]) record;
				values = new int[shorts.length];
				for (int k = 0; k < shorts.length; k++) {
					values[k] = shorts[k];
				}
			} else {
				values = (int[]) record;
			}
			if (match.test(values)) {
				found++;
			}
		}
		return found;
	}

	/** Calls one of the game's own methods on the running canvas. */
	public static Object call(String name, Object... args) {
		for (Method method : GameCanvas.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					method.setAccessible(true);
					return method.invoke(canvas(), args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** The colour of one pixel on the device screen as last painted. */
	public static int pixel(int x, int y) {
		J2SEMutableImage shown = (J2SEMutableImage) screen.getDisplayImage();
		if (shown == null) {
			return -1; // nothing painted yet
		}
		return ((BufferedImage) shown.getImage()).getRGB(x, y) & 0xffffff;
	}

	/** The eight scores in record 1 of "highlist", or null when there is none. */
	public static int[] savedScores() throws Exception {
		RecordStore store = RecordStore.openRecordStore("highlist", true);
		try {
			if (store.getNumRecords() == 0) {
				return null;
			}
			java.io.DataInputStream in = new java.io.DataInputStream(
					new java.io.ByteArrayInputStream(store.getRecord(1)));
			int[] scores = new int[8];
			for (int k = 0; k < 8; k++) {
				scores[k] = in.readInt();
			}
			return scores;
		} finally {
			store.closeRecordStore();
		}
	}
}
