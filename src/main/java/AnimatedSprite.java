import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The frames 0..lastFrame of one image, laid side by side. */
public final class AnimatedSprite {
    public Image sheet;
    /** image is the current frame. */
    public int width, height, image, lastFrame, frameDelay = 100;
    public boolean looping;
    public long nextFrameAt;

    public AnimatedSprite(int imageId, int lastFrame) {
        sheet = ResourceLoader.loadImage(imageId);
        this.lastFrame = lastFrame;
        width = sheet.getWidth() / (lastFrame + 1);
        height = sheet.getHeight();
    }

    public final void draw(Graphics graphics, int x, int y, int frame, int transform, int anchor) {
        graphics.drawRegion(sheet, frame * width, 0, width, height, transform, x, y, anchor);
    }

    /** Steps to the next frame every frameDelay ms; at the last it starts again only when looping. */
    public final void tick(long time) {
        if (time >= nextFrameAt) {
            nextFrameAt = time + frameDelay;
            if (image < lastFrame) {
                ++image;
            } else if (looping) {
                image = 0;
            }
        }
    }
}
