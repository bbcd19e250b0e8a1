import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Loads the images, /img/ID.png, and keeps count of a load for the loading screen. The display
 * is the loader: once loaded it opens a screen.
 */
public abstract class ResourceLoader extends Canvas {
    /** Percent of the load done; each image adds loadStep. */
    public static int loadPercent, loadStep;
    /** The image loaded last, which the slot frames are prepared from. */
    public static Image lastImage;

    public static final void beginLoad(int step) {
        loadStep = step;
        loadPercent = 0;
    }

    public static final Image loadImage(int id) {
        try {
            lastImage = Image.createImage("/img/" + id + ".png");
        } catch (IOException error) {
            throw new RuntimeException("image " + id + ": " + error);
        }

        loadPercent = Math.min(loadPercent + loadStep, 99);
        return lastImage;
    }

    /** frame is a key frame: x, y, width, height and transform within the image. */
    public static final Image loadFrame(int id, int[] frame) {
        return Image.createImage(loadImage(id), frame[0], frame[1], frame[2], frame[3], frame[4]);
    }

    public static final void endLoad() {
        loadPercent = 100;
    }

    /** Shows screen id (2 is the game's screen), with a new round when fresh. */
    public abstract void openScreen(int id, boolean fresh);
}
