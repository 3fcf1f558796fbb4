import javax.microedition.lcdui.Font;

final class FontWarmer {
    static void preloadFont() {
        // Requests a bold, small system font once so that later requests return quickly.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
}
