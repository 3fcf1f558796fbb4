/*
 * Rides a cup race and checks its points, standings and end, then tests the pause menu's restart,
 * quit, options, help and exit rows. The tests share one game and run in name order. The static
 * place carries a's finishing position into b. d leaves the game on the pause menu, where e starts
 * and to which e returns, so f also begins there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 14: a cup race to its points, and the pause menu's items, options and help in a race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupTest {
	static final int RANDOM_RACE = 1, CUP = 3;
	/**
	 * Finishing position from test a, indexed from 0.
	 */
	static int place;

	@BeforeClass
	public static void boot() {
		Game.toMainMenu();
	}

	/** Starts a random race and opens its pause menu. */
	private static void pauseARace() {
		Game.menuEntry(RANDOM_RACE);
		assertTrue("riding", Game.reach(44, 80000));
		Game.press(Game.SOFT_LEFT);
		assertTrue("pause menu", Game.reach(38, 5000));
	}

	/** Moves the pause menu's cursor to row and confirms it. */
	private static void pick(int row) {
		// At most six DOWN presses; menuCursor[0] is the pause menu's row.
		for (int i = 0; i < 6 && ((int[]) Game.get("menuCursor"))[0] != row; i++)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
	}

	private static void answer(boolean yes) {
		// Screen 39 is the pause menu's yes/no dialog.
		assertTrue("dialog", Game.reach(39, 5000));
		Game.frames(10);
		if (yes)
			Game.press(Game.UP);
		Game.press(Game.FIRE);
	}

	@Test
	public void a_aCupRaceGivesPointsByPlaceAndCountsTheRace() {
		byte[] owned = (byte[]) Game.get("locationUnlocked");
		// Owning areas 3, 1 and 0 opens cup 0.
		owned[3] = owned[1] = owned[0] = 1;
		Game.menuEntry(CUP);
		assertTrue("cup list", Game.reach(19, 30000));
		Game.frames(10);
		Game.press(Game.FIRE);
		assertEquals("standings", 3, Game.num("state"));
		assertEquals("cup 0 started", 0, ((byte[]) Game.get("boardState"))[0]);
		Game.press(Game.FIRE);
		assertEquals("bike choice", 5, Game.num("state"));
		Game.press(Game.FIRE);
		assertTrue("riding", Game.reach(44, 80000));
		Game.press(Game.SOFT_LEFT);
		assertTrue(Game.reach(38, 5000));
		Game.press(Game.DOWN);
		// In a cup, DOWN from row 0 lands on row 2 because restart (row 1) is skipped.
		assertEquals("restart is skipped in the cup", 2, ((int[]) Game.get("menuCursor"))[0]);
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.holdUntil(Game.UP, 49, 150000));
		place = Game.num("finishPosition");
		Game.frames(100);
		Game.press(Game.FIRE);
		assertTrue("back to the cup", Game.reach(19, 30000));
		Game.frames(5);
		byte[] board = (byte[]) Game.get("boardState");
		assertEquals("update", 4, Game.num("state"));
		// Points by place are 10, 8, 6, 5, 4, 3, 2, 1; board[5] holds the player's.
		assertEquals("points of the place", new int[] {10, 8, 6, 5, 4, 3, 2, 1}[place], board[5]);
		int sum = 0;
		for (int i = 5; i < 13; i++)
			sum += board[i];
		// Each of the eight places is scored once, so the points total 10+8+6+5+4+3+2+1 = 39.
		assertEquals("every place scored", 39, sum);
		Game.press(Game.FIRE);
		assertEquals("one race ridden", 1, board[1]);
		assertEquals(3, Game.num("state"));
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.reach(11, 30000));
		Game.frames(30);
	}

	@Test
	public void b_theCupInProgressContinuesAndItsEndStoresThePodiumAndClears() {
		Game.menuEntry(CUP);
		assertTrue(Game.reach(19, 30000));
		Game.frames(10);
		Game.press(Game.FIRE);
		assertEquals("continued to the standings", 3, Game.num("state"));
		byte[] board = (byte[]) Game.get("boardState");
		// Setting the race count to -1 makes the next FIRE go to the final result (state 6).
		board[1] = -1;
		Game.press(Game.FIRE);
		assertEquals("final result", 6, Game.num("state"));
		// A podium place is stored as place plus one, so 0 means no podium.
		assertEquals("best podium of cup 0", place < 3 ? place + 1 : 0, board[2]);
		Game.press(Game.FIRE);
		assertTrue(Game.reach(11, 30000));
		assertEquals("no cup in progress", -1, board[0]);
		Game.frames(30);
	}

	@Test
	public void c_restartAsksAndYesCountsDownAgainAndQuitLeavesTheRace() {
		pauseARace();
		pick(1);
		answer(false);
		assertTrue("no returns to the pause menu", Game.reach(38, 5000));
		Game.frames(5);
		pick(1);
		answer(true);
		// Yes to restart goes through the countdown (47) before riding resumes.
		assertTrue("countdown again", Game.reach(47, 5000));
		assertTrue(Game.reach(44, 20000));
		Game.press(Game.SOFT_LEFT);
		assertTrue(Game.reach(38, 5000));
		pick(4);
		answer(true);
		assertTrue("back to the main menu", Game.reach(11, 30000));
		Game.frames(30);
	}

	@Test
	public void d_inRaceOptionsToggleAndAreSavedOnBack() throws Exception {
		pauseARace();
		boolean sound = (Boolean) Game.get("soundEnabled"), metric = (Boolean) Game.get("speedInKmh");
		pick(2);
		assertTrue("options", Game.reach(40, 5000));
		// FIRE toggles the sound row, then DOWN and FIRE toggle the speed units.
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(!sound, Game.get("soundEnabled"));
		assertEquals(!metric, Game.get("speedInKmh"));
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.reach(38, 5000));
		// Reads record 1 of the game's record store.
		java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(
				javax.microedition.rms.RecordStore.openRecordStore("GloftMOTO", false).getRecord(1)));
		// After 24 bytes, the sound and unit options follow as ints, each 1 when the option is now
		// on.
		saved.skipBytes(24);
		assertEquals("sound saved", sound ? 0 : 1, saved.readInt());
		assertEquals("units saved", metric ? 0 : 1, saved.readInt());
	}

	@Test
	public void e_inRaceHelpTurnsItsEightPagesAndBackReturnsToThePauseMenu() {
		// Starts on the pause menu that d left open.
		pick(3);
		assertTrue("help", Game.reach(42, 5000));
		Game.press(Game.LEFT);
		assertEquals("stops at the first page", 0, Game.num("selectedIndex"));
		// Nine RIGHT presses over eight pages check that the last page holds.
		for (int i = 0; i < 9; i++)
			Game.press(Game.RIGHT);
		assertEquals("stops at the last page", 7, Game.num("selectedIndex"));
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.reach(38, 5000));
	}

	@Test
	public void f_exitGameAsksAndYesEndsTheMIDlet() throws Exception {
		// The flag's field is taken while the MIDlet is still current.
		java.lang.reflect.Field ended = Game.endFlag();
		pick(5);
		answer(true);
		// Screen id -1 follows the yes answer to exit.
		assertTrue(Game.reach(-1, 10000));
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s.
		while (!ended.getBoolean(null) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue("destroyApp ran", ended.getBoolean(null));
	}
}
