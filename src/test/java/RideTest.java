/*
 * Tests riding in a race that boot starts once (event 0 of area 0), with the tests run in name
 * order sharing it. e_ quits to the tricks event, and f_ restarts that event from the pause menu.
 * jump and land poll the player's track segment, airborne flag and altitude. lean and kick hold a
 * key and sample the player's steer or slide fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 13: item boxes, the lap-time message, hard steering and kicks in a race; tricks off the ramp in the tricks event. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RideTest {

	@BeforeClass
	public static void boot() {
		Game.toMainMenu();
		Game.startEvent(0, 0);
		assertTrue("riding", Game.reach(44, 20000));
	}

	@Test
	public void a_ridingThroughAnItemBoxScoresItsPoints() {
		// keeps to the middle of the road, where the boxes lie, as rivals push the bike aside
		for (long end = System.currentTimeMillis() + 15000; Game.num("points") == 0 && System.currentTimeMillis() < end; Game.frames(1)) {
			// Holds LEFT while posX is above 150 and RIGHT while it is below -150, for up to 15 s
			// until points is no longer 0.
			Game.key(Game.player("posX") > 150, Game.LEFT);
			Game.key(Game.player("posX") < -150, Game.RIGHT);
		}
		// Releases both keys so that later tests start with none held.
		Game.key(false, Game.LEFT);
		Game.key(false, Game.RIGHT);
		assertTrue("a +1000 or +2500 box", Game.num("points") == 1000 || Game.num("points") == 2500);
	}

	@Test
	public void b_aLapChangeShowsTheLapTime() {
		int lap = Game.player("lap");
		long end = System.currentTimeMillis() + 20000;
		while (Game.player("lap") == lap && System.currentTimeMillis() < end)
			Game.frames(1);
		// timers holds one time per lap from index 0, so lap - 1 is the lap that just ended.
		long time = ((long[]) Game.get("timers"))[lap - 1];
		assertTrue("lap time", time > 0);
		assertTrue("message " + Game.get("label"), String.valueOf(Game.get("label")).endsWith((String) Game.call("formatMillis", time)));
	}

	@Test
	public void c_oneAndThreeSteerHarderThanLeftAndRight() {
		// '1' must reach a steer below LEFT's, which is itself below 0. '3' must steer to the
		// positive side.
		int left = lean(Game.LEFT), hard = lean('1');
		assertTrue("full lean " + left + " " + hard, hard < left && left < 0);
		assertTrue("'3' leans right", lean('3') > 0);
	}

	@Test
	public void d_sevenAndNineKickToTheirSides() {
		// kick gives the sign of the first slide after the key, which is negative for '7' and
		// positive for '9'.
		assertTrue("'7' kicks left", kick('7') < 0);
		assertTrue("'9' kicks right", kick('9') > 0);
	}

	@Test
	public void da_thePointsOfAJumpShowOnThePanel() {
		jump();
		int drawn = 0;
		// Over 10 frames, takes the largest result of Game.lit on the score field's rectangle
		// while jumpPoints is above 0.
		for (int i = 0; i < 10; i++, Game.frames(1))
			if (Game.num("jumpPoints") > 0)
				drawn = Math.max(drawn, Game.lit(69, 184, 48, 10));
		assertTrue("points drawn in the score field", drawn > 0);
	}

	@Test
	public void e_aTrickOffTheRampIsBankedAfterTheLanding() {
		// Row 4 of the pause menu quits to the main menu, so the tricks event (mode 4) can start.
		Game.confirmPauseRow(4);
		assertTrue("quit to the menu", Game.reach(11, 30000));
		Game.startEvent(1, 0);
		assertEquals("the tricks event", 4, Game.num("mode"));
		assertTrue(Game.reach(44, 20000));
		assertTrue("airborne off the ramp", jump());
		// A short LEFT in the air selects trick 0. The test then waits up to 20 frames, while the
		// bike is still in the air, for the trick panel to show it.
		Game.hold(Game.LEFT, 150);
		assertEquals("trick 0", 0, Game.num("selection"));
		for (int i = 0; i < 20 && Game.num("shownSelection") != 0 && Game.player("altitude") > 0; i++)
			Game.frames(1);
		assertEquals("its name on the trick panel", 0, Game.num("shownSelection"));
		land();
		assertTrue("landed on its wheels", !isCrashed());
		int banked = Game.num("bonusPoints");
		// The trick is banked some time after the landing, so bonusPoints is read again 3 s later.
		Game.sleep(3000);
		assertTrue("banked", Game.num("bonusPoints") > banked);
	}

	@Test
	public void f_aTrickStillHeldAtTheLandingCrashesAndLosesItsPoints() {
		// Row 1 of the pause menu restarts the event through its countdown.
		Game.confirmPauseRow(1);
		assertTrue("restarted", Game.reach(47, 20000) && Game.reach(44, 20000));
		assertTrue("airborne off the ramp", jump());
		int banked = Game.num("bonusPoints");
		// DOWN held through the landing keeps a trick going, which crashes the rider and leaves
		// bonusPoints unchanged.
		Game.key(true, Game.DOWN);
		land();
		Game.key(false, Game.DOWN);
		assertTrue("crashed", isCrashed());
		assertTrue("respawned", Game.reach(48, 10000) && Game.reach(44, 5000));
		Game.sleep(3000);
		assertEquals("nothing banked", banked, Game.num("bonusPoints"));
	}

	/** Pumps the boost from segment 2 on until the ramp (segments 10-12) throws the bike into the air, then waits for the trick height. */
	private static boolean jump() {
		long end = System.currentTimeMillis() + 20000;
		// All three waits in this method share one 20 s limit.
		while (Game.player("trackSeg") != 2 && System.currentTimeMillis() < end)
			Game.sleep(5);
		Game.key(true, Game.UP);
		while (Game.player("airborne") == 0 && Game.player("trackSeg") < 14 && System.currentTimeMillis() < end)
			Game.sleep(5);
		Game.key(false, Game.UP);
		// Ends once the altitude passes 300, or when the bike is back on the ground.
		while (Game.player("altitude") <= 300 && Game.player("altitude") > 0)
			Game.sleep(5);
		return Game.player("airborne") == 1 && Game.player("altitude") > 300;
	}

	private static void land() {
		while (Game.player("altitude") > 0)
			Game.sleep(5);
		// Two frames let the game handle the landing before the test checks for a crash.
		Game.frames(2);
	}

	private static boolean isCrashed() {
		return Game.player("inCrash") != 0;
	}

	/** The furthest lean while the key is held. */
	private static int lean(int code) {
		// Pauses 1.5 s so that the previous steer fades before sampling.
		Game.sleep(1500);
		Game.key(true, code);
		int most = 0;
		// Samples every 5 ms for 800 ms and keeps the steer of largest size with its sign.
		for (long end = System.currentTimeMillis() + 800; System.currentTimeMillis() < end; Game.sleep(5))
			if (Math.abs(Game.player("steer")) > Math.abs(most))
				most = Game.player("steer");
		Game.key(false, code);
		return most;
	}

	/** The side of the kick the key starts. */
	private static int kick(int code) {
		Game.sleep(1000);
		Game.key(true, code);
		int slide = 0;
		// Samples every 2 ms for up to 500 ms, stopping at the first slide that is not 0. It
		// returns 0 if none appears.
		for (long end = System.currentTimeMillis() + 500; slide == 0 && System.currentTimeMillis() < end; Game.sleep(2))
			slide = Game.player("slide");
		Game.key(false, code);
		return slide;
	}
}
