/*
 * Tests challenge rounds, each started from the menu with newRound(true), where all three slots
 * begin in state 0. One test drives a level-up by setting solvedInLevel. The other spends the last
 * life and checks the summary and the challenge best saved apart from the normal one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Challenge rounds: all three slots, levels, lives and a best of their own. */
public class ChallengeTest extends GameTest {
    @Before
    public void newChallengeRound() throws InterruptedException {
        newRound(true);
    }

    @Test
    public void aLevelIsUpAtItsTargetWithShorterTimes() {
        assertTrue(display.challenge);
        for (int i = 0; i < 3; ++i) {
            assertEquals(0, screen.slots[i].state);
        }

        // At 19 solved the level stays 1; at 20 it moves to 2, with a target of 22 and a slot
        // lifetime of 18000 ms.
        screen.solvedInLevel = 19;
        display.tick();
        assertEquals(1, screen.level);
        screen.solvedInLevel = 20;
        display.tick();
        assertEquals(2, screen.level);
        assertEquals(22, screen.levelTarget);
        assertEquals(18000L, screen.slotLifetime);
        assertEquals(79, display.panel.textId);
        // The level-up panel is text 79, and its line carries the new level and target.
        assertEquals(" 2" + display.strings[80] + " 22 " + display.strings[81], display.panel.line);
        // Closing the panel must leave the lifetime as it is, so the level step applies only once.
        press(49);
        display.tick();
        assertEquals(18000L, screen.slotLifetime);
    }

    @Test
    public void theRoundEndsAtNoLivesAndKeepsItsOwnBest() {
        GameDisplay.progress.bestScores[0][0] = 50;
        GameDisplay.progress.bestScores[0][1] = 0;
        screen.lives = 1;
        screen.points = 120;
        // A deadline of 0 has already passed, so this tick expires the slot and costs the last
        // life.
        screen.slots[0].deadline = 0L;
        display.tick();
        assertEquals(0, screen.lives);
        display.tick();
        assertTrue(screen.finished);
        // The round is finished, but the summary waits until endDeadline passes.
        screen.endDeadline = 0L;
        display.tick();
        assertEquals(10, display.panel.kind);
        assertEquals(41, display.panel.textId);
        assertFalse(display.panel.failed);
        assertTrue(display.panel.newBest);
        assertTrue(Preferences.hasScore);
        // A new Progress reads the record back: the challenge best becomes 120 while the normal
        // best of 50 is untouched.
        Progress saved = new Progress();
        assertEquals(120, saved.bestScores[0][1]);
        assertEquals(50, saved.bestScores[0][0]);
    }
}
