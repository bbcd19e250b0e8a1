import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the game's display, loads, then runs its frame loop. */
public final class GMIDlet extends MIDlet implements Runnable {
    /** Turned on by the MIDlet property GMIDlet-Debug: true. */
    public static boolean debug;
    public GameDisplay display;

    public final void startApp() {
        if (display == null) {
            debug = "true".equals(getAppProperty("GMIDlet-Debug"));
            display = new GameDisplay(this);
            Display.getDisplay(this).setCurrent(display);
            new Thread(this).start();
        }
    }

    public final void run() {
        display.screen.startGame();
        while (display.running) {
            display.tick();
            display.pause(50L);
        }
    }

    /** The round waits in the menu until the player goes on. */
    public final void pauseApp() {
        display.openMenu();
    }

    public final void destroyApp(boolean unconditional) {
        display.running = false;
        display.screen.release();
    }
}
