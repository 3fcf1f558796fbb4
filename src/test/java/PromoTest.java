/*
 * Tests the promotion features with the game booted from GloftMOTO.jad, whose properties turn the
 * "more games" entry on. The tests run in name order and hand state on: a_ leaves on the main
 * menu, b_ leaves the career area list (state 5), and c_ starts from there. A message listener
 * records the text of each emulator message in requested, which c_ waits for to see the URL the
 * game asks to open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Issue 15: with URL-IGE set (GloftMOTO.jad), the "more games" entry and the offer for area 4. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromoTest {
	/**
	 * Index of the "more games" main menu entry.
	 */
	static final int MORE_GAMES = 4;
	static String requested;

	@BeforeClass
	public static void boot() throws Exception {
		// Keeps only the last message text, and stays null until a message arrives.
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> requested = text);
		Game.toMainMenu("--propertiesjad", "GloftMOTO.jad", "GloftMOTO");
	}

	@Test
	public void a_moreGamesIsEnabledAndAKeyLeavesIt() {
		assertEquals(true, Game.call("isEntryEnabled", MORE_GAMES));
		Game.menuEntry(MORE_GAMES);
		// The entry opens screen 3, which still holds after 10 frames, and FIRE leaves it for the
		// main menu.
		assertTrue(Game.reach(3, 5000));
		Game.frames(10);
		assertEquals(3, Game.num("screenId"));
		Game.press(Game.FIRE);
		assertTrue(Game.reach(11, 30000));
		Game.frames(30);
	}

	@Test
	public void b_area4IsLockedAndNeedsFiveMedalEvents() {
		// Area 4 starts locked. Choosing it shows a message (state 14) and unlocks nothing, and
		// FIRE returns to the area list (state 5).
		assertEquals(true, Game.call("isLocked", 4));
		Game.careerArea(4);
		assertEquals(4, Game.num("selectedIndex"));
		Game.press(Game.FIRE);
		Game.frames(10);
		assertEquals("message 147", 14, Game.num("state"));
		assertEquals(0, ((byte[]) Game.get("locationUnlocked"))[4]);
		Game.press(Game.FIRE);
		Game.frames(20);
		assertEquals(5, Game.num("state"));
	}

	@Test
	public void c_acceptingTheOfferGrantsArea4AndQuitsToTheUrl() throws Exception {
		// After this key sequence countOwnedUnits gives 5.
		for (int key : new int[] {'#', '9', '4', '1', '2'})
			Game.press(key);
		assertEquals(5, Game.call("countOwnedUnits"));
		// Presses FIRE up to five times until the area list (state 5) is back.
		for (int i = 0; i < 5 && Game.num("state") != 5; i++) {
			Game.press(Game.FIRE);
			Game.frames(30);
		}
		Game.careerArea(4);
		assertEquals(4, Game.num("selectedIndex"));
		Game.press(Game.FIRE);
		Game.frames(40);
		assertEquals("offer dialog", 28, Game.num("screenId"));
		assertEquals(5, Game.num("state"));
		// The loader and the unlocked array are taken before accepting, because accepting quits
		// the game. The array is then read after the quit.
		ClassLoader game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		byte[] unlocked = (byte[]) Game.get("locationUnlocked");
		Game.press(Game.FIRE);
		// Waits up to 5 s for the message carrying the URL.
		for (int i = 0; i < 500 && requested == null; i++)
			Thread.sleep(10);
		assertTrue(requested, requested.endsWith("http://example.com/"));
		assertEquals(1, unlocked[4]);
		assertEquals(true, field(game, "GameCanvas", "bonusArmed"));
		assertEquals("http://example.com/", field(game, "DataLoader", "url"));
	}

	/**
	 * Reads a static field without initialising its class, through the given loader.
	 */
	static Object field(ClassLoader loader, String cls, String name) throws Exception {
		java.lang.reflect.Field f = Class.forName(cls, false, loader).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
