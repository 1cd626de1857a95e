package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each of the five ways to lose shows its message, and fire replays the same level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LossTest extends GameTestBase {

	static void losesWith(int reason, String text) {
		waitForResult();
		assertTrue(DominoGame.lost);
		assertFalse(DominoGame.won);
		assertEquals(reason, get("endReason"));
		waitFor("the message", 5000, new Condition() {
			public boolean holds() {
				return ((String) get("message")).startsWith("Oh No !!!");
			}
		});
		assertEquals("Oh No !!!|" + text, get("message"));
		closeMessages();
		int level = DominoGame.level;
		press(FIRE);
		waitForLevel(level);
		assertFalse(DominoGame.lost);
		for (Brick b : bricks())
			assertFalse(b.triggered);
	}

	@Test
	public void a_aChainThatStopsLeavesBricksStanding() {
		playLevel(1);
		push();
		losesWith(3, "You MUST topple ALL of the bricks and use ALL of the objects");
	}

	@Test
	public void b_theGreenBrickFallsWhileASpareStandsAndTheTumblingBrickRollsOn() {
		// level 3: "..So_b....oog.x"; the tumbling brick goes into the gap instead of the spare
		playLevel(3);
		final Brick tumbling = brickAt(5, 10);
		carry(5, 10, 4, 10);
		push();
		waitFor("the roll", 10000, new Condition() {
			public boolean holds() {
				return tumbling.toppled;
			}
		});
		assertEquals("rolled on to the next brick", 9, tumbling.col);
		losesWith(1, "The Green brick must be the LAST to FALL");
	}

	@Test
	public void c_theGreenBrickFallsWhileTheCannonIsUnused() {
		// level 5: "..SobC....oog"; with the cannon moved away the tumbling brick rolls to the chain
		playLevel(5);
		carry(5, 10, 0, 10);
		push();
		losesWith(5, "The Green brick must be the LAST to FALL and you must use all the objects");
	}

	@Test
	public void d_aBrickLandingOnABrickBreaksBoth() {
		// level 6: the spare stands where the brick from the spring comes down
		playLevel(6);
		Brick spare = brickAt(12, 7);
		Brick launched = brickAt(3, 10);
		carry(12, 7, 6, 7);
		push();
		waitForResult();
		assertTrue(spare.hit);
		assertTrue(launched.hit);
		losesWith(2, "You've broken a brick");
	}

	@Test
	public void e_theClockRunsOut() {
		playLevel(7);
		set("timeLeft", 1);
		losesWith(4, "TIME OUT !");
		assertEquals(90, get("timeLeft"));
	}
}
