package unnamed;

import static org.junit.Assert.*;

import IxbeTro.JAmain;

import org.junit.Test;

public class QuitTest extends GameTestBase {

	@Test
	public void quitEndsTheGameThreadAndTheMidlet() {
		final Thread thread = (Thread) get("gameThread");
		toMainMenu(HASH);
		select(3);
		press(FIRE);
		waitFor("the game thread to end", 5000, new Condition() {
			public boolean holds() {
				return !thread.isAlive();
			}
		});
		assertFalse(DominoGame.running);
		assertNull(get("gameThread"));
	}
}
