import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 10: the MIDlet starts, asks the first-start questions and reaches its main menu. */
public class StartTest {
	@Test
	public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() {
		Game.start();
		assertTrue("language menu", Game.reach(5, 30000));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(1, Game.num("languageIndex"));
		assertTrue("sound question", Game.reach(8, 5000));
		Game.frames(10);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertTrue("main menu", Game.reach(11, 30000));
		assertEquals(true, Game.get("soundEnabled"));
		Game.frames(5);
		Game.press(Game.FIRE);
		Game.frames(25);
		assertEquals("menu list", 4, Game.num("state"));
		assertEquals(true, Game.call("isEntryEnabled", Game.num("entryIndex")));
	}
}
