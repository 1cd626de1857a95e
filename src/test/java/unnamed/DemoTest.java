/*
 * Checks that idling on the main menu starts a demo on level 1 no sooner than 15 seconds, that a
 * key press or the demo's own end returns to the menu, and that the demo saves no record.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class DemoTest extends GameTestBase {

	static void waitForDemoLevel() {
		waitFor("the demo", 25000, new Condition() {
			public boolean holds() {
				return DominoGame.demoMode;
			}
		});
		waitForLevel(1);
		// Captures the step so the next wait proves the script advances, not just that the level
		// loaded.
		final int step = DominoGame.demoStep;
		waitFor("the script", 3000, new Condition() {
			public boolean holds() {
				return DominoGame.demoStep > step;
			}
		});
		assertEquals("no hint in the demo", "", get("message"));
	}

	static void waitForMainMenu() {
		waitFor("the main menu", 15000, new Condition() {
			public boolean holds() {
				return DominoGame.showingMenu && menu().page == 0 && !DominoGame.demoMode;
			}
		});
	}

	@Test
	public void idleOnTheMenuStartsTheDemoThatAKeyOrItsEndStops() {
		toMainMenu(HASH);
		long idle = System.currentTimeMillis();
		waitForDemoLevel();
		assertTrue(System.currentTimeMillis() - idle >= 15000);
		press(RIGHT);
		waitForMainMenu();

		waitForDemoLevel();
		waitForMainMenu();
		GameUtils.openStore("JADNMQ");
		assertNull("the demo saves nothing", GameUtils.readRecord());
		GameUtils.closeStore();
	}
}
