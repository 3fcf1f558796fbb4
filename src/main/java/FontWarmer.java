import javax.microedition.lcdui.Font;

final class FontWarmer {
    static void preloadFont() {
        // Requests a bold, small proportional font once so that later requests return quickly.
        Font.getFont(0, 1, 8);
    }
}
