import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host (memory record
 * store) and drives it with key events through the emulated display. The game runs in the
 * MIDlet class loader, which serves its packs, so its static state is read by reflection.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	/** Starts the MIDlet; args are MicroEmulator's (default: just the MIDlet class). */
	static synchronized void start(String... args) {
		if (started)
			return;
		started = true;
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(args.length > 0 ? args : new String[] {"GloftMOTO"});
		while (MIDletBridge.getCurrentMIDlet() == null || get("GloftMOTO", "mainCanvas") == null)
			sleep(10);
	}

	/** Starts the MIDlet again in a new class loader, as after a restart of the phone app; the record store stays. */
	static void restart() {
		Object old = MIDletBridge.getCurrentMIDlet();
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		while (MIDletBridge.getCurrentMIDlet() == old || get("GloftMOTO", "mainCanvas") == null)
			sleep(10);
	}

	private static Field field(String cls, String name) {
		try {
			ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			Field f = Class.forName(cls, true, loader).getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** destroyApp's flag, read through the running MIDlet's own class: once it is destroyed the emulator forgets it. */
	static Field endFlag() throws Exception {
		Field ended = MIDletBridge.getCurrentMIDlet().getClass().getDeclaredField("isEndInstanceRunning");
		ended.setAccessible(true);
		return ended;
	}

	/** A static field of a game class, e.g. get("GameCanvas", "screenId"). */
	static Object get(String cls, String name) {
		try {
			return field(cls, name).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(String name) {
		return get("GameCanvas", name);
	}

	static int num(String name) {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) {
		try {
			field("GameCanvas", name).set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a static method of GameCanvas by name (the first of that name). */
	static Object call(String name, Object... args) {
		try {
			ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			for (Method m : Class.forName("GameCanvas", true, loader).getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(null, args);
				}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the game and answers the first-start questions (language 0, sound on) up to the main menu's list. */
	static void toMainMenu(String... args) {
		start(args);
		while (num("screenId") != 5 && num("screenId") != 8)
			sleep(10);
		if (num("screenId") == 5)
			press(FIRE);
		reach(8, 5000);
		frames(10);
		press(UP);
		press(FIRE);
		reach(11, 30000);
		frames(5);
		press(FIRE);
		frames(25);
	}

	/** From the main menu's list, moves the cursor to entry n and selects it. */
	static void menuEntry(int n) {
		for (int i = 0; i < 9 && num("selectedIndex") != n; i++)
			press(DOWN);
		press(FIRE);
		frames(20);
	}

	/** Starts an event as the random race does (areaIndex, eventIndex) through the set-up screen 34, up to its countdown. */
	static void startEvent(int area, int event) {
		set("randomArea", true);
		set("areaIndex", area);
		set("eventIndex", event);
		call("setGameState", 34);
		org.junit.Assert.assertTrue("countdown", reach(47, 60000));
	}

	/** Leaves a menu screen with the back (right soft) key for the main menu. */
	static void backToMenu() {
		press(SOFT_RIGHT);
		org.junit.Assert.assertTrue(reach(11, 5000));
		frames(30);
	}

	/** Ends the race being ridden at once, through the game's forceFinish, up to its results table (49). */
	static void finishRace() {
		set("forceFinish", true);
		org.junit.Assert.assertTrue("results", reach(49, 30000));
		set("forceFinish", false);
	}

	/** Waits, at most 15 s, for the results table to show all its rows; true when it does. */
	static boolean waitForTable() {
		long end = System.currentTimeMillis() + 15000;
		while (num("resultRow") < num("totalGhosts") + 2 && System.currentTimeMillis() < end)
			frames(1);
		return num("resultRow") >= num("totalGhosts") + 2;
	}

	/** Opens the pause menu, picks its row and answers the row's dialog with yes. */
	static void confirmPauseRow(int row) {
		press(SOFT_LEFT);
		org.junit.Assert.assertTrue("pause menu", reach(38, 5000));
		for (int i = 0; i < row; i++)
			press(DOWN);
		press(FIRE);
		frames(10);
		press(UP);
		press(FIRE);
	}

	/** Leaves a complete results table; a lost race asks for a retry first, answered no. True when back in the main menu. */
	static boolean leaveResults() {
		press(FIRE);
		if (!(Boolean) get("missionPassed")) {
			reach(41, 10000);
			frames(20);
			press(DOWN);
			press(FIRE);
		}
		return reach(11, 30000);
	}

	/** Opens the career map from the main menu, unless it is open, and moves its cursor to area n. */
	static void careerArea(int n) {
		if (num("screenId") != 17) {
			menuEntry(2);
			reach(17, 30000);
			for (int i = 0; i < 200 && num("state") != 5; i++)
				frames(1);
		}
		for (int i = 0; i < 6 && num("selectedIndex") != n; i++) {
			press(RIGHT);
			frames(15);
		}
	}

	/** Shows another screen over the game, then the game again, as an incoming call would. */
	static void hideAndShow(Runnable whileHidden) {
		javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Object canvas = get("GloftMOTO", "mainCanvas");
		display.setCurrent(new javax.microedition.lcdui.Form(""));
		sleep(300);
		whileHidden.run();
		display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
		sleep(300);
	}

	/** Waits until the game has drawn n more frames. */
	static void frames(int n) {
		int target = num("drawnFrames") + n;
		long end = System.currentTimeMillis() + 5000 + n * 200L;
		while (num("drawnFrames") < target && System.currentTimeMillis() < end)
			sleep(10);
	}

	/** Presses and releases a key, a few frames apart, as a player would. */
	static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		frames(2);
		display.keyReleased(keyCode);
		frames(3);
	}

	/** Holds a key down until screen id comes or ms milliseconds pass; true when it came. */
	static boolean holdUntil(int keyCode, int id, long ms) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		boolean reached = reach(id, ms);
		display.keyReleased(keyCode);
		frames(2);
		return reached;
	}

	/** Presses (down) or releases a key without waiting. */
	static void key(boolean down, int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (down)
			display.keyPressed(code);
		else
			display.keyReleased(code);
	}

	/** Holds a key down for ms milliseconds. */
	static void hold(int code, long ms) {
		key(true, code);
		sleep(ms);
		key(false, code);
		frames(2);
	}

	/** A field of the player's Racer as an int (true is 1), e.g. player("posX"). */
	static int player(String name) {
		try {
			Object player = get("player");
			Field f = player.getClass().getDeclaredField(name);
			f.setAccessible(true);
			Object value = f.get(player);
			return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The number of pixels in a rectangle of the phone's screen that are not black. */
	static int lit(int x, int y, int w, int h) {
		org.microemu.device.j2se.J2SEDeviceDisplay display = (org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
		int[] pixels = ((org.microemu.device.j2se.J2SEMutableImage) display.getDisplayImage()).getData();
		int n = 0;
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				if ((pixels[i + j * 176] & 0xFFFFFF) != 0)
					n++;
		return n;
	}

	/** Waits for screen id, at most ms milliseconds; true when it is the current screen. */
	static boolean reach(int id, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (num("screenId") != id && System.currentTimeMillis() < end)
			sleep(10);
		return num("screenId") == id;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
