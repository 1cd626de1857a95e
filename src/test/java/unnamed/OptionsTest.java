/*
 * Opens the Options page from the main menu and checks that fire flips each option's flag and
 * label, and that item 0 leads back to the main page. A second test loads the same archive twice
 * and checks that the buffer's length matches the recorded data length.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest extends GameTestBase {

	/** Fire on an option twice: its flag goes on, then off, and its label follows. */
	static void flips(int item, Condition flag, String labelOn, String labelOff) {
		select(item);
		press(FIRE);
		assertTrue(flag.holds());
		assertEquals(labelOn, menu().items[item]);
		press(FIRE);
		assertFalse(flag.holds());
		assertEquals(labelOff, menu().items[item]);
	}

	@Test
	public void eachOptionFlipsItsLabelAndFlagAndBackReturns() {
		MenuScreen menu = toMainMenu(HASH);
		select(2);
		press(FIRE);
		assertEquals(2, menu.page);
		assertEquals("Sound OFF", menu.items[1]);
		flips(1, new Condition() {
			public boolean holds() {
				return SoundManager.musicOn && SoundManager.soundOn;
			}
		}, "Sound ON", "Sound OFF");
		// For background and camera, the label shown while the flag holds is the OFF text, the
		// reverse of the sound item.
		flips(2, new Condition() {
			public boolean holds() {
				return DominoGame.backgroundHidden;
			}
		}, "Backgr. OFF", "Backgr. ON");
		flips(3, new Condition() {
			public boolean holds() {
				return DominoGame.cameraEnabled;
			}
		}, "Camera OFF", "Camera ON");

		select(0);
		press(FIRE);
		assertEquals(0, menu.page);
		assertEquals("Options", menu.items[2]);
	}

	/** The sound archive's loader, run a second time, reads the whole file again. */
	@Test
	public void aResourceLoadsAgainWithItsOwnLength() {
		String pak = "/IxbeTro/gfx/176/LEV.PAK";
		assertTrue(GameUtils.loadResource(pak));
		assertTrue(GameUtils.loadResource(pak));
		assertEquals(GameUtils.dataLength, GameUtils.resourceData.length);
		// Drops the reference to the loaded archive once the check is done.
		GameUtils.resourceData = null;
	}
}
