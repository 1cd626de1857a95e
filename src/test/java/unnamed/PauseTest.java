/*
 * Drives level 1's pause menu in one MIDlet run, with the tests in name order and each one
 * starting where the last left off. a_ loads the level and makes a move, c_ undoes that move, and
 * d_ moves again and restarts. pausesWith opens the menu with a key and checks that it lands on
 * page 1 with Resume selected. choose slides to an item and fires it.
 */
package unnamed;

import static org.junit.Assert.*;

import IxbeTro.JAmain;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of level 1: Resume, Undo Move, Restart, Options, Quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameTestBase {

	static void pausesWith(int key) {
		press(key);
		assertTrue(DominoGame.showingMenu);
		assertEquals(1, menu().page);
		assertEquals("Resume", menu().items[0]);
		assertEquals(0, menu().selected);
	}

	static void choose(int item) {
		select(item);
		press(FIRE);
	}

	@Test
	public void a_resumeGoesBackToTheLevelAsItWas() {
		playLevel(1);
		carry(11, 10, 6, 10);
		pausesWith(HASH);
		// The clock is read under the menu and again 1.5 s later, and an unchanged value shows it
		// is stopped.
		int time = (Integer) get("timeLeft");
		sleep(1500);
		assertEquals("no clock under the menu", time, get("timeLeft"));
		choose(0);
		assertFalse(DominoGame.showingMenu);
		assertEquals(1, get("movesLeft"));
		assertEquals(6, brickAt(6, 10).col);
	}

	@Test
	public void b_hidingTheDisplayPauses() {
		// Making another displayable current hides the canvas, and the game must open the pause
		// menu by itself.
		JAmain.display.setCurrent(new Form("elsewhere"));
		waitFor("the pause menu", 5000, new Condition() {
			public boolean holds() {
				return DominoGame.showingMenu;
			}
		});
		assertEquals(1, menu().page);
		JAmain.display.setCurrent(game);
		sleep(500);
		choose(0);
		assertFalse(DominoGame.showingMenu);
	}

	@Test
	public void c_undoMoveTakesBackTheLastMove() {
		// The right soft key is used here instead of hash, so both pause keys get exercised.
		pausesWith(SOFT_RIGHT);
		choose(1);
		assertFalse(DominoGame.showingMenu);
		// The move count is 2 again and the brick is back at column 11, as it was before a_'s
		// carry.
		assertEquals(2, get("movesLeft"));
		assertEquals(6, brickAt(11, 10).index);
	}

	@Test
	public void d_restartReloadsTheSameLevel() {
		carry(11, 10, 6, 10);
		pausesWith(HASH);
		choose(2);
		waitForLevel(1);
		closeMessages();
		assertEquals(2, get("movesLeft"));
		assertEquals(6, brickAt(11, 10).index);
	}

	@Test
	public void e_optionsBackReturnsToThePauseMenu() {
		pausesWith(HASH);
		choose(3);
		assertEquals(2, menu().page);
		choose(0);
		assertEquals(1, menu().page);
		assertEquals("Resume", menu().items[0]);
		choose(0);
		assertFalse(DominoGame.showingMenu);
	}

	@Test
	public void f_quitReturnsToTheMainMenu() {
		pausesWith(HASH);
		choose(4);
		assertTrue(DominoGame.showingMenu);
		assertEquals(0, menu().page);
		assertEquals("Start", menu().items[0]);
		// Quitting drops the level's bricks and leaves the title image loaded for the main menu.
		assertNull(get("bricks"));
		assertNotNull(menu().titleImage);
	}
}
