/*
 * Stand-in for the "more games" promotion service (menu entry type 5, screen 3). It shows no
 * promotion content: the screen is blank and any key ends it. The entry is enabled when the app
 * property URL-IGE is set and not "0". A url the game stores in url is handed on, so the game
 * quits through its own exit path and destroyApp opens it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class DataLoader {
	static String url;
	static boolean colorsMode;

	static void load(MIDlet midlet) {
		String property = midlet.getAppProperty("URL-IGE");
		colorsMode = property != null && property.trim().compareTo("0") != 0;
	}

	static void loadLanguage(String text, int language) {
	}

	static void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
	}

	static boolean hasEntry(int keyCode) {
		return keyCode != 0;
	}
}
