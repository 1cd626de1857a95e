/*
 * Answers the sound prompt with the left soft key, which leaves sound off. It then walks the main
 * menu through all six items and checks that a press past either end leaves the selection where it
 * is.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest extends GameTestBase {

	@Test
	public void noLeadsOnAndTheItemsSlideAndStopAtBothEnds() {
		MenuScreen menu = toMainMenu(SOFT_LEFT);
		assertFalse(menu.askSound);
		assertFalse(SoundManager.soundOn);
		assertEquals(0, menu.selected);
		press(LEFT);
		assertEquals(0, menu.selected);
		String[] seen = new String[6];
		for (int i = 0; i < 6; i++) {
			select(i);
			seen[i] = menu.items[menu.selected];
		}
		assertArrayEquals(new String[] {"Start", "Continue", "Options", "Quit", "Credits", "Help"}, seen);
		// Past the last item RIGHT starts no slide, so scrollDir is already 0 when press returns.
		press(RIGHT);
		assertEquals(0, menu.scrollDir);
		assertEquals(5, menu.selected);
		select(0);
		assertEquals("Start", menu.items[menu.selected]);
	}
}
