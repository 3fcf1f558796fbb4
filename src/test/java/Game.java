import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host (memory record
 * store, system class loader, so the tests read GameCanvas's static state) and drives it with
 * key events through the emulated display.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	static synchronized void start() {
		if (started)
			return;
		started = true;
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GloftMOTO"});
	}

	/** Waits until the game has drawn n more frames. */
	static void frames(int n) {
		int target = GameCanvas.frameCounter2 + n;
		long end = System.currentTimeMillis() + 5000 + n * 200L;
		while (GameCanvas.frameCounter2 < target && System.currentTimeMillis() < end)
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

	/** Waits for screen id, at most ms milliseconds; true when it is the current screen. */
	static boolean reach(int id, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (GameCanvas.screenId != id && System.currentTimeMillis() < end)
			sleep(10);
		return GameCanvas.screenId == id;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
