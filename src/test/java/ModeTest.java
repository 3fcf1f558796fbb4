/*
 * Rides the event modes of one game booted once, with the tests run in name order. b_ starts a
 * race that c_, d_ and e_ keep using. a_ and f_ to i_ each start their own event with
 * startEvent(area, event) and check the mode it sets. Outcomes are forced by writing game fields
 * such as finishPosition, knockdownCount, bestLapTime, bonusPoints or points before
 * Game.finishRace. missionPassed and finishPosition are then read as the pass flag and the medal.
 * waitFor polls one field, and setStatic writes a static field through the game's class loader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 13: the duel chase, then countdown, riding, crash, the finish of each event mode with its medal, and retry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModeTest {

	@BeforeClass
	public static void boot() {
		Game.toMainMenu();
	}

	@Test
	public void a_aWonDuelGoesToTheChaseWhereThePlayerKeepsToTheRoadAndKicksTheRivalDownToPassIt() {
		Game.startEvent(0, 1);
		assertEquals(1, Game.num("mode"));
		assertTrue(Game.reach(44, 20000));
		// A finishPosition of 0 together with forceFinish ends the duel as won, which leads to the
		// chase (screen 50).
		Game.set("finishPosition", 0);
		Game.set("forceFinish", true);
		assertTrue("chase", Game.reach(50, 5000));
		// Cleared so that the chase is not ended at once as well.
		Game.set("forceFinish", false);
		for (int i = 0; i < 300 && !Boolean.TRUE.equals(Game.get("chaseStarted")); i++)
			Game.frames(1);
		// The chase rides by itself, keeping to the road through the loop's curves and kicking the rival;
		// the next tests' races are steered by the player again.
		int edge = Game.num("layerWidth") + Game.num("layerHeight");
		// Checks each frame of the chase, for up to 30 s, that the bike stays within the bound and
		// keeps a positive speed.
		for (long end = System.currentTimeMillis() + 30000; Game.num("screenId") == 50 && System.currentTimeMillis() < end; Game.frames(1))
			assertTrue("on the road " + Game.player("posX") + " " + Game.player("speed"), Math.abs(Game.player("posX")) < edge && Game.player("speed") > 0);
		assertTrue("passed " + Game.num("screenId") + " " + Game.get("chaseStarted") + " " + Game.get("slowMotion"), Game.reach(11, 15000));
		assertEquals(true, Game.get("missionPassed"));
	}

	@Test
	public void b_countdownAndUpAtGoGivesTheBoostedStart() {
		Game.startEvent(0, 0);
		// introPhase steps through 5, 6 and 7 as the countdown shows 3, 2 and 1.
		assertTrue("3", waitFor("introPhase", 5, 20000));
		assertTrue("2", waitFor("introPhase", 6, 3000));
		assertTrue("1", waitFor("introPhase", 7, 3000));
		// Waits until introTimer reaches 2000, just before GO, so that the UP press lands at GO
		// and earns the boost.
		while (Game.num("introTimer") < 2000 && Game.num("screenId") == 47)
			Game.sleep(5);
		Game.key(true, Game.UP);
		assertTrue("GO", Game.reach(44, 3000));
		Game.key(false, Game.UP);
		assertTrue("boost timer", Game.player("boostTimer") > 0);
		assertTrue("full speed", Game.player("speed") > 150000);
	}

	@Test
	public void c_leftAndRightSteerDownBrakesAndTheHudShowsPlaceAndSpeedInTheChosenUnits() {
		Game.frames(30);
		int x = Game.player("posX");
		// Holding LEFT and then RIGHT for 800 ms must move posX in opposite directions. Holding
		// DOWN for 1 s must lower the speed.
		Game.hold(Game.LEFT, 800);
		int left = Game.player("posX") - x;
		x = Game.player("posX");
		Game.hold(Game.RIGHT, 800);
		int right = Game.player("posX") - x;
		assertTrue("opposite sides " + left + " " + right, left < 0 && right > 0);
		int speed = Game.player("speed");
		Game.hold(Game.DOWN, 1000);
		assertTrue("braked", Game.player("speed") < speed);
		assertEquals("HUD position", Game.num("finishPosition"), Game.num("shownRacePosition"));
		Object units = Game.get("speedInKmh");
		Game.set("speedInKmh", false);
		// The same raw speed of 227555 scales to 124 in mph and to 199 in km/h. The game's units
		// are restored afterwards, since other tests share them.
		assertEquals("top speed in mph", 124, Game.call("scaleToFixed", 227555));
		Game.set("speedInKmh", true);
		assertEquals("top speed in km/h", 199, Game.call("scaleToFixed", 227555));
		Game.set("speedInKmh", units);
	}

	@Test
	public void d_anOverfullBoostMeterCrashesTheRiderWhoRespawns() {
		// Setting boostFuel to 49000 overfills the meter. Holding UP then leads to the crash
		// screen (48), after which the rider returns to the race (44).
		setStatic("Racer", "boostFuel", 49000);
		assertTrue("crash screen", Game.holdUntil(Game.UP, 48, 20000));
		assertTrue("back to the race", Game.reach(44, 10000));
	}

	@Test
	public void e_aLostRaceOffersARetryThatRestartsTheCountdown() {
		// A finishPosition of 6 makes the race a loss.
		Game.set("finishPosition", 6);
		Game.finishRace();
		assertEquals(false, Game.get("missionPassed"));
		Game.waitForTable();
		Game.press(Game.FIRE);
		assertTrue("retry dialog", Game.reach(41, 5000));
		// Waits 10 frames before FIRE so the retry dialog (41) takes the key. Its starting answer,
		// yes, restarts the countdown (47).
		Game.frames(10);
		Game.press(Game.FIRE);
		assertTrue("countdown again", Game.reach(47, 20000));
		assertTrue(Game.reach(44, 20000));
		Game.finishRace();
		Game.waitForTable();
		Game.press(Game.FIRE);
		assertTrue(Game.reach(41, 5000));
		Game.frames(10);
		// DOWN selects no, which leaves to the main menu.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertTrue("no: out to the menu", Game.reach(11, 30000));
	}

	@Test
	public void f_knockoutPassesOnItsTargetsWithTheGoldMedalAndItsReward() {
		Game.startEvent(0, 2);
		assertEquals(2, Game.num("mode"));
		assertTrue(Game.reach(44, 20000));
		int money = ((int[]) Game.get("stats"))[0];
		// Reaching goldTarget knockdowns wins medal 0, and money (stats[0]) rises by 10000.
		Game.set("knockdownCount", Game.num("goldTarget"));
		finishAndLeave(true, 0);
		assertEquals(money + 10000, ((int[]) Game.get("stats"))[0]);
	}

	@Test
	public void g_timeTrialPassesOnATimeWithinTheRivals() {
		Game.startEvent(0, 3);
		assertEquals(3, Game.num("mode"));
		assertTrue(Game.reach(44, 20000));
		long[] rivals = (long[]) Game.get("rivalResults");
		// A best lap equal to rival result 1 earns medal 1.
		Game.set("bestLapTime", rivals[1]);
		finishAndLeave(true, 1);
	}

	@Test
	public void h_tricksPassOnATrickScoreWithinTheRivals() {
		Game.startEvent(1, 0);
		assertEquals(4, Game.num("mode"));
		assertTrue(Game.reach(44, 20000));
		// A trick score equal to rival result 2 earns medal 2.
		Game.set("bonusPoints", (int) ((long[]) Game.get("rivalResults"))[2]);
		finishAndLeave(true, 2);
	}

	@Test
	public void i_pointsPassOnTheSilverTarget() {
		Game.startEvent(1, 1);
		assertEquals(5, Game.num("mode"));
		assertTrue(Game.reach(44, 20000));
		Game.set("points", Game.num("silverTarget"));
		finishAndLeave(true, 1);
	}

	/**
	 * Finishes the current race and checks the pass flag and the medal, which finishPosition holds
	 * after the finish. It then confirms the results table and waits for the main menu.
	 */
	private static void finishAndLeave(boolean passed, int medal) {
		Game.finishRace();
		assertEquals("passed", passed, Game.get("missionPassed"));
		assertEquals("medal", medal, Game.num("finishPosition"));
		Game.waitForTable();
		Game.press(Game.FIRE);
		assertTrue("menu", Game.reach(11, 30000));
	}

	/**
	 * Returns whether the field reached the value in time, polling every 5 ms, so that callers can
	 * label the assert.
	 */
	private static boolean waitFor(String name, int value, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (Game.num(name) != value && System.currentTimeMillis() < end)
			Game.sleep(5);
		return Game.num(name) == value;
	}

	private static void setStatic(String cls, String name, int value) {
		try {
			// The Racer class is looked up through the loader of the game's player object, so the
			// write reaches the class the game runs. Reflection errors are rethrown unchecked.
			Field f = Game.get("player").getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
