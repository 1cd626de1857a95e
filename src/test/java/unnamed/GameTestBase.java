package unnamed;

import IxbeTro.JAmain;

import static org.junit.Assert.*;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host once per test class (each class runs in
 * its own JVM) and presses keys through the canvas as the phone does.
 */
public abstract class GameTestBase {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57, STAR = 42, HASH = 35;

	static DominoGame game;

	interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static void startMidlet() {
		start("--resizableDevice", "240", "320");
	}

	/** Starts the MIDlet on the device the arguments give, or on MicroEmulator's default one. */
	static void start(String... device) {
		System.setProperty("java.awt.headless", "true");
		String[] args = new String[device.length + 5];
		System.arraycopy(device, 0, args, 0, device.length);
		System.arraycopy(new String[] {"--appclassloader", "system", "--rms", "memory", "IxbeTro.JAmain"}, 0, args, device.length, 5);
		org.microemu.app.Headless.main(args);
		waitFor("the game canvas", 20000, new Condition() {
			public boolean holds() {
				return JAmain.display != null && JAmain.display.getCurrent() instanceof DominoGame;
			}
		});
		game = (DominoGame) JAmain.display.getCurrent();
		waitFor("the first paint", 20000, new Condition() {
			public boolean holds() {
				return menu() != null;
			}
		});
	}

	static void waitFor(String what, long ms, Condition c) {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A field of a class, private ones included, made accessible. */
	static java.lang.reflect.Field field(Class owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	/** Reads a field of an object, private ones included. */
	static Object read(Class owner, String name, Object of) {
		try {
			return field(owner, name).get(of);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Reads a field of the game, private ones included. */
	static Object get(String name) {
		return read(DominoGame.class, name, game);
	}

	/** Reads a private field of a text box. */
	static Object boxField(Object box, String name) {
		return read(TextBox.class, name, box);
	}

	static void set(String name, Object value) {
		try {
			field(DominoGame.class, name).set(game, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static MenuScreen menu() {
		return (MenuScreen) get("menu");
	}

	/** Answers the sound prompt with the given key and waits out the splash. */
	static MenuScreen toMainMenu(int answer) {
		final MenuScreen menu = menu();
		press(answer);
		waitFor("the main menu", 10000, new Condition() {
			public boolean holds() {
				return menu.splashStart == -1L && menu.sound != null;
			}
		});
		return menu;
	}

	/** Slides the menu to item index, one press a step. */
	static void select(final int index) {
		final MenuScreen menu = menu();
		while (menu.selected != index) {
			press(menu.selected < index ? RIGHT : LEFT);
			waitFor("the slide", 3000, new Condition() {
				public boolean holds() {
					return menu.scrollDir == 0;
				}
			});
		}
	}

	/** Loads level n the way run() steps to a level, from the menu through Continue. */
	static void playLevel(final int n) {
		if (menu().askSound)
			toMainMenu(HASH);
		if (DominoGame.showingMenu) {
			GameUtils.openStore("JADNMQ");
			GameUtils.writeRecord(n + ";");
			GameUtils.closeStore();
			menu().openPage(MenuScreen.resourcePath, MenuScreen.dataPath, "int.png", null, 0, -1);
			select(1);
			press(FIRE);
		} else {
			DominoGame.level = n - 1;
			DominoGame.stateCode = 1;
		}
		waitForLevel(n);
		closeMessages();
	}

	static void waitForLevel(final int n) {
		waitFor("level " + n, 30000, new Condition() {
			public boolean holds() {
				return DominoGame.level == n && DominoGame.stateCode == 0 && !DominoGame.showLevelTitle && !DominoGame.showingMenu && !game.inMap && get("player") != null;
			}
		});
		sleep(200);
	}

	/** Pages through and closes whatever tooltip is open. */
	static void closeMessages() {
		for (int i = 0; i < 40 && get("message") != ""; i++) {
			press(FIRE);
			sleep(100);
		}
		assertEquals("", get("message"));
	}

	static Brick[] bricks() {
		return (Brick[]) get("bricks");
	}

	static Brick brickAt(int col, int row) {
		Brick[] b = bricks();
		for (int i = 0; i < b.length; i++)
			if (b[i].col == col && b[i].row == row)
				return b[i];
		throw new AssertionError("no brick at " + col + "," + row);
	}

	/** Puts the cursor on a cell, as the arrows would, and lets a frame select what lies there. */
	static void cursorTo(int col, int row) {
		DominoGame.cursorCol = col;
		DominoGame.cursorRow = row;
		sleep(150);
	}

	/** Carries the brick at one cell to another. */
	static void carry(int col, int row, int toCol, int toRow) {
		cursorTo(col, row);
		press(FIRE);
		assertTrue((Boolean) get("carrying"));
		cursorTo(toCol, toRow);
		press(FIRE);
		assertFalse((Boolean) get("carrying"));
	}

	/** Waits for the dragon to stand at the start brick, closes the tip and presses '1'. */
	static void push() {
		waitFor("the walk back", 10000, new Condition() {
			public boolean holds() {
				return !((Boolean) get("returnPending"));
			}
		});
		sleep(200);
		closeMessages();
		press(KEY_1);
		assertTrue((Boolean) get("simulating"));
	}

	static void waitForResult() {
		waitFor("the result", 40000, new Condition() {
			public boolean holds() {
				return DominoGame.won || DominoGame.lost;
			}
		});
	}

	/**
	 * A press and release inside one frame, then three more frames for the game to act on it (or
	 * until the game stops running).
	 */
	static void press(int keyCode) {
		final int frame = (Integer) get("flushCount");
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		waitFor("three frames", 5000, new Condition() {
			public boolean holds() {
				return (Integer) get("flushCount") >= frame + 4 || !DominoGame.running;
			}
		});
	}
}
