/*
 * Checks saving in one run with an in-memory record store, so nothing is saved before a_. Starting
 * the first level from the menu saves nothing. Winning level 1 saves "2;" once level 2 loads, and
 * the menu then offers Continue. saved() opens the store, reads one record and closes the store
 * again.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest extends GameTestBase {

	static String saved() {
		GameUtils.openStore("JADNMQ");
		String record = GameUtils.readRecord();
		GameUtils.closeStore();
		return record;
	}

	@Test
	public void a_theFirstLevelAfterTheMenuSavesNothing() {
		toMainMenu(HASH);
		assertEquals("no save: the menu opens on Start", 0, menu().selected);
		press(FIRE);
		waitForLevel(1);
		assertNull(saved());
	}

	@Test
	public void b_eachLevelLoadedAfterOneWasPlayedIsSaved() {
		closeMessages();
		carry(11, 10, 6, 10);
		carry(12, 10, 4, 10);
		push();
		waitForResult();
		assertTrue(DominoGame.won);
		press(FIRE);
		waitForLevel(2);
		assertEquals("2;", saved());
	}

	@Test
	public void c_theMenuOpensOnContinueWhichStartsTheSavedLevel() {
		press(HASH);
		// Hash pauses the game, and item 4, Quit, returns to the main menu, which now opens on
		// Continue because a save exists.
		select(4);
		press(FIRE);
		assertEquals(0, menu().page);
		assertEquals("Continue", menu().items[menu().selected]);
		press(FIRE);
		waitForLevel(2);
	}
}
