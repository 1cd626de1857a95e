package unnamed;

import IxbeTro.JAmain;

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
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "--rms", "memory", "IxbeTro.JAmain"});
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

	/** Reads a field of the game, private ones included. */
	static Object get(String name) {
		try {
			java.lang.reflect.Field f = DominoGame.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		} catch (Exception e) {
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

	/** A press and release inside one frame, then a few frames for the game to act on it. */
	static void press(int keyCode) {
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		sleep(200);
	}
}
