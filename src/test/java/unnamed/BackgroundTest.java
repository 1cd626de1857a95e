package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BackgroundTest extends GameTestBase {

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		((Image) get("offscreen")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void withBackgroundOffAGradientInTheLocationsColoursReplacesTheScenery() {
		playLevel(2);
		// below the bricks, above the lower frame: the scenery of location 1 (light blue)
		assertEquals(0x78BEFF, pixel(120, 250));
		press(HASH);
		select(3);
		press(FIRE);
		select(2);
		press(FIRE);
		assertTrue(DominoGame.backgroundHidden);
		select(0);
		press(FIRE);
		select(0);
		press(FIRE);
		assertFalse(DominoGame.showingMenu);
		sleep(300);
		// the gradient ends in levelColorA of location 1
		assertEquals(0xFFCCCC, pixel(120, 250));
		assertNull(get("scenery"));
	}
}
