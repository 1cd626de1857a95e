package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {

	@Test
	public void yesLeadsThroughTheSplashToTheMainMenu() {
		final MenuScreen menu = menu();
		assertTrue(menu.askSound);
		press(HASH);
		assertFalse(menu.askSound);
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
	}
}
