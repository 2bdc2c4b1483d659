package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode in this JVM and plays it through the
 * canvas's keyPressed/keyReleased. Each test class runs in a JVM of its own (see pom.xml).
 */
public final class Harness {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static int up, down, left, right, fire;

    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private static File home;

    private Harness() {
    }

    /** Starts the MIDlet with an empty memory record store and skips the intro to the sound question. */
    public static GameScreen start() throws Exception {
        return start("memory");
    }

    /**
     * Starts (or starts again) the MIDlet. "file" keeps the record store in a temporary home
     * folder, so that a second start reads what the first one stored.
     */
    public static GameScreen start(String rms) throws Exception {
        launch(rms);
        waitScreen(2);
        select(3);
        return canvas();
    }

    /** Starts the MIDlet and returns as soon as its canvas runs. */
    public static GameScreen launch(String rms) throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("fuseo-home").toFile();
            System.setProperty("user.home", home.getPath());
            System.setOut(new PrintStream(tee(System.out), true));
            System.setErr(new PrintStream(tee(System.err), true));
        }
        final Object before = GameEngine.midlet;
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "game.Fuseo"});
        waitFor("the MIDlet to start", new Callable<Boolean>() {
            public Boolean call() {
                return GameEngine.midlet != before && GameEngine.running
                        && Display.getDisplay(GameEngine.midlet).getCurrent() instanceof GameScreen;
            }
        });
        GameScreen canvas = canvas();
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
        fire = canvas.getKeyCode(Canvas.FIRE);
        return canvas;
    }

    /** Starts the MIDlet, answers the sound question with "sound off" and waits for the title. */
    public static GameScreen toTitle() throws Exception {
        GameScreen canvas = start();
        press(down);
        select(4);
        return canvas;
    }

    /** From the title, opens the main menu, moves down to item and opens it on screen. */
    public static void openMenuItem(int item, int screen) throws Exception {
        select(5);
        for (int i = 0; i < item; i++) {
            press(down);
        }
        select(screen);
    }

    public static GameScreen canvas() {
        return (GameScreen) Display.getDisplay(GameEngine.midlet).getCurrent();
    }

    /** No switch pending, every asset loaded and the soft keys shown: input is read. */
    public static boolean ready() {
        return GameEngine.pendingScreen == -1 && GameEngine.pendingLoadMask == 0L && GameEngine.softKeysRestored;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + GameEngine.currentScreen + ")");
            }
            Thread.sleep(10);
        }
    }

    public static void waitScreen(final int screen) throws Exception {
        waitFor("screen " + screen, new Callable<Boolean>() {
            public Boolean call() {
                return GameEngine.currentScreen == screen && ready();
            }
        });
        Thread.sleep(80);
    }

    /**
     * Holds a key until a frame has read it (a screen switch clears the keys, and an ignored key
     * is never down), then lets it go and waits for a frame without it.
     */
    public static void press(int key) throws Exception {
        waitFor("input to be read", new Callable<Boolean>() {
            public Boolean call() {
                return ready();
            }
        });
        GameScreen canvas = canvas();
        canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 2000L;
        while (GameEngine.keysThisFrame == 0L && GameEngine.keysDown != 0L && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        canvas.keyReleased(key);
        while (GameEngine.keysThisFrame != 0L && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(30);
    }

    /** Confirms with the left soft key and waits for the screen it opens. */
    public static void select(int screen) throws Exception {
        press(LEFT_SOFT);
        waitScreen(screen);
    }

    /** Goes back with the right soft key and waits for the screen it opens. */
    public static void back(int screen) throws Exception {
        press(RIGHT_SOFT);
        waitScreen(screen);
    }

    /** Byte i of record 1 of the record store "data". */
    public static int stored(int i) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("data", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data[i];
    }

    /**
     * Holds the main loop as the MIDlet's pauseApp does, so that a test can set up the game's
     * state without the loop changing it meanwhile.
     */
    public static void hold() throws Exception {
        GameEngine.midlet.pauseApp();
        waitFor("the loop to wait", new Callable<Boolean>() {
            public Boolean call() {
                return GameEngine.suspended;
            }
        });
    }

    /** Lets a held loop go on, as the MIDlet's startApp does after a pause. */
    public static void release() throws Exception {
        GameEngine.midlet.startApp();
        waitFrame();
    }

    /** Waits until the main loop has run a frame (a frame after a pause clears the keys). */
    public static void waitFrame() throws Exception {
        final int frame = GameEngine.animTimer;
        waitFor("a frame", new Callable<Boolean>() {
            public Boolean call() {
                return GameEngine.animTimer != frame;
            }
        });
    }

    public static int filledCells(TetrisBot board) {
        int n = 0;
        for (int i = 0; i < board.grid.length; i++) {
            n += board.grid[i] >> 4 & 1;
        }
        return n;
    }

    public static void waitSettled(final TetrisBot board, final int cells) throws Exception {
        Harness.waitFor(cells + " cells on a settled board", new Callable<Boolean>() {
            public Boolean call() {
                return (board.gameState & 6) == 0 && filledCells(board) == cells;
            }
        });
    }

    /** Fills screen column 0 from row 2 down with colours that never match: the board tops out. */
    public static void topOut(TetrisBot board) {
        for (int row = 2; row < 18; row++) {
            board.grid[7 + row * 8] = 16 | row % 2;
        }
        board.gameState |= 2;
    }

    /** Whether a garbage cell waits above any column of the board. */
    public static boolean garbagePending(TetrisBot board) {
        for (int i = 0; i < board.pendingGarbage.length; i++) {
            if (board.pendingGarbage[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /** Fails when the game (or a paint) printed an exception. The host's MIDI line errors aside. */
    public static void assertNoErrors() {
        Matcher m = Pattern.compile("(?m)^(Exception in thread.*|[\\w.$]+(Exception|Error)\\b.*)$").matcher(log.toString());
        while (m.find()) {
            String line = m.group();
            assertTrue("exception in the log: " + line, line.contains("Midi") || line.contains("Line"));
        }
    }

    private static OutputStream tee(final OutputStream out) {
        return new OutputStream() {
            public void write(int b) {
                synchronized (log) {
                    log.write(b);
                }
                try {
                    out.write(b);
                } catch (Exception e) {
                }
            }
        };
    }
}
