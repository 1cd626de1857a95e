package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules each brick type follows when the chain reaches it, seen by pushing the start brick
 * of the level that shows it. (Tumbling bricks and bricks landing on bricks: LossTest.)
 */
public class BrickRulesTest extends GameTestBase {

	static void waitUntil(String what, Condition c) {
		waitFor(what, 15000, c);
	}

	@Test
	public void solidBrickStandsAndTurnsTheStartBrickBack() {
		// level 2: ".xx.goo_o_oSr"
		playLevel(2);
		final Brick start = brickAt(11, 10);
		Brick solid = brickAt(12, 10);
		final Brick behind = brickAt(10, 10);
		push();
		waitUntil("the brick behind", new Condition() {
			public boolean holds() {
				return behind.triggered;
			}
		});
		assertTrue(start.facingLeft);
		assertTrue(behind.facingLeft);
		assertFalse(solid.triggered);
		waitForResult();
	}

	@Test
	public void dividingBrickSplitsTheBrickThatLandsOnIt() {
		// level 4: the chain falls from the ledge at row 10 onto the yellow brick at (4,13);
		// ".oo_yoo_g..xx" below
		playLevel(4);
		final Brick falling = brickAt(3, 10);
		final Brick dividing = brickAt(4, 13);
		push();
		waitUntil("the split", new Condition() {
			public boolean holds() {
				return dividing.triggered;
			}
		});
		assertEquals(4, falling.type);
		assertTrue(dividing.facingLeft);
		assertFalse(falling.facingLeft);
		waitUntil("the half going right", new Condition() {
			public boolean holds() {
				return brickAt(5, 13).triggered;
			}
		});
		waitForResult();
	}

	@Test
	public void timeDelayBrickWaitsBeforeItFalls() {
		// level 29: "..Sook" then the chain
		playLevel(29);
		final Brick delay = brickAt(5, 10);
		final Brick next = brickAt(6, 10);
		push();
		waitUntil("the hit", new Condition() {
			public boolean holds() {
				return delay.triggered;
			}
		});
		sleep(1500);
		assertEquals(0, delay.getFrame());
		assertFalse(next.triggered);
		waitUntil("the delayed fall", new Condition() {
			public boolean holds() {
				return next.triggered;
			}
		});
		waitForResult();
	}

	@Test
	public void dynamiteTopplesTheThreeBricksItMarks() {
		// level 8: dynamite at (4,10); marked bricks at (7,10), (5,7) and (6,7)
		playLevel(8);
		final Brick ahead = brickAt(7, 10);
		final Brick upNear = brickAt(5, 7);
		final Brick upFar = brickAt(6, 7);
		Brick unmarked = brickAt(9, 10);
		push();
		waitUntil("the blast", new Condition() {
			public boolean holds() {
				return ahead.triggered && upNear.triggered && upFar.triggered;
			}
		});
		assertFalse(ahead.facingLeft);
		assertTrue("falls back toward the dynamite", upNear.facingLeft);
		assertFalse(upFar.facingLeft);
		waitForResult();
		assertFalse(unmarked.triggered);
	}

	@Test
	public void springAndSpringboardLaunchBricksUpToTheLedge() {
		// level 6: the brick from (3,10) lands on the spring at (4,12) and comes down on row 7
		playLevel(6);
		final Brick launched = brickAt(3, 10);
		final Brick onLedge = brickAt(7, 7);
		push();
		waitUntil("the launched brick on the ledge", new Condition() {
			public boolean holds() {
				return onLedge.triggered;
			}
		});
		assertEquals(7, launched.row);
		assertTrue(brickAt(4, 12).pending);
		waitForResult();

		// level 11: the brick from (3,11) lands on the springboard at (4,13), which throws the brick
		// on its other end, (5,13), up onto the ledge at row 10
		playLevel(11);
		final Brick lander = brickAt(3, 11);
		final Brick thrown = brickAt(5, 13);
		push();
		waitUntil("the thrown brick on the ledge", new Condition() {
			public boolean holds() {
				return brickAt(8, 10).triggered;
			}
		});
		assertEquals(10, thrown.row);
		assertFalse(thrown.facingLeft);
		assertTrue("toppled the other way", lander.facingLeft);
		waitForResult();
	}

	@Test
	public void cannonBallTopplesTheFirstBrickItMeets() {
		// level 5: "..SobC....oog"
		playLevel(5);
		Brick first = brickAt(10, 10);
		push();
		waitForResult();
		assertTrue(DominoGame.ballHit);
		assertTrue(first.triggered);
		assertTrue(DominoGame.won);
	}
}
