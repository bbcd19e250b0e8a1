/*
 * Runs a three-slot code-matching round on a J2ME canvas. Each slot deals a random three-digit
 * code with digits 0..2, and the player builds a matching guess one column at a time. startGame
 * loads images on a worker thread and then calls resetGame. After that, update is called once per
 * frame with the pressed key and the current time to drive slot timers, scoring, the tutorial and
 * challenge levels, and paint draws the same shared fields. All deadlines use the millisecond
 * clock passed in as time. A normal round counts down 300 s, a challenge round counts up until six
 * lives are gone, and both end with a results panel and a progress save.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CodeBreakScreen implements TimedScreen {
    /**
     * Host display: supplies screen size, random numbers, strings, the message panel, the engine
     * and the challenge and paused flags used throughout.
     */
    public GameDisplay owner;
    public Image baseImage, background, markerImage;
    /**
     * leftSprite and rightSprite draw the guess rows, ringSprite the five-segment countdown ring,
     * and selectSprite and cursorSprite the flashing hint cursor.
     */
    public AnimatedSprite leftSprite, ringSprite, rightSprite, selectSprite, cursorSprite;
    public DigitFont scoreFont;
    /** Stack layers of a slot, drawn up to the slot's hint level. */
    public Image[] stackImages = new Image[3];
    /** Resolved-slot images, indexed by second digit * 3 + third digit. */
    public Image[] comboImages = new Image[9];
    /**
     * Indexed by a slot's first digit. Index 1 is a whole image; indexes 0 and 2 are frames cut
     * from the same sheet.
     */
    public Image[] tokenImages = new Image[3];
    /**
     * Indexed by the value chosen in the guess's first column and drawn above that row.
     */
    public Image[] arrowImages = new Image[3];
    /**
     * Horizontal centre of each slot column, at one, two and three quarters of the screen width.
     */
    public int[] columnX = new int[3];
    /** Player's working guess, one digit per column (-1 = empty). */
    public int[] guess = new int[3];
    /**
     * pendingGuess holds a matched guess until the engine reports ready and the slot is resolved.
     * rejectedGuess holds a wrong guess for 500 ms so paint can mark it. Both are null when idle.
     */
    public int[] pendingGuess, rejectedGuess;
    /** Horizontal slide animation for dealt slots (0 = resting position). */
    public int[] columnShift = new int[3];
    /**
     * Slot states as this class uses them: -1 hidden, 0 showing a live code, 1 matched and
     * awaiting resolution, 2 shown after a code expires, 3 empty and waiting for its deadline to
     * be dealt. At round end every visible slot becomes 1 for a passing normal round, else 2.
     */
    public Slot[] slots = new Slot[3];

    /**
     * hits counts codes solved this round; comboCount drops to zero once comboTimer passes
     * comboLimit; cursorColumn and cursorColor are the hint cursor's row and value, both 0..2;
     * activeSlot is the slot whose match is pending, or -1.
     */
    public int hits, activeSlot, points, pendingGain, lastGain, gainY, comboCount, cursorColor, cursorColumn, stage, bestCombo, lives;
    /**
     * solvedInLevel and levelTarget drive challenge level-ups. slotTimeout is also the wait before
     * a resolved slot is dealt again. lastSlot is the column where the last gain text floats.
     */
    public int level, levelTarget, solvedInLevel, slotTimeout, lastSlot;
    /**
     * lastTime is the round start, moved forward every frame during the tutorial so the round
     * clock stands still there.
     */
    public long rejectUntil, slotLifetime, lastTime, frameDelta, comboTimer, hintUntil, blinkUntil, prevTime, endDeadline, comboLimit, messageUntil;
    /**
     * skipScore makes the tutorial's guided match score nothing, once.
     */
    public boolean hintShown, tutorial, blink, finished, started, skipScore;

    public CodeBreakScreen(GameDisplay display) {
        owner = display;
    }

    /**
     * Blocks the caller until a worker thread has loaded and prepared every image, ticking the
     * display every 150 ms meanwhile. The worker clears owner.loading even when loading throws an
     * Exception, so the wait loop ends.
     */
    public final void startGame() {
        // Set before the worker starts so the wait loop below is sure to see it true.
        owner.loading = true;
        (new Thread() {
            private final CodeBreakScreen screen;

            {
                screen = CodeBreakScreen.this;
            }

            public final void run() {
                try {
                    screen.owner.engine.reset();
                    // beginLoad and endLoad bracket every resource load made in between.
                    ResourceLoader.beginLoad(1);
                    screen.baseImage = ResourceLoader.loadImage(6);
                    screen.background = screen.owner.frameImage;
                    screen.markerImage = ResourceLoader.loadImage(17);
                    screen.owner.engine.init();
                    screen.scoreFont = new DigitFont(1, 0);
                    screen.selectSprite = new AnimatedSprite(7, 6);
                    screen.cursorSprite = new AnimatedSprite(8, 7);
                    screen.leftSprite = new AnimatedSprite(15, 18);
                    screen.ringSprite = new AnimatedSprite(3, 4);
                    screen.leftSprite.frameDelay = 250;
                    ResourceLoader.loadImage(22);
                    screen.rightSprite = new AnimatedSprite(20, 23);
                    screen.rightSprite.frameDelay = 250;
                    screen.rightSprite.looping = true;

                    // For slot i the animation strip is prepared in two passes, with progress
                    // shown for each. Then come its column position and the three combo images for
                    // a second digit of i (i = 1 fills comboImages 3..5), plus its token, stack
                    // and arrow images.
                    for (int i = 0; i < screen.slots.length; ++i) {
                        screen.slots[i] = new Slot();
                        screen.slots[i].image = ResourceLoader.loadImage(i + 12);
                        GameDisplay.showProgress(5, 26 + i * 2);
                        screen.slots[i].frames = screen.owner.prepareImage(screen.slots[i].frames);
                        GameDisplay.hideProgress();
                        GameDisplay.showProgress(5, 27 + i * 2);
                        screen.slots[i].frames = screen.owner.prepareMask(screen.slots[i].frames);
                        GameDisplay.hideProgress();
                        System.gc();
                        // Precedence makes this ((i + 1) * width) >> 2; a 176-pixel-wide screen
                        // gives 44, 88 and 132.
                        screen.columnX[i] = (i + 1) * screen.owner.width >> 2;
                        screen.comboImages[i * 3] = ResourceLoader.loadFrame(9 + i, GameDisplay.keyFrame(2 + i * 3));
                        screen.comboImages[i * 3 + 1] = ResourceLoader.loadFrame(9 + i, GameDisplay.keyFrame(3 + i * 3));
                        screen.comboImages[i * 3 + 2] = ResourceLoader.loadFrame(9 + i, GameDisplay.keyFrame(4 + i * 3));
                        // Maps i = 0 and 2 to frame offsets 0 and 1; i = 1 loads the whole image
                        // instead of a frame.
                        int index = Math.max(i - 1, 0);
                        if (i == 1) {
                            screen.tokenImages[i] = ResourceLoader.loadImage(18);
                        } else {
                            screen.tokenImages[i] = ResourceLoader.loadFrame(18, GameDisplay.keyFrame(index));
                        }
                        if (i < 3) {
                            screen.stackImages[i] = ResourceLoader.loadImage(i);
                        }
                        if (i == 1) {
                            screen.arrowImages[i] = ResourceLoader.loadImage(19);
                        } else {
                            screen.arrowImages[i] = ResourceLoader.loadFrame(19, GameDisplay.keyFrame(11 + index));
                        }
                    }

                    ResourceLoader.endLoad();
                    // The round is reset before the menu or screen 2 opens, so the first update
                    // sees fresh state.
                    screen.resetGame();
                    if (screen.owner.ready) {
                        screen.owner.openMenu();
                    } else {
                        screen.owner.openScreen(2, true);
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }

                System.gc();
                screen.owner.loading = false;
            }
        }).start();
        // Gives the worker a chance to run before the polling loop starts.
        Thread.yield();

        // owner.loading is cleared by the worker; tick keeps the display updating while this
        // thread waits.
        while (owner.loading) {
            owner.tick();
            owner.pause(150L);
        }

    }

    /**
     * Returns every field to its start-of-round value: six lives, 20 s slot lifetime and combo
     * limit, first challenge target 20, no active slot. In normal mode slots 0 and 2 stay hidden
     * until enough hits unlock them. In challenge mode all three wait to be dealt, 2 s apart.
     */
    public final void resetGame() {
        started = false;
        finished = false;
        cursorColor = 0;
        cursorColumn = 0;
        lives = 6;
        hintShown = false;
        bestCombo = 0;
        points = 0;
        pendingGain = 0;
        pendingGuess = null;
        rejectedGuess = null;
        // The tutorial walks stages 0..7 in update, and skipScore keeps its guided match from
        // scoring.
        if (GameDisplay.progress.tutorialActive) {
            tutorial = true;
            stage = 0;
            skipScore = true;
        } else {
            tutorial = false;
        }

        for (int i = 0; i < slots.length; ++i) {
            clearSlot(i);
            guess[i] = -1;
            if (!owner.challenge) {
                slots[i].state = -1;
            } else {
                slots[i].deadline = System.currentTimeMillis() + i * 2000;
                slots[i].state = 3;
            }
        }

        // Slot 1 is always visible from the start, in either mode.
        slots[1].state = 3;
        if (tutorial) {
            // A zero deadline lets update deal the tutorial code as soon as the dealing loop runs.
            slots[1].deadline = 0L;
        }

        // Slots 0 and 2 start off-screen to either side, and update halves the shift each frame
        // once they are visible. With width 176, columnX[2] = 132 gives (70 >> 1) + 176 + 124 =
        // 335, then 167, 83, 41, 20, 10, 5, 2, then 0.
        columnShift[1] = 0;
        if (!owner.challenge) {
            columnShift[2] = (columnX[2] - 62 >> 1) + owner.width + 124;
            // With columnX[0] = 44 this is (-18 >> 1) - 124 = -133, halving as -67, -34, -17, -9,
            // -5, -3, -2, then 0.
            columnShift[0] = (columnX[0] - 62 >> 1) - 124;
        }

        gainY = 0;
        frameDelta = 0L;
        lastTime = System.currentTimeMillis();
        // Starts just above comboLimit; the first match sets it to zero.
        comboTimer = 20001L;
        comboCount = 0;
        hits = 0;
        solvedInLevel = 0;
        // Resolved slots wait 3 s in normal mode or 6 s in challenge mode before being dealt
        // again.
        if (!owner.challenge) {
            slotTimeout = 3000;
        } else {
            slotTimeout = 6000;
        }

        level = 1;
        slotLifetime = 20000L;
        levelTarget = 20;
        comboLimit = 20000L;
        activeSlot = -1;
    }

    /**
     * Deals a fresh code: hintLevel 0 restarts the stack build-up, and the digits are redrawn
     * until no other slot holds the same code. Math.abs of nextInt() % 3 gives 0..2 because the
     * remainder lies in -2..2. Blank slots hold -1s and never equal a dealt code, and 27 codes
     * exist for at most three slots, so a distinct code is always available.
     */
    public final void randomizeSlot(int slotIndex) {
        slots[slotIndex].hintLevel = 0;

        do {
            slots[slotIndex].digits[0] = Math.abs(owner.random.nextInt() % 3);
            slots[slotIndex].digits[2] = Math.abs(owner.random.nextInt() % 3);
            slots[slotIndex].digits[1] = Math.abs(owner.random.nextInt() % 3);
        } while (hasDuplicate(slotIndex));

    }

    /**
     * True if any slot other than slotIndex holds exactly the same three digits.
     */
    public final boolean hasDuplicate(int slotIndex) {
        for (int i = 0; i < slots.length; ++i) {
            if (i != slotIndex && sameCode(slotIndex, i)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Digit-by-digit comparison; two blank slots compare equal.
     */
    public final boolean sameCode(int a, int b) {
        for (int i = 0; i < 3; ++i) {
            if (slots[a].digits[i] != slots[b].digits[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Advances one frame. The results check comes before the slot logic, so a finished round only
     * waits for endDeadline. A pending match is resolved before the round-end check, so its hit
     * counts toward the pass test. A level-up returns early, skipping dealing and input for that
     * frame. Returns false when control passes to a panel or the menu (challenge start banner,
     * level-up banner, results, key -7), true otherwise.
     */
    public final boolean update(int key, long time) {
        if (owner.paused) {
            return true;
        } else {
            // Measured from the round start. In the tutorial lastTime is moved to time right
            // after, so the 300 s clock used by the end check and paint does not advance until the
            // tutorial ends.
            frameDelta = time - lastTime;
            if (tutorial) {
                lastTime = time;
            }

            // Recomputed every frame from round time: in the last 30 s of the 300 s round, new
            // slots live 10 s instead of 20 s. Challenge levels set it themselves.
            if (!owner.challenge) {
                if (frameDelta > 270000L) {
                    slotLifetime = 10000L;
                } else {
                    slotLifetime = 20000L;
                }
            }

            // Runs once per round outside the tutorial. The challenge banner joins level and
            // levelTarget with strings 80 and 81.
            if (!started && !tutorial) {
                started = true;
                owner.silence();
                if (owner.challenge) {
                    owner.panel.showPanel(21, 79, true);
                    String banner = " " + level + owner.strings[80] + " " + levelTarget + " " + owner.strings[81];
                    owner.panel.showText(banner);
                    return false;
                }

                owner.panel.showPanel(18, 54, true);
                return true;
            }

            // debug shortcut: key '0' ends the round with a preset result
            if (GMIDlet.debug && key == Canvas.KEY_NUM0) {
                hits = 50;
                points = 9999;
                bestCombo = 23;
                finished = true;
                time = endDeadline + 1L;
            }

            // Reached once endDeadline, 5 s after the round ended, has passed. A normal round
            // passes with at least 26 hits and a best combo of at least 8. A challenge round is
            // never marked failed, skips the star update and keeps its own best score in
            // bestScores[0][1].
            if (finished && time > endDeadline) {
                int message = 41;
                owner.panel.hits = hits;
                owner.panel.bestCombo = bestCombo;
                owner.panel.points = points;
                owner.panel.newStar = false;
                owner.panel.firstLevel = false;
                owner.panel.newSeen = false;
                owner.panel.newBest = false;
                if ((hits < 26 || bestCombo < 8) && !owner.challenge) {
                    owner.panel.failed = true;
                } else {
                    if (!owner.challenge) {
                        message = 108;
                        int stars = GameDisplay.progress.stars[0];
                        // Stars only rise here: Math.max keeps a higher stored count. For example,
                        // a stored 2 with hits below Thresholds.levels[0][1] stays 2, and newStar
                        // stays false.
                        GameDisplay.progress.stars[0] = Math.max(1, GameDisplay.progress.stars[0]);
                        if (hits >= Thresholds.levels[0][1]) {
                            GameDisplay.progress.stars[0] = Math.max(2, GameDisplay.progress.stars[0]);
                        }

                        if (hits >= Thresholds.levels[0][2]) {
                            GameDisplay.progress.stars[0] = Math.max(3, GameDisplay.progress.stars[0]);
                        }

                        if (stars < GameDisplay.progress.stars[0]) {
                            owner.panel.newStar = true;
                        }
                    }

                    owner.panel.failed = false;
                    if (GameDisplay.progress.unlockedLevel == 0 && !owner.challenge) {
                        owner.panel.firstLevel = true;
                    }

                    // Every round not marked failed unlocks at least level 1 and marks the first
                    // level as seen.
                    GameDisplay.progress.unlockedLevel = Math.max(GameDisplay.progress.unlockedLevel, 1);
                    if (!GameDisplay.progress.seenFirst[0]) {
                        owner.panel.newSeen = true;
                    }

                    GameDisplay.progress.seenFirst[0] = true;
                }

                if (owner.challenge) {
                    if (points > GameDisplay.progress.bestScores[0][1]) {
                        GameDisplay.progress.bestScores[0][1] = points;
                        owner.panel.newBest = true;
                    }

                    if (points > 0) {
                        Preferences.hasScore = true;
                    } else {
                        Preferences.hasScore = false;
                    }
                } else if (points > GameDisplay.progress.bestScores[0][0]) {
                    GameDisplay.progress.bestScores[0][0] = points;
                    owner.panel.newBest = true;
                }

                owner.panel.showPanel(10, message, true);
                // Progress is saved at every round end, pass or fail.
                GameDisplay.progress.save();
                owner.silence();
                return false;
            } else {
                // Each visible slot steps its animation every 250 ms, wrapping at the length of
                // the strip for its current state.
                for (int i = 0; i < slots.length; ++i) {
                    if (time > slots[i].nextFrameAt && slots[i].state != -1) {
                        ++slots[i].frame;
                        if (slots[i].frame >= slots[i].frames[slots[i].state].length) {
                            slots[i].frame = 0;
                        }

                        slots[i].nextFrameAt = time + 250L;
                    }
                }

                // Finishes a matched code once the engine reports ready: the slot empties and
                // waits slotTimeout for a new code. Hit, combo and floating-gain effects are
                // skipped once for the tutorial's guided match. gainY starts near the bottom,
                // offset by the engine's elapsed value, and paint floats it upward.
                if (pendingGuess != null && owner.engine.isReady()) {
                    pendingGuess = null;
                    slots[activeSlot].state = 3;
                    slots[activeSlot].deadline = time + slotTimeout;
                    clearSlot(activeSlot);
                    if (!skipScore) {
                        ++hits;
                        ++solvedInLevel;
                        lastGain = pendingGain;
                        gainY = owner.height - owner.engine.elapsed();
                        lastSlot = activeSlot;
                        comboTimer = 0L;
                        ++comboCount;
                        bestCombo = Math.max(bestCombo, comboCount);
                    } else {
                        skipScore = false;
                    }

                    activeSlot = -1;
                }

                // Round end comes when challenge lives reach zero or the normal 300 s countdown
                // goes negative. The first such frame sets finished and schedules results 5 s
                // later; later frames return here until the results branch above takes over.
                if (owner.challenge && lives <= 0 || 300000L - (time - lastTime) < 0L && !owner.challenge) {
                    if (!finished) {
                        finished = true;
                        endDeadline = time + 5000L;
                        int endState = 2;
                        // Only a normal round with at least 26 hits and a best combo of 8 shows
                        // state 1.
                        if ((hits >= 26 && bestCombo >= 8 || owner.challenge) && !owner.challenge) {
                            endState = 1;
                        }

                        if (owner.challenge) {
                            endState = 2;
                        }

                        for (int i = 0; i < slots.length; ++i) {
                            if (slots[i].state != -1) {
                                clearSlot(i);
                                slots[i].state = endState;
                            }
                        }

                        if (300000L - (time - lastTime) < 0L && !owner.challenge) {
                            owner.silence();
                            owner.panel.showPanel(17, 101, true);
                        }
                    }

                    return true;
                } else {
                    // comboTimer only runs while a combo is alive and some slot shows a live code.
                    // Once it passes comboLimit the combo drops to zero. prevTime is updated every
                    // frame even when the timer is idle, so the next increment never includes idle
                    // time.
                    if (comboCount <= 0 || comboTimer <= comboLimit) {
                        for (int i = 0; i < slots.length; ++i) {
                            if (comboCount > 0 && slots[i].state == 0) {
                                comboTimer += time - prevTime;
                                break;
                            }
                        }
                    } else {
                        comboCount = 0;
                    }

                    prevTime = time;
                    // blink toggles every 500 ms and drives the low-time warning and cursor
                    // flashing in paint.
                    if (time > blinkUntil) {
                        blink = !blink;
                        blinkUntil = time + 500L;
                    }

                    if (hintShown && time > hintUntil) {
                        hintShown = false;
                    }

                    // Each even stage shows panel 50 + stage/2 and moves on to the next odd stage.
                    // Odd stages 1, 3 and 5 point the cursor at column stage/2 with slot 1's digit
                    // there and wait for checkTutorialStep to advance. Stage 7 ends the tutorial
                    // and saves that it is done. For example, stage 3 points at column 1 with
                    // digit slots[1].digits[1].
                    if (tutorial) {
                        if ((stage & 1) != 0) {
                            if (stage == 7) {
                                tutorial = false;
                                GameDisplay.progress.tutorialActive = false;
                                GameDisplay.progress.save();
                                // In challenge mode slots 0 and 2 are held back until one
                                // slotLifetime after the tutorial ends.
                                if (owner.challenge) {
                                    slots[2].deadline = time + slotLifetime;
                                    slots[0].deadline = time + slotLifetime;
                                }

                                hintShown = false;
                            } else if (!hintShown) {
                                hintShown = true;
                                hintUntil = time + 10000L;
                                cursorColumn = stage >> 1;
                                cursorColor = slots[1].digits[stage >> 1];
                            }
                        } else {
                            hintShown = false;
                            owner.silence();
                            owner.panel.showPanel(17, 50 + (stage >> 1), true);
                            ++stage;
                        }
                    }

                    if (rejectedGuess != null && time > rejectUntil) {
                        rejectedGuess = null;
                    }

                    // Level-up uses the old level: target 20 + 2 × level, lifetime 20 s minus 2 s
                    // per level down to 10 s, and timeout 6 s minus 0.6 s per level down to 3 s.
                    // Leaving level 1 gives target 22, lifetime 18000 and timeout 5400. From level
                    // 5 on, lifetime and timeout stay at 10000 and 3000.
                    if (owner.challenge && solvedInLevel >= levelTarget) {
                        levelTarget = 20 + level * 10 * 20 / 100;
                        solvedInLevel = 0;
                        slotLifetime = Math.max(10000, 20000 - level * 10 * 20000 / 100);
                        slotTimeout = Math.max(3000, 6000 - level * 10 * 6000 / 100);
                        comboLimit = slotLifetime;
                        ++level;
                        owner.silence();
                        owner.panel.showPanel(21, 79, true);
                        String lvlBanner = " " + level + owner.strings[80] + " " + levelTarget + " " + owner.strings[81];
                        owner.panel.showText(lvlBanner);
                        return false;
                    } else {
                        int i;
                        for (i = 0; i < slots.length; ++i) {
                            // A dealt slot builds its stack one layer every 500 ms, capped at 2.
                            // At level 2 paint shows the code and the countdown ring.
                            if (!isBlank(i) && time > slots[i].nextHintAt) {
                                ++slots[i].hintLevel;
                                slots[i].hintLevel = Math.min(slots[i].hintLevel, 2);
                                slots[i].nextHintAt = time + 500L;
                            }
                        }

                        for (i = 0; i < slots.length; ++i) {
                            if (slots[i].state == -1) {
                                // A hidden slot stays hidden unless it is slot 2 with 6 or more
                                // hits outside challenge mode, or slot 0 with 18 or more hits.
                                // Revealing one also resets slotTimeout for every slot and
                                // schedules its first code after that delay.
                                if ((owner.challenge || i != 2 || hits < 6) && (i != 0 || hits < 18)) {
                                    continue;
                                }

                                if (i == 2) {
                                    owner.panel.showPanel(14, 46, true);
                                    slotTimeout = 4000;
                                    slots[i].deadline = time + 4000L;
                                } else {
                                    owner.panel.showPanel(15, 47, true);
                                    slotTimeout = 6000;
                                    slots[i].deadline = time + 6000L;
                                }

                                owner.silence();
                                GameDisplay.alertLevel = 0;
                                slots[i].state = 3;
                            } else {
                                // The slide offset halves each frame and snaps to 0 from ±1; -1 >>
                                // 1 stays -1, so without the snap a leftward slide would never
                                // settle.
                                if (columnShift[i] != 0) {
                                    columnShift[i] >>= 1;
                                    if (columnShift[i] == -1 || columnShift[i] == 1) {
                                        columnShift[i] = 0;
                                    }
                                }

                                // A live code past its deadline costs a life (never in the
                                // tutorial), shows state 2 for 3 s and empties. An empty slot past
                                // its deadline gets a new code, but not while a match is pending.
                                if (time > slots[i].deadline) {
                                    if (slots[i].state == 0) {
                                        if (!tutorial) {
                                            --lives;
                                            messageUntil = time + 1000L;
                                            slots[i].state = 2;
                                            slots[i].deadline = time + 3000L;
                                            clearSlot(i);
                                        }
                                    } else if (isBlank(i) && pendingGuess == null) {
                                        randomizeSlot(i);
                                        slots[i].state = 0;
                                        slots[i].deadline = time + slotLifetime;
                                        slots[i].nextHintAt = time + 500L;
                                    }
                                }
                            }
                        }

                        // Key code -7 leaves for the menu; any other key goes through the guess
                        // check and input handling.
                        if (key != -7) {
                            // A complete guess is checked before this frame's key is applied, so
                            // it is judged on the frame after its last digit was entered.
                            if (guess[0] != -1 && guess[1] != -1 && guess[2] != -1) {
                                int match = -1;

                                int candidate;
                                int matches;
                                // Finds the slot whose code equals the guess. Blank slots never
                                // match, because guess digits are 0..2. If more than one slot
                                // matches, the one with the earliest deadline wins.
                                for (candidate = 0; candidate < slots.length; ++candidate) {
                                    matches = 0;

                                    for (int col = 0; col < slots[candidate].digits.length; ++col) {
                                        if (guess[col] == slots[candidate].digits[col]) {
                                            ++matches;
                                        }
                                    }

                                    if (matches == slots[candidate].digits.length) {
                                        if (match > -1) {
                                            if (slots[candidate].deadline < slots[match].deadline) {
                                                match = candidate;
                                            }
                                        } else {
                                            match = candidate;
                                        }
                                    }
                                }

                                // Matching the slot that is already pending counts as a wrong
                                // guess. A new match while another is pending finishes the older
                                // one at once, counting its hit and combo without waiting for the
                                // engine.
                                if (match != -1 && match != activeSlot) {
                                    if (pendingGuess != null) {
                                        pendingGuess = null;
                                        slots[activeSlot].state = 3;
                                        ++hits;
                                        ++solvedInLevel;
                                        comboTimer = 0L;
                                        ++comboCount;
                                        bestCombo = Math.max(bestCombo, comboCount);
                                        clearSlot(activeSlot);
                                    }

                                    activeSlot = match;
                                    if (!skipScore) {
                                        // Score is the combo multiplier (at least 1) times the
                                        // percent of lifetime left, never negative. For example,
                                        // combo 3 with 12000 of 20000 ms left gives 3 × 60 = 180
                                        // points, added at once.
                                        pendingGain = Math.max(Math.max(comboCount, 1) * ((int) (slots[match].deadline - time) * 100 / (int) slotLifetime), 0);
                                        points += pendingGain;
                                    }

                                    // Copied, because guess is emptied just below and must not
                                    // change the pending code.
                                    pendingGuess = new int[3];
                                    System.arraycopy(guess, 0, pendingGuess, 0, guess.length);
                                    slots[match].state = 1;
                                } else {
                                    // A wrong guess costs a life and keeps a copy for 500 ms so
                                    // paint can mark its digits.
                                    --lives;
                                    messageUntil = time + 1000L;
                                    rejectedGuess = new int[3];
                                    System.arraycopy(guess, 0, rejectedGuess, 0, guess.length);
                                    rejectUntil = time + 500L;
                                }

                                guess[0] = guess[1] = guess[2] = -1;
                            }

                            // UP and DOWN move the cursor column and LEFT and RIGHT cycle its
                            // value, each wrapping over 0..2. FIRE toggles the cursor value in that
                            // column. Each keeps the hint up for 10 s.
                            if (key == Canvas.UP) {
                                --cursorColumn;
                                if (cursorColumn < 0) {
                                    cursorColumn = 2;
                                }

                                hintShown = true;
                                hintUntil = time + 10000L;
                            } else if (key == Canvas.DOWN) {
                                ++cursorColumn;
                                cursorColumn %= 3;
                                hintShown = true;
                                hintUntil = time + 10000L;
                            } else if (key == Canvas.LEFT) {
                                --cursorColor;
                                if (cursorColor < 0) {
                                    cursorColor = 2;
                                }

                                hintShown = true;
                                hintUntil = time + 10000L;
                            } else if (key == Canvas.RIGHT) {
                                ++cursorColor;
                                cursorColor %= 3;
                                hintShown = true;
                                hintUntil = time + 10000L;
                            } else if (key == Canvas.FIRE) {
                                // FIRE on the value already chosen clears that column; otherwise
                                // it sets it.
                                if (guess[cursorColumn] == cursorColor) {
                                    guess[cursorColumn] = -1;
                                } else {
                                    guess[cursorColumn] = cursorColor;
                                }

                                if (tutorial) {
                                    checkTutorialStep(cursorColumn);
                                }

                                hintShown = true;
                                hintUntil = time + 10000L;
                            }

                            // keys '1'..'9' pick a value per column: three keys per column
                            if (key > Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                                if (guess[(key - Canvas.KEY_NUM1) / 3] == (key - Canvas.KEY_NUM1) % 3) {
                                    if (!tutorial) {
                                        guess[(key - Canvas.KEY_NUM1) / 3] = -1;
                                    }
                                } else {
                                    guess[(key - Canvas.KEY_NUM1) / 3] = (key - Canvas.KEY_NUM1) % 3;
                                    if (tutorial) {
                                        checkTutorialStep((key - Canvas.KEY_NUM1) / 3);
                                    }
                                }
                            }

                            return true;
                        } else {
                            owner.openMenu();
                            return false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the digit just entered in the tutorial. In stages 1, 3 and 5, only column stage/2
     * holding slot 1's digit advances the stage. Anything else rewinds the guess to the digits
     * already accepted, keeping it a correct prefix of slot 1's code. Other stages ignore the
     * call.
     */
    public final void checkTutorialStep(int col) {
        if (stage == 1) {
            if (col == 0 && guess[col] == slots[1].digits[0]) {
                ++stage;
            } else {
                guess[0] = guess[1] = guess[2] = -1;
            }
        } else if (stage == 3) {
            if (col == 1 && guess[col] == slots[1].digits[1]) {
                ++stage;
            } else {
                guess[0] = slots[1].digits[0];
                guess[1] = guess[2] = -1;
            }
        } else if (stage == 5) {
            if (col == 2 && guess[col] == slots[1].digits[2]) {
                ++stage;
            } else {
                guess[0] = slots[1].digits[0];
                guess[1] = slots[1].digits[1];
                guess[2] = -1;
            }
        }

    }

    /**
     * True only when all three digits are -1, the value clearSlot writes.
     */
    public final boolean isBlank(int slotIndex) {
        int count = 0;

        for (int i = 0; i < slots[slotIndex].digits.length; ++i) {
            if (slots[slotIndex].digits[i] == -1) {
                ++count;
            }
        }

        if (count == slots[slotIndex].digits.length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks the slot empty; update deals a new code into it once its deadline passes.
     */
    public final void clearSlot(int slotIndex) {
        slots[slotIndex].digits[0] = -1;
        slots[slotIndex].digits[1] = -1;
        slots[slotIndex].digits[2] = -1;
    }

    /**
     * Draws the HUD, slots, guess rows, code stacks and the challenge life box from the state
     * update keeps, and stops drawing once the results time has come.
     */
    public final void paint(Graphics graphics, long time) {
        if (finished && time > endDeadline) {
            return;
        }

        owner.engine.drawBack(graphics, background.getHeight() - 1);
        // Normal mode shows this countdown; below 30 s a red box behind the timer flashes with
        // blink.
        long remaining = 300000L - (time - lastTime);
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        scoreFont.drawText(graphics, Integer.toString(points), 23, 14, Graphics.BOTTOM | Graphics.HCENTER);
        if (!owner.challenge && remaining < 30000L && blink) {
            graphics.setColor(16711680);
            graphics.fillRect(130, 3, 43, 11);
        }

        if (owner.challenge) {
            scoreFont.drawText(graphics, owner.formatTime(time - lastTime), owner.width - 23, 14, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            scoreFont.drawText(graphics, owner.formatTime(remaining), owner.width - 23, 14, Graphics.BOTTOM | Graphics.HCENTER);
        }

        graphics.setColor(16776960);
        // A 56-pixel combo bar fed with the time left before the combo lapses; the outline is
        // drawn after it so it sits on top.
        graphics.fillRect(60, 15, GameDisplay.barWidth(comboLimit, comboLimit - comboTimer, 56), 2);
        graphics.setColor(0);
        graphics.drawRect(60, 15, 56, 2);
        if (comboCount > 0) {
            scoreFont.drawText(graphics, owner.strings[55] + comboCount, owner.width >> 1, 14, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Slots sit 54 pixels above the top of the base image, each drawn 31 pixels left of its
        // column centre plus its slide offset.
        int slotBase = owner.height - baseImage.getHeight();
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i].state != -1) {
                GameDisplay.drawSlot(graphics, slots[i].image, slots[i].frames, columnX[i] - 31 + columnShift[i], slotBase - 54, slots[i].frame, slots[i].state);
            }
        }

        int slotY = owner.height - 16 - 46;
        // The '+gain' text eases toward a line just above the slots, moving a fifth of the
        // remaining distance per frame and at least 1 pixel: from 100 pixels away it moves 20,
        // then 16, then 12. Beside it goes solved/target, with hits over 26 in normal mode. Both
        // vanish at the line, and a gainY of 0 after reset keeps them hidden; while paused nothing
        // is drawn or moved.
        if (gainY > slotBase - 54 - (stackImages[2].getHeight() >> 1) && !owner.paused) {
            owner.panel.text.drawText(graphics, "+" + lastGain, columnX[lastSlot], gainY, Graphics.TOP | Graphics.HCENTER);
            gainY -= Math.max((gainY - (slotBase - 54 - (stackImages[2].getHeight() >> 1))) / 5, 1);
            int solved = owner.challenge ? solvedInLevel : hits;
            int target = owner.challenge ? levelTarget : 26;
            owner.panel.text.drawText(graphics, solved + "/" + target, columnX[lastSlot], slotBase - 54 - (stackImages[2].getHeight() >> 1) - Metrics.gap(0), Graphics.TOP | Graphics.HCENTER);
        }

        graphics.drawImage(baseImage, owner.width >> 1, slotBase, Graphics.TOP | Graphics.HCENTER);

        // One row per guess column, starting 62 pixels above the bottom and 23 apart. Values 0, 1
        // and 2 anchor the picture to the left edge, centre or right edge. Column 0 draws an arrow
        // image, column 1 an engine token and column 2 leftSprite.
        for (int column = 0; column < guess.length; ++column) {
            int point = 0;
            int offset = 0;
            if (guess[column] != -1) {
                int cx = 0;
                switch (guess[column]) {
                    case 0:
                        point = Graphics.LEFT;
                        offset = 0;
                        cx = rightSprite.width >> 1;
                        break;

                    case 1:
                        point = Graphics.HCENTER;
                        offset = owner.width >> 1;
                        cx = offset;
                        break;

                    case 2:
                        point = Graphics.RIGHT;
                        offset = owner.width;
                        cx = offset - (rightSprite.width >> 1);
                        break;

                    default:
                        break;
                }

                if (column == 0) {
                    graphics.drawImage(arrowImages[guess[column]], offset, slotY - arrowImages[guess[column]].getHeight(), Graphics.TOP | point);
                } else if (column == 2) {
                    leftSprite.draw(graphics, offset, slotY, leftSprite.image, Sprite.TRANS_NONE, Graphics.BOTTOM | point);
                    leftSprite.tick(time);
                } else if (column == 1) {
                    owner.engine.drawToken(graphics, offset, cx, slotY, guess[column], point);
                    rightSprite.tick(time);
                }
            }

            // The hint cursor flashes, hidden while blink is true, on the cursor's row at the
            // cursor value's position. In row 0, frame 1 shows the value is already chosen, so
            // FIRE would clear it.
            if (hintShown && column == cursorColumn && !blink) {
                switch (cursorColor) {
                    case 0:
                        point = Graphics.LEFT;
                        offset = 0;
                        break;

                    case 1:
                        point = Graphics.HCENTER;
                        offset = owner.width >> 1;
                        break;

                    case 2:
                        point = Graphics.RIGHT;
                        offset = owner.width;
                        break;

                    default:
                        break;
                }

                switch (cursorColumn) {
                    case 0: {
                        int frame = guess[column] == cursorColor ? 1 : 0;
                        selectSprite.draw(graphics, offset, slotY, frame, Sprite.TRANS_NONE, Graphics.BOTTOM | point);
                        break;
                    }

                    case 1:
                        cursorSprite.draw(graphics, offset, slotY, 1, Sprite.TRANS_NONE, Graphics.BOTTOM | point);
                        break;

                    case 2:
                        cursorSprite.draw(graphics, offset, slotY, 0, Sprite.TRANS_NONE, Graphics.BOTTOM | point);
                        break;

                    default:
                        break;
                }
            }

            if (pendingGuess != null) {
                switch (pendingGuess[column]) {
                    case 0:
                        offset = leftSprite.width >> 1;
                        break;

                    case 1:
                        offset = columnX[pendingGuess[column]];
                        break;

                    case 2:
                        offset = owner.width - (leftSprite.width >> 1);
                        break;

                    default:
                        break;
                }
            }

            // While shown, a rejected guess gets one marker per column: values 0 and 2 sit half a
            // sprite width in from each edge, value 1 at columnX[1].
            if (rejectedGuess != null) {
                switch (rejectedGuess[column]) {
                    case 0:
                        offset = leftSprite.width >> 1;
                        break;

                    case 1:
                        offset = columnX[rejectedGuess[column]];
                        break;

                    case 2:
                        offset = owner.width - (leftSprite.width >> 1);
                        break;

                    default:
                        break;
                }

                graphics.drawImage(markerImage, offset, slotY - 11, Graphics.VCENTER | Graphics.HCENTER);
            }

            slotY += 23;
        }

        // A live slot draws its stack bottom-up: offset starts at the bottom of the lowest layer
        // and climbs by each layer's height. Only layers up to hintLevel are drawn, and the top
        // one bobs by 1 pixel every 500 ms.
        for (int s = 0; s < slots.length; ++s) {
            int point = 0;
            int offset = slotBase - 54 + stackImages[0].getHeight() + 10;
            for (int k = 1; k < 2; ++k) {
                offset += stackImages[k].getHeight();
            }
            if (slots[s].state == 0) {
                int tray;
                for (tray = 0; tray < 3; ++tray) {
                    if (tray == 2) {
                        point = slots[s].bob;
                        if (time > slots[s].bobAt) {
                            slots[s].bob = (slots[s].bob + 1) % 2;
                            slots[s].bobAt = time + 500L;
                        }
                    }

                    if (tray <= slots[s].hintLevel) {
                        graphics.drawImage(stackImages[tray], columnX[s], offset - point, Graphics.BOTTOM | Graphics.HCENTER);
                    }

                    // countdown ring: five clipped segments shrink as the slot's time runs out
                    if (tray == 2 && slots[s].hintLevel == 2) {
                        long scaled = 0L;
                        // Percent of the lifetime used. The fixed-point steps reduce to halfWidth
                        // × p/12, height × (p-12)/25 and so on, trimming the five segments over
                        // 0-12, 12-37, 37-62, 62-87 and 87-100 percent. At 50 percent segments 0
                        // and 1 are gone, segment 2 loses 13/25 of its width and segments 3 and 4
                        // are whole. The tutorial's -1 keeps the ring full, matching a code that
                        // never expires there.
                        long elapsedPercent = 100L - (slots[s].deadline - time) * 100L / slotLifetime;
                        if (tutorial) {
                            elapsedPercent = -1L;
                        }

                        offset--;
                        scaled = (elapsedPercent << 8 << 8) / 3072L;
                        int x = (int) ((ringSprite.width >> 1 << 8) * scaled >> 8 >> 8);
                        graphics.setClip(columnX[s] + x, offset - point - stackImages[tray].getHeight(), (ringSprite.width >> 1) - x, ringSprite.height);
                        ringSprite.draw(graphics, columnX[s], offset - point - (stackImages[tray].getHeight() >> 1), 0, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER);
                        scaled = (elapsedPercent - 12L << 8 << 8) / 6400L;
                        int h = (int) ((ringSprite.height << 8) * scaled >> 8 >> 8);
                        graphics.setClip(columnX[s] - (ringSprite.width >> 1), offset - point - stackImages[tray].getHeight() + h, ringSprite.width, ringSprite.height - h);
                        ringSprite.draw(graphics, columnX[s], offset - point - (stackImages[tray].getHeight() >> 1), 1, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER);
                        scaled = (elapsedPercent - 37L << 8 << 8) / 6400L;
                        int w = (int) ((ringSprite.width << 8) * scaled >> 8 >> 8);
                        graphics.setClip(columnX[s] - (ringSprite.width >> 1), offset - point - stackImages[tray].getHeight(), ringSprite.width - w, stackImages[tray].getHeight());
                        ringSprite.draw(graphics, columnX[s], offset - point - (stackImages[tray].getHeight() >> 1), 2, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER);
                        scaled = (elapsedPercent - 62L << 8 << 8) / 6400L;
                        int y = (int) ((ringSprite.height << 8) * scaled >> 8 >> 8);
                        graphics.setClip(columnX[s] - (ringSprite.width >> 1), offset - point - stackImages[tray].getHeight(), ringSprite.width, ringSprite.height - y);
                        ringSprite.draw(graphics, columnX[s], offset - point - (stackImages[tray].getHeight() >> 1), 3, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER);
                        scaled = (elapsedPercent - 87L << 8 << 8) / 3328L;
                        x = (int) ((ringSprite.width >> 1 << 8) * scaled >> 8 >> 8);
                        graphics.setClip(columnX[s] - (ringSprite.width >> 1) + x, offset - point - stackImages[tray].getHeight(), (ringSprite.width >> 1) - x, ringSprite.height);
                        ringSprite.draw(graphics, columnX[s], offset - point - (stackImages[tray].getHeight() >> 1), 4, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER);
                        // Restores the full-screen clip for everything drawn afterwards.
                        graphics.setClip(0, 0, owner.width, owner.height);
                    }

                    if (tray < stackImages.length - 1) {
                        offset -= stackImages[tray].getHeight();
                    }
                }

                // At full build-up the code is shown: the first digit as a token, the second and
                // third as one combined image. Digits (2, 1, 0) draw token 2 and combo image 3.
                if (slots[s].hintLevel == 2) {
                    if (slots[s].digits[0] != -1) {
                        graphics.drawImage(tokenImages[slots[s].digits[0]], columnX[s], offset - (stackImages[slots[s].hintLevel].getHeight() >> 1) - point, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    if (slots[s].digits[1] != -1) {
                        tray = slots[s].digits[1] * 3 + slots[s].digits[2];
                        graphics.drawImage(comboImages[tray], columnX[s], offset - (stackImages[slots[s].hintLevel].getHeight() >> 1) - point, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }

        // Challenge only: for 1 s after a life is lost, a box shows lives lost out of 6, for
        // example '2/6' with 4 lives left.
        if (owner.challenge && time < messageUntil) {
            graphics.setColor(0);
            graphics.fillRect((owner.width >> 1) - 50, owner.height - (baseImage.getHeight() >> 1) - 20, 100, 40);
            graphics.setColor(16777215);
            graphics.drawRect((owner.width >> 1) - 50 - 1, owner.height - (baseImage.getHeight() >> 1) - 20 - 1, 102, 42);
            int px = (owner.width >> 1) - 50 + 25;
            int offset = owner.height - (baseImage.getHeight() >> 1) - 20;
            owner.panel.text.drawText(graphics, owner.strings[84], owner.width >> 1, offset, Graphics.TOP | Graphics.HCENTER);
            offset += (Metrics.gap(0) + (40 - Metrics.gap(0) >> 1));
            graphics.drawImage(tokenImages[1], px, offset, Graphics.VCENTER | Graphics.LEFT);
            px += tokenImages[1].getWidth() + 1;
            owner.panel.text.drawText(graphics, 6 - lives + "/" + 6, px, offset, Graphics.VCENTER | Graphics.LEFT);
        }

        if (!owner.paused && !finished) {
            owner.panel.helpSprite.draw(graphics, owner.width - 1, owner.height - 1, 1, Sprite.TRANS_NONE, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    /**
     * Stops the engine when this screen is left.
     */
    public final void release() {
        owner.engine.halt();
    }
}
