/*
 * Checks the game's ending in one MIDlet run, with the tests run in name order. a_ leaves level 1
 * running, so b_'s playLevel takes its in-game branch and sets the level counter directly. After
 * level 60 is won, one fire shows the end picture and a second fire returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest extends GameTestBase {

	@Test
	public void a_continueWithNoSaveStartsLevelOne() {
		toMainMenu(HASH);
		select(1);
		press(FIRE);
		waitForLevel(1);
	}

	@Test
	public void b_winningLevelSixtyShowsTheEndPictureThenTheMenuAndStartBeginsAtLevelOne() {
		// level 60: "ooooo.go.o.o.o.o.o..tos..", the spares on the left
		playLevel(60);
		// Moves the five spares from columns 0 to 4 of row 10 to columns 8, 10, 12, 14 and 16. For
		// example, i = 2 moves the brick at column 2 to column 12.
		for (int i = 0; i < 5; i++)
			carry(i, 10, 8 + 2 * i, 10);
		push();
		waitForResult();
		assertTrue(DominoGame.won);
		press(FIRE);
		waitFor("the end picture", 10000, new Condition() {
			public boolean holds() {
				return (Boolean) get("showingEnd") && get("endImage") != null;
			}
		});
		press(FIRE);
		assertTrue(DominoGame.showingMenu);
		assertFalse((Boolean) get("showingEnd"));
		assertEquals(0, menu().page);
		select(0);
		press(FIRE);
		waitForLevel(1);
	}
}
