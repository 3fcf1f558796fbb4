/*
 * Tests the main menu's utility screens against one game that boot starts once and leaves on the
 * main menu. NAME_ASCENDING runs the tests in the order of their letter prefixes, and each test
 * starts where the previous one stopped, so most tests end back on the main menu (screen 11). The
 * tests press keys through Game and read game fields by name. g_ ends the MIDlet, so it has to
 * stay last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 11: the main menu's utilities, driven by keys from the main menu in one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Indices of the main menu entries, passed to Game.menuEntry.
	 */
	static final int OPTIONS = 5, HELP = 6, CREDITS = 7, QUIT = 8;

	@BeforeClass
	public static void boot() {
		Game.toMainMenu();
	}

	@Test
	public void a_optionChangesAreSavedAndReadBackAfterARestart() {
		Game.menuEntry(OPTIONS);
		// Screen 13 is the options list; b_ and c_ wait for 13 again to know they are back on it.
		assertEquals(13, Game.num("screenId"));
		boolean metric = (Boolean) Game.get("speedInKmh");
		// Starting from the options cursor, DOWN then FIRE flips speedInKmh, and UP then FIRE
		// flips soundEnabled. The test reads the units first because it cannot know their starting
		// value.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(!metric, Game.get("speedInKmh"));
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(false, Game.get("soundEnabled"));
		Game.backToMenu();
		// The restart reaches the sound question (screen 8) again. The flipped units and
		// languageIndex 0 come back from storage.
		Game.restart();
		assertTrue("sound question after a restart", Game.reach(8, 30000));
		assertEquals(!metric, Game.get("speedInKmh"));
		assertEquals(0, Game.num("languageIndex"));
		// Returns to the main menu so that b_ starts there.
		Game.toMainMenu();
	}

	@Test
	public void b_languageChoiceReloadsTheTextsAndBackKeepsTheOldOne() {
		Game.menuEntry(OPTIONS);
		// Two DOWNs from the cursor reach the language row, and FIRE opens the language list
		// (screen 5).
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertTrue(Game.reach(5, 5000));
		Game.press(Game.DOWN);
		// SOFT_RIGHT leaves the list without choosing, so languageIndex stays 0 after DOWN moved
		// the cursor.
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.reach(13, 5000));
		assertEquals(0, Game.num("languageIndex"));
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertTrue(Game.reach(5, 5000));
		Game.press(Game.DOWN);
		// This time FIRE picks row 2, and the menu reloads its texts before screen 11 comes back,
		// so the wait is longer.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertTrue("menu reloads", Game.reach(11, 30000));
		assertEquals(2, Game.num("languageIndex"));
		// Lets the reloaded menu settle before the next test presses keys.
		Game.frames(30);
	}

	@Test
	public void c_resetAsksAndOnlyYesRestoresTheNewGameState() {
		// Puts progress into the game so the test can tell whether the reset wiped it.
		Game.set("totalScore", 5555);
		((byte[]) Game.get("locationUnlocked"))[0] = 1;
		Game.menuEntry(OPTIONS);
		Game.press(Game.UP);
		// UP from the options cursor reaches the reset row, which opens the confirm dialog (screen
		// 27).
		Game.press(Game.FIRE);
		assertTrue(Game.reach(27, 5000));
		// The ten frames before each answer give the dialog time to take keys.
		Game.frames(10);
		Game.press(Game.FIRE);
		assertTrue(Game.reach(13, 5000));
		assertEquals("no keeps the progress", 5555, Game.num("totalScore"));
		// The cursor is still on the reset row, so FIRE opens the dialog again. UP then moves to
		// yes.
		Game.press(Game.FIRE);
		assertTrue(Game.reach(27, 5000));
		Game.frames(10);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertTrue(Game.reach(13, 5000));
		// Yes restores the new-game values: a totalScore of 1000, and only location 3 unlocked.
		assertEquals(1000, Game.num("totalScore"));
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0}, (byte[]) Game.get("locationUnlocked"));
		Game.backToMenu();
	}

	@Test
	public void d_helpPagesTurnAndBackReturnsToTheMenu() {
		Game.menuEntry(HELP);
		assertEquals(14, Game.num("screenId"));
		// Help pages are counted in selectedIndex from 0 to 7, and both ends clamp. Two LEFTs from
		// page 1 stay at 0, and nine RIGHTs from 0 stop at 7.
		Game.press(Game.RIGHT);
		assertEquals(1, Game.num("selectedIndex"));
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		assertEquals("stops at the first page", 0, Game.num("selectedIndex"));
		for (int i = 0; i < 9; i++)
			Game.press(Game.RIGHT);
		assertEquals("stops at the last page", 7, Game.num("selectedIndex"));
		Game.backToMenu();
	}

	@Test
	public void e_creditsScrollWithTheVersionAndBackReturns() {
		Game.menuEntry(CREDITS);
		assertEquals(15, Game.num("screenId"));
		assertArrayEquals("0.0.0".getBytes(), (byte[]) Game.get("versionBytes"));
		// The credits move up: after 5 frames textY is below its value before them.
		int y = Game.num("textY");
		Game.frames(5);
		assertTrue(Game.num("textY") < y);
		Game.backToMenu();
	}

	@Test
	public void f_hidingPausesTheGameAndShowingResumesIt() {
		// The check passed to hideAndShow expects paused to be true. Once the game is shown again,
		// paused has to be false, at least 3 frames have to be drawn in 3 frames, and the main
		// menu has to stay up.
		Game.hideAndShow(() -> assertEquals(true, Game.get("paused")));
		int frame = Game.num("drawnFrames");
		Game.frames(3);
		assertEquals(false, Game.get("paused"));
		assertTrue("frames go on", Game.num("drawnFrames") >= frame + 3);
		assertEquals(11, Game.num("screenId"));
	}

	@Test
	public void g_quitAsksAndYesEndsTheMIDlet() throws Exception {
		Game.menuEntry(QUIT);
		assertTrue(Game.reach(9, 5000));
		Game.frames(10);
		// FIRE on the quit dialog's starting answer is no, which returns to screen 11. The second
		// time, UP moves to yes.
		Game.press(Game.FIRE);
		assertTrue("no returns to the menu", Game.reach(11, 5000));
		Game.frames(30);
		Game.menuEntry(QUIT);
		assertTrue(Game.reach(9, 5000));
		Game.frames(10);
		java.lang.reflect.Field ended = Game.endFlag();
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		// Polls the end flag every 10 ms, for up to 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!ended.getBoolean(null) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// Loads GameCanvas through the class loader that declares the end flag, without
		// initialising it, so that screenId is read from the running game's class. A screenId of
		// -1 means the game left its screens.
		java.lang.reflect.Field screen = Class.forName("GameCanvas", false, ended.getDeclaringClass().getClassLoader()).getDeclaredField("screenId");
		screen.setAccessible(true);
		assertEquals(-1, screen.getInt(null));
		assertTrue("destroyApp ran", ended.getBoolean(null));
	}
}
