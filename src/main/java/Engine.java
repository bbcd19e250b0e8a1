import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Paints the play area and owns the token of the middle guess row. When the row lets go of its
 * token (the guess is judged or cleared), the token drops out of the bottom of the screen; until
 * it is gone the engine is not ready.
 */
public final class Engine {
    public GameDisplay owner;
    /** The token sheet, one frame a value. */
    public Image tokens;
    /** The token last drawn: its centre, its bottom and its value. */
    public int tokenX, tokenY, tokenValue;
    /** How far the token has dropped and how fast, in px and px per frame. */
    public int fallen, speed;
    public boolean tokenDrawn, falling;

    public Engine(GameDisplay display) {
        owner = display;
    }

    public final void reset() {
        tokens = null;
        halt();
    }

    public final void init() {
        tokens = ResourceLoader.loadImage(21);
    }

    public final boolean isReady() {
        return !falling;
    }

    /** The px the last drop has gone. */
    public final int elapsed() {
        return fallen;
    }

    public final void drawBack(Graphics graphics, int top) {
        graphics.setColor(2113600);
        graphics.fillRect(0, top, owner.width, owner.height - top);
        if (tokenDrawn) {
            // Drawn last frame: it drops from there unless drawToken holds it again this frame.
            tokenDrawn = false;
            falling = true;
            fallen = 0;
            speed = 0;
        } else if (falling) {
            fallen += ++speed;
            if (tokenY + fallen - tokens.getHeight() > owner.height) {
                falling = false;
            } else {
                drawFrame(graphics, tokenX, tokenY + fallen, tokenValue, Graphics.HCENTER);
            }
        }
    }

    /** x is the anchor edge of the token and cx its centre; it stands on y like the other rows. */
    public final void drawToken(Graphics graphics, int x, int cx, int y, int value, int anchor) {
        drawFrame(graphics, x, y, value, anchor);
        tokenDrawn = true;
        falling = false;
        tokenX = cx;
        tokenY = y;
        tokenValue = value;
    }

    public final void drawFrame(Graphics graphics, int x, int y, int value, int anchor) {
        int size = tokens.getHeight();
        graphics.drawRegion(tokens, value * size, 0, size, size, Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | anchor);
    }

    public final void halt() {
        tokenDrawn = false;
        falling = false;
    }
}
