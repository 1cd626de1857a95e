/*
 * Quits from the main menu, then waits for the game thread to end and for MicroEmulator to drop
 * the MIDlet's context, which existed at the start.
 */
package unnamed;

import static org.junit.Assert.*;

import IxbeTro.JAmain;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends GameTestBase {

	@Test
	public void quitEndsTheGameThreadAndTheMidlet() {
		// The thread is read before quitting because the game clears this field, as the later
		// assertion checks.
		final Thread thread = (Thread) get("gameThread");
		assertNotNull(MIDletBridge.getMIDletContext(JAmain.me));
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
		waitFor("the MIDlet to be destroyed", 5000, new Condition() {
			public boolean holds() {
				return MIDletBridge.getMIDletContext(JAmain.me) == null;
			}
		});
	}
}
