/*
 * Drives the game through start-up in test-name order, which matches the order of a first run, the
 * tutorial and a restart. The first test checks that a first run opens into the tutorial round.
 * The second plays the tutorial digit by digit and checks that finishing it is saved. The third
 * saves progress, starts a second midlet, and checks that the menu opens with those values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A first run, the tutorial, and a later start with the progress saved, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTest {
    @Test
    public void firstRunLoadsIntoTheTutorialRound() throws InterruptedException {
        assertFalse(display.ready);
        assertTrue(display.roundOpen);
        assertTrue(screen.tutorial);
        assertEquals(50, display.panel.textId);
        waitShown(midlet, display);
    }

    @Test
    public void tutorialTeachesTheCodeAWrongDigitResetsAndDoneIsSaved() {
        // The digits of slot 1 are the code to enter, copied so the expected values stay fixed
        // while the guess is typed.
        int[] code = screen.slots[1].digits.clone();
        press(49);
        display.tick();
        assertEquals(1, screen.stage);
        assertEquals(code[0], screen.cursorColor);
        // For digits 0 to 2, (code + 1) % 3 is always a wrong digit; for example, code 2 gives key
        // digit 0. The wrong key leaves the guess empty.
        press(digitKey(0, (code[0] + 1) % 3));
        assertArrayEquals(new int[] {-1, -1, -1}, screen.guess);
        press(digitKey(0, code[0]));
        display.tick();
        assertEquals(51, display.panel.textId);
        press(49);
        press(digitKey(1, (code[1] + 1) % 3));
        // A wrong second digit keeps the correct first digit and leaves only positions 1 and 2
        // unset.
        assertArrayEquals(new int[] {code[0], -1, -1}, screen.guess);
        press(digitKey(1, code[1]));
        display.tick();
        assertEquals(52, display.panel.textId);
        press(49);
        press(digitKey(2, code[2]));
        display.tick();
        assertEquals(53, display.panel.textId);
        // A new Progress reads the stored flag, which stays active until the last tutorial panel
        // is dismissed.
        assertTrue(new Progress().tutorialActive);
        press(49);
        display.tick();
        assertFalse(screen.tutorial);
        assertFalse(new Progress().tutorialActive);
        assertEquals(0, screen.hits);
    }

    @Test
    public void whenStartedAgainTheMenuOpensWithTheSavedProgress() throws InterruptedException {
        GameDisplay.progress.tutorialActive = false;
        GameDisplay.progress.stars[0] = 2;
        GameDisplay.progress.bestScores[0][0] = 410;
        GameDisplay.progress.bestScores[0][1] = 95;
        GameDisplay.progress.save();
        // With the static progress cleared, the values checked below have to come from what save
        // stored.
        GameDisplay.progress = null;
        GMIDlet second = new GMIDlet();
        second.startApp();
        // This waits until either the menu or a round exists, and the checks then require the
        // menu.
        waitFor(() -> second.display != null && (second.display.menu != null || second.display.roundOpen));
        assertTrue(second.display.ready);
        waitShown(second, second.display.menu);
        assertEquals(2, GameDisplay.progress.stars[0]);
        assertEquals(410, GameDisplay.progress.bestScores[0][0]);
        assertEquals(95, GameDisplay.progress.bestScores[0][1]);
        assertFalse(second.display.roundOpen);
        choose(second.display, 65);
        assertFalse(second.display.running);
    }
}
