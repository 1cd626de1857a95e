package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest extends GameTestBase {

	@Test
	public void eachOptionFlipsItsLabelAndFlagAndBackReturns() {
		MenuScreen menu = toMainMenu(HASH);
		select(2);
		press(FIRE);
		assertEquals(2, menu.page);
		assertEquals("Sound OFF", menu.items[1]);

		select(1);
		press(FIRE);
		assertTrue(SoundManager.musicOn && SoundManager.soundOn);
		assertEquals("Sound ON", menu.items[1]);
		press(FIRE);
		assertFalse(SoundManager.musicOn || SoundManager.soundOn);
		assertEquals("Sound OFF", menu.items[1]);

		select(2);
		press(FIRE);
		assertTrue(DominoGame.backgroundHidden);
		assertEquals("Backgr. OFF", menu.items[2]);
		press(FIRE);
		assertFalse(DominoGame.backgroundHidden);
		assertEquals("Backgr. ON", menu.items[2]);

		select(3);
		press(FIRE);
		assertTrue(DominoGame.cameraEnabled);
		assertEquals("Camera OFF", menu.items[3]);
		press(FIRE);
		assertFalse(DominoGame.cameraEnabled);
		assertEquals("Camera ON", menu.items[3]);

		select(0);
		press(FIRE);
		assertEquals(0, menu.page);
		assertEquals("Options", menu.items[2]);
	}
}
