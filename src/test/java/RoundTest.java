/*
 * Tests normal rounds, each a new one from the menu via newRound(false). The tests set screen
 * fields directly, then tick the display a frame at a time and check the result. They cover
 * scoring and lives, slots joining, pausing under a panel, the round's end with its save, the
 * menu, and the debug key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Normal rounds, started from the menu, each test a new one. */
public class RoundTest extends GameTest {
    @Before
    public void newNormalRound() throws InterruptedException {
        newRound(false);
    }

    @Test
    public void aMatchWaitsForTheEngineThenScoresAndAMissCostsALife() throws InterruptedException {
        // Entering slot 1's own digits is a match: the slot goes to state 1 and points come at
        // once, but hits wait for the engine.
        enter(screen.slots[1].digits.clone());
        assertEquals(1, screen.slots[1].state);
        assertTrue(screen.points > 0);
        // On the next tick the token drops, so the engine is not ready and hits is still 0.
        display.tick();
        assertFalse(display.engine.isReady());
        assertEquals(0, screen.hits);
        // settle ticks until pendingGuess clears; only then do hits and the combo count rise and
        // the slot reach state 3.
        settle();
        assertEquals(1, screen.hits);
        assertEquals(1, screen.comboCount);
        assertEquals(3, screen.slots[1].state);
        assertTrue(screen.gainY < display.height);
        // With the slot on the last frame of state 3's row and nextFrameAt passed, the animation
        // must wrap to frame 0.
        screen.slots[1].frame = screen.slots[1].frames[3].length - 1;
        screen.slots[1].nextFrameAt = 0L;
        display.tick();
        assertEquals(0, screen.slots[1].frame);
        screen.slots[1].deadline = 0L;
        display.tick();
        int[] wrong = screen.slots[1].digits.clone();
        // Adding 1 mod 3 changes the first digit within 0..2, so 0 becomes 1 and 2 becomes 0.
        wrong[0] = (wrong[0] + 1) % 3;
        // By the emulator's arrow and select keys: Right picks a digit, select puts it in the row,
        // Down goes to the next row.
        for (int column = 0; column < 3; ++column) {
            while (screen.cursorColor != wrong[column]) {
                press(-4);
            }

            press(-5);
            press(-2);
        }

        // The miss costs one life, from 6 to 5, keeps the guess as rejectedGuess, and leaves slot
        // 1 in state 0.
        assertEquals(5, screen.lives);
        assertNotNull(screen.rejectedGuess);
        assertEquals(0, screen.slots[1].state);
    }

    @Test
    public void slotsJoinAtSixAndEighteenHits() {
        // Slot 2 stays out, in state -1, at 5 hits and joins at 6 with panel 46; slot 0 joins at
        // 18 with panel 47.
        screen.hits = 5;
        display.tick();
        assertEquals(-1, screen.slots[2].state);
        screen.hits = 6;
        display.tick();
        assertEquals(3, screen.slots[2].state);
        assertEquals(46, display.panel.textId);
        // This key closes panel 46, so the check on slot 0 runs with no panel up.
        press(49);
        assertEquals(-1, screen.slots[0].state);
        screen.hits = 18;
        display.tick();
        assertEquals(3, screen.slots[0].state);
        assertEquals(47, display.panel.textId);
    }

    @Test
    public void aPanelPausesTheRoundAndItsClockUntilAKey() throws InterruptedException {
        screen.hits = 6;
        display.tick();
        // The clock is read with the 6-hit panel up. Being paused, 100 ms of sleep must not move
        // it, and the passed deadline costs a life only after the key closes the panel.
        long clock = display.clock;
        screen.slots[1].deadline = 0L;
        Thread.sleep(100);
        display.tick();
        assertTrue(display.paused);
        assertEquals(clock, display.clock);
        assertEquals(6, screen.lives);
        press(49);
        assertFalse(display.panel.shown);
        assertFalse(display.paused);
        display.tick();
        assertEquals(5, screen.lives);
    }

    @Test
    public void theRoundEndsWithTheSummaryItsStarsAndBestSaved() throws InterruptedException {
        // Starting from 1 star and a best of 0, 40 hits passes the first two thresholds, 26 and
        // 36, but not 46, so the saved stars become 2.
        GameDisplay.progress.stars[0] = 1;
        GameDisplay.progress.bestScores[0][0] = 0;
        screen.hits = 40;
        screen.bestCombo = 9;
        screen.points = 700;
        // Moving lastTime back more than 300000 ms ends the round on the next tick.
        screen.lastTime -= 300001L;
        display.tick();
        assertTrue(screen.finished);
        assertEquals(101, display.panel.textId);
        press(49);
        // With endDeadline passed, the summary (kind 10) shows with text 108 and both a new star
        // and a new best.
        screen.endDeadline = 0L;
        display.tick();
        assertEquals(10, display.panel.kind);
        assertEquals(108, display.panel.textId);
        assertTrue(display.panel.newStar);
        assertTrue(display.panel.newBest);
        Progress saved = new Progress();
        assertEquals(2, saved.stars[0]);
        assertEquals(700, saved.bestScores[0][0]);
        // Closing the summary closes the round and opens the menu.
        press(49);
        waitShown(midlet, display.menu);
        assertFalse(display.roundOpen);
        newRound(false);
        // 25 hits falls below the first threshold of 26, so the summary is text 41 with failed
        // set, and the saved stars stay at 2.
        screen.hits = 25;
        screen.bestCombo = 9;
        screen.lastTime -= 300001L;
        display.tick();
        press(49);
        screen.endDeadline = 0L;
        display.tick();
        assertEquals(41, display.panel.textId);
        assertTrue(display.panel.failed);
        assertFalse(display.panel.newBest);
        assertEquals(2, new Progress().stars[0]);
    }

    @Test
    public void theMenuGoesOnWithTheRoundOrStartsANewOne() throws InterruptedException {
        screen.hits = 3;
        // The right soft key, -7, opens the menu and pauses. Choice 61 goes on with hits kept at
        // 3, and choice 62 starts a new round at 0.
        press(-7);
        waitShown(midlet, display.menu);
        assertTrue(display.paused);
        choose(display, 61);
        assertFalse(display.paused);
        waitShown(midlet, display);
        assertEquals(3, screen.hits);
        display.openMenu();
        choose(display, 62);
        assertEquals(0, screen.hits);
        assertFalse(display.challenge);
    }

    @Test
    public void theDebugKeyEndsTheRoundOnlyWhenDebugIsOn() {
        assertFalse(GMIDlet.debug);
        // Key 48, the digit 0, does nothing with debug off; with it on, the key ends the round
        // straight to the summary with 9999 points.
        press(48);
        assertFalse(screen.finished);
        GMIDlet.debug = true;
        press(48);
        GMIDlet.debug = false;
        assertEquals(10, display.panel.kind);
        assertEquals(9999, display.panel.points);
    }
}
