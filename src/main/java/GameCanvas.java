/*
 * Runs a side-scrolling shooter on a fixed 128 by 128 full-screen canvas. runLoop calls
 * updateState once per frameDelay ms, and the update methods call flushFrame, whose paint calls
 * render; both dispatch on state (splash, menu, game, high scores) and draw subState overlays on
 * top. loadStage reads packed resource files and fills Vectors of crates, prisoners, turrets and
 * enemies, each held as a plain array whose slots have fixed meanings. A game tick updates those
 * lists and the player by stage type (on foot, airplane or tank) and draws them in camera-relative
 * coordinates. Key callbacks set static flag words that the update methods read and clear, and
 * help, credits, the in-game menu and the stage clear each run their own loop inside the tick that
 * opened them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game data lives in this one canvas. Entities are plain short or int arrays kept in Vectors,
 * and the meaning of each index is fixed only by the method that creates the array, so readers and
 * writers must agree slot by slot.
 */
public class GameCanvas extends FullCanvas {
	/**
	 * Queried only for the MIDlet-Version property, in the constructor and in showCredits.
	 */
	private Metalslug midlet;
	private String versionName;
	/**
	 * Set at the start of every paint. All draw helpers write through these, so they may only run
	 * inside render.
	 */
	private static Graphics graphics;
	private static DirectGraphics directGraphics;

	/**
	 * Applied to the graphics context on every paint.
	 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Fixed at 128 by the constructor rather than read from the canvas. The draw methods place
	 * most things with fixed pixel numbers sized for this area, such as the in-game menu box at x
	 * 33 to 93.
	 */
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * World pixel shown at the screen's top-left corner. toScreenX and toScreenY subtract it, and
	 * updateCamera and autoScroll clamp it to the map.
	 */
	private static int cameraX;
	private static int cameraY;

	/**
	 * Marks state and levelType as unset, so the first changeState unloads nothing and the first
	 * loadCharacter does not return early.
	 */
	private final int noValue = -1;
	/**
	 * Map size in 8-pixel tiles. World width in pixels is mapCols * 8, which the camera clamps and
	 * the stage exit test use.
	 */
	private int mapCols;
	private int mapRows;
	/**
	 * Index of the stage to load next. checkStageAdvance acts only when it is above 0, while a
	 * stage clear loads it whatever its value.
	 */
	private int nextStage;
	/**
	 * When true, the stage clears once crates and enemies are both gone, and the camera leads the
	 * player in the facing direction. When false, the camera only pushes right.
	 */
	private boolean followCamera;
	/**
	 * After a stage clear, true saves the score and ends on the high score screen instead of
	 * loading nextStage.
	 */
	private boolean finished;

	/**
	 * Image slots indexed by the sprite numbers in level data. The array is sized from face.bin's
	 * count at the end of the splash and filled per stage by loadSprites, so it is null before the
	 * first menu.
	 */
	private Image[] sprites;
	private int ticksPerSecond = 0;
	/**
	 * Milliseconds between ticks; 100 gives ten ticks a second, and the tick-counted timers are
	 * paced by it. For example, timeLeft drops once per 10 ticks.
	 */
	private int frameDelay = 100;
	/**
	 * Ticks since start, wrapping from 9999 to 0. Its low bits gate alternate-tick firing and HUD
	 * blinking, and keyPressed resets it.
	 */
	private int tickCounter = 0;
	private boolean running = false;
	/**
	 * Set by requestExit or by the Exit menu item; runLoop stops on it.
	 */
	private boolean exitRequested = false;

	/**
	 * 0 splash, 1 main menu, 2 game, 3 high scores; updateState and render dispatch on it.
	 */
	private int state = noValue;
	/**
	 * Overlay or modal mode: 1 help, 2 in-game menu, 3 credits, 5 game over, 6 stage clear. render
	 * draws overlays for 1, 2, 3 and 5 only, and each modal restores the previous value when it
	 * ends.
	 */
	private int subState = 0;

	private Image titleImage;
	/**
	 * splashFrame counts ticks within a phase, and splashPhase picks which band of the title image
	 * shows.
	 */
	private int splashFrame = 0;
	private int splashPhase = 0;

	private Image menuImage;
	/**
	 * Index into menuItems, kept within 0 to 4 by updateMenu.
	 */
	private int menuCursor = 0;
	private String[] menuItems = { "Start", "Scores", "Help", "Credits", "Exit" };

	private int inGameMenuCursor = 0;
	private int creditsScroll = 0;
	/**
	 * Shown seven lines at a time, so creditsScroll stays within 0 to length - 7. showCredits
	 * overwrites entry 1 with the version text.
	 */
	private String[] creditsTexts = { "Metal Slug 2", "", "", "Example Corp", "Developed by", "Acme Mobile", "",
			"Translation", "By Z-Studio", "Z-Version", "", "Website", "www.acmemobile.example", "", "Contact",
			"service@acmemobile.example", "", "Mobile Version", "Developed by", "Acme Mobile", "", "Website",
			"www.orbitgames.example", "", "Contact", "service@orbitgames.example", "", "2005", "             " };
	private int helpScroll = 0;
	/**
	 * Shown seven lines at a time; with these 35 lines, helpScroll ranges from 0 to 28.
	 */
	private String[] helpTexts = { "Metal Slug 2", "Use arrows",
			"or num pad", "to control", "character.", "In some",
			"stages control", "the Slug Tank", "or Airplane.",
			"Items Bonus:", "", "Chicken:  170", "Medal:     280", "",
			"Hero Controls", "shot up:   2/up", "go left:      4/left",
			"go right:    6/right", "duck:       8/down",
			"shot:             5/9", "grenade:  0", "jump:           */#",
			"Airplane controls", "shot up:   2/up", "go left:      4/left",
			"go right:    6/right", "down:      8/down", "shot:      5",
			"Slug Tank controls", "shot up:   2/up", "go left:      4/left",
			"go right:    6/right", "shot down:   8/down", "shot:      5",
			"jump:           */#" };
	/**
	 * Eight scores, loaded only while state is 3 and dropped when leaving it.
	 */
	private int[] highScores;

	/**
	 * Set to 1 by updatePlayer when a death timer ends with no lives left. updateGame then saves
	 * the score and returns to the menu.
	 */
	private int gameOver;
	/**
	 * ui.bin image 5. drawHud crops the HUD from it and drawItems crops the pickup icons from it.
	 */
	private Image hudImage;
	/**
	 * One row per decoration: [0],[1] top-left in pixels, [2],[3] right and bottom used for
	 * culling, [4] DirectGraphics manipulation, [5] sprite slot.
	 */
	private short[][] spriteTable;
	private int backgroundSpriteCount;
	/**
	 * Tile 1 is solid: wall, ceiling and bullet tests look for it. Tile 2 only holds things up
	 * from above, counting in landing and step tests. Tile 0 is empty.
	 */
	private byte[] tileData;
	/**
	 * Background fill color as 0xRRGGBB, read from the stage header.
	 */
	private int bgColor;
	/**
	 * Two parallax layers, each with a draw y, a width and a sprite slot; an index of 0 or below
	 * turns that layer off.
	 */
	private int bg1Y, bg1Width, bg1Index, bg2Y, bg2Width, bg2Index;

	/**
	 * items hold short[4] {x, y, kind, amount}, prisoners short[10], crates int[9] and effects
	 * short[19]; the read and add methods below give each layout.
	 */
	private Vector items, prisoners, crates, effects;
	/**
	 * Rows of 8 values from the head of type.bin. Effect and bullet records copy a row when they
	 * are created.
	 */
	private short[][] typeTable;
	/**
	 * timeLeft is the HUD countdown, and timerTicks counts ticks toward its next decrement.
	 */
	private int timeLeft, timerTicks;

	private Image spriteSheet;
	/**
	 * [set][frame] gives rows. Row 0 is a 7-value header (1 half width, 2 height, 3 to 6 the gun
	 * offset and melee box), and each later row is one sprite piece.
	 */
	private short[][][][] animations;
	/**
	 * Stage type of the loaded character: 0 on foot, 1 airplane, 2 tank. -1 makes loadCharacter
	 * reload.
	 */
	private int levelType = noValue;
	/**
	 * velocityY is in tenths of a pixel per tick. Positions are world pixels, with playerY at the
	 * feet.
	 */
	private int playerX, playerY, health, power, lives, score, grenades,
			cooldown, facing, invulnerableTicks, animSet, animFrame,
			bodyWidth, bodyHeight, deathTimer, velocityY;
	private int cooldownMax = 5;
	/**
	 * A jump from -180, with +50 added per tick, rises 18, 13, 8 and 3 pixels, 42 in all, before
	 * it starts to fall.
	 */
	private final int jumpImpulse = -180;
	// Nibbles, low to high: aim/body, stance, attack, movement mode
	private int actionFlags;
	/**
	 * Indexed by levelType.
	 */
	private String[] levelFiles = new String[] { "/hero.bin", "/plan.bin", "/tank.bin" };
	/**
	 * Tank walk direction, -1, 0 or 1; it selects the walking animation.
	 */
	private int moveDirection;
	private Image aimImage;
	/**
	 * 0 to 7 in 45-degree steps counterclockwise from +x: 0 right, 2 up, 4 left, 6 down.
	 */
	private int aimDirection;
	private int shotFrame;
	/**
	 * Gun origin in world pixels, computed in drawPlayer from the frame header. fireBullet uses
	 * the value from the last paint.
	 */
	private int drawX, drawY;
	/**
	 * Toggled by each fire press in keyPressed. While it is true, the vehicles shoot on every odd
	 * tick.
	 */
	private boolean autoFire;

	private Vector bullets = new Vector();
	private Vector turrets;
	private Vector enemies;
	/**
	 * 20 bytes per enemy type: 0 sprite, 1 variant, 2 AI kind, 3 melee when 0, 4 hit points, 5
	 * melee damage, 6 score, 7 speed, 8 cooldown, 9 attack tick, 10 and 11 sight range, 12 and 13
	 * death effects, then 14 to 19 bullet x speed, y speed, damage, gravity, row and impact
	 * effect.
	 */
	private byte[][] enemyTypes;
	/**
	 * [type][state][frame] gives 7 bytes: 0 ticks per frame, 1 half width, 2 height, 3 to 6 the
	 * attack box.
	 */
	private byte[][][][] enemyHitboxes;
	/**
	 * [type][state][frame][piece] gives 7 values: 0 to 3 clip extents, 4 sheet y, 5 and 6 sheet x
	 * for each facing.
	 */
	private short[][][][][] enemyAnimations;

	/**
	 * True while loadStage runs, so paints during loading show the progress bar instead of a
	 * half-built stage.
	 */
	private boolean loading;
	private int loadDone, loadTotal;
	/**
	 * int[7] records {x, y, color, value, age, lifetime}.
	 */
	private Vector popups;
	private Image smallDigits, mediumDigits, largeDigits;

	/**
	 * keyState holds the flags of the keys now down. pressedKeys holds the flag of the latest
	 * press until a consumer clears it. Both are written by the key callbacks.
	 */
	private static volatile int keyState = 0;
	private static volatile int pressedKeys = 0;

	/**
	 * Shared data loads once here: the digit images, typeTable and enemy data stay for the
	 * canvas's life. changeState(0) then starts the splash.
	 */
	public GameCanvas(Metalslug midlet) {
		items = new Vector();
		prisoners = new Vector();
		turrets = new Vector();
		enemies = new Vector();
		crates = new Vector();
		popups = new Vector();
		effects = new Vector();
		this.midlet = midlet;
		versionName = midlet.getAppProperty("MIDlet-Version");
		// Screen size is fixed here, not taken from getWidth or getHeight.
		screenWidth = 128;
		screenHeight = 128;

		cameraX = 0;
		cameraY = 0;

		loadHudImages();
		loadTypeTable();
		loadEnemyData();
		changeState(0);
	}

	/**
	 * serviceRepaints blocks until the pending paint has run. render therefore sees the state as
	 * it is now, and the caller continues only after the frame is drawn.
	 */
	public final void flushFrame() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws a frame of a blocking loop (help, credits, stage clear), then waits frameDelay ms, so
	 * such a loop runs at the main loop's tick rate however fast the screen paints.
	 */
	private final void flushLoopFrame() {
		flushFrame();
		try {
			Thread.sleep(frameDelay);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	public final void endLoop() {
		running = false;
	}

	public final void requestExit() {
		exitRequested = true;
	}

	/**
	 * Polls the clock and runs one tick each time frameDelay ms have passed. Returns true when an
	 * exit was asked for, and false when endLoop stopped it.
	 */
	public final boolean runLoop() {
		// frames counts ticks within the current wall-clock second. When the second changes, the
		// count moves to ticksPerSecond.
		int frames = 0;
		long lastSecond = 0;
		long lastTick = 0;
		long lastSecondTick = 0;
		running = true;

		while (running && !exitRequested) {
			if (exitRequested)
				return true;

			long now = System.currentTimeMillis();
			// lastTick becomes now rather than lastTick + frameDelay, so a slow tick delays the
			// next one instead of being caught up.
			if (now >= lastTick + frameDelay) {
				lastTick = now;
				if (tickCounter < 9999) {
					tickCounter++;
				} else {
					tickCounter = 0;
				}
				updateState();

				// On the first tick lastSecond is 0, so ticksPerSecond is set to 0 and counting
				// starts. After that, ten ticks within one second leave 10 there.
				if (lastSecond < now / 1000) {
					lastSecond = now / 1000;
					ticksPerSecond = frames;
					frames = 1;
				} else {
					frames++;
				}
			}
		}
		return exitRequested;
	}

	/**
	 * The clip and font are reset here because the draw helpers leave their own clip rectangles
	 * behind.
	 */
	protected void paint(Graphics screenGraphics) {
		graphics = screenGraphics;
		directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setFont(font);
		render();
	}

	/**
	 * Old resources are released before gc and the new ones load after it, so the old images can
	 * be reclaimed first. Calling it with the current state unloads that state and loads it again.
	 */
	private void changeState(int newState) {
		switch (state) {
		case 0:
			unloadTitleImage();
			break;
		case 1:
			unloadMenuResources();
			break;
		case 2:
			unloadLevel();
			break;
		case 3:
			unloadHighScores();
		}
		state = newState;
		System.gc();
		switch (state) {
		case 0:
			loadTitleImage();
			break;
		case 1:
			loadMenuResources();
			break;
		case 2:
			loadLevel();
			break;
		case 3:
			loadHighScores();
		}
	}

	public final void updateState() {
		switch (state) {
		case 0:
			updateSplash();
			break;
		case 1:
			updateMenu();
			break;
		case 2:
			updateGame();
			break;
		case 3:
			updateHighScores();
		}
	}

	/**
	 * The state screen is drawn first and the subState overlay on top; subState 0 and 6 add
	 * nothing.
	 */
	public final void render() {
		switch (state) {
		case 0:
			drawSplash();
			break;
		case 1:
			drawMenu();
			break;
		case 2:
			renderGame();
			break;
		case 3:
			drawHighScores();
		}

		switch (subState) {
		case 1:
			drawHelp();
			break;
		case 2:
			drawInGameMenu();
			break;
		case 3:
			drawCredits();
			break;
		case 5:
			drawGameOver();
		}
	}

	private final void loadTitleImage() {
		titleImage = loadImage("/ui.bin", 0);
	}

	private final void unloadTitleImage() {
		titleImage = null;
	}

	/**
	 * splashFrame counts 0 to 10, so each phase lasts 11 ticks and the menu appears on the 33rd
	 * tick.
	 */
	private final void updateSplash() {
		if (splashFrame < 10) {
			splashFrame++;
		} else {
			splashFrame = 0;
			splashPhase++;
		}

		if (splashPhase > 2) {
			// face.bin starts with a 16-bit little-endian image count. Only the slot array is
			// sized here; loadSprites fills it per stage.
			InputStream resourceAsStream = getClass().getResourceAsStream("/face.bin");
			try {
				sprites = new Image[resourceAsStream.read() + (resourceAsStream.read() << 8)];
				resourceAsStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			changeState(1);
		}

		flushFrame();
	}

	/**
	 * Each phase clips a 112-wide box centered on screen and shifts the image up so a different
	 * band shows. At 128 by 128, phase 0 shows image rows 52 to 117 at y 31, phase 1 rows 0 to 51,
	 * and phase 2 rows 119 to 167.
	 */
	private final void drawSplash() {
		graphics.setColor(16777215);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		switch (splashPhase) {
		case 0:
			graphics.setClip(screenWidth - 112 >> 1, screenHeight - 66 >> 1, 112, 66);
			graphics.drawImage(titleImage, screenWidth - 112 >> 1, (screenHeight - 66 >> 1) - 52, 0);
			break;
		case 1:
			graphics.setClip(screenWidth - 112 >> 1, screenHeight - 52 >> 1, 112, 52);
			graphics.drawImage(titleImage, screenWidth - 112 >> 1, screenHeight - 52 >> 1, 0);
			break;
		case 2:
			graphics.setClip(screenWidth - 112 >> 1, screenHeight - 49 >> 1, 112, 49);
			graphics.drawImage(titleImage, screenWidth - 112 >> 1, (screenHeight - 49 >> 1) - 119, 0);
		}
	}

	private final void loadMenuResources() {
		menuCursor = 0;
		menuImage = loadImage("/ui.bin", 1);
	}

	private final void unloadMenuResources() {
		menuImage = null;
	}

	/**
	 * Help and Credits run their own loops and return here. Start and Scores switch state. Exit
	 * only sets the flag, and runLoop ends on its next pass.
	 */
	private final void selectMenuItem(int index) {
		switch (index) {
		case 0:
			changeState(2);
			break;
		case 1:
			changeState(3);
			break;
		case 2:
			showHelp();
			break;
		case 3:
			showCredits();
			break;
		case 4:
			exitRequested = true;
		}
	}

	/**
	 * Reads only pressedKeys, so a held key moves the cursor once per press. The cursor stops at 0
	 * and 4 without wrapping.
	 */
	private final void updateMenu() {
		final int keys = pressedKeys;
		pressedKeys = 0;

		if ((keys & 0x200000) != 0 || (keys & 0x4000) != 0) {
			selectMenuItem(menuCursor);
		} else if ((keys & 0x100000) != 0 || (keys & 0x40000) != 0) {
			if (menuCursor < 4) {
				menuCursor++;
			}
		} else if (((keys & 0x80000) != 0 || (keys & 0x20000) != 0) && menuCursor > 0) {
			menuCursor--;
		}

		flushFrame();
	}

	/**
	 * The top 52 image rows form the title. The bottom strip and the two 8 by 4 markers are cut
	 * from other parts of the same image by clip and offset.
	 */
	private final void drawMenu() {
		graphics.setColor(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		graphics.setClip(0, 5, screenWidth, 52);
		graphics.drawImage(menuImage, screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);

		graphics.setClip(20, 115, 89, 9);
		graphics.drawImage(menuImage, 0, 63, 0);
		// The selected item's name is drawn between the two markers at y 87.
		drawOutlinedText(menuItems[menuCursor], screenWidth >> 1, 87, Graphics.HCENTER | Graphics.TOP,
				16777215, 5000268);

		graphics.setClip(60, 80, 8, 4);
		directGraphics.drawImage(menuImage, 60, 80, 0, 180);
		graphics.setClip(60, 103, 8, 4);
		graphics.drawImage(menuImage, -60, 46, 0);
	}

	/**
	 * Runs until a choice is made, spinning on pressedKeys and redrawing only after a change.
	 * Entry 0 returns to play, 1 opens help, and 2 leaves for the main menu, which unloads the
	 * level; 0x8000 also returns to play.
	 */
	private final void runInGameMenu() {
		int returnState = subState;
		inGameMenuCursor = 0;
		subState = 2;
		flushFrame();
		// A press left over from opening the menu is dropped.
		pressedKeys = 0;

		while (true) {
			final int keys = pressedKeys;
			// Only a press that was read is cleared, so one arriving mid-pass is not lost.
			if (keys != 0)
				pressedKeys = 0;

			if ((keys & 0x80000) != 0) {
				if (inGameMenuCursor > 0) {
					inGameMenuCursor--;
				}
				flushFrame();
			} else if ((keys & 0x100000) != 0) {
				if (inGameMenuCursor < 2) {
					inGameMenuCursor++;
				}
				flushFrame();
			} else if ((keys & 0x8000) != 0) {
				subState = returnState;
				flushFrame();
				return;
			} else if ((keys & 0x204000) != 0) {
				switch (inGameMenuCursor) {
				case 0:
					subState = returnState;
					return;
				case 1:
					showHelp();
					break;
				case 2:
					// subState is cleared before changeState so no overlay stays on the main menu.
					subState = 0;
					changeState(1);
					return;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The highlight bar is 13 px tall at 36 + cursor * 13, lining up with the labels at y 37, 50
	 * and 63.
	 */
	private final void drawInGameMenu() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(6429952);
		graphics.fillRect(35, 34, 57, 43);
		graphics.setColor(0);
		graphics.drawRect(33, 32, 60, 46);
		graphics.drawRect(34, 33, 58, 44);
		graphics.setColor(16741637);
		graphics.drawLine(36, 32, 90, 32);
		graphics.drawLine(36, 78, 90, 78);
		graphics.drawLine(33, 35, 33, 75);
		graphics.drawLine(93, 35, 93, 75);
		graphics.fillRect(35, 36 + inGameMenuCursor * 13, 57, 13);
		graphics.setColor(16777215);
		graphics.drawString("Game Over", 40, 37, 0);
		graphics.drawString("Help", 40, 50, 0);
		graphics.drawString("Exit", 40, 63, 0);
		graphics.setColor(0);
		graphics.fillRect(0, screenHeight - 16, screenWidth, 16);
		graphics.setColor(16777215);
		graphics.drawString("Metal Slug", 8, screenHeight - 14, 0);
		graphics.drawString("Back", screenWidth - 8, screenHeight - 14, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Reads held keys as well as presses, so a held key scrolls one line per tick, paced by
	 * flushLoopFrame. With 29 lines the scroll runs from 0 to 22, and the loop ends on 0x8000.
	 */
	private final void showCredits() {
		int returnState = subState;
		// Entry 1 is replaced each time, so the version text follows the current MIDlet-Version
		// property.
		creditsTexts[1] = "Version" + midlet.getAppProperty("MIDlet-Version");
		creditsScroll = 0;
		subState = 3;
		int keys = 0;

		while ((keys & 0x8000) == 0) {
			keys = keyState | pressedKeys;
			pressedKeys = 0;

			if ((keys & 0x80000) != 0) {
				if (creditsScroll > 0) {
					creditsScroll--;
				}
			} else if ((keys & 0x100000) != 0) {
				if (creditsScroll < creditsTexts.length - 7) {
					creditsScroll++;
				}
			}

			flushLoopFrame();
		}

		subState = returnState;
	}

	/**
	 * Seven rows, 14 px apart from y 6, fill down to y 90, above the footer at 110.
	 */
	private final void drawCredits() {
		graphics.setColor(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);

		for (int k = 0; k < 7; k++) {
			graphics.drawString(creditsTexts[creditsScroll + k], screenWidth >> 1, 6 + k * 14,
					Graphics.HCENTER | Graphics.TOP);
		}

		graphics.drawString("Example2005", 5, 110, 0);
		graphics.drawString("Back", 101, 110, 0);
	}

	/**
	 * Same loop as showCredits. When opened from the in-game menu, returnState is 2, so that menu
	 * reappears on exit.
	 */
	private final void showHelp() {
		int returnState = subState;
		helpScroll = 0;
		subState = 1;
		int keys = 0;

		while ((keys & 0x8000) == 0) {
			keys = keyState | pressedKeys;
			pressedKeys = 0;

			if ((keys & 0x80000) != 0) {
				if (helpScroll > 0) {
					helpScroll--;
				}
			} else if ((keys & 0x100000) != 0) {
				if (helpScroll < helpTexts.length - 7) {
					helpScroll++;
				}
			}

			flushLoopFrame();
		}

		subState = returnState;
	}

	private final void drawHelp() {
		graphics.setColor(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);

		for (int k = 0; k < 7; k++) {
			graphics.drawString(helpTexts[helpScroll + k], 5, 6 + k * 14, 0);
		}

		graphics.drawString("Example2005", 5, 110, 0);
		graphics.drawString("Back", 101, 110, 0);
	}

	/**
	 * Shows the game over screen and spins until any new press. pressedKeys is cleared before, so
	 * an earlier press does not count, and after, so the dismissing press does not reach the menu.
	 */
	private final void waitForKey() {
		int returnState = subState;
		subState = 5;
		flushFrame();
		pressedKeys = 0;

		while (pressedKeys == 0) {
		}

		pressedKeys = 0;
		subState = returnState;
	}

	private final void drawGameOver() {
		graphics.setColor(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		graphics.drawString("Game Over", screenWidth >> 1, 58, Graphics.HCENTER | Graphics.TOP);
	}

	private final void loadHighScores() {
		highScores = readHighScores();
	}

	private final void unloadHighScores() {
		highScores = null;
	}

	/**
	 * pressedKeys is cleared only when 0x8000 leaves the screen; other presses stay until the next
	 * consumer reads them.
	 */
	private final void updateHighScores() {
		if ((pressedKeys & 0x8000) != 0) {
			changeState(1);
			pressedKeys = 0;
		}

		flushFrame();
	}

	/**
	 * Rank 0 to 7 and its score share a row, every 11 px from y 22, in medium digits; a 1 by 1 dot
	 * at x 47 separates them.
	 */
	private final void drawHighScores() {
		graphics.setColor(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(15589996);
		graphics.drawLine(0, 18, screenWidth, 18);
		graphics.drawLine(0, 112, screenWidth, 112);
		graphics.setColor(13007681);
		graphics.drawString("High Scores", screenWidth >> 1, 4, Graphics.HCENTER | Graphics.TOP);

		for (int k = 0; k < 8; k++) {
			drawNumber(k, 42, 22 + k * 11, 0, 1);
			drawNumber(highScores[k], 57, 22 + k * 11, 0, 1);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(12369345);
			graphics.drawRect(47, 34 + k * 11, 1, 1);
		}

		graphics.setColor(16777215);
		graphics.drawString("Back", screenWidth - 8, screenHeight - 14, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Record 1 holds eight big-endian ints written by saveHighScore. The store is created when
	 * missing. When it is empty, or reading fails, the untouched entries stay 0.
	 */
	private final int[] readHighScores() {
		int[] scores = new int[8];

		try {
			RecordStore store = RecordStore.openRecordStore("highlist", true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));

				for (int k = 0; k < 8; k++) {
					scores[k] = stream.readInt();
				}

				stream.close();
			}

			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return scores;
	}

	/**
	 * The new score goes before the first strictly smaller one, so ties rank below older equal
	 * scores. For example, {900, 500, 300, 0, ...} with 500 gives insertAt 2 and {900, 500, 500,
	 * 300, ...}, and the eighth entry falls off. A score no higher than all eight is not saved.
	 */
	private final void saveHighScore(int newScore) {
		int[] scores = readHighScores();
		int insertAt = -1;

		for (int k = 0; k < 8; k++) {
			if (newScore > scores[k]) {
				insertAt = k;
				break;
			}
		}

		if (insertAt == -1)
			return;

		for (int k = 6; k >= insertAt; k--) {
			scores[k + 1] = scores[k];
		}

		scores[insertAt] = newScore;

		try {
			RecordStore store = RecordStore.openRecordStore("highlist", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(byteStream);

			for (int k = 0; k < 8; k++) {
				stream.writeInt(scores[k]);
			}

			byte[] bs = byteStream.toByteArray();
			// An empty store gets record 1 through addRecord; later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(bs, 0, bs.length);
			} else {
				store.setRecord(1, bs, 0, bs.length);
			}

			store.closeRecordStore();
			stream.close();
			byteStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * levelType is reset before loadStage(0) so the character data reloads, and the spawn routine
	 * is chosen by the type that the stage set.
	 */
	private final void loadLevel() {
		hudImage = loadImage("/ui.bin", 5);
		gameOver = 0;
		levelType = noValue;
		loadStage(0);
		// Lives and score start here only; stage changes keep them.
		lives = 4;
		score = 0;
		cameraX = 0;
		cameraY = 0;

		switch (levelType) {
		case 0:
			spawnPlayer();
			break;
		case 1:
			spawnAirplane();
			break;
		case 2:
			spawnTank();
		}
	}

	/**
	 * Frees stage images and lists when leaving state 2; the shared type data and digit images
	 * remain.
	 */
	private final void unloadLevel() {
		hudImage = null;
		spriteSheet = null;
		unloadSprites();
		tileData = null;
		spriteTable = null;
		popups.removeAllElements();
		crates.removeAllElements();
		effects.removeAllElements();
		items.removeAllElements();
		enemies.removeAllElements();
		bullets.removeAllElements();
		prisoners.removeAllElements();
	}

	/**
	 * Held keys count here, so holding the 0x4000 key opens the in-game menu. Otherwise one of
	 * three paths runs: game over, stage clear and next stage, or a normal tick.
	 */
	private final void updateGame() {
		final int keys = keyState | pressedKeys;

		if ((keys & 0x4000) != 0) {
			runInGameMenu();
			return;
		}

		// gameOver 1 means out of lives: the score is saved, "Game Over" waits for a key, then
		// the menu returns.
		if (gameOver == 1) {
			saveHighScore(score);
			waitForKey();
			changeState(1);
		} else if (followCamera && crates.size() == 0 && enemies.size() == 0) {
			runStageClear();

			if (finished) {
				saveHighScore(score);
				changeState(3);
			} else {
				// Moving on keeps lives, score and grenades but resets health, timer and pose.
				// Grenades are saved because resetPlayer refills them to 10, and the spawn calls
				// run resetPlayer again.
				loadStage(nextStage);
				final int savedGrenades = grenades;
				resetPlayer();
				cameraX = 0;
				cameraY = 0;

				switch (levelType) {
				case 0:
					spawnPlayer();
					break;
				case 1:
					spawnAirplane();
					break;
				case 2:
					spawnTank();
				}
				grenades = savedGrenades;
			}
		} else {
			// Crates settle before enemies and the player test against them, and bullets move
			// after the player, so a shot fired this tick moves at once.
			checkStageAdvance();
			updateCrates();
			updateEnemyAI();
			updateTurrets();
			updatePlayer();
			updatePrisoners();
			updateItems();
			updateBullets();
			updatePopups();
			updateEffects();
		}

		flushFrame();
	}

	/**
	 * The order gives depth: foreground decorations cover every actor, and the HUD is painted
	 * last, over everything.
	 */
	private final void renderGame() {
		if (loading) {
			drawLoadingBar();
		} else {
			drawParallax();
			drawBackgroundSprites();
			drawCrates();
			drawEnemyBodies();
			drawTurrets();
			drawPlayer();
			drawPrisoners();
			drawItems();
			drawEffects();
			drawBullets();
			drawPopups();
			drawForegroundSprites();
			drawHud();
		}
	}

	/**
	 * Runs the clear sequence inside one tick. The player falls until checkLanding succeeds while
	 * the world keeps updating, then animation set 43 plays for 30 ticks with the player frozen.
	 */
	private void runStageClear() {
		final int savedSubState = subState;
		subState = 6;

		while (!checkLanding()) {
			// Gravity here adds 50 per step with no 200 cap. checkLanding returns false while
			// velocityY is negative, so a rising player keeps rising first.
			playerY += velocityY / 10;
			velocityY += 50;
			updateCrates();
			updateEnemyAI();
			updateTurrets();
			updatePlayer();
			updatePrisoners();
			updateItems();
			updateBullets();
			updatePopups();
			updateEffects();
			flushLoopFrame();
		}

		setAnimationSet(43);
		flushFrame();

		// 30 ticks at frameDelay 100 last about three seconds. updatePlayer is left out, so input
		// cannot move the player.
		for (int frames = 30; frames > 0; frames--) {
			stepAnimation();
			updateCrates();
			updateEnemyAI();
			updateTurrets();
			updatePrisoners();
			updateItems();
			updateBullets();
			updatePopups();
			updateEffects();
			flushLoopFrame();
		}

		subState = savedSubState;
	}

	/**
	 * Layer 1 moves at a quarter of the camera speed and layer 2 at half. The start x is the
	 * negated remainder, at most 0, so the tiles cover the left edge: cameraX 440 with width 100
	 * starts layer 1 at -10, then 90.
	 */
	private final void drawParallax() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(bgColor);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		if (bg1Index > 0) {
			for (int x = -(cameraX >> 2) % bg1Width; x < screenWidth; x += bg1Width) {
				graphics.drawImage(sprites[bg1Index], x, bg1Y, 0);
			}
		}

		if (bg2Index > 0) {
			for (int x = -(cameraX >> 1) % bg2Width; x < screenWidth; x += bg2Width) {
				graphics.drawImage(sprites[bg2Index], x, bg2Y, 0);
			}
		}
	}

	/**
	 * The first backgroundSpriteCount table entries are drawn behind the actors; the rest are drawn in
	 * front by drawForegroundSprites.
	 */
	private final void drawBackgroundSprites() {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		for (int k = 0; k < backgroundSpriteCount; k++) {
			short[] spr = spriteTable[k];
			// The stored right and bottom edges spare asking each image for its size every frame.
			if (isOnScreen(spr[0], spr[1], spr[2], spr[3])) {
				directGraphics.drawImage(sprites[spr[5]], spr[0] - cameraX, spr[1] - cameraY, 0, spr[4]);
			}
		}
	}

	private final void drawForegroundSprites() {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		for (int k = backgroundSpriteCount; k < spriteTable.length; k++) {
			short[] spr = spriteTable[k];
			if (isOnScreen(spr[0], spr[1], spr[2], spr[3])) {
				directGraphics.drawImage(sprites[spr[5]], spr[0] - cameraX, spr[1] - cameraY, 0, spr[4]);
			}
		}
	}

	/**
	 * Both counts are 16-bit little-endian. Positions are bytes times 8, so decorations sit on the
	 * tile grid, up to x or y 2040. The stage's sprites must already be loaded so their sizes can
	 * be read.
	 */
	private final void readSpriteTable(InputStream stream) throws IOException {
		backgroundSpriteCount = stream.read() + (stream.read() << 8);
		int count = stream.read() + (stream.read() << 8);
		spriteTable = new short[count][6];

		for (int n = 0; n < count; n++) {
			spriteTable[n][0] = (short) (stream.read() * 8);
			spriteTable[n][1] = (short) (stream.read() * 8);
			spriteTable[n][4] = (short) getManipulation(stream.read());
			spriteTable[n][5] = (short) stream.read();
			// A 90 or 270 degree turn swaps the drawn width and height, so the culling box swaps
			// them too.
			if (spriteTable[n][4] != 90 && spriteTable[n][4] != 270) {
				spriteTable[n][2] = (short) (spriteTable[n][0] + sprites[spriteTable[n][5]].getWidth());
				spriteTable[n][3] = (short) (spriteTable[n][1] + sprites[spriteTable[n][5]].getHeight());
			} else {
				spriteTable[n][2] = (short) (spriteTable[n][0] + sprites[spriteTable[n][5]].getHeight());
				spriteTable[n][3] = (short) (spriteTable[n][1] + sprites[spriteTable[n][5]].getWidth());
			}
		}
	}

	// Tiles are packed two per byte, 4 bits each; -1 outside the map
	private final int getTile(int x, int y) {
		if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) {
			final int idx = x + y * mapCols;
			// Even indices use the low nibble and odd ones the high nibble: tile (5, 0) on a
			// 10-column map is index 5, the high half of byte 2.
			return (idx & 1) == 1 ? tileData[idx >> 1] >> 4 : tileData[idx >> 1] & 15;
		}
		return -1;
	}

	/**
	 * The array holds mapRows * mapCols / 2 bytes, filled by one read call.
	 */
	private final void readTileData(InputStream stream) throws IOException {
		tileData = new byte[mapRows * mapCols >> 1];
		stream.read(tileData);
	}

	/**
	 * The color is 24-bit big-endian, the layer indices are signed bytes, and the y positions are
	 * 16-bit little-endian. Widths come from the images, so sprites must load first.
	 */
	private final void readLevelHeader(InputStream stream) throws IOException {
		bgColor = (stream.read() << 16) + (stream.read() << 8) + stream.read();
		bg1Index = (byte) stream.read();
		bg2Index = (byte) stream.read();
		bg1Y = stream.read() + (stream.read() << 8);
		bg2Y = stream.read() + (stream.read() << 8);

		if (bg1Index > 0) {
			bg1Width = sprites[bg1Index].getWidth();
		}
		if (bg2Index > 0) {
			bg2Width = sprites[bg2Index].getWidth();
		}
	}

	/**
	 * Kinds 0 and 1 add the amount to the score and kind 2 adds grenades when picked up. The item
	 * starts where its source was and then falls.
	 */
	private final void addItem(int x, int y, int kind, int amount) {
		final short[] rec = new short[4];
		rec[0] = (short) x;
		rec[1] = (short) y;
		rec[2] = (short) kind;
		rec[3] = (short) amount;
		items.addElement(rec);
	}

	private final void updateItems() {
		// Walks backward so removeElementAt(i) does not skip the next record.
		for (int i = items.size() - 1; i >= 0; i--) {
			boolean hit = false;
			final short[] p = (short[]) items.elementAt(i);
			int tile = getTile(p[0] >> 3, p[1] >> 3);

			// Items fall 4 px per tick until inside a floor tile or touching a crate. In a
			// tile, y snaps to the tile top and the 4 px is still added, so the item rests 4 px
			// into the tile.
			if (tile != 1 && tile != 2) {
				for (int k = crates.size() - 1; k >= 0; k--) {
					if (isInside((int[]) crates.elementAt(k), p[0], p[1])) {
						hit = true;
						break;
					}
				}
			} else {
				p[1] = (short) (p[1] >> 3 << 3);
			}

			if (!hit) {
				p[1] += 4;
			}

			// The pickup box is 10 px wide and 8 px tall, above the item's bottom point.
			if (checkPlayerHit(p[0] - 5, p[1] - 8, p[0] + 5, p[1])) {
				switch (p[2]) {
				case 0:
				case 1:
					addScore(p[3]);
					// The popup rises from 10 px above the player's feet, not from the item.
					addPopup(playerX, playerY - 10, p[3], 0);
					break;
				case 2:
					grenades += p[3];
				}
				items.removeElementAt(i);
			}
		}
	}

	/**
	 * All icons come from hudImage, and the clip origin minus the draw x picks the column. Kind 0
	 * shows columns 61 to 75, kind 1 columns 15 to 22, and kind 2 columns 47 to 61.
	 */
	private final void drawItems() {
		for (int i = items.size() - 1; i >= 0; i--) {
			final short[] p = (short[]) items.elementAt(i);
			switch (p[2]) {
			case 0:
				setClipRect(p[0] - 7, p[1] - 12, 15, 12);
				drawSprite(hudImage, p[0] - 68, p[1] - 12, 0);
				break;
			case 1:
				setClipRect(p[0] - 4, p[1] - 8, 8, 8);
				drawSprite(hudImage, p[0] - 19, p[1] - 8, 0);
				break;
			case 2:
				setClipRect(p[0] - 7, p[1] - 13, 15, 12);
				drawSprite(hudImage, p[0] - 54, p[1] - 13, 0);
			}
		}
	}

	/**
	 * Wakes a prisoner only from state 0, with frame 1 already counted, so it releases exactly one
	 * item before fading.
	 */
	private final void wakePrisoner(short[] rec) {
		if (rec[5] == 0) {
			rec[5] = 1;
			rec[7] = 1;
		}
	}

	/**
	 * Record: [0] sprite, [1],[2] x and y in pixels from tile units, [3] item kind, [4] amount,
	 * [5] state (0 waiting, 1 releasing, 2 fading), [6] facing, [7] animation frame, [8] fade
	 * ticks, [9] frame ticks.
	 */
	private final void readPrisoners(InputStream stream) throws IOException {
		for (int i = stream.read() - 1; i >= 0; i--) {
			final short[] rec = new short[10];
			rec[0] = (short) stream.read();
			rec[1] = (short) (stream.read() << 3);
			rec[2] = (short) (stream.read() << 3);
			rec[3] = (short) stream.read();
			rec[4] = (short) stream.read();
			rec[5] = 0;
			rec[6] = -1;
			rec[7] = 0;
			rec[8] = 0;
			rec[9] = 0;
			prisoners.addElement(rec);
		}
	}

	/**
	 * Waiting prisoners fall 4 px a tick until the tile 10 px below their center is floor, and
	 * they face the player. Releasing ones drop one item after four ticks and then fade. Fading
	 * ones are removed on the 22nd tick.
	 */
	private final void updatePrisoners() {
		for (int i = prisoners.size() - 1; i >= 0; i--) {
			short[] rec = (short[]) prisoners.elementAt(i);
			switch (rec[5]) {
			case 0:
				// y is the sprite's center, so 10 px below is its bottom edge.
				final int tile = getTile(rec[1] >> 3, rec[2] + 10 >> 3);
				if (tile != 1 && tile != 2) {
					rec[2] += 4;
				}
				rec[6] = rec[1] > playerX ? (short) -1 : (short) 1;
				break;
			case 1:
				if (rec[7] < 2) {
					// rec[9]++ > 2 is true on the fourth call. Frame 1 then moves to 2 and the
					// item is added, and frame 2 ends the release on the next tick.
					if (rec[9]++ > 2) {
						rec[7]++;
						rec[9] = 0;
						addItem(rec[1], rec[2], rec[3], rec[4]);
					}
				} else {
					rec[5]++;
				}
				break;
			case 2:
				// True on the 22nd call, once rec[8] had reached 21.
				if (rec[8]++ > 20) {
					prisoners.removeElementAt(i);
				}
			}
		}
	}

	private final void drawPrisoners() {
		for (int i = prisoners.size() - 1; i >= 0; i--) {
			final short[] rec = (short[]) prisoners.elementAt(i);
			// While fading, bit 1 of the fade count hides the prisoner two ticks out of four, so
			// it blinks.
			if (rec[5] != 2 || (rec[8] & 2) != 2) {
				setClipRect(rec[1] - 7, rec[2] - 10, 15, 20);
				switch (rec[6]) {
				case -1:
					// Frames are 15-px columns. Facing 1 draws mirrored, and the offset keeps the
					// chosen frame inside the clip.
					drawSprite(sprites[rec[0]], rec[1] - 7 - rec[7] * 15, rec[2] - 10, 0);
					break;
				case 1:
					drawSprite(sprites[rec[0]], rec[1] + 7 + rec[7] * 15 - 45, rec[2] - 10,
							DirectGraphics.FLIP_HORIZONTAL);
				}
			}
		}
	}

	/**
	 * All four edges count as inside.
	 */
	private final boolean isInside(int[] crate, int x, int y) {
		return x >= crate[1] && y >= crate[2] && x <= crate[1] + crate[3] && y <= crate[2] + crate[4];
	}

	/**
	 * Record: [0] sprite, [1],[2] top-left in pixels, [3],[4] size from the sprite, [5] break
	 * effect, [6] item kind, [7] item amount, [8] hit points. Effect and item kind are signed, so
	 * -1 means none, and the bytes arrive in a different order than the indices.
	 */
	private final void readCrates(InputStream stream) throws IOException {
		final int count = stream.read();
		for (int i = 0; i < count; i++) {
			final int[] crate = new int[9];
			crate[0] = stream.read();
			crate[1] = stream.read() << 3;
			crate[2] = stream.read() << 3;
			crate[8] = stream.read();
			crate[6] = (byte) stream.read();
			crate[7] = stream.read();
			crate[5] = (byte) stream.read();
			crate[3] = sprites[crate[0]].getWidth();
			crate[4] = sprites[crate[0]].getHeight();
			crates.addElement(crate);
		}
	}

	/**
	 * Crates fall 4 px per tick. Probes sit 4 px below the bottom, 3 px in from each side and
	 * at the middle. On another crate, the bottom is set 1 px into that crate's top. On a
	 * floor tile, y 100 with height 16 probes row 15 and becomes 120 - 16 = 104.
	 */
	private final void updateCrates() {
		boolean collide = false;
		for (int p = crates.size() - 1; p >= 0; p--) {
			collide = false;
			final int[] crate = (int[]) crates.elementAt(p);
			final int left = crate[1] + 3;
			final int right = crate[1] + crate[3] - 3;
			final int mid = left + right >> 1;
			final int bottom = crate[2] + crate[4] + 4;
			int t1 = getTile(left >> 3, bottom >> 3);
			int t2 = getTile(right >> 3, bottom >> 3);

			if (t1 != 1 && t2 != 1 && t1 != 2 && t2 != 2) {
				for (int q = crates.size() - 1; q >= 0; q--) {
					if (p != q) {
						final int[] other = (int[]) crates.elementAt(q);
						if (isInside(other, left, bottom) || isInside(other, right, bottom)
								|| isInside(other, mid, bottom)) {
							collide = true;
							// On the next tick the bottom probe lands 5 px inside the lower crate,
							// so the stack stays put.
							crate[2] = other[2] - crate[4] + 1;
							break;
						}
					}
				}
				if (!collide) {
					crate[2] += 4;
				}
			} else {
				// Snaps the bottom to the top of the floor tile row the probe reached.
				crate[2] = (bottom >> 3 << 3) - crate[4];
			}
		}
	}

	private final void damageCrate(int[] crate, int amount) {
		crate[8] -= amount;
		// (2x + w) >> 1 is the center; for example, x 80 and width 16 give 88.
		int cx = (crate[1] << 1) + crate[3] >> 1;
		int cy = (crate[2] << 1) + crate[4] >> 1;

		// Hit points may go below zero. The crate is destroyed once because it then leaves the
		// list.
		if (crate[8] > 0)
			return;

		if (crate[5] >= 0) {
			addEffect(crate[5], cx, cy, 0, 0, 0, 0, -1, 0);
		}
		if (crate[6] >= 0) {
			addItem(cx, cy, crate[6], crate[7]);
		}

		crates.removeElement(crate);
	}

	/**
	 * Crates draw without a clip of their own, so they rely on the full-screen clip left by
	 * drawBackgroundSprites.
	 */
	private final void drawCrates() {
		for (int i = crates.size() - 1; i >= 0; i--) {
			final int[] crate = (int[]) crates.elementAt(i);
			int x = crate[1];
			int y = crate[2];
			if (isOnScreen(x, y, x + crate[3], y + crate[4])) {
				drawSprite(sprites[crate[0]], crate[1], crate[2], 0);
			}
		}
	}

	/**
	 * type.bin starts with a 16-bit length covering this table: a count byte plus 8 bytes per row.
	 * loadEnemyData skips by that length, so 10 rows need 81. Read errors are printed.
	 */
	private void loadTypeTable() {
		InputStream resourceAsStream = getClass().getResourceAsStream("/type.bin");
		try {
			resourceAsStream.skip(2L);
			// A count byte, then 8 unsigned bytes per row; addEffect and addBullet show how each
			// column is used.
			typeTable = new short[resourceAsStream.read()][8];

			for (int i = 0; i < typeTable.length; i++) {
				for (int j = 0; j < 8; j++) {
					typeTable[i][j] = (short) resourceAsStream.read();
				}
			}

			resourceAsStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Stop mode 1 matches neither end case in updateEffects, so these animations loop until the
	 * stage is unloaded.
	 */
	private final void readLoopingEffects(InputStream stream) throws IOException {
		for (int i = stream.read() - 1; i >= 0; i--) {
			addEffect(stream.read(), stream.read() * 8, stream.read() * 8, 0, 0, 0, 0, -1, 1);
		}
	}

	/**
	 * Record: [0] dead flag, [1],[2] position, [3] to [6] box offsets from type columns 2 to 5,
	 * [7],[8] columns 6 and 7, [9] frame step (column 4), [10] frame count, [11] frame, [12],[13]
	 * velocity and [14],[15] acceleration in hundredths of a pixel, [16] direction, [17] stop
	 * mode, [18] sprite slot.
	 */
	private final void addEffect(int type, int x, int y, int vx, int vy, int accX, int accY, int dir, int stopMode) {
		final short[] rec = new short[19];
		rec[0] = 0;
		rec[1] = (short) x;
		rec[2] = (short) y;
		rec[18] = typeTable[type][0];
		rec[3] = typeTable[type][2];
		rec[4] = typeTable[type][3];
		rec[5] = (short) (typeTable[type][4] - typeTable[type][2]);
		rec[6] = (short) (typeTable[type][5] - typeTable[type][3]);
		rec[7] = typeTable[type][6];
		rec[8] = typeTable[type][7];
		rec[10] = typeTable[type][1];
		rec[9] = typeTable[type][4];
		rec[11] = 0;
		rec[12] = (short) vx;
		rec[13] = (short) vy;
		rec[14] = (short) accX;
		rec[15] = (short) accY;
		rec[16] = (short) dir;
		rec[17] = (short) stopMode;
		effects.addElement(rec);
	}

	/**
	 * A record marked dead is removed on the next pass. Stop mode 0 marks it when the last frame
	 * is reached, and mode 2 when its box leaves the screen.
	 */
	private final void updateEffects() {
		for (int i = effects.size() - 1; i >= 0; i--) {
			final short[] rec = (short[]) effects.elementAt(i);

			if (rec[0] == 1) {
				effects.removeElementAt(i);
			}

			int left = rec[1] - (rec[16] == -1 ? rec[3] : rec[5]);
			int top = rec[2] - rec[4];
			int right = rec[1] + (rec[16] == -1 ? rec[5] : rec[3]);
			int bottom = rec[2] + rec[6];

			switch (rec[17]) {
			case 0:
				if (rec[11] == rec[10] - 1) {
					rec[0] = 1;
				}
				break;
			case 2:
				if (!isOnScreen(left, top, right, bottom)) {
					rec[0] = 1;
				}
			}

			// Velocity is in hundredths of a pixel: debris with vx 400, vy -300 and accY 100 moves
			// 4 px sideways each tick and -3, -2, -1, 0, 1 px vertically on successive ticks.
			rec[1] += rec[12] / 100;
			rec[2] += rec[13] / 100;
			rec[12] += rec[14];
			rec[13] += rec[15];
			rec[11] = (short) (rec[11] < rec[10] - 1 ? rec[11] + 1 : 0);
		}
	}

	/**
	 * Direction -1 and 4 to 7 draw the strip as is, 1 mirrors it, and 2 and 3 rotate it by 270 and
	 * 90 degrees with the clip's width and height swapped. Frame k shows by shifting the strip k
	 * frame steps past the clip.
	 */
	private final void drawEffects() {
		for (int i = effects.size() - 1; i >= 0; i--) {
			final short[] rec = (short[]) effects.elementAt(i);
			final short len = rec[9];
			final short thick = rec[8];
			final short wid = rec[7];
			final short offX = rec[3];
			final short offY = rec[4];
			final short offX2 = rec[5];
			final short offY2 = rec[6];
			final short ex = rec[1];
			final short ey = rec[2];
			final short frame = rec[11];
			final Image image = sprites[rec[18]];

			switch (rec[16]) {
			case -1:
			case 4:
			case 5:
			case 6:
			case 7: {
				final int x = ex - offX;
				final int y = ey - offY;
				setClipRect(x, y, len, thick);
				drawSprite(image, x - frame * len, y, 0);
				break;
			}
			case 1: {
				final int x = ex - offX2;
				final int y = ey - offY;
				setClipRect(x, y, len, thick);
				drawSprite(image, x + frame * len + len - wid, y, DirectGraphics.FLIP_HORIZONTAL);
				break;
			}
			case 2: {
				final int x = ex - offY2;
				final int y = ey - offX;
				setClipRect(x, y, thick, len);
				drawSprite(image, x, y - frame * len, 270);
				break;
			}
			case 3: {
				final int x = ex - offY;
				final int y = ey - offX2;
				setClipRect(x, y, thick, len);
				drawSprite(image, x, y + frame * len + len - wid, 90);
			}
			}
		}
	}

	/**
	 * Refills health, power, grenades and the timer and clears motion and pose; lives, score,
	 * position and facing are left as they are.
	 */
	private final void resetPlayer() {
		timeLeft = 99;
		timerTicks = 0;
		power = 10;
		health = 6;
		grenades = 10;
		cooldown = 0;
		deathTimer = 0;
		velocityY = 0;
		actionFlags = 0;
		animSet = 0;
		animFrame = 0;
		invulnerableTicks = 0;
		bodyWidth = 0;
		bodyHeight = 0;
	}

	/**
	 * Character data is cached by type and reloads only when the stage type changes. aimImage,
	 * the aiming overlay for types 1 and 2, is dropped on a return to type 0.
	 */
	private final void loadCharacter(int newType) {
		if (levelType == newType)
			return;

		spriteSheet = null;
		animations = null;

		if (newType == 0) {
			aimImage = null;
		}

		System.gc();
		levelType = newType;

		try {
			InputStream resourceAsStream = getClass().getResourceAsStream(levelFiles[newType]);
			// The sheet size is 16-bit little-endian, followed by the image bytes.
			final byte[] bs = new byte[resourceAsStream.read() + (resourceAsStream.read() << 8)];
			resourceAsStream.read(bs);
			spriteSheet = Image.createImage(bs, 0, bs.length);
			animations = new short[resourceAsStream.read()][][][];

			for (int i = 0; i < animations.length; i++) {
				animations[i] = new short[resourceAsStream.read()][][];
				for (int j = 0; j < animations[i].length; j++) {
					short[] header = new short[7];
					for (int k = 0; k < 7; k++) {
						// Header values are signed bytes.
						header[k] = (short) (byte) resourceAsStream.read();
					}

					// The piece count plus 1 for the header row.
					int count = resourceAsStream.read() + 1;
					animations[i][j] = new short[count][7];
					animations[i][j][0] = header;
					for (int m = 1; m < count; m++) {
						animations[i][j][m][0] = (short) (byte) resourceAsStream.read();
						animations[i][j][m][1] = (short) (byte) resourceAsStream.read();
						animations[i][j][m][2] = (short) (byte) resourceAsStream.read();
						animations[i][j][m][3] = (short) (byte) resourceAsStream.read();
						// Piece fields 4, 6 and 5 are read in that order as unsigned 16-bit
						// little-endian values. drawPlayer uses 4 and 6 as the sheet x for each
						// facing and 5 as the sheet y.
						animations[i][j][m][4] = (short) (resourceAsStream.read() + (resourceAsStream.read() << 8));
						animations[i][j][m][6] = (short) (resourceAsStream.read() + (resourceAsStream.read() << 8));
						animations[i][j][m][5] = (short) (resourceAsStream.read() + (resourceAsStream.read() << 8));
					}
				}
			}

			resourceAsStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		switch (levelType) {
		case 0:
			facing = 1;
			break;
		case 1:
			if (aimImage == null) {
				aimImage = loadImage("/ui.bin", 6);
			}
			// An airplane stage starts the plane at (5, 60).
			playerY = 60;
			playerX = 5;
			facing = -1;
			break;
		case 2:
			if (aimImage == null) {
				aimImage = loadImage("/ui.bin", 6);
			}
			facing = -1;
		}

		animSet = 0;
		animFrame = 0;
	}

	/**
	 * Timers drop first, then the stage clock runs while the player is alive; input is ignored
	 * while dying. pressedKeys is cleared every tick, so each press is seen by one tick at most.
	 */
	private void updatePlayer() {
		if (invulnerableTicks > 0) {
			invulnerableTicks--;
		}
		if (deathTimer > 0) {
			deathTimer--;
		}
		if (cooldown > 0) {
			cooldown--;
		}

		if (deathTimer <= 0) {
			// Running out of time kills the player; the respawn's resetPlayer puts timeLeft back
			// to 99.
			if (timeLeft <= 0) {
				killPlayer();
			} else if (timerTicks++ > 8) {
				timeLeft--;
				timerTicks = 0;
			}
		}

		final int keys = deathTimer > 0 ? 0 : keyState | pressedKeys;
		pressedKeys = 0;

		// deathTimer runs from 30 down. On its last nonzero tick the player respawns by stage
		// type, or, with no lives left, gameOver ends the game.
		if (deathTimer == 1) {
			// killPlayer sets 30, so the respawn comes 29 ticks after death. Starting with 4
			// lives, the fourth death ends the game.
			if (lives > 0) {
				switch (levelType) {
				case 0:
					spawnPlayer();
					break;
				case 1:
					spawnAirplane();
					break;
				case 2:
					spawnTank();
				}
			} else {
				gameOver = 1;
			}
		} else {
			switch (levelType) {
			case 0:
				updateOnFoot(keys);
				break;
			case 1:
				updateAirplane(keys);
				break;
			case 2:
				updateTank(keys);
			}
		}
	}

	/**
	 * Draws each piece of the current frame as its own clipped blit from spriteSheet. On foot, the
	 * player is hidden on odd values of invulnerableTicks; vehicles vanish while dying. For
	 * vehicles it then records the gun origin and draws the aimed gun.
	 */
	private void drawPlayer() {
		switch (levelType) {
		case 0:
			if ((invulnerableTicks & 1) != 0)
				return;
			break;
		case 1:
		case 2:
			if (deathTimer > 0)
				return;
		}

		final int flip = facing == -1 ? 0 : DirectGraphics.FLIP_HORIZONTAL;
		final short[][] frames = animations[animSet][animFrame];
		for (int k = 1; k < frames.length; k++) {
			// Facing -1 uses the piece extents as stored, and facing 1 swaps left and right to
			// match the horizontal flip.
			int x0 = playerX - (facing == -1 ? frames[k][0] : frames[k][2]);
			int x1 = playerX + (facing == -1 ? frames[k][2] : frames[k][0]);
			int y0 = playerY - frames[k][1];
			int y1 = playerY + frames[k][3];
			int sx = playerX - (facing == -1 ? frames[k][4] : frames[k][6]);
			int sy = playerY - frames[k][5];
			setClipRect(x0, y0, x1 - x0, y1 - y0);
			drawSprite(spriteSheet, sx, sy, flip);
		}

		short[] frame = getFrame(animSet, animFrame);
		if (levelType == 0)
			return;

		// The gun offset is not mirrored by facing.
		drawX = playerX - frame[3];
		drawY = playerY - frame[4];
		drawAimedPlayer();
	}

	/**
	 * Row 0 of a frame is its header.
	 */
	private short[] getFrame(int set, int frame) {
		return animations[set][frame][0];
	}

	/**
	 * The header row followed by the piece rows.
	 */
	private short[][] getFrameSet(int set, int frame) {
		return animations[set][frame];
	}

	/**
	 * Dispatches by stage type. Before any stage loads, levelType is -1 and nothing can be hit.
	 */
	private boolean checkPlayerHit(int x0, int y0, int x1, int y1) {
		switch (levelType) {
		case 0:
			return isPlayerHit(x0, y0, x1, y1);
		case 1:
			return isAirplaneHit(x0, y0, x1, y1);
		case 2:
			return isTankHit(x0, y0, x1, y1);
		default:
			return false;
		}
	}

	/**
	 * Ignored while invulnerable, after health has reached 0, or for a non-positive amount. Each
	 * hit grants 10 ticks of invulnerability: health 6 hit for 1 becomes 5.
	 */
	private void damagePlayer(int amount) {
		if (invulnerableTicks > 0)
			return;
		if (health <= 0)
			return;
		if (amount <= 0)
			return;

		health -= amount;
		invulnerableTicks = 10;

		switch (levelType) {
		case 0:
			onHurt();
			break;
		case 1:
			onAirplaneHurt();
			break;
		case 2:
			onTankHurt();
		}

		if (health <= 0) {
			killPlayer();
		}
	}

	/**
	 * Every death costs a life, the last one included. updatePlayer decides between respawn and
	 * game over when deathTimer reaches 1.
	 */
	private void killPlayer() {
		lives--;
		invulnerableTicks = 0;
		deathTimer = 30;
		switch (levelType) {
		case 0:
			onPlayerDeath();
			break;
		case 1:
			onAirplaneDeath();
			break;
		case 2:
			onTankDeath();
		}
	}

	/**
	 * Setting the current set again keeps the frame, so the per-tick calls from
	 * applyStateTransitions do not restart animations.
	 */
	private final void setAnimationSet(int set) {
		if (animSet == set)
			return;
		animSet = set;
		setFrame(0);
	}

	/**
	 * Frame 0's header gives the new body size for the collision tests.
	 */
	private final void setFrame(int frame) {
		animFrame = frame;
		bodyWidth = getFrame(animSet, animFrame)[1];
		bodyHeight = getFrame(animSet, animFrame)[2];
	}

	/**
	 * A life is added when a gain crosses a 10000 boundary: 9950 plus 100 gives 10050, above
	 * 10000, so one life.
	 */
	private final void addScore(int points) {
		if (score % 10000 + points > 10000)
			lives++;
		score += points;
	}

	/**
	 * Each setter replaces one nibble of actionFlags and takes an already shifted value. Movement:
	 * 0 ground, 4096 duck, 8192 air.
	 */
	private final void setMoveMode(int mode) {
		actionFlags = actionFlags & ~0xF000 | mode;
	}

	/**
	 * Attack: 0 none, 256 shooting, 512 melee, 768 grenade, 1024 dead.
	 */
	private final void setAttackMode(int mode) {
		actionFlags = actionFlags & ~0xF00 | mode;
	}

	/**
	 * Stance: 0 still, 16 walking, 32 rising, 48 near the top, 64 falling.
	 */
	private final void setStance(int stance) {
		actionFlags = actionFlags & ~0xF0 | stance;
	}

	/**
	 * Aim: 0 forward, 1 up, 2 down.
	 */
	private final void setAim(int aim) {
		actionFlags = actionFlags & ~0xF | aim;
	}

	/**
	 * Melee and grenade attacks play once and stop on the last frame, so isAnimationEnd can end
	 * them; everything else loops.
	 */
	private final void stepAnimation() {
		if ((actionFlags & 0xF00) == 512 || (actionFlags & 0xF00) == 768) {
			if (animFrame < animations[animSet].length - 1) {
				animFrame++;
			}
		} else {
			animFrame = animFrame < animations[animSet].length - 1 ? animFrame + 1 : 0;
		}
	}

	private final boolean isAnimationEnd() {
		return animFrame == animations[animSet].length - 1;
	}

	/**
	 * Searches the visible columns, from 3 tiles in on each side, column by column for the first
	 * non-empty tile, and drops the player 100 px above it in air mode. For example, cameraX 0
	 * scans columns 3 to 12.
	 */
	private final void spawnPlayer() {
		resetPlayer();
		setMoveMode(8192);

		for (int i = (cameraX >> 3) + 3; i < (cameraX + screenWidth >> 3) - 3; i++) {
			for (int j = cameraY >> 3; j < cameraY + screenHeight >> 3; j++) {
				if (getTile(i, j) > 0) {
					playerX = i << 3;
					playerY = (j << 3) - 100;
					return;
				}
			}
		}

		facing = 1;
	}

	/**
	 * Attack mode 1024 makes every movement mode pick set 41, and the input handlers then hold its
	 * last frames.
	 */
	private final void onPlayerDeath() {
		setAttackMode(1024);
		setAnimationSet(41);
		deathTimer = 30;
	}

	private final void onHurt() {
	}

	/**
	 * A box from the current header's half width and height, with the feet as its bottom edge;
	 * touching edges count as a hit.
	 */
	private final boolean isPlayerHit(int x0, int y0, int x1, int y1) {
		short[] frame = getFrame(animSet, animFrame);
		return x0 <= playerX + frame[1] && x1 >= playerX - frame[1] && y0 <= playerY && y1 >= playerY - frame[2];
	}

	/**
	 * Falling below the map's last row kills. Otherwise the steps are: refresh the body size,
	 * handle input by movement mode, pick the animation from the flags, step it, refresh the size
	 * again, and run the attack for the new frame, so melee and grenade act on frame 1 of their
	 * own animation.
	 */
	private final void updateOnFoot(int keys) {
		if (deathTimer <= 0 && playerY > mapRows * 8) {
			killPlayer();
		} else {
			bodyWidth = getFrame(animSet, animFrame)[1];
			bodyHeight = getFrame(animSet, animFrame)[2];
			switch (actionFlags & 0xF000) {
			case 0:
				handleGroundInput(keys);
				break;
			case 4096:
				handleDuckInput(keys);
				break;
			case 8192:
				handleFallInput(keys);
			}

			applyStateTransitions();
			stepAnimation();
			bodyWidth = getFrame(animSet, animFrame)[1];
			bodyHeight = getFrame(animSet, animFrame)[2];
			switch (actionFlags & 0xF00) {
			case 256:
				firePlayerShot();
				break;
			case 512:
				meleeAttack();
				break;
			case 768:
				throwGrenade();
			}
		}
		// The camera follows even while the player is dead.
		updateCamera();
	}

	/**
	 * With no floor below, the mode switches to air. Down ducks, and jump sets air mode with
	 * jumpImpulse. A direction key first turns the player and walks only when the player already
	 * faces that way, so a short tap only turns.
	 */
	private final void handleGroundInput(int keys) {
		if (!checkLanding()) {
			setMoveMode(8192);
			return;
		}

		if ((keys & 0x100000) != 0) {
			setMoveMode(4096);
			setAim(0);
		} else if ((keys & 0x400000) != 0) {
			setMoveMode(8192);
			velocityY = jumpImpulse;
		} else if ((keys & 0x20000) != 0) {
			if (facing == 1) {
				facing = -1;
			} else {
				setStance(16);
				walkStep();
			}
		} else if ((keys & 0x40000) != 0) {
			if (facing == -1) {
				facing = 1;
			} else {
				setStance(16);
				walkStep();
			}
		} else {
			setStance(0);
		}

		// The up flag aims up. In the attack switch below it also counts as fire, so holding up
		// shoots upward.
		if ((keys & 0x80000) != 0) {
			setAim(1);
		} else {
			setAim(0);
		}

		switch (actionFlags & 0xF00) {
		case 0:
			// A grenade (0x800000) wins over fire. Fire becomes melee when an enemy or waiting
			// prisoner is within reach.
			if ((keys & 0x800000) != 0 && cooldown <= 0) {
				setAttackMode(768);
			} else if ((keys & 0x200000) != 0 || (keys & 0x80000) != 0) {
				if (isEnemyAhead()) {
					setAttackMode(512);
				} else {
					setAttackMode(256);
				}
			}
			break;
		// Shooting continues while fire or up is held, turns into melee when a target comes within
		// reach, and stops on release.
		case 256:
			if ((keys & 0x800000) != 0 && cooldown <= 0) {
				setAttackMode(768);
			} else if ((keys & 0x200000) == 0 && (keys & 0x80000) == 0) {
				setAttackMode(0);
			} else if (isEnemyAhead()) {
				setAttackMode(512);
			}
			break;
		case 512:
			// Melee and grenade end on their last frame, going back to shooting if fire is still
			// held.
			if (isAnimationEnd()) {
				if ((keys & 0x200000) == 0 && (keys & 0x80000) == 0) {
					setAttackMode(0);
				} else {
					setAttackMode(256);
				}
			}
			break;
		case 768:
			if (isAnimationEnd()) {
				if ((keys & 0x200000) == 0 && (keys & 0x80000) == 0) {
					setAttackMode(0);
				} else {
					setAttackMode(256);
				}
			}
			break;
		case 1024:
			if (isAnimationEnd()) {
				// Death sets the frame back to the second to last, so the dying pose flips between
				// its last two frames instead of restarting.
				animFrame = animations[41].length - 2;
			}
		}
	}

	/**
	 * Jump leaves ducking for the air; left, right and up stand back up without moving this tick.
	 */
	private final void handleDuckInput(int keys) {
		if (!checkLanding()) {
			setMoveMode(8192);
			return;
		}

		if ((keys & 0x400000) != 0) {
			velocityY = jumpImpulse;
			setMoveMode(8192);
		} else if ((keys & 0x20000) != 0) {
			setMoveMode(0);
		} else if ((keys & 0x40000) != 0) {
			setMoveMode(0);
		} else if ((keys & 0x80000) != 0) {
			setMoveMode(0);
		}

		switch (actionFlags & 0xF00) {
		case 0:
			if ((keys & 0x800000) != 0 && cooldown <= 0) {
				setAttackMode(768);
			} else if ((keys & 0x300000) != 0) {
				if (isEnemyAhead()) {
					setAttackMode(512);
				} else {
					setAttackMode(256);
				}
			}
			break;
		case 256:
			if ((keys & 0x800000) != 0 && cooldown <= 0) {
				setAttackMode(768);
			} else if ((keys & 0x300000) == 0) {
				setAttackMode(0);
			} else if (isEnemyAhead()) {
				setAttackMode(512);
			}
			break;
		case 512:
			if (isAnimationEnd()) {
				if ((keys & 0x300000) != 0) {
					setAttackMode(256);
				} else {
					setAttackMode(0);
				}
			}
			break;
		case 768:
			if (isAnimationEnd()) {
				if ((keys & 0x300000) != 0) {
					setAttackMode(256);
				} else {
					setAttackMode(0);
				}
			}
			break;
		case 1024:
			if (isAnimationEnd()) {
				animFrame = animations[41].length - 2;
			}
		}
	}

	/**
	 * Landing returns to ground mode, standing still. Otherwise gravity applies, the player can
	 * steer in the air, and the stance follows from velocityY.
	 */
	private final void handleFallInput(int keys) {
		if (checkLanding()) {
			setMoveMode(0);
			setStance(0);
			return;
		}

		if (checkHeadBump()) {
			velocityY = 0;
		}

		playerY += velocityY / 10;
		// Adds 50 a tick up to 200, so a fall reaches at most 20 px a tick.
		velocityY = velocityY < 200 ? velocityY + 50 : 200;

		if ((keys & 0x20000) != 0) {
			facing = -1;
			if (!hitsWall()) {
				playerX -= 6;
			}
		} else if ((keys & 0x40000) != 0) {
			facing = 1;
			if (!hitsWall()) {
				playerX += 6;
			}
		}

		// Within ±9 is the top of the arc, positive means falling, and negative means rising.
		if (Math.abs(velocityY) < 10) {
			setStance(48);
		} else if (velocityY > 0) {
			setStance(64);
		} else if (velocityY < 0) {
			setStance(32);
		}

		if ((keys & 0x80000) != 0) {
			setAim(1);
		} else if ((keys & 0x100000) != 0) {
			setAim(2);
		} else {
			setAim(0);
		}

		switch (actionFlags & 0xF00) {
		case 0:
			if ((keys & 0x800000) != 0 && cooldown <= 0) {
				setAttackMode(768);
			} else if ((keys & 0x380000) != 0) {
				if (isEnemyAhead()) {
					setAttackMode(512);
				} else {
					setAttackMode(256);
				}
			}
			break;
		case 256:
			if ((keys & 0x800000) != 0 && cooldown <= 0) {
				setAttackMode(768);
			} else if ((keys & 0x380000) == 0) {
				setAttackMode(0);
			} else if (isEnemyAhead()) {
				setAttackMode(512);
			}
			break;
		case 512:
			if (isAnimationEnd()) {
				if ((keys & 0x380000) != 0) {
					setAttackMode(256);
				} else {
					setAttackMode(0);
				}
			}
			break;
		case 768:
			if (isAnimationEnd()) {
				if ((keys & 0x380000) != 0) {
					setAttackMode(256);
				} else {
					setAttackMode(0);
				}
			}
			break;
		case 1024:
			if (isAnimationEnd()) {
				animFrame = animations[41].length - 2;
			}
		}
	}

	/**
	 * Maps the four nibbles to an animation set; combinations not listed keep the current set. For
	 * example, air 8192, falling 64, shooting 256 and aim down 2 give set 38. Ducking ignores the
	 * aim, and the ground branch reads only stances 0 and 16.
	 */
	private final void applyStateTransitions() {
		switch (actionFlags & 0xF000) {
		case 0:
			switch (actionFlags & 0xF0) {
			case 0:
				switch (actionFlags & 0xF00) {
				case 0:
					switch (actionFlags & 0xF) {
					case 0:
						setAnimationSet(0);
						break;
					case 1:
						setAnimationSet(6);
						break;
					}
					break;
				case 256:
					switch (actionFlags & 0xF) {
					case 0:
						setAnimationSet(4);
						break;
					case 1:
						setAnimationSet(5);
						break;
					}
					break;
				case 512:
					setAnimationSet(2);
					break;
				case 768:
					setAnimationSet(3);
					break;
				case 1024:
					setAnimationSet(41);
				}
				break;
			case 16:
				switch (actionFlags & 0xF00) {
				case 0:
					switch (actionFlags & 0xF) {
					case 0:
						setAnimationSet(1);
						break;
					case 1:
						setAnimationSet(11);
						break;
					}
					break;
				case 256:
					switch (actionFlags & 0xF) {
					case 0:
						setAnimationSet(9);
						break;
					case 1:
						setAnimationSet(10);
						break;
					}
					break;
				case 512:
					setAnimationSet(7);
					break;
				case 768:
					setAnimationSet(8);
					break;
				case 1024:
					setAnimationSet(41);
				}
			}
			break;
		case 4096:
			switch (actionFlags & 0xF00) {
			case 0:
				setAnimationSet(12);
				break;
			case 256:
				setAnimationSet(16);
				break;
			case 512:
				setAnimationSet(14);
				break;
			case 768:
				setAnimationSet(15);
				break;
			case 1024:
				setAnimationSet(41);
			}
			break;
		case 8192:
			switch (actionFlags & 0xF0) {
			case 32:
				switch (actionFlags & 0xF00) {
				case 0:
					switch (actionFlags & 0xF) {
					case 0:
						setAnimationSet(17);
						break;
					case 1:
						setAnimationSet(23);
						break;
					case 2:
						setAnimationSet(24);
						break;
					}
					break;
				case 256:
					switch (actionFlags & 0xF) {
					case 0:
						setAnimationSet(20);
						break;
					case 1:
						setAnimationSet(21);
						break;
					case 2:
						setAnimationSet(22);
						break;
					}
					break;
				case 512:
					setAnimationSet(18);
					break;
				case 768:
					setAnimationSet(19);
					break;
				case 1024:
					setAnimationSet(41);
				}
				break;
			case 48:
				switch (actionFlags & 0xF00) {
				case 0:
					switch (actionFlags & 0xF) {
					case 0:
						setAnimationSet(25);
						break;
					case 1:
						setAnimationSet(31);
						break;
					case 2:
						setAnimationSet(32);
						break;
					}
					break;
				case 256:
					switch (actionFlags & 0xF) {
					case 0:
						setAnimationSet(28);
						break;
					case 1:
						setAnimationSet(29);
						break;
					case 2:
						setAnimationSet(30);
						break;
					}
					break;
				case 512:
					setAnimationSet(26);
					break;
				case 768:
					setAnimationSet(27);
					break;
				case 1024:
					setAnimationSet(41);
				}
				break;
			case 64:
				switch (actionFlags & 0xF00) {
				case 0:
					switch (actionFlags & 0xF) {
					case 0:
						setAnimationSet(33);
						break;
					case 1:
						setAnimationSet(39);
						break;
					case 2:
						setAnimationSet(40);
					}
					break;
				case 256:
					switch (actionFlags & 0xF) {
					case 0:
						setAnimationSet(36);
						break;
					case 1:
						setAnimationSet(37);
						break;
					case 2:
						setAnimationSet(38);
						break;
					}
					break;
				case 512:
					setAnimationSet(34);
					break;
				case 768:
					setAnimationSet(35);
					break;
				case 1024:
					setAnimationSet(41);
				}
			}
		}
	}

	/**
	 * Shoots only on odd ticks, five shots a second at frameDelay 100. The muzzle position comes
	 * from the frame header, mirrored by facing, and speed 1000 is 10 px a tick.
	 */
	private final void firePlayerShot() {
		if ((tickCounter & 1) == 0)
			return;

		short[] frame = getFrame(animSet, animFrame);
		final int x = playerX + facing * frame[3];
		final int y = playerY - frame[4];

		switch (actionFlags & 0xF) {
		case 0:
			// Owner 1 marks a player shot: row 0, impact effect 1, no gravity, damage 1.
			addBullet(x, y, facing * 1000, 0, facing, 1, 0, 0, 1, 0, 1);
			break;
		case 1:
			// Up and down shots use directions 2 and 3 so drawBullets rotates their sprite.
			addBullet(x, y, 0, -1000, 2, 1, 0, 0, 1, 0, 1);
			break;
		case 2:
			addBullet(x, y, 0, 1000, 3, 1, 0, 0, 1, 0, 1);
		}
	}

	/**
	 * Throws on frame 1 of the grenade animation when grenades are stocked and the cooldown is
	 * over. vy -600 with gravity 100 rises 6, 5, 4, 3, 2 and 1 px, 21 in all, while moving 3 px
	 * forward a tick; it hits for 5.
	 */
	private final void throwGrenade() {
		if (animFrame != 1 || grenades <= 0 || cooldown > 0)
			return;

		addBullet(playerX + facing * 10, playerY - 5, facing * 300, -600, facing, 1, 0, 2, 3, 1, 5);
		cooldown = cooldownMax;
		grenades--;
	}

	/**
	 * Strikes on frame 1 against the frame's box. Enemies take power damage and give 100 score,
	 * waiting prisoners wake, and crates take power damage.
	 */
	private final void meleeAttack() {
		if (animFrame != 1)
			return;

		short[] frame = getFrame(animSet, animFrame);
		int left = playerX - (facing == -1 ? frame[3] : frame[5]);
		int right = playerX + (facing == -1 ? frame[5] : frame[3]);
		int top = playerY - frame[4];
		int bottom = playerY + frame[6];

		for (int i = enemies.size() - 1; i >= 0; i--) {
			int[] ent = (int[]) enemies.elementAt(i);
			// Dying enemies and variant 1 types are skipped.
			if (ent[7] <= 0 && getEnemyType(ent)[1] != 1) {
				byte[] hb = getEnemyHitboxes(ent);
				// The enemy box runs from its feet up by its height and out by its half width on
				// both sides.
				if (ent[2] - hb[1] < right && ent[2] + hb[1] > left && ent[3] - hb[2] < bottom && ent[3] > top) {
					damageEnemy(ent, power);
					addScore(100);
				}
			}
		}

		for (int i = prisoners.size() - 1; i >= 0; i--) {
			short[] prisoner = (short[]) prisoners.elementAt(i);
			if (prisoner[1] - 7 < right && prisoner[1] + 7 > left
					&& prisoner[2] - 10 < bottom && prisoner[2] + 10 > top) {
				wakePrisoner(prisoner);
			}
		}

		for (int i = crates.size() - 1; i >= 0; i--) {
			int[] crate = (int[]) crates.elementAt(i);
			if (crate[1] < right && crate[2] < bottom && crate[1] + crate[3] > left && crate[2] + crate[4] > top) {
				damageCrate(crate, power);
			}
		}
	}

	/**
	 * The reach box extends 17 px ahead, from 11 above to 3 below the feet. Prisoners count only
	 * while waiting.
	 */
	private final boolean isEnemyAhead() {
		int left = playerX - (facing == -1 ? 17 : 0);
		int right = playerX + (facing == -1 ? 0 : 17);
		int top = playerY - 11;
		int bottom = playerY + 3;
		boolean found = false;

		for (int i = enemies.size() - 1; i >= 0; i--) {
			int[] ent = (int[]) enemies.elementAt(i);
			byte[] type = getEnemyType(ent);
			// Uses the same enemy exclusions as meleeAttack.
			if (ent[7] <= 0 && type[1] != 1) {
				byte[] hb = getEnemyHitboxes(ent);
				if (ent[2] - hb[1] < right && ent[2] + hb[1] > left && ent[3] - hb[2] < bottom && ent[3] > top) {
					found = true;
					break;
				}
			}
		}

		for (int i = prisoners.size() - 1; i >= 0; i--) {
			short[] prisoner = (short[]) prisoners.elementAt(i);
			if (prisoner[1] - 7 < right && prisoner[1] + 7 > left
					&& prisoner[2] - 10 < bottom && prisoner[2] + 10 > top && prisoner[5] == 0) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Climbs one tile when the tile above foot level ahead is solid or floor and the one above
	 * that is empty. Descends one tile when the foot tile ahead is empty and the one below is
	 * floor. Then moves 6 px unless hitsWall blocks. For example, feet at y 96 with row 11 ahead
	 * solid and row 10 empty lift the player to 88.
	 */
	private final void walkStep() {
		int tx = playerX + facing * bodyWidth >> 3;
		int ty = playerY >> 3;

		if ((getTile(tx, ty - 1) == 1 || getTile(tx, ty - 1) == 2) && getTile(tx, ty - 2) == 0) {
			playerY -= 8;
		} else if (getTile(tx, ty) == 0 && (getTile(tx, ty + 1) == 1 || getTile(tx, ty + 1) == 2)) {
			playerY += 8;
		}

		if (!hitsWall()) {
			playerX += facing * 6;
		}
	}

	/**
	 * Scans pixel by pixel up to 6 px past the leading edge and snaps against the first wall tile
	 * or crate. facing must be 1 or -1, or x never reaches endX. Walking left past the camera
	 * edge also counts as a wall.
	 */
	private final boolean hitsWall() {
		int endX = playerX + facing * (bodyWidth + 6);
		int top = playerY - bodyHeight + 3;
		int feet = playerY - 3;

		// On a hit, playerX is set so the leading edge sits on the first blocked pixel.
		for (int x = playerX + facing * bodyWidth; x != endX; x += facing) {
			if (getTile(x >> 3, top >> 3) == 1 || getTile(x >> 3, feet >> 3) == 1) {
				playerX = x - facing * bodyWidth;
				return true;
			}

			boolean collide = false;
			for (int k = crates.size() - 1; k >= 0; k--) {
				int[] crate = (int[]) crates.elementAt(k);
				int crateLeft = crate[1];
				int crateRight = crate[1] + crate[3];
				int crateTop = crate[2];
				int crateBottom = crate[2] + crate[4];

				if (x > crateLeft && x < crateRight) {
					collide |= top > crateTop && top < crateBottom || feet > crateTop && feet < crateBottom;
					if (collide) {
						playerX = x - facing * bodyWidth;
						return true;
					}
				}
			}
		}

		// A step left is refused when 6 px more would put the body's left edge left of cameraX.
		if (facing == -1 && playerX - bodyWidth + facing * 6 < cameraX) {
			return true;
		}

		return false;
	}

	/**
	 * Only while falling or still. Every pixel the feet cross this tick is checked, so fast falls
	 * cannot pass a floor. The player lands on the tile top or on the crate line found.
	 */
	private final boolean checkLanding() {
		if (velocityY < 0)
			return false;

		boolean hitLeft = false;
		boolean hitRight = false;
		boolean hitMid = false;
		int startY = playerY;
		// For example, playerY 100 with velocityY 200 checks y 100 to 120, and a floor tile whose
		// top is at y 112 sets playerY to 112. Standing still checks y = playerY alone, which is
		// the floor tile's first row.
		int endY = playerY + velocityY / 10;
		// The probes sit 2 px inside each side of the body.
		int left = playerX - bodyWidth + 2;
		int right = playerX + bodyWidth - 2;

		for (int y = startY; y <= endY; y++) {
			int t1 = getTile(left >> 3, y >> 3);
			hitLeft |= t1 == 1 || t1 == 2;
			int t2 = getTile(right >> 3, y >> 3);
			hitRight |= t2 == 1 || t2 == 2;

			if (hitLeft || hitRight) {
				playerY = y >> 3 << 3;
				return true;
			}

			for (int k = crates.size() - 1; k >= 0; k--) {
				int[] crate = (int[]) crates.elementAt(k);
				int crateLeft = crate[1];
				int crateRight = crate[1] + crate[3];
				int crateTop = crate[2];
				int crateBottom = crate[2] + crate[4];

				// Only pixels strictly inside a crate count, so a falling player stops 1 px below
				// the crate's top.
				if (y > crateTop && y < crateBottom) {
					hitMid |= (left > crateLeft && left < crateRight) | (right > crateLeft && right < crateRight)
							| (playerX > crateLeft && playerX < crateRight);
					if (hitMid) {
						playerY = y;
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Scans the rows the head passes this tick. For example, playerY 100, height 20 and velocityY
	 * -180 check rows 10 down to 7; a solid row 8 puts the head at 72 and playerY at 92. Only tile
	 * 1 stops it, so floor tiles can be jumped through from below.
	 */
	private final boolean checkHeadBump() {
		if (velocityY >= 0)
			return false;

		int startRow = (playerY - bodyHeight) >> 3;
		int endRow = (playerY - bodyHeight + velocityY / 10) >> 3;
		int leftCol = (playerX - bodyWidth + 3) >> 3;
		int rightCol = (playerX + bodyWidth - 3) >> 3;

		for (int row = startRow; row >= endRow; row--) {
			for (int col = leftCol; col <= rightCol; col++) {
				if (getTile(col, row) == 1) {
					playerY = (row + 1 << 3) + bodyHeight;
					velocityY = 0;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Falling behind the left screen edge kills. The pose follows the key, except that hurt pose 5
	 * holds until invulnerability ends. Moves are kept inside screen margins: 10 px on the left
	 * and right, 20 at the top, 10 at the bottom.
	 */
	private final void updateAirplane(int keys) {
		if (deathTimer <= 0 && playerX < cameraX) {
			killPlayer();
		} else {
			if (animSet == 5) {
				if (invulnerableTicks <= 0) {
					setPlayerPose(0);
				}
			} else if ((keys & 0x20000) != 0) {
				setPlayerPose(2);
			} else if ((keys & 0x40000) != 0) {
				setPlayerPose(1);
			} else if ((keys & 0x80000) != 0) {
				setPlayerPose(4);
			} else if ((keys & 0x100000) != 0) {
				setPlayerPose(3);
			} else {
				setPlayerPose(0);
			}

			if ((keys & 0x20000) != 0) {
				if (cameraX < playerX - 10) {
					moveLeft();
				}
			} else if ((keys & 0x40000) != 0) {
				if (cameraX + screenWidth > playerX + 10) {
					moveRight();
				}
			} else if ((keys & 0x80000) != 0) {
				// Up and down each tilt the gun one step within 7, 0 and 1; from 0, down then up
				// then up goes 7, 0, 1.
				switch (aimDirection) {
				case 0:
					aimDirection = 1;
					break;
				case 7:
					aimDirection = 0;
				}
				if (cameraY + 20 < playerY) {
					moveUp();
				}
			} else if ((keys & 0x100000) != 0) {
				switch (aimDirection) {
				case 0:
					aimDirection = 7;
					break;
				case 1:
					aimDirection = 0;
				}
				if (cameraY + screenHeight > playerY + 10) {
					moveDown();
				}
			}

			// Firing comes before the scroll, so shots start from the gun origin of the last
			// paint.
			fireBullet();
			advanceFrame();
			autoScroll();
		}
	}

	/**
	 * Nothing hits the plane while it is dying.
	 */
	private final boolean isAirplaneHit(int x0, int y0, int x1, int y1) {
		if (deathTimer > 0)
			return false;
		short[] frame = getFrame(animSet, animFrame);
		return x0 <= playerX + frame[1] && x1 >= playerX - frame[1] && y0 <= playerY
				&& y1 >= playerY - frame[2];
	}

	/**
	 * Hurt pose 5 is held by updateAirplane until invulnerability ends.
	 */
	private final void onAirplaneHurt() {
		setPlayerPose(5);
	}

	/**
	 * Effect type 3 plays once at the plane, and firing stays off until it is toggled again.
	 */
	private void onAirplaneDeath() {
		addEffect(3, playerX, playerY, 0, 0, 0, 0, -1, 0);
		autoFire = false;
	}

	/**
	 * Respawns 20 px right of the screen's left edge, at y 60.
	 */
	private final void spawnAirplane() {
		resetPlayer();
		playerY = 60;
		playerX = cameraX + 20;
		facing = -1;
		autoFire = false;
	}

	/**
	 * Loops the current pose's frames.
	 */
	private final void advanceFrame() {
		animFrame = animFrame < animations[animSet].length - 1 ? animFrame + 1 : 0;
	}

	/**
	 * In vehicle stages animSet is the pose number; a new pose starts at frame 0.
	 */
	private final void setPlayerPose(int pose) {
		if (pose != animSet) {
			animSet = pose;
			animFrame = 0;
		}
	}

	/**
	 * Probes the column 15 px ahead over the body's 10 px height. A wall places the plane 23 px
	 * right of the tile's left edge, so next tick's probe lands in the column just right of the
	 * wall.
	 */
	private final void moveLeft() {
		int col = (playerX - 15) >> 3;
		int top = (playerY - 10) >> 3;
		int bottom = playerY >> 3;
		boolean blocked = false;

		for (int row = top; row <= bottom; row++) {
			if (getTile(col, row) == 1) {
				blocked = true;
				break;
			}
		}

		if (blocked) {
			playerX = (col << 3) + 23;
		} else {
			playerX -= 6;
		}
	}

	/**
	 * A wall places the plane 15 px left of the tile's left edge, which puts the probe on the
	 * tile's first column.
	 */
	private final void moveRight() {
		int top = (playerY - 10) >> 3;
		int bottom = playerY >> 3;
		int col = (playerX + 15) >> 3;
		boolean blocked = false;

		for (int row = top; row <= bottom; row++) {
			if (getTile(col, row) == 1) {
				blocked = true;
				break;
			}
		}

		if (blocked) {
			playerX = (col << 3) - 15;
		} else {
			playerX += 6;
		}
	}

	/**
	 * Probes 13 px to each side, 5 px above the anchor. A ceiling puts the anchor 13 px below the
	 * tile top, so the probe lands in the row beneath it.
	 */
	private final void moveUp() {
		int col1 = (playerX - 13) >> 3;
		int col2 = (playerX + 13) >> 3;
		int row = (playerY - 5) >> 3;
		boolean blocked = false;

		for (int col = col1; col <= col2; col++) {
			if (getTile(col, row) == 1) {
				blocked = true;
				break;
			}
		}

		if (blocked) {
			playerY = (row << 3) + 13;
		} else {
			playerY -= 6;
		}
	}

	/**
	 * Probes 11 px below the anchor. A floor puts the anchor 11 px above the tile top, so the
	 * probe lands on its first row.
	 */
	private final void moveDown() {
		int col1 = (playerX - 13) >> 3;
		int col2 = (playerX + 13) >> 3;
		int row = (playerY + 11) >> 3;
		boolean blocked = false;

		for (int col = col1; col <= col2; col++) {
			if (getTile(col, row) == 1) {
				blocked = true;
				break;
			}
		}

		if (blocked) {
			playerY = (row << 3) - 11;
		} else {
			playerY += 6;
		}
	}

	/**
	 * The plane and camera advance 2 px a tick together, 20 px a second, so the plane keeps its
	 * place on screen. A wall 17 px ahead pins the plane 15 px before the tile instead; the screen
	 * then passes it, and updateAirplane kills it once it is left of cameraX.
	 */
	private final void autoScroll() {
		if (deathTimer > 0)
			return;

		int top = (playerY - 10) >> 3;
		int bottom = playerY >> 3;
		int col = (playerX + 17) >> 3;
		boolean blocked = false;

		for (int row = top; row <= bottom; row++) {
			if (getTile(col, row) == 1) {
				blocked = true;
				break;
			}
		}

		if (blocked) {
			playerX = (col << 3) - 15;
		} else {
			playerX += 2;
		}

		cameraX += 2;

		// Both axes are clamped to the map, which also stops the scroll at the right end.
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX + screenWidth > mapCols * 8) {
			cameraX = mapCols * 8 - screenWidth;
		}

		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY + screenHeight > mapRows * 8) {
			cameraY = mapRows * 8 - screenHeight;
		}
	}

	/**
	 * Keeps only the 0xF0 nibble and puts flag in the low nibble, clearing the higher nibbles.
	 */
	private final void setBodyFlag(int flag) {
		actionFlags = actionFlags & 0xF0 | flag;
	}

	/**
	 * Keeps only the low nibble and sets hurt bit 16, or clears it with 0.
	 */
	private final void setHurtFlag(int flag) {
		actionFlags = actionFlags & 0xF | flag;
	}

	/**
	 * Type 2. Body 0 picks by walk direction, 1 picks one set, and 2 picks by vertical speed
	 * beyond ±10. The 16 flag set by onTankHurt after damage overrides these.
	 */
	private final void selectPlayerSprite() {
		switch (actionFlags & 0xF0) {
		case 0:
			switch (actionFlags & 0xF) {
			case 0:
				switch (moveDirection) {
				case -1:
					setAnimationSet(1);
					break;
				case 0:
					setAnimationSet(0);
					break;
				case 1:
					setAnimationSet(2);
				}
				break;
			case 1:
				setAnimationSet(6);
				break;
			case 2:
				if (velocityY > 10) {
					setAnimationSet(5);
				} else if (velocityY < -10) {
					setAnimationSet(3);
				} else {
					setAnimationSet(4);
				}
			}
			break;
		case 16:
			switch (actionFlags & 0xF) {
			case 0:
				setAnimationSet(7);
				break;
			case 1:
				setAnimationSet(7);
				break;
			case 2:
				setAnimationSet(8);
			}
		}
	}

	/**
	 * Nothing hits the tank while it is dying.
	 */
	private final boolean isTankHit(int x0, int y0, int x1, int y1) {
		if (deathTimer > 0)
			return false;
		short[] frame = getFrame(animSet, animFrame);
		return x0 <= playerX + frame[1] && x1 >= playerX - frame[1] && y0 <= playerY
				&& y1 >= playerY - frame[2];
	}

	/**
	 * Flag 16 selects hurt sets 7 and 8 in selectPlayerSprite until updateTank clears it.
	 */
	private final void onTankHurt() {
		setHurtFlag(16);
	}

	/**
	 * Effect type 3 plays once, 10 px above the tank's base, and firing stays off until it is
	 * toggled again.
	 */
	private void onTankDeath() {
		addEffect(3, playerX, playerY - 10, 0, 0, 0, 0, -1, 0);
		autoFire = false;
	}

	/**
	 * Same search as spawnPlayer but starting 4 tiles in. With actionFlags cleared the body mode
	 * is 0, and the first tick's landing test switches it to airborne.
	 */
	private final void spawnTank() {
		resetPlayer();

		for (int i = (cameraX >> 3) + 4; i < (cameraX + screenWidth >> 3) - 3; i++) {
			for (int j = cameraY >> 3; j < cameraY + screenHeight >> 3; j++) {
				if (getTile(i, j) > 0) {
					playerX = i << 3;
					playerY = (j << 3) - 100;
					return;
				}
			}
		}

		autoFire = false;
		facing = -1;
	}

	/**
	 * Falling out of the map kills. Body mode 0 stands, 1 crouches, 2 is airborne. Direction keys
	 * also turn the gun one step on each tick they are held, so they move and aim at once.
	 */
	private final void updateTank(int keys) {
		if (deathTimer <= 0 && playerY > mapRows * 8) {
			killPlayer();
		} else {
			switch (actionFlags & 0xF) {
			case 0:
				handleStandInput(keys);
				break;
			case 1:
				handleCrouchInput(keys);
				break;
			case 2:
				handleFlyInput(keys);
			}

			// The hurt overlay lasts as long as invulnerability.
			if (invulnerableTicks <= 0) {
				setHurtFlag(0);
			}

			selectPlayerSprite();

			if ((keys & 0x20000) != 0) {
				changeAimDirection(-1);
			} else if ((keys & 0x40000) != 0) {
				changeAimDirection(1);
			} else if ((keys & 0x80000) != 0) {
				changeAimDirection(2);
			} else if ((keys & 0x100000) != 0) {
				changeAimDirection(3);
			}

			fireBullet();
			// Frames loop in every pose.
			animFrame = animFrame < animations[animSet].length - 1 ? animFrame + 1 : 0;
		}
		updateCamera();
	}

	/**
	 * Losing the floor makes the tank airborne. Down crouches, jump launches, and left and right
	 * move 6 px.
	 */
	private final void handleStandInput(int keys) {
		if (!checkTankLanding()) {
			setBodyFlag(2);
		} else if ((keys & 0x100000) != 0) {
			setBodyFlag(1);
		} else if ((keys & 0x400000) != 0) {
			setBodyFlag(2);
			velocityY = jumpImpulse;
		} else if ((keys & 0x20000) != 0) {
			setBodyFlag(0);
			moveDirection = -1;
			moveHorizontal(-1);
		} else if ((keys & 0x40000) != 0) {
			setBodyFlag(0);
			moveDirection = 1;
			moveHorizontal(1);
		} else {
			setBodyFlag(0);
			moveDirection = 0;
		}
	}

	/**
	 * Up stands; left and right stand and move in the same tick.
	 */
	private final void handleCrouchInput(int keys) {
		if (!checkTankLanding()) {
			setBodyFlag(2);
		} else if ((keys & 0x400000) != 0) {
			setBodyFlag(2);
			velocityY = jumpImpulse;
		} else if ((keys & 0x80000) != 0) {
			setBodyFlag(0);
		} else if ((keys & 0x20000) != 0) {
			setBodyFlag(0);
			moveHorizontal(-1);
		} else if ((keys & 0x40000) != 0) {
			setBodyFlag(0);
			moveHorizontal(1);
		}
	}

	/**
	 * Landing zeroes velocityY. In the air gravity adds 50 a tick with no cap, so from a jump the
	 * tank moves 18, 13, 8 and 3 px up, then falls faster each tick.
	 */
	private final void handleFlyInput(int keys) {
		if (checkTankLanding()) {
			setBodyFlag(0);
			velocityY = 0;
		} else {
			playerY += velocityY / 10;
			velocityY += 50;

			if ((keys & 0x20000) != 0) {
				moveHorizontal(-1);
			} else if ((keys & 0x40000) != 0) {
				moveHorizontal(1);
			}
		}
	}

	/**
	 * Same pixel scan as checkLanding, but the half width comes from the current frame header.
	 */
	private final boolean checkTankLanding() {
		if (velocityY < 0)
			return false;

		final short[] frame = getFrame(animSet, animFrame);
		boolean hitLeft = false;
		boolean hitRight = false;
		boolean hitMid = false;
		final int startY = playerY;
		final int endY = playerY + velocityY / 10;
		final int left = playerX - frame[1] + 2;
		final int right = playerX + frame[1] - 2;

		for (int y = startY; y <= endY; y++) {
			int t1 = getTile(left >> 3, y >> 3);
			hitLeft |= t1 == 1 || t1 == 2;
			int t2 = getTile(right >> 3, y >> 3);
			hitRight |= t2 == 1 || t2 == 2;

			if (hitLeft || hitRight) {
				playerY = y >> 3 << 3;
				return true;
			}

			for (int k = crates.size() - 1; k >= 0; k--) {
				final int[] crate = (int[]) crates.elementAt(k);
				final int crateLeft = crate[1];
				final int crateRight = crate[1] + crate[3];
				final int crateTop = crate[2];
				final int crateBottom = crate[2] + crate[4];

				if (y > crateTop && y < crateBottom) {
					hitMid |= (left > crateLeft && left < crateRight) | (right > crateLeft && right < crateRight)
							| (playerX > crateLeft && playerX < crateRight);
					if (hitMid) {
						playerY = y;
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Scans up to 6 px past the leading edge, like hitsWall. On a tile or crate the edge is placed
	 * at the blocked pixel; otherwise the tank moves 6 px. Leftward moves that would pass cameraX
	 * are dropped.
	 */
	private final void moveHorizontal(int dir) {
		final short[] frame = getFrame(animSet, animFrame);
		final int reachX = playerX + dir * frame[1];
		final int farX = playerX + dir * (frame[1] + 6);
		final int top = playerY - frame[2] + 3;
		final int feet = playerY - 3;

		if (dir == -1 && playerX - frame[1] - 6 < cameraX)
			return;

		int startX = reachX;
		boolean hit = false;
		int x = startX;

		scan: while (x != farX) {
			hit |= getTile(x >> 3, top >> 3) == 1;
			hit |= getTile(x >> 3, feet >> 3) == 1;

			if (hit)
				break;

			for (int k = crates.size() - 1; k >= 0; k--) {
				int[] crate = (int[]) crates.elementAt(k);
				int crateLeft = crate[1];
				int crateTop = crate[2];
				int crateRight = crateLeft + crate[3];
				int crateBottom = crateTop + crate[4];

				if (x > crateLeft && x < crateRight) {
					hit |= (top > crateTop && top < crateBottom) | (feet > crateTop && feet < crateBottom);
					if (hit)
						break scan;
				}
			}

			x += dir;
		}

		if (hit) {
			playerX = x - dir * frame[1];
		} else {
			playerX += dir * 6;
		}
	}

	/**
	 * Turns the gun one 45-degree step toward the pressed direction: left toward 4, right toward
	 * 0, up toward 2, down toward 6. A gun already there stays; for example, holding down from 1
	 * goes 0, 7, 6.
	 */
	private void changeAimDirection(int dir) {
		switch (dir) {
		case -1:
			switch (aimDirection) {
			case 0:
			case 1:
			case 2:
			case 3:
				aimDirection++;
				break;
			case 5:
			case 6:
			case 7:
				aimDirection--;
			}
			break;
		case 1:
			switch (aimDirection) {
			case 1:
			case 2:
			case 3:
			case 4:
				aimDirection--;
				break;
			case 5:
			case 6:
				aimDirection++;
				break;
			case 7:
				aimDirection = 0;
			}
			break;
		case 2:
			switch (aimDirection) {
			case 0:
			case 1:
			case 6:
				aimDirection++;
				break;
			case 3:
			case 4:
			case 5:
				aimDirection--;
				break;
			case 7:
				aimDirection = 0;
			}
			break;
		case 3:
			switch (aimDirection) {
			case 0:
				aimDirection = 7;
				break;
			case 1:
			case 2:
			case 7:
				aimDirection--;
				break;
			case 3:
			case 4:
			case 5:
				aimDirection++;
			}
		}
	}

	// Fires on every other tick while fire is toggled on, in the current aim direction
	private void fireBullet() {
		if (autoFire) {
			shotFrame = tickCounter & 1;
			if (shotFrame == 1) {
				switch (aimDirection) {
				case 0:
					// Straight shots start 10 px from the gun origin and diagonal ones 7 px each
					// way; they move 20 px, or 12 px per axis, each tick. The frame cycles 0 to 3,
					// changing every two ticks, and every shot uses row 4, impact effect 5 and
					// damage 2.
					addBullet(drawX + 10, drawY, 2000, 0, 1, 1, tickCounter >> 1 & 3, 4, 5, 0, 2);
					break;
				case 1:
					addBullet(drawX + 7, drawY - 7, 1200, -1200, 6, 1, tickCounter >> 1 & 3, 4, 5, 0, 2);
					break;
				case 2:
					addBullet(drawX, drawY - 10, 0, -2000, 2, 1, tickCounter >> 1 & 3, 4, 5, 0, 2);
					break;
				case 3:
					addBullet(drawX - 7, drawY - 7, -1200, -1200, 6, 1, tickCounter >> 1 & 3, 4, 5, 0, 2);
					break;
				case 4:
					addBullet(drawX - 10, drawY, -2000, 0, 1, 1, tickCounter >> 1 & 3, 4, 5, 0, 2);
					break;
				case 5:
					addBullet(drawX - 7, drawY + 7, -1200, 1200, 7, 1, tickCounter >> 1 & 3, 4, 5, 0, 2);
					break;
				case 6:
					addBullet(drawX, drawY + 10, 0, 2000, 3, 1, tickCounter >> 1 & 3, 4, 5, 0, 2);
					break;
				case 7:
					addBullet(drawX + 7, drawY + 7, 1200, 1200, 5, 1, tickCounter >> 1 & 3, 4, 5, 0, 2);
				}
			}
		}
	}

	/**
	 * Draws the gun cell for the current aim at the gun origin, plus a muzzle flash at the shot
	 * point when a shot left this tick. Each aim picks its cell from aimImage by clip and offset,
	 * using turned copies of the strip for the other angles.
	 */
	private void drawAimedPlayer() {
		int x = drawX;
		int y = drawY;
		boolean shooting = autoFire & shotFrame == 1;

		switch (aimDirection) {
		case 0:
			setClipRect(x, y - 1, 11, 4);
			drawSprite(aimImage, x, y - 10, 0);
			if (shooting) {
				x += 10;
				setClipRect(x - 1, y - 5, 15, 11);
				drawSprite(aimImage, x - 23, y - 5, 0);
			}
			break;
		case 1:
			setClipRect(x - 1, y - 7, 9, 9);
			drawSprite(aimImage, x - 1, y - 7, 0);
			if (shooting) {
				x += 7;
				y -= 7;
				setClipRect(x - 2, y - 9, 11, 12);
				drawSprite(aimImage, x - 13, y - 9, 0);
			}
			break;
		case 2:
			setClipRect(x - 1, y - 10, 4, 11);
			drawSprite(aimImage, x - 10, y - 36, 90);
			if (shooting) {
				y -= 10;
				setClipRect(x - 5, y - 13, 11, 15);
				drawSprite(aimImage, x - 5, y - 13, 90);
			}
			break;
		case 3:
			setClipRect(x - 7, y - 7, 9, 9);
			drawSprite(aimImage, x - 7, y - 35, 90);
			if (shooting) {
				x -= 7;
				y -= 7;
				setClipRect(x - 9, y - 8, 12, 11);
				drawSprite(aimImage, x - 9, y - 23, 90);
			}
			break;
		case 4:
			setClipRect(x - 10, y - 2, 11, 4);
			drawSprite(aimImage, x - 36, y - 2, 180);
			if (shooting) {
				x -= 10;
				setClipRect(x - 13, y - 5, 15, 11);
				drawSprite(aimImage, x - 13, y - 7, 180);
			}
			break;
		case 5:
			setClipRect(x - 7, y - 1, 9, 9);
			drawSprite(aimImage, x - 35, y - 5, 180);
			if (shooting) {
				x -= 7;
				y += 7;
				setClipRect(x - 8, y - 2, 11, 12);
				drawSprite(aimImage, x - 23, y - 3, 180);
			}
			break;
		case 6:
			setClipRect(x - 2, y, 4, 11);
			drawSprite(aimImage, x - 2, y, 270);
			if (shooting) {
				y += 10;
				setClipRect(x - 5, y - 1, 11, 15);
				drawSprite(aimImage, x - 7, y - 24, 270);
			}
			break;
		case 7:
			setClipRect(x - 1, y - 1, 9, 9);
			drawSprite(aimImage, x - 5, y - 1, 270);
			if (shooting) {
				x += 7;
				y += 7;
				setClipRect(x - 2, y - 2, 12, 11);
				drawSprite(aimImage, x - 3, y - 13, 270);
			}
		}
	}

	/**
	 * Record: [0],[1] position, [2] draw direction, [3] frame, [4],[5] velocity in hundredths of a
	 * pixel, [6] owner (1 player, 0 hostile), [7] damage, [8] gravity flag, [9] to [16] the
	 * typeTable row, [17] impact effect, [19] gravity added to vy each tick.
	 */
	private final void addBullet(int x, int y, int vx, int vy, int dir, int owner, int frame, int row,
			int effect, int gravity, int damage) {
		final short[] rec = new short[20];
		rec[0] = (short) x;
		rec[1] = (short) y;
		rec[2] = (short) dir;
		rec[3] = (short) frame;
		rec[4] = (short) vx;
		rec[5] = (short) vy;
		rec[6] = (short) owner;
		rec[18] = 100;
		rec[19] = 100;
		rec[8] = (short) gravity;
		rec[7] = (short) damage;
		rec[17] = (short) effect;
		rec[9] = typeTable[row][0];
		rec[10] = typeTable[row][1];
		rec[11] = typeTable[row][2];
		rec[12] = typeTable[row][3];
		rec[13] = typeTable[row][4];
		rec[14] = typeTable[row][5];
		rec[15] = typeTable[row][6];
		rec[16] = typeTable[row][7];
		bullets.addElement(rec);
	}

	/**
	 * Uses the copied row: [9] sprite, [11],[12] anchor offsets, [13] frame length, [14]
	 * thickness, [15] alignment for mirrored frames. Directions 2 and 3 swap the clip's sides and
	 * rotate the strip.
	 */
	private final void drawBullets() {
		for (int i = bullets.size() - 1; i >= 0; i--) {
			final short[] rec = (short[]) bullets.elementAt(i);
			final short len = rec[13];
			final short thick = rec[14];
			final short wid = rec[15];
			final short offX = rec[11];
			final short offY = rec[12];
			final Image image = sprites[rec[9]];

			switch (rec[2]) {
			case -1:
			case 4:
			case 5:
			case 6:
			case 7: {
				final int x = rec[0] - offX;
				final int y = rec[1] - offY;
				setClipRect(x, y, len, thick);
				drawSprite(image, x - rec[3] * len, y, 0);
				break;
			}
			case 1: {
				final int x = rec[0] + offX - len;
				final int y = rec[1] - offY;
				setClipRect(x, y, len, thick);
				drawSprite(image, x + rec[3] * len + len - wid, y, DirectGraphics.FLIP_HORIZONTAL);
				break;
			}
			case 2: {
				final int x = rec[0] + offY - thick;
				final int y = rec[1] - offX;
				setClipRect(x, y, thick, len);
				drawSprite(image, x, y - rec[3] * len, 270);
				break;
			}
			case 3: {
				final int x = rec[0] - offY;
				final int y = rec[1] + offX - thick;
				setClipRect(x, y, thick, len);
				drawSprite(image, x, y + rec[3] * len + len - wid, 90);
			}
			}
		}
	}

	/**
	 * For each bullet: build its box from its direction, drop it if off screen, test targets, then
	 * trace its path against tiles. A hit leaves an impact effect and removes the bullet;
	 * otherwise it moves.
	 */
	private final void updateBullets() {
		for (int i = bullets.size() - 1; i >= 0; i--) {
			final short[] rec = (short[]) bullets.elementAt(i);
			int left;
			int top;
			int right;
			int bottom;

			switch (rec[2]) {
			case -1:
			case 4:
			case 5:
			case 6:
			case 7:
				left = rec[0] - rec[11];
				top = rec[1] - rec[12];
				right = left + rec[13];
				bottom = top + rec[14];
				break;
			case 1:
				left = rec[0] + rec[11] - rec[13];
				top = rec[1] - rec[12];
				right = left + rec[13];
				bottom = top + rec[14];
				break;
			case 2:
				left = rec[0] + rec[12] - rec[14];
				top = rec[1] - rec[11];
				right = left + rec[14];
				bottom = top + rec[13];
				break;
			case 3:
				left = rec[0] - rec[12];
				top = rec[1] + rec[11] - rec[14];
				right = left + rec[14];
				bottom = top + rec[13];
				break;
			default:
				left = 0;
				top = 0;
				right = 0;
				bottom = 0;
				break;
			}

			// Falling shots use a looser off-screen test than straight ones
			if (rec[8] == 1) {
				// Shots with gravity are dropped only when they leave the left, right or bottom
				// edge, so a grenade may arc above the screen and come back.
				if (right < cameraX || left > cameraX + screenWidth || top > cameraY + screenHeight) {
					bullets.removeElementAt(i);
					continue;
				}
			} else if (!isOnScreen(left, top, right, bottom)) {
				bullets.removeElementAt(i);
				continue;
			}

			boolean hit = false;
			// A player shot damages every overlapping enemy, waiting prisoner, crate and turret in
			// one tick, not just the first, and each enemy hit scores 10. Hostile shots test only
			// the player.
			if (rec[6] == 1) {
				for (int k = enemies.size() - 1; k >= 0; k--) {
					final int[] ent = (int[]) enemies.elementAt(k);
					if (ent[7] != 1) {
						final byte[] hb = getEnemyHitboxes(ent);
						final byte halfWidth = hb[1];
						final byte height = hb[2];
						final int x0 = ent[2] - halfWidth;
						final int y0 = ent[3] - height;
						final int x1 = ent[2] + halfWidth;
						final int y1 = ent[3];
						// Enemies that are off screen or already dying are not hit.
						if (isOnScreen(x0, y0, x1, y1) && x1 > left && y1 > top && x0 < right && y0 < bottom) {
							damageEnemy(ent, rec[7]);
							addScore(10);
							hit = true;
						}
					}
				}

				for (int k = prisoners.size() - 1; k >= 0; k--) {
					final short[] prisoner = (short[]) prisoners.elementAt(k);
					if (prisoner[5] == 0) {
						final int x0 = prisoner[1] - 7;
						final int y0 = prisoner[2] - 10;
						final int x1 = prisoner[1] + 7;
						final int y1 = prisoner[2] + 10;
						if (right > x0 && bottom > y0 && left < x1 && top < y1) {
							wakePrisoner(prisoner);
							hit = true;
						}
					}
				}

				for (int k = crates.size() - 1; k >= 0; k--) {
					final int[] crate = (int[]) crates.elementAt(k);
					final int x0 = crate[1];
					final int y0 = crate[2];
					final int x1 = x0 + crate[3];
					final int y1 = y0 + crate[4];
					if (right > x0 && bottom > y0 && left < x1 && top < y1) {
						damageCrate(crate, rec[7]);
						hit = true;
					}
				}

				for (int k = turrets.size() - 1; k >= 0; k--) {
					final int[] turret = (int[]) turrets.elementAt(k);
					if (hitsTurret(turret, left, top, right, bottom)) {
						damageTurret(turret, rec[7]);
						hit = true;
					}
				}
			} else {
				hit = checkPlayerHit(left, top, right, bottom);
				if (hit) {
					damagePlayer(rec[7]);
				}
			}

			// Walk the path of this tick's movement and stop at the first solid tile
			if (!hit) {
				final short sx = rec[0];
				final short sy = rec[1];
				final int dx = rec[4] / 100;
				final int dy = rec[5] / 100;
				final int stepX = rec[4] > 0 ? 1 : rec[4] < 0 ? -1 : 0;
				final int stepY = rec[5] > 0 ? 1 : rec[5] < 0 ? -1 : 0;

				// Diagonal paths step along the longer axis pixel by pixel and derive the other
				// axis by integer division. For example, dx 12 and dy -12 check offsets 0 to 11
				// with oy = -t; the end pixel itself is checked on the next tick as the new start.
				if (stepX != 0 && stepY != 0) {
					if (Math.abs(dy) > Math.abs(dx)) {
						for (int t = 0; t != dy; t += stepY) {
							final int ox = t * dx / dy;
							if (getTile(sx + ox >> 3, sy + t >> 3) == 1) {
								hit = true;
								rec[0] = (short) (sx + ox);
								rec[1] = (short) (sy + t);
								break;
							}
						}
					} else {
						for (int t = 0; t != dx; t += stepX) {
							final int oy = t * dy / dx;
							if (getTile(sx + t >> 3, sy + oy >> 3) == 1) {
								hit = true;
								rec[0] = (short) (sx + t);
								rec[1] = (short) (sy + oy);
								break;
							}
						}
					}
				} else if (stepX != 0) {
					for (int t = 0; t != dx; t += stepX) {
						if (getTile(sx + t >> 3, sy >> 3) == 1) {
							hit = true;
							rec[0] = (short) (sx + t);
							rec[1] = sy;
							break;
						}
					}
				} else if (stepY != 0) {
					for (int t = 0; t != dy; t += stepY) {
						if (getTile(sx >> 3, sy + t >> 3) == 1) {
							hit = true;
							rec[0] = sx;
							rec[1] = (short) (sy + t);
							break;
						}
					}
				}
			}

			if (hit) {
				// The effect is placed at the impact point with the shot's direction and plays
				// once.
				addEffect(rec[17], rec[0], rec[1], 0, 0, 0, 0, rec[2], 0);
				bullets.removeElementAt(i);
			} else {
				rec[0] += rec[4] / 100;
				rec[1] += rec[5] / 100;
				// rec[19] is 100, so gravity shots gain one pixel per tick of downward speed each
				// tick.
				if (rec[8] == 1) {
					rec[5] += rec[19];
				}
				if (rec[3] < rec[10] - 1) {
					rec[3]++;
				} else {
					rec[3] = 0;
				}
			}
		}
	}

	/**
	 * Record: [0] sprite, [1],[2] position (8-px units), [3] aim, [4] countdown, [5] shots left in
	 * the burst, [6] FLIP_VERTICAL when the flag byte is non-zero, [7] 3 hit points, [8] typeTable
	 * row, [9] impact effect, [10] damage.
	 */
	private final void readTurrets(InputStream stream) throws IOException {
		final int count = stream.read();
		for (int i = 0; i < count; i++) {
			int[] turret = new int[11];
			turret[0] = stream.read();
			turret[1] = stream.read() << 3;
			turret[2] = stream.read() << 3;
			turret[3] = 0;
			turret[4] = 0;
			turret[5] = 0;
			turret[6] = stream.read() != 0 ? DirectGraphics.FLIP_VERTICAL : 0;
			turret[7] = 3;
			turret[8] = stream.read();
			turret[9] = stream.read();
			turret[10] = stream.read();
			turrets.addElement(turret);
		}
	}

	/**
	 * Each turret counts down 20 ticks, fires a 3-shot burst on consecutive ticks, and aims at the
	 * player between bursts. From a fresh record, the first tick starts a burst and another
	 * follows every 20 ticks.
	 */
	private final void updateTurrets() {
		for (int i = turrets.size() - 1; i >= 0; i--) {
			final int[] turret = (int[]) turrets.elementAt(i);
			// Center of the 21 by 19 body.
			final int cx = turret[1] + 11;
			final int cy = turret[2] + 10;
			turret[4]--;

			if (turret[4] <= 0) {
				turret[4] = 20;
				turret[5] = 3;
			}

			if (turret[5] > 0) {
				if (turret[6] == 0) {
					// Flipped turrets fire toward +y. Aims 2 and 4 fire nothing.
					switch (turret[3]) {
					case 0:
						addBullet(turret[1], turret[2] + 8, -1000, 0, -1, 0, 0, turret[8],
								turret[9], 0, turret[10]);
						break;
					case 1:
						addBullet(turret[1] + 2, turret[2] + 3, -600, -600, 4, 0, 0, turret[8],
								turret[9], 0, turret[10]);
						break;
					case 3:
						addBullet(turret[1] + 10, turret[2], 0, -1000, 2, 0, 0, turret[8],
								turret[9], 0, turret[10]);
						break;
					case 5:
						addBullet(turret[1] + 19, turret[2] + 3, 600, -600, 6, 0, 0, turret[8],
								turret[9], 0, turret[10]);
						break;
					case 6:
						addBullet(turret[1] + 20, turret[2] + 8, 1000, 0, 1, 0, 0, turret[8],
								turret[9], 0, turret[10]);
					}
				} else {
					switch (turret[3]) {
					case 0:
						addBullet(turret[1], turret[2] + 10, -1000, 0, -1, 0, 0, turret[8],
								turret[9], 0, turret[10]);
						break;
					case 1:
						addBullet(turret[1] + 2, turret[2] + 16, -600, 600, 4, 0, 0, turret[8],
								turret[9], 0, turret[10]);
						break;
					case 3:
						addBullet(turret[1] + 10, turret[2] + 18, 0, 1000, 2, 0, 0, turret[8],
								turret[9], 0, turret[10]);
						break;
					case 5:
						addBullet(turret[1] + 19, turret[2] + 16, 600, 600, 6, 0, 0, turret[8],
								turret[9], 0, turret[10]);
						break;
					case 6:
						addBullet(turret[1] + 20, turret[2] + 10, 1000, 0, 1, 0, 0, turret[8],
								turret[9], 0, turret[10]);
					}
				}
				turret[5]--;
			} else if (playerX == cx) {
				turret[3] = 3;
			} else {
				// Slope times 1000; 414 and 2414 are tan(22.5) and tan(67.5)
				int angle = Math.abs(playerY - cy) * 1000 / (playerX - cx);
				if (angle < -2414) {
					turret[3] = 3;
				} else if (angle < -414) {
					turret[3] = 1;
				} else if (angle < 0) {
					turret[3] = 0;
				} else if (angle < 414) {
					turret[3] = 6;
				} else if (angle < 2414) {
					turret[3] = 5;
				} else {
					turret[3] = 3;
				}
			}
		}
	}

	/**
	 * A turret's box is 21x19, flipped or not.
	 */
	private final boolean hitsTurret(int[] rec, int x0, int y0, int x1, int y1) {
		return rec[1] <= x1 && rec[2] <= y1 && rec[1] + 21 >= x0 && rec[2] + 19 >= y0;
	}

	/**
	 * Three hit points. It is called only from updateBullets, so only player shots destroy
	 * turrets, and a destroyed turret leaves no effect or score.
	 */
	private final void damageTurret(int[] turret, int amount) {
		turret[7] -= amount;
		if (turret[7] <= 0) {
			turrets.removeElement(turret);
		}
	}

	/**
	 * The sprite is a strip of 21 px cells: aim 1 shows cell 0, aim 0 cell 1, aim 3 cell 2, and
	 * aim 2 cell 3. Aims 4 to 6 draw the mirrored strip.
	 */
	private final void drawTurrets() {
		for (int i = turrets.size() - 1; i >= 0; i--) {
			final int[] turret = (int[]) turrets.elementAt(i);
			if (isOnScreen(turret[1], turret[2], turret[1] + 21, turret[2] + 19)) {
				setClipRect(turret[1], turret[2], 21, 19);
				switch (turret[3]) {
				case 0:
					drawSprite(sprites[turret[0]], turret[1] - 21, turret[2], turret[6]);
					break;
				case 1:
					drawSprite(sprites[turret[0]], turret[1], turret[2], turret[6]);
					break;
				case 2:
					drawSprite(sprites[turret[0]], turret[1] - 63, turret[2], turret[6]);
					break;
				case 3:
					drawSprite(sprites[turret[0]], turret[1] - 42, turret[2], turret[6]);
					break;
				case 4:
					drawSprite(sprites[turret[0]], turret[1], turret[2],
							turret[6] | DirectGraphics.FLIP_HORIZONTAL);
					break;
				case 5:
					drawSprite(sprites[turret[0]], turret[1] - 63, turret[2],
							turret[6] | DirectGraphics.FLIP_HORIZONTAL);
					break;
				case 6:
					drawSprite(sprites[turret[0]], turret[1] - 42, turret[2],
							turret[6] | DirectGraphics.FLIP_HORIZONTAL);
				}
			}
		}
	}

	/**
	 * Record: [0] type, [1] sprite from type byte 0, [2],[3] feet position, [4] frame, [5] facing,
	 * [6] state (0 move, 1 attack, 2 hurt, 3 dying), [7] dead flag, [8] hit points, [9] attack
	 * cooldown, [12] retreat timer, [13] ticks in frame, [14] ticks since the animation began.
	 * enemyTypes must be loaded first.
	 */
	private final void readEnemySpawns(InputStream stream) throws IOException {
		for (int i = stream.read() - 1; i >= 0; i--) {
			final int[] ent = new int[15];
			ent[0] = stream.read();
			ent[1] = enemyTypes[ent[0]][0];
			ent[2] = stream.read() << 3;
			ent[3] = stream.read() << 3;
			ent[4] = 0;
			ent[5] = -1;
			ent[6] = 0;
			ent[7] = 0;
			ent[8] = enemyTypes[ent[0]][4];
			ent[9] = 0;
			ent[12] = 0;
			ent[13] = 0;
			ent[14] = 0;
			enemies.addElement(ent);
		}
	}

	/**
	 * Skips the typeTable block by its 16-bit length, then reads the type count, skips two bytes
	 * per type, and skips two more before each record. Each type has 20 bytes, then its states,
	 * the frames per state, and for each frame 7 hitbox bytes and a piece list of five signed
	 * bytes and two 16-bit little-endian values.
	 */
	private void loadEnemyData() {
		InputStream resourceAsStream = getClass().getResourceAsStream("/type.bin");
		try {
			resourceAsStream.skip(resourceAsStream.read() + (resourceAsStream.read() << 8));
			final int typeCount = resourceAsStream.read();
			enemyTypes = new byte[typeCount][20];
			enemyAnimations = new short[typeCount][][][][];
			enemyHitboxes = new byte[typeCount][][][];
			resourceAsStream.skip(typeCount * 2);

			for (int i = 0; i < typeCount; i++) {
				resourceAsStream.skip(2L);

				for (int j = 0; j < 20; j++) {
					enemyTypes[i][j] = (byte) resourceAsStream.read();
				}

				final int stateCount = resourceAsStream.read();
				enemyAnimations[i] = new short[stateCount][][][];
				enemyHitboxes[i] = new byte[stateCount][][];

				for (int j = 0; j < stateCount; j++) {
					final int frameCount = resourceAsStream.read();
					enemyHitboxes[i][j] = new byte[frameCount][7];
					enemyAnimations[i][j] = new short[frameCount][][];

					for (int k = 0; k < frameCount; k++) {
						for (int m = 0; m < 7; m++) {
							enemyHitboxes[i][j][k][m] = (byte) resourceAsStream.read();
						}

						final int pieceCount = resourceAsStream.read();
						enemyAnimations[i][j][k] = new short[pieceCount][7];
						for (int m = 0; m < pieceCount; m++) {
							enemyAnimations[i][j][k][m][0] = (short) (byte) resourceAsStream.read();
							enemyAnimations[i][j][k][m][1] = (short) (byte) resourceAsStream.read();
							enemyAnimations[i][j][k][m][2] = (short) (byte) resourceAsStream.read();
							enemyAnimations[i][j][k][m][3] = (short) (byte) resourceAsStream.read();
							enemyAnimations[i][j][k][m][4] = (short) (byte) resourceAsStream.read();
							enemyAnimations[i][j][k][m][5] = (short) (resourceAsStream.read()
									+ (resourceAsStream.read() << 8));
							enemyAnimations[i][j][k][m][6] = (short) (resourceAsStream.read()
									+ (resourceAsStream.read() << 8));
						}
					}
				}
			}

			resourceAsStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Variant 0 types in state 3 borrow type 0's state 3 frames, so they share one dying
	 * animation; getEnemyHitboxes and getEnemyFrameCount follow the same rule.
	 */
	private final short[][] getEnemyFrames(int[] ent) {
		if (ent[6] == 3 && enemyTypes[ent[0]][1] == 0) {
			return enemyAnimations[0][3][ent[4]];
		}
		return enemyAnimations[ent[0]][ent[6]][ent[4]];
	}

	private final byte[] getEnemyHitboxes(int[] ent) {
		if (ent[6] == 3 && enemyTypes[ent[0]][1] == 0) {
			return enemyHitboxes[0][3][ent[4]];
		}
		return enemyHitboxes[ent[0]][ent[6]][ent[4]];
	}

	private final byte[] getEnemyType(int[] ent) {
		return enemyTypes[ent[0]];
	}

	/**
	 * Does nothing when the state is unchanged, so per-tick calls keep the animation running. A
	 * state without frames is refused, except the borrowed dying state.
	 */
	private final void setEnemyState(int[] ent, int state) {
		if (ent[6] != state) {
			if (state == 3 && enemyTypes[ent[0]][1] == 0) {
				ent[6] = state;
				ent[4] = 0;
				ent[13] = 0;
				ent[14] = 0;
			} else if (enemyAnimations[ent[0]][state] == null || enemyAnimations[ent[0]][state].length == 0) {
				return;
			}
			ent[6] = state;
			ent[4] = 0;
			ent[13] = 0;
			ent[14] = 0;
		}
	}

	private final int getEnemyFrameCount(int[] ent) {
		if (ent[6] == 3 && enemyTypes[ent[0]][1] == 0) {
			return enemyAnimations[0][3].length;
		}
		return enemyAnimations[ent[0]][ent[6]].length;
	}

	/**
	 * Each frame lasts hitbox byte 0 ticks and the animation loops, with [14] counting ticks since
	 * the loop began. With 3 ticks per frame and 2 frames, one loop takes 6 ticks.
	 */
	private final void advanceEnemyFrame(int[] ent) {
		if (ent[13] < getEnemyHitboxes(ent)[0] - 1) {
			ent[13]++;
			ent[14]++;
		} else if (ent[4] < enemyAnimations[ent[0]][ent[6]].length - 1) {
			ent[4]++;
			ent[13] = 0;
			ent[14]++;
		} else {
			ent[4] = 0;
			ent[13] = 0;
			ent[14] = 0;
		}
	}

	/**
	 * Like advanceEnemyFrame but holds the last frame and returns true on every call from then on;
	 * callers then switch state or remove the enemy.
	 */
	private final boolean advanceEnemyFrameOnce(int[] ent) {
		if (ent[13] < getEnemyHitboxes(ent)[0] - 1) {
			ent[13]++;
			ent[14]++;
			return false;
		} else if (ent[4] < getEnemyFrameCount(ent) - 1) {
			ent[4]++;
			ent[13] = 0;
			ent[14]++;
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Steps one tile up or down at the leading edge, like walkStep, then moves by type byte 7 px
	 * unless blocked.
	 */
	private final void moveEnemyOnGround(int[] ent) {
		final byte[] hb = getEnemyHitboxes(ent);
		final int x = ent[2] + ent[5] * hb[1] >> 3;
		final int y = ent[3] >> 3;

		if ((getTile(x, y - 1) == 1 || getTile(x, y - 1) == 2) && getTile(x, y - 2) == 0) {
			ent[3] -= 8;
		} else if ((getTile(x, y + 1) == 1 || getTile(x, y + 1) == 2) && getTile(x, y) == 0) {
			ent[3] += 8;
		}

		if (!isEnemyBlocked(ent)) {
			ent[2] += ent[5] * enemyTypes[ent[0]][7];
		}
	}

	/**
	 * Blocked by a solid tile 11 or 4 px above the feet ahead, by an empty tile or the map edge 3
	 * px below the feet ahead, or by a crate across the body. Patrollers therefore turn at ledges
	 * instead of walking off.
	 */
	private final boolean isEnemyBlocked(int[] ent) {
		final byte[] hb = getEnemyHitboxes(ent);
		final int x = ent[2] + ent[5] * hb[1];
		final int y0 = ent[3];
		final int y1 = ent[3] - hb[2];
		final int y2 = ent[3] - 11;
		boolean blocked = false;

		blocked |= getTile(x >> 3, y0 - 11 >> 3) == 1;
		blocked |= getTile(x >> 3, y0 - 4 >> 3) == 1;
		blocked |= getTile(x >> 3, y0 + 3 >> 3) == 0;
		blocked |= getTile(x >> 3, y0 + 3 >> 3) == -1;

		if (blocked)
			return true;

		for (int k = crates.size() - 1; k >= 0; k--) {
			final int[] crate = (int[]) crates.elementAt(k);
			final int crateLeft = crate[1];
			final int crateRight = crateLeft + crate[3];
			final int crateTop = crate[2];
			final int crateBottom = crateTop + crate[4];

			if (x > crateLeft && x < crateRight) {
				blocked = blocked | (y1 > crateTop && y1 < crateBottom) | (y0 > crateTop && y0 < crateBottom)
						| (y2 > crateTop && y2 < crateBottom);
				if (blocked)
					return blocked;
			}
		}

		return blocked;
	}

	/**
	 * Floor test at the feet. On success, the enemy snaps to the tile top or the crate top.
	 */
	private final boolean snapEnemyToGround(int[] ent) {
		final byte[] hb = getEnemyHitboxes(ent);
		final int y = ent[3];
		final int x = ent[2];
		final int left = x - hb[1] + 3;
		final int right = x + hb[1] - 3;
		boolean blocked = false;

		// The feet pixel itself is tested, so an enemy standing on a tile top finds it each tick.
		blocked |= getTile(x >> 3, y >> 3) == 1 || getTile(x >> 3, y >> 3) == 2;
		blocked |= getTile(left >> 3, y >> 3) == 1 || getTile(left >> 3, y >> 3) == 2;
		blocked |= getTile(right >> 3, y >> 3) == 1 || getTile(right >> 3, y >> 3) == 2;

		if (blocked) {
			ent[3] = y >> 3 << 3;
			return true;
		}

		for (int k = crates.size() - 1; k >= 0; k--) {
			final int[] crate = (int[]) crates.elementAt(k);
			final int crateLeft = crate[1];
			final int crateRight = crateLeft + crate[3];
			final int crateTop = crate[2];
			final int crateBottom = crateTop + crate[4];

			if (y > crateTop && y < crateBottom) {
				blocked |= (left > crateLeft && left < crateRight) | (right > crateLeft && right < crateRight)
						| (x > crateLeft && x < crateRight);
				if (blocked) {
					ent[3] = crateTop;
					return blocked;
				}
			}
		}

		return blocked;
	}

	/**
	 * Does nothing while cooling down. Variant 0 acts only when its tick count equals type byte 9;
	 * others act on every call. Type byte 3 of 0 strikes a box in front; otherwise a hostile
	 * bullet is fired. Either way the cooldown restarts.
	 */
	private final void enemyAttack(int[] ent) {
		if (ent[9] > 0)
			return;

		byte[] type = getEnemyType(ent);
		byte[] hb = getEnemyHitboxes(ent);

		if (type[1] == 0 && ent[14] != type[9])
			return;

		if (type[3] == 0) {
			// Hitbox bytes 3 and 5 give the reach ahead and behind, and 4 and 6 the reach above
			// and below the feet.
			int x0 = ent[2] - (ent[5] == -1 ? hb[3] : hb[5]);
			int x1 = ent[2];
			int reach = ent[5] == -1 ? hb[5] : hb[3];

			if (checkPlayerHit(x0, ent[3] - hb[4], x1 + reach, ent[3] + hb[6])) {
				damagePlayer(type[5]);
			}
		} else {
			// Speeds are stored in pixels and scaled to hundredths, and the horizontal one is
			// mirrored by facing.
			addBullet(ent[2] + ent[5] * hb[3], ent[3] - hb[4], ent[5] * type[14] * 100,
					type[15] * 100, ent[5], 0, 0, type[18], type[19], type[17], type[16]);
		}

		ent[9] = type[8];
	}

	/**
	 * Unlike the player's frames, every row is a piece.
	 */
	private final void drawEnemyBodies() {
		for (int i = enemies.size() - 1; i >= 0; i--) {
			final int[] ent = (int[]) enemies.elementAt(i);
			int slot = ent[1];
			int ex = ent[2];
			int ey = ent[3];
			int dir = ent[5];
			short[][] frames = getEnemyFrames(ent);

			for (int k = 0; k < frames.length; k++) {
				// Unlike the player's pieces, field 4 is the sheet y, and 5 and 6 are the sheet x
				// for each facing.
				int x0 = ex - (dir == -1 ? frames[k][0] : frames[k][2]);
				int y0 = ey - frames[k][1];
				int w = frames[k][0] + frames[k][2];
				int h = frames[k][1] + frames[k][3];
				int sx = ex - (dir == -1 ? frames[k][5] : frames[k][6]);
				int sy = ey - frames[k][4];
				int flip = dir == -1 ? 0 : DirectGraphics.FLIP_HORIZONTAL;

				if (isOnScreen(x0, y0, x0 + w, y0 + h)) {
					setClipRect(x0, y0, w, h);
					drawSprite(sprites[slot], sx, sy, flip);
				}
			}
		}
	}

	/**
	 * Kind 0 patrols and charges, kind 1 approaches and attacks on its cooldown, and kind 2 has no
	 * gravity. Kinds 0 and 2 freeze off screen, though kind 0 still falls and is removed there while
	 * walking away. Bounds are taken before any movement.
	 */
	private final void updateEnemyAI() {
		for (int i = enemies.size() - 1; i >= 0; i--) {

			final int[] ent = (int[]) enemies.elementAt(i);
			final byte[] type = getEnemyType(ent);
			final byte[] hb = getEnemyHitboxes(ent);
			final int ex = ent[2];
			final int ey = ent[3];
			final int dir = ent[5];
			final int left = ent[2] - hb[1];
			final int top = ent[3] - hb[2];
			final int right = ent[2] + hb[1];
			final int bottom = ent[3];
			final byte kind = type[2];
			final int absX = Math.abs(playerX - ex);
			final int absY = Math.abs(playerY - ey);

			// The cooldown runs down every tick, even while the enemy is frozen off screen.
			if (ent[9] > 0) {
				ent[9]--;
			}

			switch (kind) {
			case 0:
				if (!snapEnemyToGround(ent)) {
					ent[3] += 4;
				}

				// A kind 0 enemy that is not retreating freezes off screen, though it still falls.
				if (ent[12] == 0 && !isOnScreen(left, top, right, bottom))
					break;

				switch (ent[6]) {
				case 0:
					if (ent[12] == 0) {
						// Within sight range the enemy switches to its state 1 animation;
						// otherwise it patrols and turns when blocked.
						if (absX < type[10] && absY < type[11]) {
							setEnemyState(ent, 1);
						} else {
							if (isEnemyBlocked(ent)) {
								ent[5] = -dir;
							}
							moveEnemyOnGround(ent);
							advanceEnemyFrame(ent);
						}
					} else {
						ent[12]--;
						if (!isOnScreen(left, top, right, bottom)) {
							enemies.removeElementAt(i);
						} else {
							// While the 40-tick timer runs, the enemy faces away from the player
							// and walks, and it is removed once it is off screen.
							ent[5] = playerX > ex ? -1 : 1;
							moveEnemyOnGround(ent);
							advanceEnemyFrame(ent);
						}
					}
					break;
				case 1:
					// Faces the player during state 1, then starts the 40-tick retreat when the
					// animation ends.
					ent[5] = playerX > ex ? 1 : -1;
					if (advanceEnemyFrameOnce(ent)) {
						setEnemyState(ent, 0);
						ent[12] = 40;
					}
					break;
				case 2:
					// Hurt returns to state 0 on the next tick.
					setEnemyState(ent, 0);
					break;
				case 3:
					if (advanceEnemyFrameOnce(ent))
						enemies.removeElementAt(i);
				}
				break;
			case 1:
				if (!snapEnemyToGround(ent)) {
					ent[3] += 4;
				}

				switch (ent[6]) {
				case 0:
					// In range, it faces the player and attacks when ready, or closes in while
					// farther than 40 px. Out of range, a type with speed 0 only turns toward the
					// player; others patrol.
					if (absX < type[10] && absY < type[11]) {
						ent[5] = playerX > ex ? 1 : -1;
						if (ent[9] <= 0) {
							setEnemyState(ent, 1);
						} else if (absX > 40) {
							moveEnemyOnGround(ent);
							advanceEnemyFrame(ent);
						}
					} else if (type[7] == 0) {
						ent[5] = playerX > ex ? 1 : -1;
					} else {
						if (isEnemyBlocked(ent)) {
							ent[5] = -dir;
						}
						moveEnemyOnGround(ent);
						advanceEnemyFrame(ent);
					}
					break;
				case 1:
					enemyAttack(ent);
					if (advanceEnemyFrameOnce(ent)) {
						setEnemyState(ent, 0);
						ent[9] = type[8];
					}
					break;
				case 2:
					// The hurt state also calls enemyAttack, subject to the same cooldown.
					enemyAttack(ent);
					if (advanceEnemyFrameOnce(ent))
						setEnemyState(ent, 0);
					break;
				case 3:
					if (advanceEnemyFrameOnce(ent))
						enemies.removeElementAt(i);
				}
				break;
			case 2:
				// Kind 2 has no gravity and freezes off screen.
				if (!isOnScreen(left, top, right, bottom))
					break;

				switch (ent[6]) {
				case 0:
					// Attacks within 35 px when ready. Otherwise it flies toward the player
					// horizontally by its speed, unless it is already closer than that speed.
					if (absX < 35 && ent[9] <= 0) {
						setEnemyState(ent, 1);
					} else {
						if (absX >= type[7]) {
							ent[5] = playerX > ex ? 1 : -1;
							ent[2] += ent[5] * type[7];
						}
						advanceEnemyFrame(ent);
					}
					break;
				case 1:
					// Kind 2 attacks when the frame index, not the tick count, equals type byte 9.
					if (ent[4] == type[9]) {
						enemyAttack(ent);
					}
					if (advanceEnemyFrameOnce(ent)) {
						setEnemyState(ent, 0);
						ent[9] = type[8];
					}
					break;
				case 2:
					enemyAttack(ent);
					if (advanceEnemyFrameOnce(ent))
						setEnemyState(ent, 0);
					break;
				case 3:
					if (advanceEnemyFrameOnce(ent)) {
						enemies.removeElementAt(i);
					}
				}
			}
		}
	}

	/**
	 * Hit points may go below zero. A kill scores type byte 6 and spawns the death effect and
	 * debris: variant 0 throws one piece in the player's facing direction, others four pieces in
	 * fixed directions, all falling with 100 per tick and removed off screen. Variant 1 leaves the
	 * list at once; others play the dying animation. A hit that does not kill starts the hurt
	 * state.
	 */
	private final void damageEnemy(int[] ent, int amount) {
		ent[8] -= amount;
		byte[] type = getEnemyType(ent);

		if (ent[8] <= 0) {
			int x = ent[2];
			int y = ent[3];
			addScore(type[6]);

			if (type[12] >= 0) {
				addEffect(type[12], x, y, 0, 0, 0, 0, -1, 0);
			}

			if (type[13] >= 0) {
				if (type[1] == 0) {
					addEffect(type[13], x, y, facing * 400, -300, 0, 100, -1, 2);
				} else {
					addEffect(type[13], x, y, 400, -700, 0, 100, -1, 2);
					addEffect(type[13], x, y, -200, -800, 0, 100, -1, 2);
					addEffect(type[13], x, y, -500, -600, 0, 100, -1, 2);
					addEffect(type[13], x, y, 700, -400, 0, 100, -1, 2);
				}
			}

			ent[7] = 1;
			if (type[1] == 1) {
				enemies.removeElement(ent);
			} else {
				setEnemyState(ent, 3);
			}
		} else {
			setEnemyState(ent, 2);
		}
	}

	/**
	 * Passing within 8 px of the map's right end moves to nextStage without the clear sequence.
	 * The player keeps everything but x, which is set to 10. For example, a 100-column map
	 * advances when playerX - bodyWidth exceeds 792.
	 */
	private void checkStageAdvance() {
		if (playerX - bodyWidth > mapCols * 8 - 8 && nextStage > 0) {
			loadStage(nextStage);
			playerX = 10;
		}
	}

	/**
	 * plat.bin starts with 2 bytes and a table of 16-bit entries, and each stage's entry is a
	 * distance skipped from just after it. For example, stage 1 skips 4 bytes, reads its entry,
	 * then skips that far.
	 */
	private final void loadStage(int stage) {
		timeLeft = 99;
		timerTicks = 0;
		// While loading is set, paints during loadSprites show the progress bar.
		loading = true;
		InputStream resourceAsStream = getClass().getResourceAsStream("/plat.bin");

		try {
			tileData = null;
			spriteTable = null;
			popups.removeAllElements();
			crates.removeAllElements();
			effects.removeAllElements();
			items.removeAllElements();
			enemies.removeAllElements();
			bullets.removeAllElements();
			prisoners.removeAllElements();
			turrets.removeAllElements();
			System.gc();

			skipBytes(resourceAsStream, stage * 2 + 2);
			skipBytes(resourceAsStream, resourceAsStream.read() + (resourceAsStream.read() << 8));
			// Stage header, one byte each: columns, rows, next stage, character type,
			// follow-camera flag and last-stage flag.
			mapCols = resourceAsStream.read();
			mapRows = resourceAsStream.read();
			nextStage = resourceAsStream.read();
			loadCharacter(resourceAsStream.read());
			followCamera = resourceAsStream.read() == 1;
			finished = resourceAsStream.read() == 1;
			// Sprites load before the header, sprite table and crates, all of which ask for
			// image sizes.
			loadSprites(resourceAsStream);
			readLevelHeader(resourceAsStream);
			readTileData(resourceAsStream);
			readSpriteTable(resourceAsStream);
			readLoopingEffects(resourceAsStream);
			readCrates(resourceAsStream);
			readPrisoners(resourceAsStream);
			readTurrets(resourceAsStream);
			readEnemySpawns(resourceAsStream);
			// cameraY is left as it was.
			cameraX = 0;
			resourceAsStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			System.gc();
			// finally clears loading even when reading fails.
			loading = false;
		}
	}

	/**
	 * Reads the stage's list of used slots, frees the others, and keeps slots already loaded for
	 * reuse; then walks face.bin and decodes only used slots that are still empty. face.bin has a
	 * 2-byte count and 2 bytes per image before the size-prefixed images.
	 */
	private final void loadSprites(InputStream stream) throws IOException {
		boolean[] used = new boolean[sprites.length];
		for (int i = stream.read() - 1; i >= 0; i--) {
			used[stream.read()] = true;
		}

		for (int i = sprites.length - 1; i >= 0; i--) {
			if (!used[i]) {
				sprites[i] = null;
			}
		}

		InputStream resourceAsStream = getClass().getResourceAsStream("/face.bin");

		try {
			skipBytes(resourceAsStream, used.length * 2 + 2);
			loadTotal = used.length;

			for (int i = 0; i < used.length; i++) {
				final int size = resourceAsStream.read() + (resourceAsStream.read() << 8);
				if (used[i] && sprites[i] == null) {
					final byte[] bs = new byte[size];
					resourceAsStream.read(bs, 0, size);
					sprites[i] = Image.createImage(bs, 0, bs.length);
				} else {
					skipBytes(resourceAsStream, size);
				}

				System.gc();
				Thread.yield();
				loadDone = i;
				// One paint per image moves the bar: with 40 images, after index 19 it fills 53 *
				// 19 / 40 = 25 px.
				flushFrame();
			}

			System.gc();
			state = 2;
			resourceAsStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Empties every slot but keeps the array, so later stages reload all they need.
	 */
	private final void unloadSprites() {
		for (int i = sprites.length - 1; i >= 0; i--) {
			sprites[i] = null;
		}
		System.gc();
	}

	/**
	 * A track 55 px wide with a fill of 53 * loadDone / loadTotal px.
	 */
	private final void drawLoadingBar() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(5131854);
		graphics.fillRect(37, 68, 55, 5);
		graphics.setColor(13553358);
		graphics.fillRect(38, 69, 53 * loadDone / loadTotal, 3);
	}

	/**
	 * A lifetime of 20, with age starting at 0, keeps a popup for 21 ticks.
	 */
	private final void addPopup(int x, int y, int value, int color) {
		final int[] popup = new int[7];
		popup[0] = x;
		popup[1] = y;
		popup[2] = color;
		popup[3] = value;
		popup[4] = 0;
		popup[5] = 20;
		popups.addElement(popup);
	}

	/**
	 * Rises 1 px a tick.
	 */
	private final void updatePopups() {
		for (int i = popups.size() - 1; i >= 0; i--) {
			int[] popup = (int[]) popups.elementAt(i);
			popup[1]--;
			popup[4]++;
			if (popup[4] > popup[5]) {
				popups.removeElementAt(i);
			}
		}
	}

	/**
	 * Values show in large digits, centered at their screen position.
	 */
	private final void drawPopups() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i = popups.size() - 1; i >= 0; i--) {
			int[] popup = (int[]) popups.elementAt(i);
			graphics.setColor(popup[2]);
			drawNumber(popup[3], toScreenX(popup[0]), toScreenY(popup[1]), 2, 0);
		}
	}

	/**
	 * Four copies offset by one pixel form the outline under the fill.
	 */
	private final void drawOutlinedText(String text, int x, int y, int anchor, int fillColor, int outlineColor) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(fillColor);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Three digit strips from ui.bin images 2 to 4, kept for the canvas's life.
	 */
	private void loadHudImages() {
		smallDigits = loadImage("/ui.bin", 2);
		mediumDigits = loadImage("/ui.bin", 3);
		largeDigits = loadImage("/ui.bin", 4);
	}

	/**
	 * Each strip holds the digits 0 to 9 side by side, and a digit shows by clipping one cell and
	 * shifting the strip by digit times cell width. Align 0 starts at x, 1 ends at x, 2 centers on
	 * x: 250 in size 2 at x 64 starts at (128 - 30) / 2 = 49.
	 */
	private final void drawNumber(int value, int x, int y, int align, int size) {
		final String s = String.valueOf(value);
		final int length = s.length();
		int digitW = 0;
		int digitH = 0;
		int startX = 0;
		Image image = null;

		switch (size) {
		case 0:
			digitW = 5;
			digitH = 6;
			image = smallDigits;
			break;
		case 1:
			digitW = 5;
			digitH = 8;
			image = mediumDigits;
			break;
		case 2:
			digitW = 10;
			digitH = 14;
			image = largeDigits;
		}

		switch (align) {
		case 0:
			startX = x;
			break;
		case 1:
			startX = x - length * digitW;
			break;
		case 2:
			startX = (x << 1) - length * digitW >> 1;
			break;
		}

		for (int k = 0; k < length; k++) {
			final int dx = startX + k * digitW;
			graphics.setClip(dx, y, digitW, digitH + 2);
			graphics.drawImage(image, dx - (s.charAt(k) - '0') * digitW, y, 0);
		}
	}

	/**
	 * Pieces of hudImage frame the HUD. The health bar is 42 px at health 6, 7 px per point, so
	 * health 4 shows 28 px.
	 */
	private final void drawHud() {
		graphics.setClip(1, 12, 46, 7);
		graphics.drawImage(hudImage, 1, 3, 0);
		graphics.setClip(22, 20, 15, 9);
		graphics.drawImage(hudImage, 22, 20, 0);
		graphics.setClip(86, 8, 10, 3);
		graphics.drawImage(hudImage, 63, 2, 0);
		graphics.setClip(109, 4, 11, 8);
		graphics.drawImage(hudImage, 74, 4, 0);
		graphics.setClip(86, 14, 12, 6);
		graphics.drawImage(hudImage, 63, 14, 0);
		graphics.setColor(22932);
		graphics.setClip(3, 14, 42, 3);
		graphics.fillRect(3, 14, health * 42 / 6, 3);
		drawNumber(grenades, 110, 14, 0, 0);
		drawNumber(lives, 40, 23, 0, 0);
		drawNumber(score, 48, 3, 1, 1);

		// At 10 or less, the timer shows only on ticks with bit 1 set, blinking two ticks on and
		// two off.
		if (timeLeft <= 10 && (tickCounter & 2) != 0 || timeLeft > 10) {
			drawNumber(timeLeft, 64, 5, 2, 2);
		}
	}

	/**
	 * Codes 1..5 map to DirectGraphics FLIP_HORIZONTAL, FLIP_VERTICAL and rotations of 90, 180
	 * and 270 degrees. Any other code draws as is.
	 */
	private int getManipulation(int code) {
		switch (code) {
		case 1:
			return DirectGraphics.FLIP_HORIZONTAL;
		case 2:
			return DirectGraphics.FLIP_VERTICAL;
		case 3:
			return 90;
		case 4:
			return 180;
		case 5:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * Follow mode aims the camera so the player sits 85 px from the left edge when facing -1 and
	 * 43 px when facing 1. It eases a third of the gap per tick and never lags more than 100 px: a
	 * gap of 60 moves 20, a gap of 160 moves 60. Otherwise the camera only moves right, keeping
	 * the player within 42 px of the left edge. Vertically, both modes ease the feet toward y 64
	 * the same way and clamp to the map.
	 */
	private final void updateCamera() {
		int dy;
		if (followCamera) {
			int dx = (facing == -1 ? playerX - screenWidth * 2 / 3 : playerX + screenWidth * 2 / 3 - screenWidth)
					- cameraX;
			if (dx <= 100 && dx >= -100) {
				cameraX += dx / 3;
			} else {
				cameraX += dx > 0 ? dx - 100 : dx + 100;
			}

			dy = playerY - screenHeight / 2 - cameraY;
			if (dy <= 100 && dy >= -100) {
				cameraY += dy / 3;
			} else {
				cameraY += dy > 0 ? dy - 100 : dy + 100;
			}

			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX + screenWidth > mapCols * 8) {
				cameraX = mapCols * 8 - screenWidth;
			}

			if (cameraY < 0) {
				cameraY = 0;
			} else if (cameraY + screenHeight > mapRows * 8) {
				cameraY = mapRows * 8 - screenHeight;
			}
		} else {
			if (playerX - screenWidth / 3 > cameraX) {
				cameraX = playerX - screenWidth / 3;
			}

			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX + screenWidth > mapCols * 8) {
				cameraX = mapCols * 8 - screenWidth;
			}

			dy = playerY - screenHeight / 2 - cameraY;
			if (dy <= 100 && dy >= -100) {
				cameraY += dy / 3;
			} else {
				cameraY += dy > 0 ? dy - 100 : dy + 100;
			}

			if (cameraY < 0) {
				cameraY = 0;
			} else if (cameraY + screenHeight > mapRows * 8) {
				cameraY = mapRows * 8 - screenHeight;
			}
		}
	}

	private final int toScreenX(int worldX) {
		return worldX - cameraX;
	}

	private final int toScreenY(int worldY) {
		return worldY - cameraY;
	}

	/**
	 * Strict comparisons: a box that only touches the screen edge from outside counts as off
	 * screen.
	 */
	private final boolean isOnScreen(int x0, int y0, int x1, int y1) {
		return x1 > cameraX && x0 < cameraX + screenWidth && y1 > cameraY && y0 < cameraY + screenHeight;
	}

	/**
	 * Takes world coordinates.
	 */
	private final void setClipRect(int x, int y, int w, int h) {
		graphics.setClip(toScreenX(x), toScreenY(y), w, h);
	}

	/**
	 * Takes world coordinates and anchor 0, which the platform treats as top-left.
	 */
	private final void drawSprite(Image image, int x, int y, int flip) {
		directGraphics.drawImage(image, toScreenX(x), toScreenY(y), 0, flip);
	}

	/**
	 * skip may skip fewer bytes than asked, so it is called until the count is used up.
	 */
	private final void skipBytes(InputStream stream, int count) throws IOException {
		for (; count != 0; count -= stream.skip(count)) {
		}
	}

	/**
	 * Resource layout: 2 bytes, then a 16-bit little-endian entry per image. The entry is how far
	 * to skip from just after it to reach the image's 16-bit size and bytes. Returns null when
	 * reading fails.
	 */
	private final Image loadImage(String path, int index) {
		InputStream resourceAsStream = getClass().getResourceAsStream(path);
		byte[] bs = null;
		Image image = null;

		try {
			skipBytes(resourceAsStream, index * 2 + 2);
			skipBytes(resourceAsStream, resourceAsStream.read() + (resourceAsStream.read() << 8));
			bs = new byte[resourceAsStream.read() + (resourceAsStream.read() << 8)];
			resourceAsStream.read(bs, 0, bs.length);
			image = Image.createImage(bs, 0, bs.length);
			bs = null;
			System.gc();
			resourceAsStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return image;
	}

	// Maps key codes to the internal action bit flags
	private int keyToFlag(int key) {
		// By their use elsewhere: 0x8000 back, 0x4000 menu, 0x200000 fire, 0x20000 left, 0x40000
		// right, 0x80000 up, 0x100000 down, 0x400000 jump, 0x800000 grenade. Unmapped keys give 0.
		int flag = 0;
		// Negative codes are device keys. Arrow and digit keys share flags.
		switch (key) {
		case -7:
			flag |= 0x8000;
			break;
		case -6:
			flag |= 0x4000;
			break;
		case -5:
			flag |= 0x200000;
			break;
		case -4:
			flag |= 0x40000;
			break;
		case -3:
			flag |= 0x20000;
			break;
		case -2:
			flag |= 0x100000;
			break;
		case -1:
			flag |= 0x80000;
			break;
		case KEY_STAR:
			flag |= 0x400000;
			break;
		case KEY_POUND:
			flag |= 0x400000;
			break;
		case KEY_NUM2:
			flag |= 0x80000;
			break;
		case KEY_NUM4:
			flag |= 0x20000;
			break;
		case KEY_NUM6:
			flag |= 0x40000;
			break;
		case KEY_NUM8:
			flag |= 0x100000;
			break;
		case KEY_NUM5:
			flag |= 0x200000;
			break;
		case KEY_NUM9:
			flag |= 0x200000;
			break;
		case KEY_NUM0:
			flag |= 0x800000;
		}
		return flag;
	}

	/**
	 * pressedKeys keeps only the latest press. A press of 0x200000 itself toggles autoFire; other
	 * presses made while it is held leave autoFire. tickCounter restarts at 0, so the next tick is
	 * odd and fires at once.
	 */
	protected void keyPressed(int key) {
		pressedKeys = keyToFlag(key);
		keyState |= pressedKeys;
		if ((keyToFlag(key) & 0x200000) != 0) {
			tickCounter = 0;
			autoFire = !autoFire;
		}

		// While the 0x4000 flag is held the left flag is dropped, and while 0x8000 is held the
		// right flag is dropped.
		if ((keyState & 0x4000) != 0) {
			keyState &= ~0x20000;
		}

		if ((keyState & 0x8000) != 0) {
			keyState &= ~0x40000;
		}
	}

	/**
	 * Repeats refresh the held flags only; they neither set pressedKeys nor toggle autoFire.
	 */
	protected void keyRepeated(int key) {
		keyState |= keyToFlag(key);
	}

	/**
	 * Only that key's flag clears, so an arrow and a digit sharing a flag clear each other.
	 */
	protected void keyReleased(int key) {
		if ((keyState & keyToFlag(key)) != 0) {
			keyState &= ~keyToFlag(key);
		}
	}
}
