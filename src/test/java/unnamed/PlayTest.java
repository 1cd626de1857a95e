/*
 * Plays level 1 from the main menu step by step in one MIDlet run, with the tests in name order so
 * each continues from the state the previous one left. The steps cover the cursor and dragon,
 * carrying, undo, the walk back, and the push that wins. The tests then cover level 2's clock,
 * toolbox and camera keys, and level 9's camera scroll. The last test swaps GameUtils' archive
 * buffer for a small array and restores it in finally, so the loaded level data stays in place.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1 ("..So_o_oog.xx" on row 10: start brick at column 2, green at 9, two gaps and two spare
 * bricks) played from the main menu, then level 2 and the wide level 9.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTestBase {

	@Test
	public void a_startShowsTheMapTheTitleAndTheHint() {
		toMainMenu(HASH);
		select(0);
		press(FIRE);
		waitFor("the map", 5000, new Condition() {
			public boolean holds() {
				return game.inMap && (Boolean) get("mapArrived");
			}
		});
		// Load progress can pass its peak between polls, so the highest value seen is kept in a
		// one-element array that the anonymous Condition can write to.
		final int[] progress = {0};
		waitFor("the level title", 10000, new Condition() {
			public boolean holds() {
				progress[0] = Math.max(progress[0], DominoGame.loadProgress);
				return DominoGame.showLevelTitle && progress[0] > 0;
			}
		});
		waitForLevel(1);
		assertTrue(((String) get("message")).startsWith("Domino toppling mania"));
		press(FIRE);
		// One fire scrolls the tooltip by one page instead of closing it.
		assertEquals(1, boxField(get("tooltip"), "scrollPos"));
		closeMessages();
		assertNull(get("tooltip"));
		assertEquals(2, DominoGame.cursorCol);
		assertEquals(10, DominoGame.cursorRow);
	}

	@Test
	public void b_arrowsMoveTheCursorJumpingToBricksAndTheDragonFollows() {
		int dragonX = ((javax.microedition.lcdui.game.Sprite) get("player")).getX();
		press(RIGHT);
		assertEquals(3, DominoGame.cursorCol);
		press(RIGHT);
		// From column 3, RIGHT skips the gap at column 4 and lands on the brick at column 5.
		assertEquals("jumps the gap to the next brick", 5, DominoGame.cursorCol);
		assertEquals(1, get("facing"));
		// Gives the dragon sprite time to walk toward the cursor before its x is compared.
		sleep(600);
		assertTrue(((javax.microedition.lcdui.game.Sprite) get("player")).getX() > dragonX);
		press(LEFT);
		press(LEFT);
		assertEquals(2, DominoGame.cursorCol);
		assertEquals(-1, get("facing"));
	}

	@Test
	public void c_fireCarriesABrickAndEachMoveCostsOne() {
		press(FIRE);
		assertFalse((Boolean) get("carrying"));
		// The cursor is still on column 2, the start brick, so fire picks nothing up and shows a
		// refusal instead.
		assertEquals("Start block CANNOT be moved!", get("message"));
		closeMessages();
		for (int col : new int[] {3, 5, 7, 8, 9}) {
			press(RIGHT);
			assertEquals(col, DominoGame.cursorCol);
		}
		press(FIRE);
		// Column 9 holds the green brick, which fire does not pick up either.
		assertFalse("the green brick stays", (Boolean) get("carrying"));
		press(RIGHT);
		assertEquals(11, DominoGame.cursorCol);
		press(FIRE);
		assertTrue((Boolean) get("carrying"));
		press(LEFT);
		press(LEFT);
		press(LEFT);
		assertEquals(6, DominoGame.cursorCol);
		assertEquals((byte) 0, get("dragOffsetY"));
		press(FIRE);
		assertFalse((Boolean) get("carrying"));
		assertEquals(6, brickAt(6, 10).col);
		// The level starts with 2 moves, and this one carry leaves 1.
		assertEquals(1, get("movesLeft"));
	}

	@Test
	public void d_sevenUndoesTheLastMove() {
		press(KEY_7);
		// Undo puts the carried brick back at column 11 and gives the move back.
		assertEquals(6, brickAt(11, 10).index);
		assertEquals(2, get("movesLeft"));
		assertEquals("Undo last move", get("messageText"));
	}

	@Test
	public void e_withNoMovesLeftTheDragonWalksBackAndTheTipShows() {
		// Filling both gaps uses up both moves, and at zero the dragon is sent back toward the
		// start brick.
		carry(11, 10, 6, 10);
		carry(12, 10, 4, 10);
		assertEquals(0, get("movesLeft"));
		assertTrue((Boolean) get("returnPending"));
		waitFor("the walk back", 10000, new Condition() {
			public boolean holds() {
				return !((Boolean) get("returnPending"));
			}
		});
		assertEquals(2, DominoGame.cursorCol);
		assertEquals(1, get("facing"));
		assertEquals("OK!|Now press '1' to push the Start brick|GOOD LUCK!", get("message"));
	}

	@Test
	public void f_pushingTheStartBrickWinsAndFireGoesOnWithAMagicKey() {
		// push waits for the walk back that e_ started before it presses 1.
		push();
		waitForResult();
		assertTrue(DominoGame.won);
		assertFalse(DominoGame.lost);
		for (Brick b : bricks())
			assertTrue(b.triggered);
		// Fire is pressed only once animState reaches 5, the value this wait treats as the cheer.
		waitFor("the cheer", 3000, new Condition() {
			public boolean holds() {
				return ((Integer) get("animState")) == 5;
			}
		});
		assertEquals(0, DominoGame.magicKeys);
		press(FIRE);
		waitForLevel(2);
		assertEquals(1, DominoGame.magicKeys);
	}

	@Test
	public void g_theClockRunsOnlyWithoutATooltipAndThreeAddsFifteenSeconds() {
		// Level 2 opens with its hint, and the clock stays still while the hint is up.
		assertTrue(((String) get("message")).startsWith("Red bricks are solid"));
		int before = (Integer) get("timeLeft");
		sleep(2000);
		assertEquals("frozen under the hint", before, get("timeLeft"));
		closeMessages();
		before = (Integer) get("timeLeft");
		sleep(2600);
		int after = (Integer) get("timeLeft");
		// 2.6 s of play must take between 1 and 3 seconds off, which leaves room for frame timing.
		assertTrue(before + " -> " + after, before - after >= 1 && before - after <= 3);
		before = (Integer) get("timeLeft");
		press(KEY_3);
		after = (Integer) get("timeLeft");
		// The magic key adds 15 s, and 14 is also accepted because a clock tick can fall between
		// the two reads.
		assertTrue(before + " -> " + after, after - before == 15 || after - before == 14);
		assertEquals(0, DominoGame.magicKeys);
		assertEquals("Time Bonus", get("messageText"));
		press(KEY_3);
		// With the only key spent, a second press must not raise the clock.
		assertTrue("no key left", (Integer) get("timeLeft") <= after);
	}

	@Test
	public void h_theToolboxListsTheBricksOrHelpsWithTheSelectedOne() {
		// Column 6 of row 4 holds no brick, so selectedBrick is -1 and star opens the toolbox
		// instead of a brick's help.
		cursorTo(6, 4);
		assertEquals(-1, get("selectedBrick"));
		press(STAR);
		assertTrue(game.showToolbox);
		assertEquals("", get("message"));
		press(RIGHT);
		assertFalse(game.showToolbox);
		cursorTo(11, 10);
		// On a brick, the left soft key here and star below both show that brick's help text.
		press(SOFT_LEFT);
		assertTrue(((String) get("message")).startsWith("SIMPLE BRICK|"));
		closeMessages();
		cursorTo(12, 10);
		press(STAR);
		assertTrue(((String) get("message")).startsWith("SOLID BRICK|"));
		closeMessages();
		assertFalse(game.showToolbox);
	}

	@Test
	public void i_nineTogglesTheCamera() {
		press(KEY_9);
		assertTrue(DominoGame.cameraEnabled);
		assertEquals("Camera OFF", get("messageText"));
		press(KEY_9);
		assertFalse(DominoGame.cameraEnabled);
		assertEquals("Camera ON", get("messageText"));
	}

	@Test
	public void j_theCameraFollowsTheCursorOnAWideMap() {
		playLevel(9);
		assertEquals(0, get("cameraX"));
		// Eight RIGHT presses take the cursor to column 12 or beyond, and the sleep lets the
		// camera scroll after it.
		for (int i = 0; i < 8; i++)
			press(RIGHT);
		sleep(1500);
		assertTrue(DominoGame.cursorCol >= 12);
		assertTrue((Integer) get("cameraX") > 0);
	}

	/** LEV.PAK's tag search, on a small archive: a table behind an 'M' byte, and a level not there. */
	@Test
	public void k_aTableIsFoundAfterAByteLikeItsTagAndAMissingOneGivesNull() {
		byte[] pak = GameUtils.data;
		int length = GameUtils.dataLength;
		try {
			// The archive begins with an 'M' that does not start the tag, so the search must step
			// past that partial match to find Map0.
			GameUtils.data = new byte[] {'M', 'M', 'a', 'p', '0', 'E', '!', 1, 1, 7};
			GameUtils.dataLength = GameUtils.data.length;
			GameUtils.resetCursor();
			assertEquals(7, GameUtils.loadLayer("Map0", 2)[0][0]);
			// A tag that is not in the data gives null rather than an exception.
			assertNull(GameUtils.loadLayer("Map1", 2));
		} finally {
			GameUtils.data = pak;
			GameUtils.dataLength = length;
			GameUtils.resetCursor();
		}
	}
}
