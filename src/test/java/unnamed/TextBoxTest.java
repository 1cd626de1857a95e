/*
 * Opens Credits and then Help from the main menu and checks each text box's joined lines and its
 * scroll position under DOWN and UP. It also checks that fire closes the box and returns to page
 * 0.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class TextBoxTest extends GameTestBase {

	static void opensScrollsAndCloses(int item, String from, String to) {
		select(item);
		press(FIRE);
		assertNotNull(MenuScreen.textBox);
		String text = "";
		Vector lines = (Vector) boxField(MenuScreen.textBox, "lines");
		// The box keeps its text as a Vector of lines, so the lines are joined before the opening
		// text and a later heading are searched for.
		for (int i = 0; i < lines.size(); i++)
			text += lines.elementAt(i);
		assertTrue(text, text.startsWith(from) && text.contains(to));
		press(DOWN);
		press(DOWN);
		assertEquals(2, boxField(MenuScreen.textBox, "scrollPos"));
		press(UP);
		assertEquals(1, boxField(MenuScreen.textBox, "scrollPos"));
		press(FIRE);
		assertNull(MenuScreen.textBox);
		assertEquals(0, menu().page);
	}

	@Test
	public void creditsAndHelpOpenTheirScrollingText() {
		toMainMenu(HASH);
		opensScrollsAndCloses(4, "DominoQUAKE - CREDITS", "Executive Producer");
		opensScrollsAndCloses(5, "--THE STORY--", "--INSTRUCTIONS--");
	}
}
