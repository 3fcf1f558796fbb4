/*
 * Plays a random race from the main menu in one game booted once, with the tests run in name
 * order. a_ quits a race and starts another, pausing it in the countdown, while riding and by
 * hiding the game. ab_ keeps riding that race, and b_ rides it to the results. finishPosition runs
 * from 0 to 7, as b_ checks, and a lower value is a better place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issues 13, 14 and 36: a race from the main menu, its pause menu (in the race and in its countdown), and its results. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
	/**
	 * Index of the random race entry in the main menu.
	 */
	static final int RANDOM_RACE = 1;

	@BeforeClass
	public static void boot() {
		Game.toMainMenu();
	}

	@Test
	public void a_theRacePausesOnTheLeftSoftKeyAndOnHidingAndResumes() {
		Game.menuEntry(RANDOM_RACE);
		assertTrue("countdown", Game.reach(47, 60000));
		assertTrue("riding", Game.reach(44, 20000));
		// Row 4 of the pause menu quits to the main menu.
		Game.confirmPauseRow(4);
		assertTrue("quit right after the start", Game.reach(11, 30000));
		Game.frames(30);
		Game.menuEntry(RANDOM_RACE);
		assertTrue("countdown", Game.reach(47, 60000));
		// Waits for introPhase 4 or later so that the pause falls inside the countdown.
		while (Game.num("screenId") == 47 && Game.num("introPhase") < 4)
			Game.frames(1);
		Game.press(Game.SOFT_LEFT);
		assertTrue("pause menu in the countdown", Game.reach(38, 5000));
		Game.frames(5);
		Game.press(Game.FIRE);
		Game.frames(10);
		// The countdown may end within the ten frames after resuming, so the riding screen is
		// accepted too.
		int back = Game.num("screenId");
		assertTrue("the countdown resumes", back == 47 || back == 44);
		assertTrue("riding", Game.reach(44, 20000));
		Game.press(Game.SOFT_LEFT);
		assertTrue("pause menu", Game.reach(38, 5000));
		Game.press(Game.FIRE);
		assertTrue("resumed", Game.reach(44, 5000));
		// After the game is shown again, the race comes back in the pause menu (38), and FIRE
		// resumes it.
		Game.hideAndShow(() -> { });
		assertTrue("resumes into the pause menu", Game.reach(38, 5000));
		Game.press(Game.FIRE);
		assertTrue(Game.reach(44, 5000));
	}

	@Test
	public void ab_ridersWhoOvertakeThePlayerTakeItsPlaceAgain() {
		Game.key(true, Game.UP);
		// Holds UP for up to 20 s until finishPosition is 1 or less. DOWN then brakes until a
		// rider takes that place.
		for (long end = System.currentTimeMillis() + 20000; Game.num("finishPosition") > 1 && System.currentTimeMillis() < end; )
			Game.frames(1);
		Game.key(false, Game.UP);
		int place = Game.num("finishPosition");
		assertTrue("the player passed riders", place <= 1);
		Game.key(true, Game.DOWN);
		for (long end = System.currentTimeMillis() + 20000; Game.num("finishPosition") <= place && System.currentTimeMillis() < end; )
			Game.frames(1);
		Game.key(false, Game.DOWN);
		assertTrue("overtaken", Game.num("finishPosition") > place);
	}

	@Test
	public void b_riddenToTheEndTheRaceShowsItsResultsAndReturnsToTheMenu() {
		int laps = Game.num("lapCount");
		// Holds UP for up to 120 s until the results screen (49).
		assertTrue("finished", Game.holdUntil(Game.UP, 49, 120000));
		assertTrue("place", Game.num("finishPosition") >= 0 && Game.num("finishPosition") <= 7);
		assertTrue("time", ((Number) Game.get("raceTime")).longValue() > 0);
		// A player who rides every lap ends with lap equal to lapCount + 1. For example, 3 laps
		// leave lap at 4.
		assertEquals("every lap ridden", laps + 1, Game.player("lap"));
		assertTrue("table complete", Game.waitForTable());
		assertTrue("a random race goes back to the main menu", Game.leaveResults());
	}
}
