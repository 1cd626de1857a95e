/*
 * Starts on MicroEmulator's default device instead of the resizable 240x320 one and follows a
 * first launch through the sound prompt and the splash to the main menu. It then checks that
 * pixels were actually painted on the emulated screen.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends GameTestBase {

	/** MicroEmulator's default device, whose screen is no wider than the 176 px game area. */
	@BeforeClass
	public static void startMidlet() {
		start();
	}

	@Test
	public void yesLeadsThroughTheSplashToTheMainMenu() {
		assertTrue(game.getWidth() <= 176);
		final MenuScreen menu = menu();
		assertTrue(menu.askSound);
		press(HASH);
		assertFalse(menu.askSound);
		// splashStart is -1 outside the splash, so it must first change while the splash shows and
		// then return to -1 at the menu.
		waitFor("the splash", 2000, new Condition() {
			public boolean holds() {
				return menu.splashStart != -1L && menu.splashImage != null;
			}
		});
		waitFor("the main menu", 8000, new Condition() {
			public boolean holds() {
				return menu.splashStart == -1L;
			}
		});
		assertEquals(0, menu.page);
		assertEquals("Start", menu.items[menu.selected]);
		assertNotNull(menu.titleImage);
		// A screen of a single colour would mean nothing was painted, so any pixel that differs
		// from the first one counts as drawn.
		int[] screen = screen();
		boolean drawn = false;
		for (int i = 0; i < screen.length; i++)
			drawn |= screen[i] != screen[0];
		assertTrue("the menu shows on the phone's screen", drawn);
	}

	/** The phone's screen as MicroEmulator's headless display last painted it. */
	static int[] screen() {
		Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
		// Reads the display's private context field through reflection to reach the headless
		// display image.
		org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) read(org.microemu.device.j2se.J2SEDeviceDisplay.class, "context", display);
		return context.getDisplayComponent().getDisplayImage().getData();
	}
}
