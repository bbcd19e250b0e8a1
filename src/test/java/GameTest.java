import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GMIDlet in the emulator with no window and an empty record store, as a first run. Once
 * it has loaded and shown its first panel, the tests stop its frame loop and tick the display
 * themselves, a frame at a time.
 */
public abstract class GameTest {
    static GMIDlet midlet;
    static GameDisplay display;
    static CodeBreakScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
        midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> midlet.display != null && !midlet.display.loading && midlet.display.panel.shown);
        display = midlet.display;
        screen = display.screen;
        display.running = false;
        Thread.sleep(200);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.holds(); ++i) {
            Thread.sleep(50);
        }

        assertTrue("timed out", condition.holds());
    }

    static void press(int key) {
        display.keyPressed(key);
        display.tick();
    }

    /** The key that puts digit into guess row column. */
    static int digitKey(int column, int digit) {
        return 49 + column * 3 + digit;
    }

    /** Picks the menu's line that starts with the text of strings[id]. */
    static void choose(GameDisplay shown, int id) {
        for (int i = 0; i < shown.menu.size(); ++i) {
            if (shown.menu.getString(i).startsWith(shown.strings[id])) {
                shown.menu.setSelectedIndex(i, true);
                shown.commandAction(List.SELECT_COMMAND, shown.menu);
                return;
            }
        }

        throw new AssertionError("no menu line " + shown.strings[id]);
    }

    /** A new round from the menu, its intro closed, slot 1 dealt. */
    static void newRound(boolean challenge) throws InterruptedException {
        while (screen.tutorial || screen.skipScore) {
            playTutorialStep();
        }

        if (display.panel.shown) {
            press(49);
        }

        display.openMenu();
        choose(display, challenge ? 63 : 62);
        waitShown(midlet, display);
        display.tick();
        press(49);
        for (int i = 0; i < 3; ++i) {
            screen.slots[i].deadline = 0L;
        }

        display.tick();
    }

    /** A player's next step in the tutorial, which scores its match only once it is over. */
    static void playTutorialStep() {
        if (display.panel.shown) {
            press(49);
        } else if ((screen.stage & 1) != 0 && screen.stage < 7) {
            press(digitKey(screen.stage >> 1, screen.slots[1].digits[screen.stage >> 1]));
        }

        display.tick();
    }

    /** Waits until shown is on the MIDlet's display, which takes it on its event thread. */
    static void waitShown(GMIDlet owner, Displayable shown) throws InterruptedException {
        waitFor(() -> Display.getDisplay(owner).getCurrent() == shown);
    }

    /** Enters a guess, row by row; the update after the last digit judges it. */
    static void enter(int[] guess) {
        for (int column = 0; column < 3; ++column) {
            press(digitKey(column, guess[column]));
        }

        display.tick();
    }

    /** Ticks until the match under way is settled, when the engine is ready. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 100 && screen.pendingGuess != null; ++i) {
            Thread.sleep(20);
            display.tick();
        }
    }
}
