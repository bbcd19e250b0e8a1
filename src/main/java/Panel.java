import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A message box over the game. While it is up the game is paused; a key press closes it. Kind 10
 * is the round summary, whose closing leads to the menu.
 */
public final class Panel {
    public GameDisplay owner;
    public Image box;
    /** The font of the panels and of the in-game labels. */
    public DigitFont text;
    /** The soft key hint at the bottom right: frame 0 over a panel, 1 while playing. */
    public AnimatedSprite helpSprite;
    public int kind, textId, hits, bestCombo, points;
    public boolean shown, newStar, firstLevel, newSeen, newBest, failed;
    /** The line under the text, from showText. */
    public String line;

    public Panel(GameDisplay display) {
        owner = display;
        box = ResourceLoader.loadImage(5);
        text = new DigitFont(0, 0);
        helpSprite = new AnimatedSprite(16, 1);
    }

    public final void showPanel(int kind, int textId, boolean pause) {
        this.kind = kind;
        this.textId = textId;
        line = null;
        shown = true;
        owner.paused = pause;
    }

    public final void showText(String line) {
        this.line = line;
    }

    public final void close() {
        shown = false;
        owner.paused = false;
        if (kind == 10) {
            owner.roundOpen = false;
            owner.openMenu();
        }
    }

    public final void paint(Graphics graphics) {
        String[] strings = owner.strings;
        Vector lines = new Vector();
        wrap(lines, strings[textId]);
        if (line != null) {
            wrap(lines, line);
        }

        if (kind == 10) {
            lines.addElement(strings[67] + " " + hits);
            lines.addElement(strings[68] + " " + bestCombo);
            lines.addElement(strings[69] + " " + points);
            if (newStar) {
                lines.addElement(strings[70] + " " + GameDisplay.progress.stars[0]);
            }

            if (newBest) {
                lines.addElement(strings[71]);
            }

            if (firstLevel) {
                lines.addElement(strings[72]);
            }

            if (newSeen) {
                lines.addElement(strings[73]);
            }

            if (failed) {
                wrap(lines, strings[74]);
            }
        }

        int x = owner.width >> 1;
        int y = owner.height - box.getHeight() >> 1;
        graphics.drawImage(box, x, y, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < lines.size(); ++i) {
            text.drawText(graphics, (String) lines.elementAt(i), x, y + 4 + i * Metrics.gap(0), Graphics.TOP | Graphics.HCENTER);
        }

        helpSprite.draw(graphics, owner.width - 1, owner.height - 1, 0, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Adds text as lines that fit in the box, broken between words. */
    public final void wrap(Vector lines, String words) {
        int width = box.getWidth() - 8;
        String current = "";
        int start = 0;
        while (start < words.length()) {
            int end = words.indexOf(' ', start);
            if (end < 0) {
                end = words.length();
            }

            String next = current.length() == 0 ? words.substring(start, end) : current + " " + words.substring(start, end);
            if (current.length() > 0 && text.font.stringWidth(next) > width) {
                lines.addElement(current);
                current = words.substring(start, end);
            } else {
                current = next;
            }

            start = end + 1;
        }

        lines.addElement(current);
    }
}
