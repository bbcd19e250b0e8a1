import javax.microedition.lcdui.Graphics;

/**
 * A screen that the display runs: once a frame it hands the screen the last key press and the
 * time, then has it paint.
 */
public interface TimedScreen {
    /** key is a digit 48..57, the right soft key -7, a game action, or 0 for none. */
    boolean update(int key, long time);

    void paint(Graphics graphics, long time);

    void release();
}
