import javax.microedition.lcdui.Image;

/** One code slot: its sheet, its code and its animation. */
public final class Slot {
    public Image image;
    /** For each state 0..3 the row of sheet cells that it animates through. */
    public int[][] frames;
    public int state, frame, hintLevel, bob;
    public long deadline, nextFrameAt, nextHintAt, bobAt;
    public int[] digits = new int[3];
}
