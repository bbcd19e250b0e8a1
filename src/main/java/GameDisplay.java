import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

/**
 * The full-screen canvas and its frame loop: once a frame tick() hands the screen the last key
 * press and the game's time, then paints the screen and any panel over it. The game's time stands
 * still while the game is paused.
 */
public final class GameDisplay extends ResourceLoader implements CommandListener {
    /** The cells of a slot sheet: one row a state, one column a frame. */
    public static final int SLOT_WIDTH = 62, SLOT_HEIGHT = 54;
    /** The side of a token, combo and arrow frame. */
    public static final int CELL = 16;
    public static Progress progress;
    public static int alertLevel;
    /** The percent of the load that the slow step under way will add. */
    public static int slowSpan;
    public GMIDlet midlet;
    public CodeBreakScreen screen;
    public Engine engine;
    public Panel panel;
    public Image frameImage;
    public List menu;
    public Random random = new Random();
    public String[] strings;
    public int width, height, pendingKey;
    /** clock is the game's time; pausedFor the time spent paused since the round began. */
    public long clock, pausedFor, lastTick;
    /** ready: progress was saved before, so the menu opens after loading. */
    public boolean loading, ready, challenge, paused, roundOpen, running = true;

    public GameDisplay(GMIDlet owner) {
        midlet = owner;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        strings = readStrings("/strings.txt");
        progress = new Progress();
        ready = !progress.tutorialActive;
        frameImage = loadImage(4);
        engine = new Engine(this);
        panel = new Panel(this);
        screen = new CodeBreakScreen(this);
        lastTick = System.currentTimeMillis();
    }

    /** Lines "id=text"; ids without a line stay null. */
    public static final String[] readStrings(String name) {
        Vector lines = new Vector();
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = GameDisplay.class.getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(text.toString());
                    text.setLength(0);
                } else if (c != '\r') {
                    text.append((char) c);
                }
            }

            reader.close();
        } catch (Exception error) {
            throw new RuntimeException(name + ": " + error);
        }

        lines.addElement(text.toString());
        String[] table = new String[0];
        for (int i = 0; i < lines.size(); ++i) {
            String line = (String) lines.elementAt(i);
            int split = line.indexOf('=');
            if (split > 0) {
                int id = Integer.parseInt(line.substring(0, split).trim());
                if (id >= table.length) {
                    String[] grown = new String[id + 1];
                    System.arraycopy(table, 0, grown, 0, table.length);
                    table = grown;
                }

                table[id] = line.substring(split + 1);
            }
        }

        return table;
    }

    /** One frame: the key goes to the panel when one is up, else to the round. */
    public final void tick() {
        long now = System.currentTimeMillis();
        if (paused) {
            pausedFor += now - lastTick;
        }

        lastTick = now;
        clock = now - pausedFor;
        if (!loading) {
            int key = pendingKey;
            pendingKey = 0;
            if (panel.shown) {
                if (key != 0) {
                    panel.close();
                }
            } else if (roundOpen) {
                screen.update(key, clock);
            }
        }

        repaint();
        serviceRepaints();
    }

    public final void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException error) {
            running = false;
        }
    }

    protected final void paint(Graphics graphics) {
        if (loading) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            panel.text.drawText(graphics, strings[56], width >> 1, (height >> 1) - 4, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setColor(16777215);
            graphics.drawRect((width >> 1) - 51, height >> 1, 101, 7);
            graphics.fillRect((width >> 1) - 49, (height >> 1) + 2, loadPercent, 4);
            graphics.setColor(8421504);
            graphics.fillRect((width >> 1) - 49 + loadPercent, (height >> 1) + 2, slowSpan, 4);
        } else if (roundOpen) {
            screen.paint(graphics, clock);
            if (panel.shown) {
                panel.paint(graphics);
            }
        }
    }

    /** Digits and the right soft key come as they are, other keys as their game action. */
    protected final void keyPressed(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == -7) {
            pendingKey = keyCode;
        } else {
            pendingKey = getGameAction(keyCode);
        }
    }

    /** Drops a key press not yet handed on, so that it does not close the panel coming up. */
    public final void silence() {
        pendingKey = 0;
    }

    public final void openScreen(int id, boolean fresh) {
        if (fresh) {
            screen.resetGame();
            pausedFor = 0L;
            roundOpen = true;
        }

        paused = false;
        Display.getDisplay(midlet).setCurrent(this);
    }

    /** Pauses the round; the menu can go on with it while it is open. */
    public final void openMenu() {
        paused = true;
        menu = new List(strings[60], List.IMPLICIT);
        if (roundOpen) {
            menu.append(strings[61], null);
        }

        menu.append(strings[62] + " " + progress.stars[0] + " " + strings[66] + ", " + strings[64] + " " + progress.bestScores[0][0], null);
        menu.append(strings[63] + " " + strings[64] + " " + progress.bestScores[0][1], null);
        menu.append(strings[65], null);
        menu.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(menu);
    }

    /** The menu's choice: go on, a normal round, a challenge round, or leave. */
    public final void commandAction(Command command, Displayable shown) {
        int choice = menu.getSelectedIndex() + (roundOpen ? 0 : 1);
        if (choice == 0) {
            openScreen(2, false);
        } else if (choice < 3) {
            challenge = choice == 2;
            openScreen(2, true);
        } else {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    /** m:ss, never below 0:00. */
    public final String formatTime(long ms) {
        long seconds = Math.max(ms, 0L) / 1000L;
        return seconds / 60L + (seconds % 60L < 10L ? ":0" : ":") + seconds % 60L;
    }

    /** The part of width that value fills of max, from 0 to width. */
    public static final int barWidth(long max, long value, int width) {
        return (int) Math.max(0L, Math.min(width, value * width / max));
    }

    /** Load progress jumps to percent while a slow step of span percent runs. */
    public static final void showProgress(int span, int percent) {
        loadPercent = Math.max(loadPercent, percent);
        slowSpan = span;
    }

    public static final void hideProgress() {
        loadPercent = Math.min(loadPercent + slowSpan, 99);
        slowSpan = 0;
    }

    /**
     * The key frames: 0, 1 (tokens) and 11, 12 (arrows) turn their image left and right; 2..10
     * are the three cells of the combo sheets.
     */
    public static final int[] keyFrame(int n) {
        if (n >= 2 && n <= 10) {
            return new int[] {(n - 2) % 3 * CELL, 0, CELL, CELL, Sprite.TRANS_NONE};
        }

        return new int[] {0, 0, CELL, CELL, n == 0 || n == 11 ? Sprite.TRANS_ROT270 : Sprite.TRANS_ROT90};
    }

    /** Lays the slot sheet just loaded out as rows of cells, one row a state. */
    public final int[][] prepareImage(int[][] frames) {
        int columns = lastImage.getWidth() / SLOT_WIDTH;
        frames = new int[lastImage.getHeight() / SLOT_HEIGHT][];
        for (int row = 0; row < frames.length; ++row) {
            frames[row] = new int[columns];
            for (int column = 0; column < columns; ++column) {
                frames[row][column] = column;
            }
        }

        return frames;
    }

    /** Drops from each row the cells of the sheet that are wholly transparent. */
    public final int[][] prepareMask(int[][] frames) {
        int[] pixels = new int[SLOT_WIDTH * SLOT_HEIGHT];
        for (int row = 0; row < frames.length; ++row) {
            int[] kept = new int[frames[row].length];
            int count = 0;
            for (int i = 0; i < frames[row].length; ++i) {
                lastImage.getRGB(pixels, 0, SLOT_WIDTH, frames[row][i] * SLOT_WIDTH, row * SLOT_HEIGHT, SLOT_WIDTH, SLOT_HEIGHT);
                int p = 0;
                while (p < pixels.length && pixels[p] >>> 24 == 0) {
                    ++p;
                }

                if (p < pixels.length) {
                    kept[count++] = frames[row][i];
                }
            }

            frames[row] = new int[count];
            System.arraycopy(kept, 0, frames[row], 0, count);
        }

        return frames;
    }

    /** Draws the cell of the slot's frame in its state's row. */
    public static final void drawSlot(Graphics graphics, Image image, int[][] frames, int x, int y, int frame, int state) {
        int[] row = frames[state];
        graphics.drawRegion(image, row[frame % row.length] * SLOT_WIDTH, state * SLOT_HEIGHT, SLOT_WIDTH, SLOT_HEIGHT, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
