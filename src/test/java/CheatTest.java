/*
 * Types cheat codes through the key handler and checks the flags they flip, the sound option's
 * effect on playback, the race-ending cheat, area 4 as a plain purchase and the medal and
 * unlock-all cheats. The tests share one game started in boot and run in name order. b swaps the
 * game's sound players for recording proxies, and their start calls collect in the shared started
 * list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 15 without URL-IGE: the cheat codes, sound on/off, and area 4 as an ordinary purchase. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
	static final int RANDOM_RACE = 1, MORE_GAMES = 4, OPTIONS = 5;

	@BeforeClass
	public static void boot() {
		Game.toMainMenu();
	}

	static void type(String keys) {
		// Each char widens to its character code, so '#' and the digits reach the game as those
		// codes.
		for (char c : keys.toCharArray())
			Game.press(c);
	}

	/**
	 * Typing the code twice must flip the flag and then restore it.
	 */
	static void toggles(String code, String flag) {
		boolean before = (Boolean) Game.get(flag);
		type(code);
		assertEquals(!before, Game.get(flag));
		type(code);
		assertEquals(before, Game.get(flag));
	}

	@Test
	public void a_cheatTogglesFlipTheirFlagAndBackOnTheSecondEntry() {
		toggles("#9731", "bonusEnabled");
		toggles("#721721", "canUpgrade");
		type("#0147");
		assertEquals(true, Game.get("halfSizeCheat"));
		type("#1133");
		assertEquals("the double size clears the half size", false, Game.get("halfSizeCheat"));
		assertEquals(true, Game.get("doubleSizeCheat"));
		type("#0147");
		assertEquals(false, Game.get("doubleSizeCheat"));
		type("#0147");
		assertEquals(false, Game.get("halfSizeCheat"));
	}

	/**
	 * Slots whose player received start, in call order.
	 */
	static List<Integer> started = new ArrayList<>();

	/** Puts recording players in the game's ten slots: this machine has no audio line for the real ones. */
	static void recordPlayers() {
		Object[] players = (Object[]) Game.get("SoundManager", "players");
		Class<?> type = players.getClass().getComponentType();
		for (int i = 0; i < players.length; i++) {
			int slot = i;
			players[i] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
				if (m.getName().equals("start"))
					started.add(slot);
				Class<?> r = m.getReturnType();
				// A null return for a primitive return type would throw, so int, long and boolean
				// calls get 0, 0L and false.
				return r == int.class ? 0 : r == long.class ? 0L : r == boolean.class ? false : null;
			});
		}
	}

	@Test
	public void b_soundOnPlaysThePreviewAndTheMenuMusicSoundOffStaysSilent() {
		recordPlayers();
		Game.menuEntry(OPTIONS);
		// The first-start questions turned sound on, so this FIRE turns it off and nothing plays
		// until it is back on.
		Game.press(Game.FIRE);
		assertEquals(false, Game.get("soundEnabled"));
		Game.backToMenu();
		assertEquals("silent", 0, started.size());
		Game.menuEntry(OPTIONS);
		Game.press(Game.FIRE);
		assertEquals(true, Game.get("soundEnabled"));
		// Turning sound on starts only slot 8, once.
		assertEquals("preview", "[8]", started.toString());
		Game.backToMenu();
	}

	@Test
	public void c_inARaceTheLapCheatEndsTheRace() {
		Game.menuEntry(RANDOM_RACE);
		assertTrue("riding", Game.reach(44, 80000));
		type("#2727");
		Game.frames(3);
		assertEquals("the race is over", true, Game.get("missionOver"));
		assertTrue("results", Game.reach(49, 30000));
		Game.waitForTable();
		assertTrue("back in the menu", Game.leaveResults());
		Game.frames(30);
	}

	@Test
	public void d_withoutUrlIgeMoreGamesIsOffAndArea4IsAnOrdinaryPurchase() {
		assertEquals(false, Game.call("isEntryEnabled", MORE_GAMES));
		assertEquals(false, Game.call("isLocked", 4));
		Game.set("totalScore", 200000);
		Game.careerArea(4);
		assertEquals(4, Game.num("selectedIndex"));
		Game.press(Game.FIRE);
		Game.frames(10);
		assertEquals("price question", 6, Game.num("state"));
		Game.frames(20);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.frames(10);
		assertEquals(1, ((byte[]) Game.get("locationUnlocked"))[4]);
		// Area 4's price is column 6 of its row in locationTable.
		assertEquals(200000 - ((int[][]) Game.get("locationTable"))[4][6], Game.num("totalScore"));
	}

	@Test
	public void e_medalCheatsMarkAreaZeroAndThenUnlockEverything() {
		type("#9412");
		// Only the first five bestPlace entries become 1; the next three stay 0.
		assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 0, 0, 0}, java.util.Arrays.copyOf((byte[]) Game.get("bestPlace"), 8));
		type("#1379");
		for (String name : new String[] {"locationUnlocked", "progressFlags", "bestPlace", "ownedFlags"})
			for (byte b : (byte[]) Game.get(name))
				assertEquals(name, 1, b);
		for (byte b : (byte[]) Game.get("bitFlags"))
			assertEquals(-1, b);
		assertEquals(1, Game.num("allUnlocked"));
	}
}
