package unnamed;

import game.Fuseo;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Core game framework class. Handles:
 * <ul>
 *   <li>Game loop timing and frame rate control</li>
 *   <li>Centered fixed-size viewport drawn from a back buffer, with a soft-key bar</li>
 *   <li>MIDI music playback</li>
 *   <li>Vibration and backlight flash</li>
 *   <li>Keyboard input with edge detection and cheat-code sequence buffer</li>
 *   <li>Screen stack for navigation</li>
 *   <li>RMS save/load</li>
 *   <li>Resource loading (PNG images, PNG palette patching with CRC32 fix-up,
 *       packed data tables, text table)</li>
 *   <li>Bitmap font text wrapping and scrolling</li>
 *   <li>Asset groups loaded one item per call</li>
 * </ul>
 *
 * Subclasses must:
 * <ul>
 *   <li>Implement {@link #tick()} for per-frame logic</li>
 *   <li>Implement {@link #update()} for per-frame logic run before the screen switch</li>
 *   <li>Implement {@link #renderFrame(Graphics)} for painting content into the backbuffer</li>
 *   <li>Implement {@link #drawSoftKey(Graphics, int, int, int, int)} to draw soft key labels/icons</li>
 *   <li>Implement {@link #onScreenSwitch()} for per-screen setup</li>
 *   <li>Implement {@link #onSuspend()} for hide/resume handling</li>
 * </ul>
 */
public abstract class GameEngine extends GameCanvas implements Runnable {

    /** Reference to the MIDlet instance, used for {@link javax.microedition.midlet.MIDlet#notifyDestroyed()} */
    public static Fuseo midlet;

    /** Cached display instance for vibration and backlight access */
    public static Display display;

    /** Currently active MIDI Player, or null */
    public static Player midiPlayer;

    /** CRC32 lookup table, built on first use */
    public static long[] crcTable;

    /** Reusable buffer for building resource paths */
    public static StringBuffer pathBuffer;

    /** Reusable buffer for text operations */
    public static StringBuffer textBuilder;

    /** Save buffer read from and written to the "data" record store */
    public static byte[] storage;

    public static boolean settingsSaved;
    public static boolean tutorialsEnabled;

    /** Enables the backlight flash in {@link #flashBacklight(int)} */
    public static boolean flashEnabled;

    /** Enables music in {@link #playMusic(int, boolean)} */
    public static boolean soundEnabled;

    /** Enables vibration in {@link #vibrate(int)} */
    public static boolean vibrateEnabled;

    public static int counterB;
    public static int counterC;
    public static int counterD;
    public static int counterE;
    public static int counterF;
    public static int counterG;
    public static int counterH;
    public static int counterI;
    public static int counterJ;
    public static int counterK;
    public static int counterL;
    public static int counterM;
    public static int counterN;
    public static int counterO;
    public static int counterP;
    public static int counterQ;
    public static int counterR;
    public static int counterS;
    public static int counterT;
    public static int counterU;
    public static int counterV;
    public static int counterW;

    public static int[] options;

    public static int selectedIndex;
    public static int optionCount;
    public static int slotTimer;

    public static int[] savedSelections;

    public static int menuId;
    public static int flagCount;

    public static boolean dirty;

    public static long startTime;

    /**
     * Wrapped text slots, 8 ints each: first line index, scroll offset, line height,
     * line count, visible lines, max height, font index, text id.
     */
    public static int[] lineTable;

    /** Number of line ranges stored in {@link #lineRanges} */
    public static int lineCount;

    /** Start/end character index pairs of the wrapped lines */
    public static int[] lineRanges;

    /** Per-character width scratch buffer used while wrapping */
    public static int[] charWidths;

    /** Whether the timing loop has been initialized on first run */
    public static boolean timerStarted;

    /** Main loop flag; set to false to end the game loop */
    public static boolean running;

    /** Screen index scheduled for switch in the main loop, or -1 */
    public static int pendingScreen;

    /** Currently active screen index */
    public static int currentScreen;

    /** Last active screen index */
    public static int previousScreen;

    /** Reset on every screen switch, increased by 60 per frame. */
    public static int animTimer;

    /** Frame start time (for frame rate throttling) */
    public static long frameStartTime;

    /** Current frame end time */
    public static long frameNowTime;

    /** Target frames per second; 0 means a fixed 40 ms frame */
    public static long targetFps;

    /** Set by hideNotify; handled and cleared by the main loop */
    public static boolean suspendRequested;

    /** Set by {@link #paint(Graphics)} to the repaint request it consumed */
    public static boolean paintPending;

    /** Set to true to request a repaint on the next frame */
    public static boolean repaintPending;

    /** When set, the next hideNotify/showNotify is ignored once */
    public static boolean hidden;

    /** True while the main loop waits in {@link #waitWhilePaused()} */
    public static boolean suspended;

    /** Cleared by the MIDlet's pauseApp; the main loop then suspends as on hideNotify */
    public static boolean active = true;

    /** When set, {@link #playMusic(int, boolean)} does nothing */
    public static boolean sfxDisabled;

    /** All keys currently held down (bitmask, set in keyPressed, cleared in keyReleased) */
    public static long keysDown = 0L;

    /** Keys held in the current frame (copied from keysDown at the start of each frame) */
    public static long keysThisFrame = 0L;

    /** Keys held in the previous frame (used for edge detection) */
    public static long keysLastFrame = 0L;

    /** Total screen width */
    public static int screenWidth;

    /** Total screen height */
    public static int screenHeight;

    /** Game content width */
    public static int canvasWidth;

    /** Game content height */
    public static int canvasHeight;

    /** Width of the panel image */
    public static int gameWidth;

    /** Y coordinate where the soft-key bar starts */
    public static int hudY;

    /** Horizontal centering offset for content within GameCanvas */
    public static int offsetX;

    /** Vertical centering offset for content within GameCanvas */
    public static int offsetY;

    /** Screen stack for back navigation. */
    public static int[] screenStack;

    /** Index of the current top of the screen stack */
    public static int stackTop;

    /** Off-screen back buffer for double-buffered rendering */
    public static Image backBuffer;

    /** Graphics context of the real screen, used for flipping and soft keys */
    public static Graphics screenGraphics;

    /** Graphics context of {@link #backBuffer}, passed to {@link #renderFrame(Graphics)} */
    public static Graphics backGraphics;

    /** Left soft key action, or -1 */
    public static int leftSoftAction;

    /** Left soft key action applied by {@link #restoreSoftKeys()} */
    public static int savedLeftAction;

    /** Scroll arrow flags drawn in the soft-key bar */
    public static int softKeyFlags;

    /** Scroll arrow flags applied by {@link #restoreSoftKeys()} */
    public static int savedSoftKeyFlags;

    /** Right soft key action, or -1 */
    public static int rightSoftAction;

    /** Right soft key action applied by {@link #restoreSoftKeys()} */
    public static int savedRightAction;

    /** True after restoreSoftKeys was called */
    public static boolean softKeysRestored;

    /** Flags of the current screen; 0x1, 0x2 and 0x800 are cleared when all pending assets are loaded */
    public static long screenFlags;

    /** Bitmask of currently loaded asset groups */
    public static int loadedMask;

    /** Bitmask of assets still to be created by {@link #loadPendingAsset()} */
    public static long pendingLoadMask;

    /** Selected stage index selecting the stage sprite resources */
    public static int stageIndex;

    /** Number of assets created since the last {@link #loadAssets(long)} */
    public static int createdCount;

    /** Number of assets queued in the last {@link #loadAssets(long)} */
    public static int pendingCount;

    /** true when the up-scroll arrow is shown */
    public static boolean scrollUpVisible;

    /** true when the down-scroll arrow is shown */
    public static boolean scrollDownVisible;

    /** Top color of the panel image gradient */
    public static int bgColor;

    public static int softKeyBarColor;

    /** Bottom color of the panel image gradient */
    public static int panelBottomColor;

    public static int auxStyle;
    public static int auxOffsetX;
    public static int auxOffsetY;

    /** bgColor the panel image was last drawn with */
    public static int cachedBgColor;

    /** Font slots */
    public static BitmapFont fonts[] = new BitmapFont[4];

    /** Sprite slots */
    public static Sprite[] spriteSheets = new Sprite[12];

    /** Image slots */
    public static Image[] images = new Image[6];

    /** Packed data table entries (assembled from parts in constructor) */
    public static int[] levelData;

    /** Text table. Each entry is a text string referenced by index in line-wrapping calls */
    public static String[] stringTable;

    /** MIDI state: 1 = start pending, 2 = playing, 3 = stop pending, 4 = stopped */
    public static int musicState;

    /** Currently requested music index (0-7), or -1 */
    public static int currentMusic;

    /** Whether the music loops */
    public static boolean musicLoop;

    /** True when the key history matches the cheat code sequence */
    public static boolean cheatMatched;

    /** Key press history buffer (matches the size of {@link #cheatCode}) */
    public static long[] keyHistory;

    /** Cheat code sequence. Used by {@link #recordCheat(long)} to detect entry. */
    public static final long[] cheatCode = {
        1024L, 8L, 64L, 256L, 32L, 8L, 256L, 1024L
    };

    /** MIDI resource IDs mapped by currentMusic index (0-7) */
    public static final int[] midiResources = {
        0x2f, 0x19, 0x3, 0x3d, 0x34, 0x2b, 0x1e, 0x5
    };

    /** Per-stage image and frame data ids of the board sheet, spriteSheets[0], indexed by stageIndex 0-8. */
    public static final int[] boardSheetImageIds = {
        0x14, 0x44, 0x33, 0x1d, 0xd,
        0x3f, 0x29, 0x16, 0x6
    };

    public static final int[] boardSheetFrameIds = {
        0x35, 0x21, 0x11, 0x41, 0x2e,
        0x1b, 0x9, 0x3a, 0x26
    };

    /** Per-stage image and frame data ids of the versus gauge, spriteSheets[1], indexed by stageIndex 0-8. */
    public static final int[] gaugeSheetImageIds = {
        0x36, 0x1a, 0x2, 0x2c, 0x12,
        0x39, 0x1f, 0x4, 0x31
    };

    public static final int[] gaugeSheetFrameIds = {
        0x13, 0x3e, 0x24, 0xa, 0x32,
        0x15, 0x42, 0x25, 0xc
    };

    public GameEngine(Fuseo midlet, Display display) {
        // false means key events are delivered to keyPressed and keyReleased instead of being
        // suppressed.
        super(false);
        GameEngine.midlet = midlet;
        GameEngine.display = display;
        setFullScreenMode(true);
        screenStack = new int[16];
        // Screen 0 is switched to on the first loop iteration. currentScreen -1 makes
        // previousScreen -1 for that first switch.
        pendingScreen = 0;
        currentScreen = -1;
        previousScreen = -1;
        running = true;
        repaintPending = true;
        paintPending = true;
        leftSoftAction = -1;
        savedLeftAction = -1;
        rightSoftAction = -1;
        savedRightAction = -1;
        // 16 gives 62 ms frames in throttleFrame.
        targetFps = 16L;
        options = new int[9];
        savedSelections = new int[7];
        lineTable = new int[8];
        lineRanges = new int[128];
        charWidths = new int[1024];
        pathBuffer = new StringBuffer();
        textBuilder = new StringBuffer();
        currentMusic = -1;
        stageIndex = 0;
        sfxDisabled = false;
        cheatMatched = false;
        // Same length as cheatCode, so recordCheat can compare element by element.
        keyHistory = new long[cheatCode.length];
        // Text table: string count, a 4-byte entry per string (length in its last two bytes), then the string bytes
        byte[] rsrcData = loadResource(15);
        // The count is in bytes 0-1. Entry s occupies bytes 2+4s to 5+4s, and its length is read
        // from bytes 4+4s and 5+4s.
        int nStrings = (rsrcData[0] & 0xff) << 8 | rsrcData[1] & 0xff;
        stringTable = new String[nStrings];
        // String bytes start after the entry block and are packed back to back in entry order.
        // Example: with 3 strings the first starts at byte 14.
        int bOffset = 2 + 4 * nStrings;
        for (int s = 0; s < nStrings; s++) {
            int bLen = (rsrcData[4 + 4 * s] & 0xff) << 8 | rsrcData[5 + 4 * s] & 0xff;
            // Bytes are decoded with the platform default encoding.
            stringTable[s] = new String(rsrcData, bOffset, bLen);
            bOffset += bLen;
        }
        // Packed tables file: a 2-byte table count, then a 5-byte header per table (2-byte offset,
        // 2-byte element count, 1-byte element size), then the element data.
        byte[] data = loadResource(0x37);
        int total = 0;
        int nData = readU16(data);
        for (int table = 0; table < nData; table++) {
            total += readLength(data, table) * readSize(data, table);
        }
        int index = 0;
        levelData = new int[total];
        // All tables are flattened in table order, so the first entry of table t sits at the sum
        // of the element counts of the tables before it.
        for (int table = 0; table < nData; table++) {
            int count = readLength(data, table);
            for (int row = 0; row < count; row++) {
                levelData[index++] = readEntry(data, table, row);
            }
        }
        initLayout();
    }

    /** Compute screen dimensions, centering offsets, and create back buffer */
    public final void initLayout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        canvasWidth = 176;
        canvasHeight = 208;
        // Centers the fixed 176x208 canvas; on a 240x320 screen the offsets are 32 and 56. A
        // smaller screen gives negative offsets and the edges are cut off.
        offsetX = (screenWidth - canvasWidth) >> 1;
        offsetY = (screenHeight - canvasHeight) >> 1;
        gameWidth = canvasWidth;
        // The soft-key bar takes the bottom 14 pixels, so hudY is 194.
        hudY = canvasHeight - 14;
        // Recreated on every layout change, so the back buffer contents are lost and a repaint is
        // requested.
        backBuffer = Image.createImage(canvasWidth, canvasHeight);
        backGraphics = backBuffer.getGraphics();
        // Panel image, 64 pixels high; getPanelImage draws its gradient.
        images[4] = Image.createImage(gameWidth, 64);
        repaintPending = true;
    }

    /** Starts the game loop on a new thread. */
    public final void startThread() {
        Thread t = new Thread(this);
        t.start();
    }

    /** Main game loop: runs {@link #update()}, then {@link #tick()}, then {@link #repaint()} at the target frame rate. */
    public void run() {
        if (!timerStarted) {
            frameStartTime = frameNowTime = System.currentTimeMillis();
            timerStarted = true;
        }
        while (running) {
            // A paused MIDlet is held as a hidden canvas is, until resume() clears the pause.
            if (!active && !suspendRequested) hideNotify();
            flashBacklight(100);
            // Keys are snapshotted before update, so isKeyPressed and isKeyHeld give the same answers
            // for the whole frame.
            snapshotKeys();
            update();
            // The switch is applied after update, so a screen queued in update switches in the
            // same frame. onScreenSwitch can read previousScreen.
            if (pendingScreen != -1) {
                previousScreen = currentScreen;
                currentScreen = pendingScreen;
                pendingScreen = -1;
                onScreenSwitch();
                animTimer = 0;
                repaintPending = true;
            }
            // Frame timing starts after update and the screen switch, so their cost is not counted
            // by throttleFrame.
            frameStartTime = System.currentTimeMillis();
            tick();
            // Set by hideNotify. The thread blocks in waitWhilePaused until showNotify clears
            // suspended. Afterwards onSuspend runs a second time, and keys are cleared so keys
            // held across the pause do not count as still down.
            if (suspendRequested) {
                stopMidi();
                suspended = true;
                waitWhilePaused();
                onSuspend();
                clearKeys();
                repaintPending = true;
                suspendRequested = false;
            }
            repaint();
            // serviceRepaints blocks until the pending paint has run, so paint reads this frame's
            // state before the next update.
            serviceRepaints();
            throttleFrame();
            animTimer += 60;
        }
        if (!running) {
            // Reached only after running has been set to false.
            midlet.notifyDestroyed();
        }
    }

    /** Sleeps the current thread to maintain the target frame rate. */
    public static synchronized void throttleFrame() {
        frameNowTime = System.currentTimeMillis();
        long elapsed = frameNowTime - frameStartTime;
        // At the default targetFps, 1000/16 in integer math gives 62 ms per frame.
        long sleepMs = (targetFps != 0) ? 1000L / targetFps : 40L;
        // At least 10 ms is always slept, even when the frame overran. Example at 62 ms: elapsed
        // 20 sleeps 42 ms; elapsed 55 sleeps 10 ms, since 55+10 is not below 62.
        long delay = (elapsed + 10L < sleepMs) ? sleepMs - elapsed : 10L;
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (Exception ex) {
            }
        }
    }

    /** Blocks the current thread in a sleep loop while the game is suspended. */
    public static void waitWhilePaused() {
        try {
            while (suspended) Thread.sleep(100);
        } catch (Exception ex) {
        }
    }

    /**
     * Calls {@link #renderFrame(Graphics)} to paint into the backbuffer,
     * then draws the backbuffer and the soft key labels onto the screen.
     */
    public void paint(Graphics g) {
        // The repaint request is consumed even when g is null. Without a request, nothing is
        // rendered in this call.
        paintPending = repaintPending;
        repaintPending = false;
        if (g == null) return;
        screenGraphics = g;
        if (paintPending) {
            renderFrame(backGraphics);
            drawSoftKeys();
        }
    }

    /** Called after a pending screen switch has been applied. Override for per-screen setup. */
    public abstract void onScreenSwitch();

    /** Called from hideNotify and again when the game resumes after a suspension. */
    public abstract void onSuspend();

    /** Called by the main loop once per frame, before a pending screen switch is applied. */
    public abstract void update();

    /** Called by the main loop once per frame after {@link #update()} and the screen switch. */
    public abstract void tick();

    /**
     * Called by {@link #paint(Graphics)} to render game content into the backbuffer.
     *
     * @param g the backbuffer's {@link Graphics} context
     */
    public abstract void renderFrame(Graphics g);

    /**
     * Called by {@link #drawSoftKeys()} to render the label/icon for a specific soft key action.
     *
     * @param g      the {@link Graphics} context
     * @param action the soft key action, or -1
     * @param rx     the x-coordinate of the soft key label position
     * @param ry     the y-coordinate of the soft key label position
     * @param anchor the anchor alignment of the label
     */
    public abstract void drawSoftKey(Graphics g, int action, int rx, int ry, int anchor);

    /** Resets the held key state and both frame snapshots to zero. */
    public static void clearKeys() {
        keysDown = keysThisFrame = keysLastFrame = 0L;
    }

    /** Takes the frame's key snapshot: keysLastFrame <- keysThisFrame <- keysDown. Called each frame. */
    public static void snapshotKeys() {
        keysLastFrame = keysThisFrame;
        keysThisFrame = keysDown;
    }

    /**
     * Maps soft keys (-6 / -7), keypad keys and game actions to key bits.
     * Keypad keys are also recorded for cheat-code detection.
     */
    public void keyPressed(int hwKey) {
        repaintPending = true;
        switch (hwKey) {
            case -6:
                // A soft key sets its bit only while it has an action, so a hidden soft key (-1)
                // is ignored.
                if (leftSoftAction != -1) pressKey(131072L);
                return;
            case -7:
                if (rightSoftAction != -1) pressKey(262144L);
                return;
            // Keypad keys map to bits 0-11 (0 to 1, 9 to 512, star to 1024, pound to 2048) and are
            // the only keys recorded for the cheat sequence.
            case KEY_NUM0:
                pressKey(1L);
                recordCheat(1L);
                return;
            case KEY_NUM1:
                pressKey(2L);
                recordCheat(2L);
                return;
            case KEY_NUM2:
                pressKey(4L);
                recordCheat(4L);
                return;
            case KEY_NUM3:
                pressKey(8L);
                recordCheat(8L);
                return;
            case KEY_NUM4:
                pressKey(16L);
                recordCheat(16L);
                return;
            case KEY_NUM5:
                pressKey(32L);
                recordCheat(32L);
                return;
            case KEY_NUM6:
                pressKey(64L);
                recordCheat(64L);
                return;
            case KEY_NUM7:
                pressKey(128L);
                recordCheat(128L);
                return;
            case KEY_NUM8:
                pressKey(256L);
                recordCheat(256L);
                return;
            case KEY_NUM9:
                pressKey(512L);
                recordCheat(512L);
                return;
            case KEY_STAR:
                pressKey(1024L);
                recordCheat(1024L);
                return;
            case KEY_POUND:
                pressKey(2048L);
                recordCheat(2048L);
                return;
            default:
                try {
                    // getGameAction throws IllegalArgumentException for an invalid key code, and
                    // such keys are dropped. Directions map to bits 12-15 and FIRE to bit 16;
                    // other game actions set nothing.
                    switch (getGameAction(hwKey)) {
                        case LEFT:
                            pressKey(8192L);
                            break;
                        case RIGHT:
                            pressKey(16384L);
                            break;
                        case UP:
                            pressKey(4096L);
                            break;
                        case DOWN:
                            pressKey(32768L);
                            break;
                        case FIRE:
                            pressKey(65536L);
                            break;
                    }
                } catch (Exception e) {
                }
                return;
        }
    }

    /** Mirrors {@link #keyPressed(int)} for key-release events. */
    public void keyReleased(int hwKey) {
        switch (hwKey) {
            case -6:
                // Released only while the action is set. A bit pressed before the action became -1
                // stays set until clearKeys.
                if (leftSoftAction != -1) releaseKey(131072L);
                return;
            case -7:
                if (rightSoftAction != -1) releaseKey(262144L);
                return;
            case KEY_NUM0:
                releaseKey(1L);
                return;
            case KEY_NUM1:
                releaseKey(2L);
                return;
            case KEY_NUM2:
                releaseKey(4L);
                return;
            case KEY_NUM3:
                releaseKey(8L);
                return;
            case KEY_NUM4:
                releaseKey(16L);
                return;
            case KEY_NUM5:
                releaseKey(32L);
                return;
            case KEY_NUM6:
                releaseKey(64L);
                return;
            case KEY_NUM7:
                releaseKey(128L);
                return;
            case KEY_NUM8:
                releaseKey(256L);
                return;
            case KEY_NUM9:
                releaseKey(512L);
                return;
            case KEY_STAR:
                releaseKey(1024L);
                return;
            case KEY_POUND:
                releaseKey(2048L);
                return;
            default:
                try {
                    switch (getGameAction(hwKey)) {
                        case LEFT:
                            releaseKey(8192L);
                            break;
                        case RIGHT:
                            releaseKey(16384L);
                            break;
                        case UP:
                            releaseKey(4096L);
                            break;
                        case DOWN:
                            releaseKey(32768L);
                            break;
                        case FIRE:
                            releaseKey(65536L);
                            break;
                    }
                } catch (Exception e) {
                }
                return;
        }
    }

    /** Returns true if the key is currently held AND was NOT held in the previous frame. */
    public static boolean isKeyPressed(long key) {
        // Edge test: a bit that is set in this frame's snapshot and clear in the previous one.
        // With a multi-bit key, any newly pressed bit counts. A press and release that both fall
        // between two snapshots is never seen.
        if ((keysThisFrame & ~keysLastFrame & key) != 0) {
            return true;
        }
        return false;
    }

    /** Returns true if the key is currently held (regardless of previous frame). */
    public static boolean isKeyHeld(long key) {
        // Reads the frame snapshot rather than keysDown, so the result does not change within a
        // frame.
        if ((keysThisFrame & key) != 0) {
            return true;
        }
        return false;
    }

    /** Marks a key as held. */
    public static void pressKey(long key) {
        keysDown |= key;
    }

    /** Appends a key to the history and checks it against the cheat code. */
    private static void recordCheat(long key) {
        // Shifts left by one and appends, keeping the last cheatCode.length keypad presses.
        for (int i = 0; i < keyHistory.length - 1; i++) {
            keyHistory[i] = keyHistory[i + 1];
        }
        keyHistory[keyHistory.length - 1] = key;
        // Recomputed on every keypad press, so a match holds only until the next keypad press.
        cheatMatched = true;
        for (int i = 0; i < keyHistory.length; i++) {
            cheatMatched &= keyHistory[i] == cheatCode[i];
        }
    }

    /** Releases a key (removes it from the held set). */
    public static void releaseKey(long key) {
        keysDown &= ~key;
    }

    /** Resets the screen stack (pops everything). */
    public static void resetScreenStack() {
        stackTop = 0;
    }

    /** Pushes a screen onto the stack and schedules the switch. */
    public static void pushScreen(int screen) {
        // Slot 0 is never written, so up to 15 screens fit in slots 1-15. A push to a full stack
        // is dropped and no switch is scheduled.
        if (stackTop < screenStack.length - 1) {
            screenStack[++stackTop] = screen;
            pendingScreen = screen;
        }
    }

    /** Pops the top screen from the stack and schedules the switch back to the screen below it. */
    public static void goBack() {
        // Never pops below slot 1, and at slot 1 the same screen is queued again. With an empty
        // stack it queues screenStack[0], which holds 0.
        if (stackTop > 1) stackTop--;
        pendingScreen = screenStack[stackTop];
    }

    /** Alias for {@link #pushScreen(int)}. */
    public static void changeScreen(int screen) {
        pushScreen(screen);
    }

    /** Optionally resets the stack, then pushes a new screen. */
    public static void transitionTo(int screen, boolean reset) {
        if (reset) resetScreenStack();
        changeScreen(screen);
    }

    /** Called on layout change. Re-initializes the screen layout when the size differs. */
    public void sizeChanged(int w, int h) {
        // Compared against the stored size, so an event with an unchanged size does not recreate
        // the back buffer.
        if (screenWidth != w || screenHeight != h) {
            initLayout();
        }
    }

    /**
     * Draws the back buffer and the soft-key bar onto the screen.
     * Called in {@link #paint(Graphics)} after {@link #renderFrame(Graphics)}.
     * Renders:
     * <ul>
     *   <li>The back buffer</li>
     *   <li>Left soft label / icon (via {@link #drawSoftKey(Graphics, int, int, int, int)})</li>
     *   <li>Scroll indicator arrows selected by {@link #softKeyFlags}</li>
     *   <li>Right soft label / icon</li>
     * </ul>
     */
    public final void drawSoftKeys() {
        if (screenGraphics == null) return;
        // Moves the origin to the centered canvas so the soft keys are placed in canvas
        // coordinates. The translation is undone at the end of the method.
        screenGraphics.translate(offsetX, offsetY);
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawSoftKey(screenGraphics, leftSoftAction, 0, canvasHeight - 1, Graphics.LEFT);
        // Flag bits 1, 2, 4 and 8 select frames 4-7 of spriteSheets[2], all drawn at the bottom center.
        // spriteSheets[2] must be loaded (asset group 8) whenever a flag is set.
        if ((softKeyFlags & 0x1) == 1) {
            spriteSheets[2].draw(screenGraphics, canvasWidth >> 1, canvasHeight, 0x4, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if ((softKeyFlags & 0x2) == 2) {
            spriteSheets[2].draw(screenGraphics, canvasWidth >> 1, canvasHeight, 0x5, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if ((softKeyFlags & 0x4) == 4) {
            spriteSheets[2].draw(screenGraphics, canvasWidth >> 1, canvasHeight, 0x6, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if ((softKeyFlags & 0x8) == 8) {
            spriteSheets[2].draw(screenGraphics, canvasWidth >> 1, canvasHeight, 0x7, Graphics.HCENTER | Graphics.BOTTOM);
        }
        drawSoftKey(screenGraphics, rightSoftAction, canvasWidth - 1, canvasHeight - 1, Graphics.RIGHT);
        screenGraphics.translate(-offsetX, -offsetY);
    }

    /** Redraws the panel image gradient if bgColor has changed. Returns {@link #images}[4]. */
    public static Image getPanelImage() {
        // Redrawn only when bgColor changes. cachedBgColor starts at 0, so bgColor 0 never
        // triggers a draw, and a change to panelBottomColor alone is not picked up.
        if (images[4] != null && cachedBgColor != bgColor) {
            drawGradient(
                images[4].getGraphics(),
                0,
                0,
                gameWidth,
                64,
                bgColor,
                panelBottomColor
            );
            cachedBgColor = bgColor;
        }
        return images[4];
    }

    /**
     * Hides the soft keys and stores the values that {@link #restoreSoftKeys()} applies later.
     *
     * @param left  the saved left soft key action
     * @param flags the saved flags value
     * @param right the saved right soft key action
     */
    public static void setSoftKeys(int left, int flags, int right) {
        // Soft keys are hidden at once, and keyPressed ignores them until restoreSoftKeys applies
        // the saved values.
        leftSoftAction = -1;
        softKeyFlags = 0;
        rightSoftAction = -1;
        savedLeftAction = left;
        savedSoftKeyFlags = flags;
        savedRightAction = right;
        softKeysRestored = false;
    }

    /** Restores the left/flags/right soft key values saved by {@link #setSoftKeys(int, int, int)}. */
    public static void restoreSoftKeys() {
        leftSoftAction = savedLeftAction;
        softKeyFlags = savedSoftKeyFlags;
        rightSoftAction = savedRightAction;
        softKeysRestored = true;
        repaintPending = true;
    }

    // -- Resource Loading --

    /** Loads a PNG image from resources. Returns null on failure. */
    public static Image loadImage(int id) {
        Image img = null;
        try {
            img = Image.createImage(getResourcePath(id));
        } catch (Exception e) {
            System.out.println(e);
        }
        return img;
    }

    /**
     * Sets palette entry colorIndex of the PNG data to colorValue, updates the
     * PLTE chunk's CRC and decodes the image.
     */
    public static Image recolorImage(byte[] data, int colorIndex, int colorValue) {
        // A PNG file starts with an 8-byte signature, so the first chunk header is at offset 8.
        // Each chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC. The
        // loop walks chunks until pos reaches the end, so the data must end exactly on a chunk
        // boundary.
        int pos = 8;
        do {
            int size = (data[pos++] & 0xff) << 24
                | (data[pos++] & 0xff) << 16
                | (data[pos++] & 0xff) << 8
                | data[pos++] & 0xff;
            int chunkType = (data[pos++] & 0xff) << 24
                | (data[pos++] & 0xff) << 16
                | (data[pos++] & 0xff) << 8
                | data[pos++] & 0xff;
            // Only the palette chunk is changed and every other chunk is skipped. The array is
            // edited in place, so the caller's bytes keep the new color.
            switch (chunkType) {
                case 0x504c5445:
                    // Palette entries are 3 bytes (R, G, B), so entry colorIndex starts
                    // 3*colorIndex bytes into the chunk data and must be below the palette's entry
                    // count. Example: colorValue 0x336699 writes 0x33, 0x66, 0x99.
                    data[pos + 3 * colorIndex] = (byte) (colorValue >> 16);
                    data[pos + 3 * colorIndex + 1] = (byte) (colorValue >> 8);
                    data[pos + 3 * colorIndex + 2] = (byte) colorValue;
                    // The PNG CRC covers the chunk type and data but not the length, so it starts
                    // at pos-4 (the type) and spans 4+size bytes. Without the rewritten CRC the
                    // decoder can reject the edited image.
                    int crc = crc32(data, pos - 4, 4 + size);
                    pos += size;
                    data[pos] = (byte) (crc >> 24);
                    data[pos + 1] = (byte) (crc >> 16);
                    data[pos + 2] = (byte) (crc >> 8);
                    data[pos + 3] = (byte) crc;
                    break;
                default:
                    pos += size;
                    break;
            }
            // Skips the 4-byte CRC to reach the next chunk's length field.
            pos += 4;
        } while (pos < data.length);
        return Image.createImage(data, 0, data.length);
    }

    /** Loads raw bytes from a resource file. Returns null on failure. */
    public static byte[] loadResource(int id) {
        byte[] data = null;
        try {
            DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(getResourcePath(id)));
            // available() is taken as the full resource size. Any failure returns null.
            data = new byte[dis.available()];
            dis.readFully(data);
            dis.close();
        } catch (Exception e) {
            System.out.println(e);
        }
        return data;
    }

    /**
     * Changes the stage and marks the stage-dependent asset groups (0x02, 0x20) as not loaded.
     */
    public static void setStageIndex(int index) {
        if (index != stageIndex) {
            // Only the loaded bits are cleared. The old sprites stay in their slots until the next
            // loadAssets requests these groups and reloads them with the new index.
            loadedMask &= ~0x22;
            stageIndex = index;
        }
    }

    /**
     * Frees the asset groups not in the mask and queues the missing ones for loading.
     *
     * @see #loadPendingAsset()
     */
    public static void loadAssets(long assetMask) {
        // Soft keys are hidden while loading, and the saved values are also -1.
        setSoftKeys(-1, 0, -1);
        // Assets still pending from an earlier call are dropped here, while their groups stay
        // marked loaded.
        pendingLoadMask = 0L;
        screenFlags |= 2L;
        // Groups that are not requested are freed first, so their memory can be reclaimed before
        // new assets are created.
        if ((assetMask & 1L) == 0 && (loadedMask & 1) != 0) {
            fonts[3] = null;
            fonts[1] = null;
            images[5] = null;
            loadedMask &= ~0x1;
        }
        if ((assetMask & 2L) == 0 && (loadedMask & 2) != 0) {
            spriteSheets[3] = null;
            spriteSheets[4] = null;
            spriteSheets[5] = null;
            spriteSheets[6] = null;
            spriteSheets[7] = null;
            spriteSheets[8] = null;
            loadedMask &= ~0x2;
        }
        if ((assetMask & 4L) == 0 && (loadedMask & 4) != 0) {
            images[0] = null;
            images[1] = null;
            loadedMask &= ~0x4;
        }
        if ((assetMask & 8L) == 0 && (loadedMask & 8) != 0) {
            fonts[0] = null;
            fonts[2] = null;
            spriteSheets[2] = null;
            loadedMask &= ~0x8;
        }
        if ((assetMask & 16L) == 0 && (loadedMask & 0x10) != 0) {
            images[2] = null;
            images[3] = null;
            loadedMask &= ~0x10;
        }
        if ((assetMask & 32L) == 0 && (loadedMask & 0x20) != 0) {
            spriteSheets[0] = null;
            spriteSheets[1] = null;
            spriteSheets[9] = null;
            spriteSheets[11] = null;
            loadedMask &= ~0x20;
        }
        if ((assetMask & 64L) == 0 && (loadedMask & 0x40) != 0) {
            spriteSheets[10] = null;
            loadedMask &= ~0x40;
        }
        // A group is marked loaded as soon as it is queued, before loadPendingAsset creates its
        // assets. Queue bits per group: 1 gives 0x1000a (fonts 1 and 3, images[5]); 2 gives 0x80
        // (sprites 3-8); 4 gives 0x1800 (images 0-1); 8 gives 0x45 (fonts 0 and 2, spriteSheets[2]); 16
        // gives 0x6000 (images 2-3); 32 gives 0x530 (sprites 0, 1, 9, 11); 64 gives 0x200
        // (spriteSheets[10]).
        if ((assetMask & 1L) != 0 && (loadedMask & 1) == 0) {
            pendingLoadMask |= 0x1000aL;
            loadedMask |= 1L;
        }
        if ((assetMask & 2L) != 0 && (loadedMask & 2) == 0) {
            pendingLoadMask |= 0x80L;
            loadedMask |= 2L;
        }
        if ((assetMask & 4L) != 0 && (loadedMask & 4) == 0) {
            pendingLoadMask |= 0x1800L;
            loadedMask |= 4L;
        }
        if ((assetMask & 8L) != 0 && (loadedMask & 8) == 0) {
            pendingLoadMask |= 0x45L;
            loadedMask |= 8L;
        }
        if ((assetMask & 16L) != 0 && (loadedMask & 0x10) == 0) {
            pendingLoadMask |= 0x6000L;
            loadedMask |= 16L;
        }
        if ((assetMask & 32L) != 0 && (loadedMask & 0x20) == 0) {
            pendingLoadMask |= 0x530L;
            loadedMask |= 32L;
        }
        if ((assetMask & 64L) != 0 && (loadedMask & 0x40) == 0) {
            pendingLoadMask |= 0x200L;
            loadedMask |= 64L;
        }
        // pendingCount counts queued bits for progress. Bit 0x80 creates six sprites, so
        // createdCount can exceed pendingCount.
        createdCount = 0;
        pendingCount = 0;
        for (int i = 0; i < 64; i++) {
            if ((pendingLoadMask >> i & 1L) == 1L) {
                pendingCount++;
            }
        }
        // When nothing needs loading, the dirty bits are cleared here rather than in
        // loadPendingAsset, and the freed assets are collected.
        if (pendingLoadMask == 0L) {
            screenFlags &= ~0x803L;
            repaintPending = true;
            System.gc();
        }
    }

    /** Creates the next pending asset; one asset per call. */
    public static void loadPendingAsset() {
        repaintPending = true;
        // Handles one bit per call, so loading spreads across frames. Fonts go first, then
        // sprites, then images.
        if ((pendingLoadMask & 8L) != 0) {
            fonts[3] = createFont(0x43, 0x20);
            pendingLoadMask &= ~0x8L;
        } else if ((pendingLoadMask & 1L) != 0) {
            fonts[0] = createFont(0x28, 8);
            pendingLoadMask &= ~0x1L;
        } else if ((pendingLoadMask & 2L) != 0) {
            fonts[1] = createFont(1, 0x22);
            pendingLoadMask &= ~0x2L;
        } else if ((pendingLoadMask & 4L) != 0) {
            fonts[2] = createFont(0x17, 0x3c);
            pendingLoadMask &= ~0x4L;
        } else if ((pendingLoadMask & 0x10L) != 0) {
            // stageIndex indexes 9-entry arrays, so it must be 0-8.
            spriteSheets[0] = createSprite(boardSheetImageIds[stageIndex], boardSheetFrameIds[stageIndex]);
            pendingLoadMask &= ~0x10L;
        } else if ((pendingLoadMask & 0x20L) != 0) {
            spriteSheets[1] = createSprite(gaugeSheetImageIds[stageIndex], gaugeSheetFrameIds[stageIndex]);
            pendingLoadMask &= ~0x20L;
        } else if ((pendingLoadMask & 0x40L) != 0) {
            spriteSheets[2] = createSprite(0x40, 0x1c);
            pendingLoadMask &= ~0x40L;
        } else if ((pendingLoadMask & 0x80L) != 0) {
            // levelIndex/3 picks a row of six consecutive entries, so levels 0-2 share a row.
            // Example: levelIndex 4 reads entries 6-11 past the row base.
            spriteSheets[3] = createRecoloredSprite(0x23, 0, levelData[0x13a8 + 6 * (GameScreen.levelIndex / 3)]);
            spriteSheets[4] = createRecoloredSprite(0x23, 0, levelData[0x13a8 + 6 * (GameScreen.levelIndex / 3) + 1]);
            spriteSheets[5] = createRecoloredSprite(0x23, 0, levelData[0x13a8 + 6 * (GameScreen.levelIndex / 3) + 2]);
            spriteSheets[6] = createRecoloredSprite(0x23, 0, levelData[0x13a8 + 6 * (GameScreen.levelIndex / 3) + 3]);
            spriteSheets[7] = createRecoloredSprite(0x23, 0, levelData[0x13a8 + 6 * (GameScreen.levelIndex / 3) + 4]);
            spriteSheets[8] = createRecoloredSprite(0x23, 0, levelData[0x13a8 + 6 * (GameScreen.levelIndex / 3) + 5]);
            pendingLoadMask &= ~0x80L;
        } else if ((pendingLoadMask & 0x100L) != 0) {
            spriteSheets[9] = createSprite(0xb, 0x2a);
            pendingLoadMask &= ~0x100L;
        } else if ((pendingLoadMask & 0x200L) != 0) {
            spriteSheets[10] = createSprite(0xe, 0x30);
            pendingLoadMask &= ~0x200L;
        } else if ((pendingLoadMask & 0x400L) != 0) {
            spriteSheets[11] = createSprite(7, 0x27);
            pendingLoadMask &= ~0x400L;
        } else if ((pendingLoadMask & 0x800L) != 0) {
            images[0] = loadImageById(0x18);
            pendingLoadMask &= ~0x800L;
        } else if ((pendingLoadMask & 0x1000L) != 0) {
            images[1] = loadImageById(0x2d);
            pendingLoadMask &= ~0x1000L;
        } else if ((pendingLoadMask & 0x2000L) != 0) {
            images[2] = loadImageById(0x38);
            pendingLoadMask &= ~0x2000L;
        } else if ((pendingLoadMask & 0x4000L) != 0) {
            images[3] = loadImageById(0x10);
            pendingLoadMask &= ~0x4000L;
        } else if ((pendingLoadMask & 0x10000L) != 0) {
            images[5] = loadImageById(0x3b);
            pendingLoadMask &= ~0x10000L;
        }
        // Clears the same dirty bits as loadAssets once the last asset has been created.
        if (pendingLoadMask == 0L) {
            screenFlags &= ~0x803L;
            repaintPending = true;
        }
    }

    /** Factory for BitmapFont. Increments createdCount for progress tracking. */
    public static BitmapFont createFont(int imageId, int fontDataId) {
        createdCount++;
        return new BitmapFont(imageId, fontDataId);
    }

    /** Factory for Sprite. Used by loadPendingAsset(). */
    public static Sprite createSprite(int imageId, int frameDataId) {
        createdCount++;
        return new Sprite(imageId, frameDataId);
    }

    /** Factory for Sprite whose image has palette entry 1 set to color. */
    public static Sprite createRecoloredSprite(int imageId, int frameDataId, int color) {
        createdCount++;
        return new Sprite(imageId, frameDataId, color);
    }

    /** Factory for Image loaded from resource ID. */
    public static Image loadImageById(int id) {
        createdCount++;
        return loadImage(id);
    }

    /** Splits text textId into lines narrower than width and stores the layout in slot index. */
    public static void layoutText(int index, int textId, int width, int maxHeight, int fontIndex) {
        int start = 0;
        // This slot's first line is the sum of the earlier slots' line counts. lineTable is
        // allocated with 8 ints, so only slot 0 fits.
        for (int i = 0; i < index; i++) start += lineTable[8 * i + 3];
        lineTable[8 * index + 0] = start;
        lineTable[8 * index + 1] = 0;
        lineTable[8 * index + 2] = fonts[fontIndex].height;
        lineTable[8 * index + 3] = 0;
        lineTable[8 * index + 5] = maxHeight;
        lineTable[8 * index + 6] = fontIndex;
        lineTable[8 * index + 7] = textId;
        int length = stringTable[textId].length();
        int lastSpace = -1;
        int lineStart = 0;
        int lineTotal = 1;
        boolean breakNow = false;
        int i = 0;
        // Widths are cached per character, so text longer than charWidths (1024) does not fit.
        for (i = 0; i < length; i++) {
            charWidths[i] = fonts[fontIndex].charWidth(stringTable[textId].charAt(i));
        }
        for (i = 0; i < length; i++) {
            char ch = stringTable[textId].charAt(i);
            switch (ch) {
                case '-':
                case ' ':
                    // Break candidate: the space or hyphen stays at the end of the current line.
                    lastSpace = i;
                    break;
                case '\n':
                    // Forced break: the next line starts at the '\n' itself.
                    breakNow = true;
                    lastSpace = -1;
                    break;
            }
            int widthAcc = 0;
            // Width from the line start through character i.
            for (int j = 0; j <= i - lineStart; j++) {
                widthAcc += charWidths[lineStart + j];
            }
            // i > lineStart keeps at least one character per line. Example with width 100: once
            // the line reaches 99 at i, it breaks after the last space or hyphen, or before i if
            // there is none.
            if (i > lineStart && widthAcc >= width - 1) breakNow = true;
            if (breakNow) {
                breakNow = false;
                int prevStart = lineStart;
                if (lastSpace == -1) lineStart = i;
                else lineStart = lastSpace + 1;
                // Ranges are start/end pairs with an exclusive end. lineRanges holds at most 64
                // pairs.
                lineRanges[2 * lineCount] = prevStart;
                lineRanges[2 * lineCount + 1] = lineStart;
                lineCount++;
                lastSpace = -1;
                lineTotal++;
            }
        }
        // The final line runs to the end of the text. Empty text gives one empty range and
        // lineTotal 1.
        lineRanges[2 * lineCount] = lineStart;
        lineRanges[2 * lineCount + 1] = i;
        lineTable[8 * index + 3] = lineTotal;
        // maxHeight -1 means no limit. Example: maxHeight 60 with lineHeight 14 shows 4 lines.
        int visible = (maxHeight == -1) ? -1 : Math.min(lineTotal, maxHeight / fonts[fontIndex].height);
        lineTable[8 * index + 4] = visible;
    }

    /** Draws a wrapped text entry with scroll support */
    public static void drawLayoutText(Graphics g, int index, int x, int y, int alignFlags) {
        int startIndex = lineTable[8 * index + 0];
        int scrollOffset = lineTable[8 * index + 1];
        int lineHeight = lineTable[8 * index + 2];
        int totalLines = lineTable[8 * index + 3];
        int visibleLines = lineTable[8 * index + 4];
        int maxHeight = lineTable[8 * index + 5];
        int fontIndex = lineTable[8 * index + 6];
        int textId = lineTable[8 * index + 7];
        // VCENTER (2) and BOTTOM (32) are applied here against the whole text height, then
        // replaced by TOP. Example: 5 lines of 12 px, centered, moves y up 30.
        if ((alignFlags & Graphics.VCENTER) == Graphics.VCENTER) y -= totalLines * fonts[fontIndex].height >> 1;
        else if ((alignFlags & Graphics.BOTTOM) == Graphics.BOTTOM) y -= totalLines * fonts[fontIndex].height;
        int lineAnchor = alignFlags & ~Graphics.TOP & ~Graphics.VCENTER & ~Graphics.BOTTOM | Graphics.TOP;
        // The scroll offset is in pixels. Example: offset 30 with lineHeight 12 starts at line 2
        // and draws every line 6 px higher.
        int startLine = scrollOffset / lineHeight;
        int subOffset = scrollOffset % lineHeight;
        int renderLines = (visibleLines != -1) ? visibleLines : totalLines;
        scrollUpVisible = (maxHeight != -1 && scrollOffset > 0);
        // Arrows are shown only for slots with a height limit.
        scrollDownVisible = (maxHeight != -1 && scrollOffset < (totalLines - visibleLines) * lineHeight);
        // Replaces any flags set earlier; up uses bit 1 and down uses bit 4.
        softKeyFlags = 0;
        if (scrollUpVisible) {
            softKeyFlags |= 1;
        }
        if (scrollDownVisible) {
            softKeyFlags |= 4;
        }
        for (int i = 0; i < renderLines; i++) {
            if (startLine + i < totalLines) {
                int lineStart = lineRanges[2 * (startIndex + startLine + i)];
                int lineEnd = lineRanges[2 * (startIndex + startLine + i) + 1];
                fonts[fontIndex].drawString(g, stringTable[textId].substring(lineStart, lineEnd), x, y - subOffset, lineAnchor);
            }
            y += fonts[fontIndex].height;
        }
    }

    public static void clearTextLayout() {
        for (int i = 0; i < lineRanges.length; i++) {
            lineRanges[i] = 0;
        }
        lineCount = 0;
        scrollDownVisible = false;
        scrollUpVisible = false;
        System.gc();
    }

    public static void scrollText(int index, int direction, int speed) {
        int lineHeight = lineTable[8 * index + 2];
        int scrollOffset = lineTable[8 * index + 1];
        int totalLines = lineTable[8 * index + 3];
        int visibleLines = lineTable[8 * index + 4];
        switch (direction) {
            case 1:
                scrollOffset -= speed;
                break;
            case 2:
                scrollOffset += speed;
                break;
        }
        // Clamped to 0..(totalLines-visibleLines)*lineHeight. When all lines fit, the upper bound
        // is 0 or less and the offset stays 0. Direction 1 scrolls up and 2 scrolls down; any
        // other value only re-clamps.
        scrollOffset = (scrollOffset <= 0) ? 0 :
            (scrollOffset >= (totalLines - visibleLines) * lineHeight) ? (totalLines - visibleLines) * lineHeight : scrollOffset;
        lineTable[8 * index + 1] = scrollOffset;
    }

    public void hideNotify() {
        // hidden skips one hide/show pair. hideNotify calls onSuspend at once, and the main loop
        // pauses when it sees suspendRequested.
        if (!hidden) {
            suspendRequested = true;
            onSuspend();
        }
        hidden = false;
        // Keys are cleared so none stay held after the canvas is hidden.
        clearKeys();
    }

    public void showNotify() {
        if (!hidden) {
            // Releases waitWhilePaused. suspendRequested is cleared too, so a show that arrives
            // before the loop checks the request causes no pause.
            suspended = false;
            suspendRequested = false;
        }
        hidden = false;
    }

    // -- Save / Load --

    /**
     * Loads save data from the RMS record store into {@link #storage}.
     * Opens (or creates) the "data" record store; an empty store gets the current buffer as its first record.
     */
    public static void loadSaveData() {
        try {
            // storage must already be allocated at full size. On first run the current buffer
            // becomes record 1.
            RecordStore rs = RecordStore.openRecordStore("data", true);
            if (rs.getNumRecords() < 1) {
                rs.addRecord(storage, 0, storage.length);
            } else {
                // Copies into the existing buffer. A record longer than the buffer throws, and
                // every failure is ignored, leaving storage unchanged.
                rs.getRecord(1, storage, 0);
            }
            rs.closeRecordStore();
        } catch (Throwable t) {
        }
    }

    /** Writes the in-memory save buffer back to the RMS record store. */
    public static void saveSettingsData() {
        try {
            RecordStore rs = RecordStore.openRecordStore("data", true);
            // Record 1 must exist, so loadSaveData has to run first. Failures are ignored.
            rs.setRecord(1, storage, 0, storage.length);
            rs.closeRecordStore();
        } catch (Throwable t) {
        }
    }

    // -- Sound / Music --

    /** Requests playback of a music track (0-7). Started by {@link #updateMusic()}. */
    public static void playMusic(int index, boolean loop) {
        // A request for the current track with loop set is ignored, so the track does not restart.
        // A non-looping request always replays.
        if (!soundEnabled || (index == currentMusic && loop) || sfxDisabled) {
            return;
        }
        if (musicState == 2) {
            stopMidi();
        }
        currentMusic = index;
        musicLoop = loop;
        // Only recorded here; updateMusic starts the player.
        musicState = 1;
    }

    /** Vibrates the device for the given duration (ms). Respects {@link #vibrateEnabled}. */
    public static void vibrate(int duration) {
        if (!vibrateEnabled) {
            return;
        }
        display.vibrate(duration);
    }

    /** Flashes the device backlight for the given duration (ms). Respects {@link #flashEnabled}. */
    public static void flashBacklight(int duration) {
        if (!flashEnabled) {
            return;
        }
        display.flashBacklight(duration);
    }

    // -- MIDI --

    /** Starts MIDI playback of the current track; the player is null on failure. */
    private static void startMidi() {
        try {
            midiPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream(getResourcePath(midiResources[currentMusic])), "audio/midi");
            // -1 loops forever.
            midiPlayer.setLoopCount(musicLoop ? -1 : 1);
            midiPlayer.deallocate();
            midiPlayer.prefetch();
            // Rewinds to the start before playing.
            if (midiPlayer.getState() != Player.UNREALIZED) midiPlayer.setMediaTime(0L);
            midiPlayer.start();
        } catch (Exception ex) {
            // On failure the state still becomes 2, so playback is not retried until the next
            // playMusic.
            midiPlayer = null;
        }
        musicState = 2;
    }

    /** Stops MIDI playback and cleans up the player. */
    public static void stopMidi() {
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.close();
            }
            midiPlayer = null;
            // Cleared so the same looping track can be requested again.
            currentMusic = -1;
        } catch (Exception e) {
        }
        musicState = 4;
    }

    /** Processes pending MIDI start/stop requests. */
    public static void updateMusic() {
        switch (musicState) {
            case 1:
                startMidi();
                musicState = 2;
                break;
            case 3:
                stopMidi();
                musicState = 4;
                break;
        }
    }

    /** Draws a vertical linear gradient between two RGB colors on the given region. */
    public static void drawGradient(Graphics g, int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
        // Rows y1 to y2-1 blend from colorStart toward colorEnd, and the last row stops one step
        // short of colorEnd. Example: 64 rows from 0x000000 to 0xff0000 give row 32 a red of 127.
        // A rangeY of 0 or less draws nothing. x2 is an end x, not a width.
        int rangeY = y2 - y1;
        for (int i = 0; i < rangeY; i++) {
            int r = ((rangeY - i) * (colorStart >> 16 & 0xff) + i * (colorEnd >> 16 & 0xff)) / rangeY & 0xff;
            int gC = ((rangeY - i) * (colorStart >> 8 & 0xff) + i * (colorEnd >> 8 & 0xff)) / rangeY & 0xff;
            int b = ((rangeY - i) * (colorStart & 0xff) + i * (colorEnd & 0xff)) / rangeY & 0xff;
            g.setColor(r << 16 | gC << 8 | b);
            g.drawLine(x1, y1 + i, x2, y1 + i);
        }
    }

    /** Builds a resource path like "/1a" or "/08" from an integer ID (hex, zero-padded below 0x10). */
    public static String getResourcePath(int id) {
        pathBuffer.setLength(0);
        pathBuffer.append('/');
        // Zero-pads one-digit ids: 8 gives "/08", 0x37 gives "/37", 0x100 gives "/100".
        if (id < 0x10) pathBuffer.append('0');
        pathBuffer.append(Integer.toHexString(id));
        return pathBuffer.toString();
    }

    /** Reads the table count, a 2-byte big-endian unsigned integer from bytes 0-1. */
    public static int readU16(byte[] data) {
        return (data[0] & 0xff) << 8 | data[1] & 0xff;
    }

    /** Reads one element of the given packed table. */
    public static int readEntry(byte[] data, int table, int row) {
        int count = readU16(data);
        int size = readSize(data, table);
        // Element data begins after the count and all headers (2 + 5*count bytes), and the table
        // offset is relative to that point. Example: 4 tables, offset 100, size 2, row 3 reads
        // from byte 2+20+100+6 = 128.
        int offset = 2 + 5 * count + readOffset(data, table) + row * size;
        int value = 0;
        for (int i = 0; i < size; i++) {
            // Big-endian: bytes 0x01, 0x2c give 300. Sizes 1-4 are exact. Wider elements keep only
            // their last 4 bytes, and a 4-byte element above 0x7fffffff comes out negative.
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    /** Returns the data offset of the given table (first 2 bytes of its 5-byte header). */
    public static int readOffset(byte[] data, int table) {
        // The header of table t starts at byte 2+5t. Example: table 1 uses bytes 7-11.
        int i = 2 + 5 * table;
        return (data[i] & 0xff) << 8 | data[i + 1] & 0xff;
    }

    /** Returns the element count of the given table (bytes 2-3 of its header). */
    public static int readLength(byte[] data, int table) {
        int i = 2 + 5 * table + 2;
        return (data[i] & 0xff) << 8 | data[i + 1] & 0xff;
    }

    /** Returns the byte size of each element of the given table (byte 4 of its header). */
    public static int readSize(byte[] data, int table) {
        return data[2 + 5 * table + 4] & 0xff;
    }

    /** Computes the CRC32 checksum over a byte range; the table is built on first use. */
    public static int crc32(byte[] data, int start, int length) {
        if (crcTable == null) {
            crcTable = new long[256];
            for (int n = 0; n < 256; n++) {
                long c = n;
                for (int k = 0; k < 8; k++) {
                    // Reflected CRC-32 polynomial, as used by PNG. The table is built once and
                    // kept in the static field.
                    if ((c & 1L) != 0) c = 0xedb88320L ^ c >> 1;
                    else c >>= 1;
                }
                crcTable[n] = c;
            }
        }
        // Starts from all ones and is inverted at the end, as standard CRC-32 requires. The 32
        // result bits are returned as a signed int.
        long crc = 0xffffffffL;
        for (int i = 0; i < length; i++) {
            // Java bytes are signed, but sign extension only sets bits above the low 8, which the
            // 0xff mask drops, so the lookup index is always 0-255.
            crc = crcTable[(int) ((crc ^ data[start + i]) & 0xffL)] ^ crc >> 8;
        }
        return (int) (crc ^ 0xffffffffL);
    }
}
