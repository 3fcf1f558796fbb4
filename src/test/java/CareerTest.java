/*
 * Drives one running game through key presses and reads its static state by reflection to check
 * the career map, garage, parts shop, career race scoring, replay and random races. The tests run
 * in name order because each starts where the one before left off. Tests a to c return to the main
 * menu; d leaves a career race loading, which e rides to the end. e's race enables the replay
 * entry that f uses, and g first finishes the random race f left loading.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 12: the career (map, events, garage, parts shop, race set-up) and the replay and random races, by keys; issue 33: a career race after a random one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	/**
	 * Row indices of the main menu's list, compared with selectedIndex.
	 */
	static final int REPLAY = 0, RANDOM = 1, CAREER = 2;

	@BeforeClass
	public static void boot() {
		Game.toMainMenu();
	}

	/** Opens the career map from the main menu and waits for its browse state (5). */
	static void toMap() {
		Game.menuEntry(CAREER);
		// The map screen (17) appears before its browse state takes keys, so waitState(5) follows.
		assertTrue(Game.reach(17, 10000));
		waitState(5);
	}

	/**
	 * Polls at most 100 frames, then asserts, so a hang fails with the state actually reached.
	 */
	static void waitState(int s) {
		for (int i = 0; i < 100 && Game.num("state") != s; i++)
			Game.frames(1);
		assertEquals(s, Game.num("state"));
	}

	static void mapToMenu() {
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.reach(11, 10000));
		// Lets the main menu settle before the next test's first key.
		Game.frames(30);
	}

	/** From the map on owned area 3: event 0, then the garage (screen 20, state 2). */
	static void toGarage() {
		toMap();
		Game.press(Game.FIRE);
		waitState(10);
		Game.press(Game.FIRE);
		assertTrue(Game.reach(20, 5000));
		waitState(2);
	}

	/** Waits for dialog state s to take keys, then answers it: yes is UP then FIRE, no (or OK) is FIRE. */
	static void answer(int s, boolean yes) {
		waitState(s);
		// The dialog ignores keys for its first frames; UP moves the choice to yes before FIRE
		// confirms.
		Game.frames(10);
		if (yes)
			Game.press(Game.UP);
		Game.press(Game.FIRE);
	}

	/** Closes the chained messages of state 15 until the map browses again. */
	static void closeMessages() {
		// At most five messages are closed, so a chain that keeps reopening still ends in the
		// waitState assertion.
		for (int i = 0; i < 5 && Game.num("state") == 15; i++)
			answer(15, false);
		waitState(5);
	}

	static byte[] bytes(String name) {
		return (byte[]) Game.get(name);
	}

	@Test
	public void a_mapMovesBetweenAreasBuysWhatTheMoneyPaysAndRefusesTheRest() {
		assertEquals("no replay before a career race", RANDOM, Game.num("selectedIndex"));
		toMap();
		assertEquals("the cursor starts on the owned area", 3, Game.num("selectedIndex"));
		// RIGHT from area 3 wraps to area 0, whose price of 80000 the starting 1000 can't pay, so
		// the refusal dialog (14) comes.
		Game.press(Game.RIGHT);
		waitState(5);
		assertEquals(0, Game.num("selectedIndex"));
		Game.press(Game.FIRE);
		answer(14, false);
		waitState(5);
		assertEquals("80000 refused with 1000", 1000, Game.num("totalScore"));
		assertEquals(0, bytes("locationUnlocked")[0]);
		Game.press(Game.UP);
		waitState(5);
		assertEquals(1, Game.num("selectedIndex"));
		// Area 1 then costs 50000: 60000 - 50000 leaves the 10000 checked below.
		Game.set("totalScore", 60000);
		Game.press(Game.FIRE);
		answer(6, true);
		waitState(10);
		assertEquals(10000, Game.num("totalScore"));
		assertArrayEquals(new byte[] {0, 1, 0, 1, 0}, bytes("locationUnlocked"));
		Game.press(Game.SOFT_RIGHT);
		waitState(5);
		// Area 0 costs all of the 80000, and owning areas 3, 1 and 0 raises the cup message (state
		// 15).
		Game.set("totalScore", 80000);
		Game.press(Game.DOWN);
		waitState(5);
		assertEquals(0, Game.num("selectedIndex"));
		Game.press(Game.FIRE);
		answer(6, true);
		waitState(15);
		assertEquals("cup 0's areas 3, 1, 0 are owned", 1, bytes("shownMessages")[0]);
		assertEquals(0, Game.num("totalScore"));
		closeMessages();
		mapToMenu();
	}

	@Test
	public void b_theFourthEventStaysLockedUntilTheFirstThreeHaveMedals() {
		toMap();
		Game.press(Game.FIRE);
		waitState(10);
		Game.press(Game.LEFT);
		assertEquals(3, Game.num("selectedIndex"));
		Game.press(Game.FIRE);
		answer(13, false);
		waitState(10);
		byte[] best = bytes("bestPlace");
		int a = bytes("raceSetup")[1];
		// bestPlace holds four events per area; setting the first three to place 1 is what unlocks
		// event 3.
		best[a * 4] = best[a * 4 + 1] = best[a * 4 + 2] = 1;
		Game.press(Game.FIRE);
		assertTrue(Game.reach(20, 5000));
		assertEquals(3, ((byte[]) Game.get("raceSetup"))[2]);
		Game.frames(30);
		// In the garage, DOWN twice reaches the map row.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertTrue("map row", Game.reach(17, 5000));
		waitState(15);
		assertEquals("reward for the area's three medals", 1, bytes("rewardClaimed")[a]);
		// Clears the medals again so later tests see only event 0 open.
		best[a * 4] = best[a * 4 + 1] = best[a * 4 + 2] = 0;
		closeMessages();
		mapToMenu();
	}

	@Test
	public void c_shopArmsThenBuysRefusesTooDearAndEquipsOwnedParts() {
		Game.set("totalScore", 1000);
		toGarage();
		// DOWN then FIRE opens the parts shop, whose browse state is also 5.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		waitState(5);
		Game.press(Game.RIGHT);
		Game.press(Game.DOWN);
		// The first FIRE only arms the purchase: confirmPending turns true and the money stays
		// 1000 until the second FIRE pays 500.
		Game.press(Game.FIRE);
		assertEquals(true, Game.get("confirmPending"));
		assertEquals("armed only", 1000, Game.num("totalScore"));
		Game.press(Game.FIRE);
		assertEquals(500, Game.num("totalScore"));
		assertEquals(3, bytes("bitFlags")[1]);
		assertEquals(1, bytes("equippedItems")[1]);
		int[] stats = new int[4];
		// The shop must keep baseStats equal to computeStats over the equipped items.
		Game.call("computeStats", stats, bytes("equippedItems"));
		assertArrayEquals(stats, (int[]) Game.get("baseStats"));
		Game.press(Game.DOWN);
		// The next part costs 1500, more than the 500 left, so FIRE never arms it.
		Game.press(Game.FIRE);
		assertEquals("1500 refused with 500", false, Game.get("confirmPending"));
		Game.press(Game.FIRE);
		assertEquals(500, Game.num("totalScore"));
		assertEquals(3, bytes("bitFlags")[1]);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals("owned part 0 equipped", 0, bytes("equippedItems")[1]);
		Game.press(Game.SOFT_RIGHT);
		waitState(2);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertTrue(Game.reach(17, 5000));
		waitState(5);
		mapToMenu();
	}

	@Test
	public void d_garageRaceRowSetsUpTheRaceAndLoadsIt() {
		toGarage();
		// RIGHT selects bike 1, which isn't owned, so FIRE raises dialog state 2 and the screen
		// stays 20.
		Game.press(Game.RIGHT);
		waitState(2);
		Game.press(Game.FIRE);
		assertEquals("bike 1 is not owned", 20, Game.num("screenId"));
		answer(2, false);
		Game.press(Game.LEFT);
		waitState(2);
		Game.press(Game.FIRE);
		assertTrue(Game.reach(35, 5000));
		byte[] setup = bytes("raceSetup");
		assertEquals("bike 0, event 0", 0, setup[0] + setup[2]);
		// lastArea is the race's area plus one.
		assertEquals(setup[1] + 1, Game.num("lastArea"));
		// The race is left riding for test e.
		assertTrue("riding", Game.reach(44, 60000));
	}

	@Test
	public void e_aCareerRaceScoresMoneyAndTheMedalThenReturnsToTheMap() {
		int area = bytes("raceSetup")[1], money = Game.num("totalScore");
		// Holding UP rides the bike until the results screen 49.
		assertTrue("finished", Game.holdUntil(Game.UP, 49, 120000));
		Game.frames(200);
		Game.press(Game.FIRE);
		assertTrue(Game.reach(28, 30000));
		Game.frames(10);
		int place = Game.num("finishPosition");
		assertEquals(place + 1, bytes("bestPlace")[area * 4]);
		// Score is the event's table value times 1000 divided by the place plus one; for a value
		// of 3 and place 1 that is 3 * 1000 / 2 = 1500.
		assertEquals(((int[][][]) Game.get("eventTables"))[area][0][3] * 1000 / (place + 1), Game.num("levelScore"));
		assertEquals(money + Game.num("roundScore"), Game.num("totalScore"));
		// The scoring screen may need several FIRE presses; at most five are tried.
		for (int i = 0; i < 5 && Game.num("screenId") == 28; i++) {
			Game.frames(30);
			Game.press(Game.FIRE);
		}
		assertTrue(Game.reach(17, 5000));
		waitState(5);
		mapToMenu();
	}

	@Test
	public void f_replayRacesTheLastEventAndRandomAnOwnedArea() {
		for (int i = 0; i < 9 && Game.num("selectedIndex") != REPLAY; i++)
			Game.press(Game.DOWN);
		assertEquals("replay is enabled after a career race", REPLAY, Game.num("selectedIndex"));
		int last = Game.num("lastArea");
		Game.press(Game.FIRE);
		assertTrue(Game.reach(35, 5000));
		assertEquals(false, Game.get("randomArea"));
		// The replay keeps the last area (lastArea - 1) and event 0.
		assertArrayEquals(new byte[] {(byte) (last - 1), 0}, java.util.Arrays.copyOfRange(bytes("raceSetup"), 1, 3));
		// A new class loader clears the game's statics while the record store keeps the career.
		Game.restart();
		Game.toMainMenu();
		Game.menuEntry(RANDOM);
		assertTrue(Game.reach(35, 5000));
		assertEquals(true, Game.get("randomArea"));
		byte[] setup = bytes("raceSetup");
		assertEquals(1, bytes("locationUnlocked")[setup[1]]);
		assertEquals(0, setup[2]);
	}

	@Test
	public void g_aCareerRaceAfterARandomOneRacesTheEventPickedOnTheMapAndEndsInCareerScoring() {
		// This first finishRace ends the random race that f left loading.
		finishRace();
		assertTrue("the random race ends in the main menu", Game.leaveResults());
		Game.frames(30);
		// startEvent sets randomArea to true as the random race does, so this race also ends in
		// the main menu.
		Game.startEvent(1, 1);
		finishRace();
		assertTrue("so does the debug set-up's race", Game.leaveResults());
		Game.frames(30);
		toGarage();
		Game.press(Game.FIRE);
		assertTrue(Game.reach(35, 5000));
		byte[] setup = bytes("raceSetup");
		assertEquals("the map's event's mode", ((int[][][]) Game.get("eventTables"))[setup[1]][setup[2]][0], Game.num("mode"));
		finishRace();
		Game.press(Game.FIRE);
		// Waits up to 300 frames for the results screen to give way.
		for (int i = 0; i < 300 && Game.num("screenId") == 49; i++)
			Game.frames(1);
		int next = Game.num("screenId");
		assertTrue("career scoring or the retry question, not " + next, next == 28 || next == 41);
	}

	/** Ends the race being ridden, once it is, and waits for its complete results table. */
	static void finishRace() {
		// Forcing the finish waits until riding (44) has begun.
		assertTrue(Game.reach(44, 60000));
		Game.finishRace();
		Game.waitForTable();
	}
}
