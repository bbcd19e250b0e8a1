import javax.microedition.lcdui.Font;

public final class Metrics {
    /** The height of a line of text in the system font of this size (0 medium, 8 small, 16 large). */
    public static final int gap(int size) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size).getHeight();
    }
}
