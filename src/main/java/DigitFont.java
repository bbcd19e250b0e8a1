import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text for the HUD and the game's labels, drawn in white in the system font. */
public final class DigitFont {
    public Font font;

    /** style and size as javax.microedition.lcdui.Font takes them. */
    public DigitFont(int style, int size) {
        font = Font.getFont(Font.FACE_SYSTEM, style, size);
    }

    /** Takes the anchors of an image: VCENTER centres the line on y. */
    public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }

        graphics.setFont(font);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, anchor);
    }
}
