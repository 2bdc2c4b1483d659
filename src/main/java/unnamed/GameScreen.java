/*
 * Runs a puzzle game played on one or two TetrisBot boards, organised as numbered screens held in
 * currentScreen. onScreenSwitch prepares each screen's flags, colours, assets, soft keys and
 * music. tick advances timers and animations, update reads keys, and renderFrame draws. The bits
 * in screenFlags decide which shared helpers (menu, effects, cursor, tutorial, fade) take part on
 * a screen, so one set of static fields serves every screen. A match passes through screens 9, 10,
 * 11 and 12 and ends by recording the best score. Settings, unlocked stages and best scores live
 * in a 23-byte storage array that loadSettings and storeSettings map field by field.
 */
package unnamed;

import game.Fuseo;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen: menus, matches, tutorial pages and dialogs.
 */
public final class GameScreen extends GameEngine
{
    /**
     * Start of the current frame record inside the preview block of tutorialPage, relative to
     * previewBlockOffsets.
     */
    public static int previewOffset;
    /**
     * Number of four-value entries in the current preview frame, read from the first value of that
     * frame's record, so each record is 1 + 4 × previewEntryCount values long.
     */
    public static int previewEntryCount;
    /**
     * Time of the last preview step; handleTutorialInput steps the preview again once more than
     * 300 ms have passed since it.
     */
    public static long lastPreviewTime;
    public static int tutorialNextScreen;    // screen to open once the tutorial page is confirmed, -1 to go back
    /**
     * Picks a pair of frames on sprite sheet 9: drawCursor shows frame 2 × cursorFrame +
     * blinkPhase, so cursorFrame 3 alternates frames 6 and 7.
     */
    public static int cursorFrame;
    /**
     * 0 or 1, flipped by updateCursor every 500 ms to alternate the two frames of the pair.
     */
    public static int blinkPhase;
    public static long lastBlinkTime;
    /**
     * Milliseconds after cursorStartTime at which updateCursor drops the cursor back to frame 1; 0
     * means it never does.
     */
    public static long cursorDuration;
    public static long cursorStartTime;
    public static int cursorX;
    public static int cursorY;
    public static int cursorAnchor;
    /**
     * 0 while the intro bar fills, 1 while waiting one second after the last particle has expired,
     * and 2 when update may leave for screen 3.
     */
    public static int introState;
    /**
     * Fill of the intro bar in percent, 0 to 100, raised by 5 per tick.
     */
    public static int introProgress;
    public static long introEndTime;
    public static long[] effects;                    // packed particle and score effects
    /**
     * Number of live entries at the front of effects; removeEffect keeps them contiguous, and
     * addEffect ignores new ones once all 255 slots are used.
     */
    public static int effectCount;
    /**
     * Allocated once with two entries and reused by every match; only the first boardCount take
     * part, one in stage and timed play and two in versus.
     */
    public static TetrisBot[] boards;
    public static int boardCount;
    /**
     * Equals 1 + levelIndex / 3, so levelIndex 7, in stage index 2, scores at 3 times the base
     * value shown by the points effects.
     */
    public static int scoreMultiplier;
    /**
     * 0 while the match runs, otherwise the outcome 1 to 6 chosen by updateMatch, which also
     * selects resultKeys[matchState − 1]. Outcomes 1 and 5 come from board 0 being defeated or the
     * balance falling to 0; they skip the best-score update and pick different music and cursor
     * frames.
     */
    public static int matchState;
    /**
     * 0 stage, 1 versus, 2 timed, as set by the three start methods.
     */
    public static int gameMode;
    /**
     * Stage and sub-level together: stage = levelIndex / 3 and sub-level = levelIndex % 3, so 27
     * levels cover the nine stages. levelIndex 14 is stage 4, sub-level 2, displayed as 5-3.
     */
    public static int levelIndex;
    public static int matchTime;                     // match time in seconds
    public static long lastTickTime;
    public static boolean firstVisit;                // whether the current stage was entered for the first time
    public static boolean recordBeaten;              // whether the latest score beat the best score
    public static boolean unlockApplied;
    /**
     * One bit per stage. Bit 0 is set by default, the others once the stage has been played or the
     * unlock cheat applied; stored as two bytes.
     */
    public static int unlockedMask;
    public static int versusLevel;                   // stage chosen on the versus menu
    public static int versusOption;                  // CPU strength 0–2, indexes versusOptionKeys
    public static int timedLevel;                    // stage chosen on the timed menu
    public static int timedOption;                   // indexes the four durations at levelData 135–138
    /**
     * Best scores per mode, each stored by storeSettings as four big-endian bytes.
     */
    public static int bestStageScore;
    public static int bestVersusScore;
    public static int bestTimedScore;
    public static int bgTargetColor;                 // colour the background fades towards (screenFlags 0x1000)
    public static int bgTextureId;
    public static int boardColor;                    // shades set by updateColors
    public static int boardLineColor;
    public static int boardBorderColor;
    public static int menuTitleKey;                  // menu title text, -1 for the game name (60)
    public static int menuLayout;                    // 0 list, 1 three-column grid, 2 rows with values
    public static boolean pauseMenuOpen;
    public static boolean selectionPressed;          // the highlight is shown pressed before the choice runs
    public static long selectionPressTime;
    public static int tutorialPage;                  // tutorial page, -1 before the first is laid out
    public static int dialogTextKey;                 // dialog title
    public static int dialogAnchor;                  // anchor of the dialog text
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogTop;
    public static int dialogX;
    public static int dialogY;
    public static int dialogLeftKey;                 // soft-key labels, -1 for none
    public static int dialogRightKey;
    public static int dialogLeftScreen;              // screen each soft key opens, -1 to go back
    public static int dialogRightScreen;
    public static int dialogLeftAction;              // 1 clears the screen history, 2 resets the settings
    public static int dialogRightAction;
    public static StringBuffer padBuilder = new StringBuffer();    // padNumber's own, as formatTime fills textBuilder
    /**
     * Name text for each of the nine stages, indexed by levelIndex / 3; its length also bounds the
     * stage choice on the versus and timed menus.
     */
    public static final int[] levelNameKeys = {31, 30, 29, 28, 27, 26, 25, 24, 22};
    /**
     * Labels for the three values of versusOption; its length is where increaseValue and
     * decreaseValue wrap.
     */
    public static final int[] versusOptionKeys = {50, 20, 90};
    public static final int[] tutorialTitleKeys = {86, 85, 84, 83, 82, 81, 78, 74, 72};    // titles of the tutorial pages
    public static final int[] tutorialTextKeys = {38, 46, 62, 73, 94, 5, 16, 35, 58};       // texts of the tutorial pages
    /**
     * Indexed by matchState − 1, so the six entries cover outcomes 1 to 6.
     */
    public static final int[] resultKeys = {1, 10, 8, 68, 70, 44};                        // texts of the match results
    /**
     * Start in levelData of each tutorial page's preview block. A block is a run of frame records,
     * each a count n followed by n entries of four values, so a record with n = 3 is 13 values
     * long and the next one starts 13 further on.
     */
    public static final int[] previewBlockOffsets = {224, 234, 613, 1286, 1871, 2361, 3450, 4152, 4689};
    /**
     * Length in values of each preview block; handleTutorialInput wraps to the first record when
     * the next record would not start inside this length.
     */
    public static final int[] previewBlockSizes = {10, 379, 673, 585, 490, 1089, 702, 537, 343};

    /**
     * Loads the settings and writes defaults when none were saved, then allocates room for 255
     * effects and the two boards that every match reuses.
     */
    public GameScreen(Fuseo fuseo, Display display) {
        super(fuseo, display);
        // loadSettings reads indexes 0 to 22, so the array must exist with exactly that size
        // before it runs.
        storage = new byte[23];
        loadSettings();
        // settingsSaved comes from byte 0; when it is zero the defaults are applied and stored at
        // once.
        if (!settingsSaved) {
            resetSettings();
        }
        effects = new long[255];
        boards = new TetrisBot[2];
        for (int i = 0; i < boards.length; i++) {
            boards[i] = new TetrisBot();
        }
        bgTextureId = -1;
    }

    /**
     * The screens hide their soft keys on the switch (setSoftKeys, loadAssets), so keyReleased
     * would drop the release of the soft key that opened a screen and leave that key held. Each
     * screen therefore starts with no key held.
     */
    private static void prepareScreen() {
        clearKeys();
    }

    /**
     * screenFlags bits used here work as follows. 0x1 draws only the loading bar. 0x4 and 0x8
     * enable the menu drawing and input. 0x10 darkens the background once more. 0x20 and 0x40 draw
     * and update effects, and 0x80 and 0x100 do the same for the cursor. 0x200 and 0x400 enable
     * tutorial drawing and input. 0x800 skips rendering, and 0x1000 fades the background. For
     * example, 4109 = 0x100D is loading, menu, menu input and fade.
     */
    public final void onScreenSwitch() {
        prepareScreen();
        switch (currentScreen) {
            // Screens 0 and 1 draw nothing of their own; tick moves from 0 to 1 and from 1 to 2 on
            // successive ticks, and screen 1 starts asset loading with mask 3.
            case 0:
                screenFlags = 0L;
                bgColor = 0;
                break;
            case 1:
                screenFlags = 0L;
                bgColor = 0;
                loadAssets(3L);
                break;
            // Intro screen: flags 97 (0x61) are loading plus effect drawing and effect updates,
            // which show the particles updateIntro adds.
            case 2:
                introState = 0;
                introProgress = 0;
                screenFlags = 97L;
                bgColor = 0;
                effectCount = 0;
                loadAssets(15L);
                setSoftKeys(14, 0, -1);
                break;
            // Sound question: flags 13 (0xD) are loading, menu drawing and menu input, and the
            // highlight starts on row 0 or 1 to match the current soundEnabled value.
            case 3:
                menuTitleKey = 91;
                options[0] = 61;
                options[1] = 96;
                optionCount = 2;
                selectedIndex = soundEnabled ? 0 : 1;
                menuLayout = 0;
                screenFlags = 13L;
                bgColor = levelData[0];
                loadAssets(11L);
                setSoftKeys(80, 5, -1);
                break;
            // Title screen. Clearing savedSelections makes every menu open on its first row again.
            case 4:
                pauseMenuOpen = false;
                for (int i = 0; i < savedSelections.length; i++) {
                    savedSelections[i] = 0;
                }
                screenFlags = withFlags(1L);
                bgColor = levelData[0];
                loadAssets(27L);
                setSoftKeys(80, 0, 41);
                playMusic(7, true);
                break;
            // Main menu, whose seven rows selectMenuItem handles in this order. Each menu keeps
            // its row in savedSelections[menuId] between visits.
            case 5:
                menuTitleKey = -1;
                options[0] = 4;
                options[1] = 98;
                options[2] = 23;
                options[3] = 45;
                options[4] = 75;
                options[5] = 63;
                options[6] = 57;
                optionCount = 7;
                menuId = 0;
                selectedIndex = savedSelections[0];
                menuLayout = 0;
                screenFlags = withFlags(13L);
                bgColor = levelData[0];
                loadAssets(11L);
                setSoftKeys(80, 5, 7);
                playMusic(7, true);
                break;
            // Stage grid of nine cells in three columns. Flags 4109 add the background fade,
            // aiming at the colour stored in levelData for the highlighted stage.
            case 6:
                menuTitleKey = 4;
                options[0] = 31;
                options[1] = 30;
                options[2] = 29;
                options[3] = 28;
                options[4] = 27;
                options[5] = 26;
                options[6] = 25;
                options[7] = 24;
                options[8] = 22;
                optionCount = 9;
                menuId = 4;
                selectedIndex = savedSelections[4];
                menuLayout = 1;
                screenFlags = withFlags(4109L);
                bgColor = levelData[0];
                bgTargetColor = levelData[selectedIndex];
                loadAssets(75L);
                // Label 32 is given only when the highlighted stage's bit in unlockedMask is set,
                // the same check handleMenuInput repeats on every move.
                setSoftKeys((unlockedMask >> selectedIndex & 1) == 1 ? 32 : -1, 15, 7);
                playMusic(7, true);
                break;
            // The versus and timed menus (7 and 8) use layout 2: rows with a label on the left and
            // a value that left and right change.
            case 7:
                menuTitleKey = 98;
                options[0] = 97;
                options[1] = 51;
                optionCount = 2;
                menuId = 5;
                selectedIndex = savedSelections[5];
                menuLayout = 2;
                screenFlags = withFlags(4109L);
                bgColor = levelData[0];
                bgTargetColor = levelData[selectedIndex];
                loadAssets(11L);
                setSoftKeys(32, 15, 7);
                playMusic(7, true);
                break;
            case 8:
                menuTitleKey = 23;
                options[0] = 97;
                options[1] = 66;
                optionCount = 2;
                menuId = 6;
                selectedIndex = savedSelections[6];
                menuLayout = 2;
                screenFlags = withFlags(4109L);
                bgColor = levelData[0];
                bgTargetColor = levelData[selectedIndex];
                loadAssets(11L);
                setSoftKeys(32, 15, 7);
                playMusic(7, true);
                break;
            case 9:
                // Match intro with matchState 0 and no effects. Flags 17 (0x11) are loading plus
                // one extra darkening of the background in updateColors.
                matchState = 0;
                effectCount = 0;
                screenFlags = withFlags(17L);
                switch (gameMode) {
                    case 0:
                    case 2:
                        // In stage and timed play the cursor is bottom-centred (anchor 33) on hudY
                        // at x = (screenWidth − 72) / 4, 42 for a 240-pixel screen. Flag 0x80
                        // draws it, but without 0x100 it is not animated here.
                        setCursor(1, screenWidth - 72 >> 2, hudY, 33);
                        screenFlags |= 0x80L;
                        break;
                    default:
                        break;
                }
                // Background colour and stage assets follow the stage, levelIndex / 3.
                bgColor = levelData[levelIndex / 3];
                setStageIndex(levelIndex / 3);
                loadAssets(43L);
                setSoftKeys(14, 0, 43);
                playMusic(6, false);
                prepareBoards();
                break;
            // Match play: flags 97 (0x61), plus 0x180 in stage and timed play to draw and animate
            // the cursor.
            case 10:
                pauseMenuOpen = false;
                // Restarting the one-second count here keeps time spent on the intro or the pause
                // menu out of matchTime.
                lastTickTime = System.currentTimeMillis();
                screenFlags = withFlags(97L);
                switch (gameMode) {
                    case 0:
                    case 2:
                        setCursor(1, screenWidth - 72 >> 2, hudY, 33);
                        screenFlags |= 0x180L;
                        break;
                    default:
                        break;
                }
                bgColor = levelData[levelIndex / 3];
                setStageIndex(levelIndex / 3);
                loadAssets(43L);
                setSoftKeys(-1, 0, 43);
                stopMidi();
                prepareBoards();
                break;
            // Result screen: outcomes 1 and 5 play music 3, every other outcome music 2.
            case 11:
                screenFlags = withFlags(17L);
                switch (gameMode) {
                    case 0:
                    case 2:
                        screenFlags |= 0x80L;
                        break;
                    default:
                        break;
                }
                bgColor = levelData[levelIndex / 3];
                setStageIndex(levelIndex / 3);
                loadAssets(43L);
                setSoftKeys(89, 0, -1);
                switch (matchState) {
                    case 1:
                    case 5:
                        playMusic(3, false);
                        break;
                    default:
                        playMusic(2, false);
                        break;
                }
                vibrate(300);
                break;
            // Score screen after the result: cursor frame 2 for outcomes 1 and 5, frame 3
            // otherwise, centred (anchor 3) in the area above hudY.
            case 12:
                {
                    screenFlags = withFlags(385L);
                    int frame;
                    switch (matchState) {
                        case 1:
                        case 5:
                            frame = 2;
                            break;
                        default:
                            frame = 3;
                            break;
                    }
                    setCursor(frame, screenWidth >> 1, hudY >> 1, 3);
                    bgColor = levelData[levelIndex / 3];
                    setStageIndex(levelIndex / 3);
                    loadAssets(43L);
                    setSoftKeys(12, 0, 53);
                    stopMidi();
                    break;
                }
            // Exit: clearing running makes onSuspend return at once from here on, and then the
            // MIDlet is told it has been destroyed.
            case 13:
                leftSoftAction = -1;
                rightSoftAction = -1;
                running = false;
                screenFlags = 0L;
                loadAssets(0L);
                stopMidi();
                images[4] = null;
                midlet.notifyDestroyed();
                break;
            case 14:
                menuTitleKey = 63;
                options[0] = 47;
                options[1] = 18;
                options[2] = 77;
                optionCount = 3;
                menuId = 2;
                selectedIndex = savedSelections[2];
                menuLayout = 0;
                screenFlags = withFlags(13L);
                bgColor = levelData[0];
                loadAssets(11L);
                setSoftKeys(80, 5, 7);
                playMusic(7, true);
                break;
            // Options menu; each row's label reflects the current setting, and toggleOption swaps
            // the label whenever the setting changes.
            case 15:
                menuTitleKey = 75;
                options[0] = tutorialsEnabled ? 59 : 0;
                options[1] = flashEnabled ? 33 : 36;
                options[2] = soundEnabled ? 9 : 76;
                options[3] = vibrateEnabled ? 79 : 52;
                options[4] = 13;
                optionCount = 5;
                menuId = 1;
                selectedIndex = savedSelections[1];
                menuLayout = 0;
                screenFlags = withFlags(13L);
                bgColor = levelData[0];
                loadAssets(11L);
                setSoftKeys(80, 5, 7);
                playMusic(7, true);
                break;
            // Tutorial: flags 1537 (0x601) are loading plus tutorial drawing and input.
            case 16:
                tutorialPage = -1;
                lastPreviewTime = System.currentTimeMillis();
                screenFlags = withFlags(1537L);
                bgColor = levelData[0];
                setStageIndex(0);
                loadAssets(43L);
                setSoftKeys(14, 2, 7);
                playMusic(7, true);
                break;
            // Suspend screen. It takes neither withFlags nor 0x800, so it draws at once; its
            // confirm key returns with goBack.
            case 17:
                screenFlags = 0L;
                bgColor = 0;
                setSoftKeys(71, 0, -1);
                break;
            // Pause menu, opened from a match; the music is stopped rather than changed.
            case 18:
                pauseMenuOpen = true;
                menuTitleKey = 21;
                options[0] = 37;
                options[1] = 45;
                options[2] = 75;
                options[3] = 63;
                options[4] = 57;
                options[5] = 56;
                optionCount = 6;
                menuId = 3;
                selectedIndex = savedSelections[3];
                menuLayout = 0;
                screenFlags = withFlags(13L);
                bgColor = levelData[0];
                loadAssets(11L);
                setSoftKeys(80, 5, 7);
                stopMidi();
                break;
            // Dialog screen: the text, soft-key labels and targets were prepared by showDialog,
            // which switches here as its last step.
            case 19:
                screenFlags = withFlags(17L);
                bgColor = levelData[0];
                loadAssets(11L);
                setSoftKeys(dialogLeftKey, 0, dialogRightKey);
                playMusic(7, true);
                break;
            default:
                break;
        }
        // Every screen gets shades derived from its new bgColor; on screens with 0x10 (9, 11 and
        // 19) this also darkens bgColor by 64.
        updateColors();
    }

    /**
     * Screens 2, 9, 10 and 13 stop the music and move to the suspend screen 17 when suspended;
     * every other screen only asks for a repaint. Nothing happens once running is false.
     */
    public final void onSuspend() {
        if (!running) {
            return;
        }
        switch (currentScreen) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                repaintPending = true;
                return;
            default:
                stopMidi();
                changeScreen(17);
                return;
        }
    }

    /**
     * Called when the MIDlet starts again after pauseApp. Releases the main loop as showNotify
     * does; the loop then runs onSuspend once more.
     */
    public static void resume() {
        active = true;
        suspended = false;
        suspendRequested = false;
    }

    /**
     * Called by the MIDlet's destroyApp. Stops the music as screen 13 does before it exits, and
     * releases a loop held by a pause so that it can end.
     */
    public static void shutdown() {
        stopMidi();
        suspended = false;
    }

    /**
     * While assets are pending, only the next one is loaded, so loading spreads over many ticks
     * and the loading bar can show progress. After that the per-screen step runs, then the effect,
     * cursor and fade updates the flags ask for.
     */
    public final void tick() {
        if (pendingLoadMask != 0L) {
            loadPendingAsset();
            return;
        }
        if (!softKeysRestored) {
            restoreSoftKeys();
        }
        updateMusic();
        switch (currentScreen) {
            case 0:
                changeScreen(1);
                break;
            case 1:
                changeScreen(2);
                break;
            case 2:
                updateIntro();
                break;
            case 4:
            case 5:
                checkUnlockCheat();
                break;
            case 10:
                updateMatch();
                break;
            case 13:
                repaintPending = false;
                break;
            default:
                break;
        }
        if ((screenFlags & 0x40L) != 0L) {
            updateEffects();
        }
        if ((screenFlags & 0x100L) != 0L) {
            updateCursor();
        }
        // fade the background towards the target colour
        if ((screenFlags & 0x1000L) != 0L && bgColor != bgTargetColor) {
            int targetRed = bgTargetColor >> 16 & 0xff;
            int targetGreen = bgTargetColor >> 8 & 0xff;
            int targetBlue = bgTargetColor & 0xff;
            int red = bgColor >> 16 & 0xff;
            int green = bgColor >> 8 & 0xff;
            int blue = bgColor & 0xff;
            // Each channel moves at most 48 towards its target per tick. Fading 0x000000 to
            // 0x6040A0 takes red 0, 48, 96; green 0, 48, 64; blue 0, 48, 96, 144, 160, so the
            // colour arrives after four ticks.
            if (red < targetRed) {
                red += Math.min(48, targetRed - red);
            } else if (red > targetRed) {
                red -= Math.min(48, red - targetRed);
            }
            if (green < targetGreen) {
                green += Math.min(48, targetGreen - green);
            } else if (green > targetGreen) {
                green -= Math.min(48, green - targetGreen);
            }
            if (blue < targetBlue) {
                blue += Math.min(48, targetBlue - blue);
            } else if (blue > targetBlue) {
                blue -= Math.min(48, blue - targetBlue);
            }
            // The shades are rebuilt on every fade step, so the board and soft-key bar fade with
            // the background.
            bgColor = red << 16 | green << 8 | blue;
            updateColors();
            repaintPending = true;
        }
    }

    /**
     * Shades are derived from bgColor by stepwise darkening, each channel clamped at 0: the soft-key
     * bar by 64, the board by 112, its line by 136 and its border by 208. With 0x10 set, bgColor itself is darkened by
     * 64 first, and again on every call.
     */
    private static void updateColors() {
        if ((screenFlags & 0x10L) != 0L) {
            bgColor = darken(bgColor, 64);
        }
        softKeyBarColor = darken(bgColor, 64);
        boardColor = darken(softKeyBarColor, 48);
        boardLineColor = darken(boardColor, 24);
        boardBorderColor = darken(boardColor, 96);
    }

    /**
     * Keys are not read at all while assets are loading. The per-screen keys come first, then the
     * menu and tutorial handlers when the flags enable them.
     */
    public final void update() {
        if (pendingLoadMask != 0L) {
            return;
        }
        switch (currentScreen) {
            case 2:
                // The intro ends on the key mask 196608 or, without input, once updateIntro
                // reaches state 2.
                if (!isKeyPressed(196608L) && introState != 2) {
                    break;
                }
                changeScreen(3);
                break;
            case 4:
                if (isKeyPressed(196608L)) {
                    changeScreen(5);
                    break;
                }
                // Mask 262144 on the title opens a compact dialog whose left key (label 12) leads
                // to the exit screen 13 and whose right key (label 53) goes back.
                if (isKeyPressed(262144L)) {
                    showDialog(39, 99, 3, true, 12, 53, 13, -1, 0, 0);
                }
                break;
            case 9:
                // The match intro leaves for play on 196608 or once animTimer passes 3000; 262144
                // opens the pause menu instead.
                if (!isKeyPressed(196608L) && animTimer <= 3000) {
                    if (isKeyPressed(262144L)) {
                        changeScreen(18);
                    }
                    break;
                }
                changeScreen(10);
                break;
            case 10:
                if (isKeyPressed(262144L)) {
                    // The pause menu can leave the match, so the current state is stored first.
                    storeSettings();
                    changeScreen(18);
                }
                break;
            case 11:
                if (isKeyPressed(196608L)) {
                    // Outcome 2 goes straight to the next levelIndex, carrying board 0's score
                    // forward as the starting score; every other outcome shows the score screen
                    // 12.
                    if (matchState == 2) {
                        startMatch(0, levelIndex + 1, 0, 1, boards[0].score);
                        break;
                    }
                    changeScreen(12);
                }
                break;
            case 12:
                if (isKeyPressed(196608L)) {
                    // Confirm restarts the mode through the start method its menu uses, which
                    // rebuilds the match from selectedIndex, versusLevel or timedLevel.
                    switch (gameMode) {
                        case 0:
                            startStageGame();
                            break;
                        case 1:
                            startVersusGame();
                            break;
                        case 2:
                            startTimedGame();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // 262144 returns to the title screen 4.
                if (isKeyPressed(262144L)) {
                    transitionTo(4, true);
                }
                break;
            case 17:
                if (isKeyPressed(196608L)) {
                    goBack();
                }
                break;
            case 19:
                handleDialogInput();
                break;
            default:
                break;
        }
        if ((screenFlags & 8L) != 0L) {
            handleMenuInput();
        }
        if ((screenFlags & 0x400L) != 0L) {
            handleTutorialInput();
        }
    }

    /**
     * Applies the sound question's answer (row 0 on, row 1 off), saves it and opens the title
     * screen.
     */
    private void confirmSoundChoice() {
        switch (selectedIndex) {
            case 0:
                soundEnabled = true;
                break;
            case 1:
                soundEnabled = false;
                break;
            default:
                break;
        }
        storeSettings();
        changeScreen(4);
    }

    /**
     * Each help row opens a full-height dialog with only a right key (label 7) that goes back; the
     * left key has no label, so handleDialogInput ignores it.
     */
    private void selectHelpTopic() {
        switch (selectedIndex) {
            case 0:
                showDialog(47, 19, 20, false, -1, 7, -2, -1, 0, 0);
                return;
            case 1:
                showDialog(18, 42, 20, false, -1, 7, -2, -1, 0, 0);
                return;
            case 2:
                showDialog(77, 17, 17, false, -1, 7, -2, -1, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Row order matches the main menu's options: the three mode menus, the tutorial, the options
     * menu, the help menu and a dialog on the last row.
     */
    private void selectMenuItem() {
        switch (selectedIndex) {
            case 0:
                changeScreen(6);
                return;
            case 1:
                changeScreen(7);
                return;
            case 2:
                changeScreen(8);
                return;
            case 3:
                // −1 makes the tutorial's confirm key go back instead of starting a match.
                openTutorial(-1);
                return;
            case 4:
                changeScreen(15);
                return;
            case 5:
                changeScreen(14);
                return;
            case 6:
                showDialog(57, 3, 17, false, -1, 7, -2, -1, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the match, then transitions to the match intro screen 9.
     */
    private void startMatch(int mode, int level, int time, int count, int startScore) {
        setupMatch(mode, level, 1 + level / 3, time, count, startScore);
        transitionTo(9, true);
    }

    /**
     * Starts the first sub-level of the stage highlighted on the grid; stage 4 gives levelIndex
     * 12.
     */
    private void startStageGame() {
        startMatch(0, selectedIndex * 3, 0, 1, 0);
    }

    /**
     * Versus plays two boards on the first sub-level of the chosen stage.
     */
    private void startVersusGame() {
        startMatch(1, versusLevel * 3, 0, 2, 0);
    }

    /**
     * The duration in seconds comes from the four values at levelData 135 to 138, picked by
     * timedOption.
     */
    private void startTimedGame() {
        startMatch(2, timedLevel * 3, levelData[135 + timedOption], 1, 0);
    }

    /**
     * Rows follow the pause menu's options: row 0 returns to the previous screen with goBack, then
     * tutorial, options, help, the shared dialog and a dialog that leaves the match.
     */
    private void selectPauseItem() {
        switch (selectedIndex) {
            case 0:
                goBack();
                return;
            case 1:
                openTutorial(-1);
                return;
            case 2:
                changeScreen(15);
                return;
            case 3:
                changeScreen(14);
                return;
            case 4:
                showDialog(57, 3, 17, false, -1, 7, -2, -1, 0, 0);
                return;
            case 5:
                // Its left key (label 12) opens the title screen 4 with action 1, which resets the
                // screen stack first.
                showDialog(56, 95, 3, true, 12, 53, 4, -1, 1, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Flips the setting on the highlighted row, swaps that row's label to match and saves at once;
     * row 4 asks for a reset through a dialog instead.
     */
    private void toggleOption() {
        switch (selectedIndex) {
            case 0:
                tutorialsEnabled = !tutorialsEnabled;
                if (tutorialsEnabled) {
                    options[0] = 59;
                } else {
                    options[0] = 0;
                }
                storeSettings();
                return;
            case 1:
                flashEnabled = !flashEnabled;
                if (flashEnabled) {
                    options[1] = 33;
                } else {
                    options[1] = 36;
                }
                storeSettings();
                return;
            case 2:
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    options[2] = 9;
                    // Sound changes take effect at once: music 7 starts here, or stops in the
                    // other branch.
                    playMusic(7, true);
                } else {
                    options[2] = 76;
                    stopMidi();
                }
                storeSettings();
                return;
            case 3:
                vibrateEnabled = !vibrateEnabled;
                if (vibrateEnabled) {
                    options[3] = 79;
                } else {
                    options[3] = 52;
                }
                storeSettings();
                return;
            case 4:
                // Confirming with label 12 runs action 2, which resets and saves every setting,
                // and then goes back because the left target is −1.
                showDialog(13, 15, 3, true, 12, 53, -1, -1, 2, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Calls markDirty on each active board before a match screen is shown.
     */
    private static void prepareBoards() {
        for (int i = 0; i < boardCount; i++) {
            boards[i].markDirty();
        }
    }

    /**
     * Stores the match parameters and starts each active board with its index, the starting score,
     * two per-level values from levelData 27 + level and 54 + level, the mode's best score and a
     * difficulty. Playing a stage unlocks it and sets firstVisit, and everything is saved.
     */
    private void setupMatch(int mode, int level, int multiplier, int time, int count, int startScore) {
        gameMode = mode;
        levelIndex = level;
        scoreMultiplier = multiplier;
        boardCount = count;
        matchTime = time;
        int bestScore = 0;
        int difficulty = 0;
        switch (gameMode) {
            case 0:
                bestScore = bestStageScore;
                // Stage play reads its difficulty per level from levelData 108 onwards; versus and
                // timed use 127.
                difficulty = levelData[108 + level];
                break;
            case 1:
                bestScore = bestVersusScore;
                difficulty = 127;
                break;
            case 2:
                bestScore = bestTimedScore;
                difficulty = 127;
                break;
            default:
                break;
        }
        for (int i = 0; i < count; i++) {
            boards[i].start(i, startScore, levelData[27 + levelIndex], levelData[54 + levelIndex], bestScore, difficulty);
        }
        firstVisit = false;
        // First play of a stage: stage index 4 sets bit 16 (1 << 4).
        if ((unlockedMask >> levelIndex / 3 & 1) == 0) {
            unlockedMask |= 1 << levelIndex / 3;
            firstVisit = true;
        }
        storeSettings();
    }

    /**
     * Records board 0's score as the mode's best when it is higher and sets recordBeaten for the
     * score screen; outcomes 1 and 5 never set a record.
     */
    private static void updateBestScore() {
        recordBeaten = false;
        switch (matchState) {
            case 1:
            case 5:
                return;
            default:
                switch (gameMode) {
                    case 0:
                        if (boards[0].score > bestStageScore) {
                            bestStageScore = boards[0].score;
                            recordBeaten = true;
                            return;
                        }
                        break;
                    case 1:
                        if (boards[0].score > bestVersusScore) {
                            bestVersusScore = boards[0].score;
                            recordBeaten = true;
                            return;
                        }
                        break;
                    case 2:
                        if (boards[0].score > bestTimedScore) {
                            bestTimedScore = boards[0].score;
                            recordBeaten = true;
                        }
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * If a panel image exists, it is drawn bottom-left at hudY, and a 14-pixel strip in softKeyBarColor
     * starts at hudY.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        Image image = getPanelImage();
        if (image != null) {
            graphics.drawImage(image, 0, hudY, 36);
            graphics.setColor(softKeyBarColor);
            graphics.fillRect(0, hudY, screenWidth, 14);
        }
    }

    /**
     * Adds 0x800 so renderFrame draws nothing, except when arriving from the suspend screen 17,
     * where the new screen draws at once.
     */
    private static long withFlags(long flags) {
        if (previousScreen != 17) {
            flags |= 0x800L;
        }
        return flags;
    }

    /**
     * 0x800 suppresses drawing and 0x1 replaces it with the loading bar. Otherwise the background,
     * the screen's own content and then the flagged overlays are drawn in that order, so menus,
     * effects, cursor and tutorial sit on top.
     */
    public final void renderFrame(Graphics graphics) {
        if ((screenFlags & 0x800L) != 0L) {
            return;
        }
        if ((screenFlags & 1L) != 0L) {
            // loading bar
            if (pendingCount > 1) {
                drawBackground(graphics);
                int width = images[5].getWidth();
                int height = images[5].getHeight();
                graphics.setColor(0xffffff);
                // Width grows with createdCount: with a 100-pixel image and four pending assets,
                // createdCount 1 fills 50 pixels. The image is then drawn centred (anchor 3) over
                // the same box as the white fill.
                graphics.fillRect(screenWidth - width >> 1, hudY - height >> 1, (createdCount + 1) * width / pendingCount, height);
                graphics.drawImage(images[5], screenWidth >> 1, hudY >> 1, 3);
            }
            drawSoftKeys();
            return;
        }
        drawBackground(graphics);
        switch (currentScreen) {
            case 2:
                {
                    int barWidth = images[1].getWidth();
                    int barHeight = images[1].getHeight();
                    graphics.drawImage(images[0], screenWidth >> 1, hudY >> 1, 33);
                    // Only the left introProgress percent of the bar image is drawn, 48 pixels of
                    // a 120-pixel bar at 40 percent. Anchor 20 (TOP | LEFT) puts it just under the
                    // title image, whose bottom edge anchor 33 sets at hudY / 2.
                    graphics.drawRegion(images[1], 0, 0, introProgress * barWidth / 100, barHeight, 0, screenWidth - barWidth >> 1, hudY >> 1, 20);
                    break;
                }
            case 4:
                graphics.drawImage(images[2], screenWidth >> 1, 12, 17);
                graphics.drawImage(images[3], screenWidth >> 1, canvasHeight - 12, 33);
                break;
            case 9:
            case 10:
            case 11:
                drawMatch(graphics);
                break;
            case 12:
                {
                    textBuilder.setLength(0);
                    textBuilder.append(stringTable[69]);
                    textBuilder.append(": ");
                    // Score padded to five digits, 420 as 00420.
                    textBuilder.append(padNumber(boards[0].score, 5));
                    fonts[0].drawString(graphics, textBuilder.toString(), screenWidth >> 1, 0, 17);
                    if (recordBeaten) {
                        fonts[1].drawString(graphics, stringTable[87], screenWidth >> 1, fonts[0].height, 17);
                    }
                    fonts[1].drawString(graphics, stringTable[49], screenWidth >> 1, 3 * hudY / 4, 3);
                    break;
                }
            case 17:
                fonts[1].drawString(graphics, stringTable[21], screenWidth >> 1, hudY >> 1, 65);
                fonts[1].drawString(graphics, String.valueOf(isKeyPressed(196608L)), screenWidth >> 1, hudY >> 2, 65);
                break;
            case 19:
                drawDialog(graphics);
                break;
            default:
                break;
        }
        if ((screenFlags & 4L) != 0L) {
            drawMenu(graphics);
        }
        if ((screenFlags & 0x20L) != 0L) {
            drawEffects(graphics);
        }
        if ((screenFlags & 0x80L) != 0L) {
            drawCursor(graphics);
        }
        if ((screenFlags & 0x200L) != 0L) {
            drawTutorialPage(graphics);
        }
    }

    /**
     * Each effect is one long: type in bits 0–3, x in 4–13, y in 14–23, age in 24–29, lifetime in
     * 30–35, direction in 36–41, param in 42–49, variant in 50–57 and delay in 58–63. Drawing
     * reads every field but delay and draws by type.
     */
    private static void drawEffects(Graphics graphics) {
        for (int i = 0; i < effectCount; i++) {
            int type = (int) (effects[i] & 0xfL);
            int x = (int) (effects[i] >> 4 & 0x3ffL);
            int y = (int) (effects[i] >> 14 & 0x3ffL);
            int age = (int) (effects[i] >> 24 & 0x3fL);
            int lifetime = (int) (effects[i] >> 30 & 0x3fL);
            int direction = (int) (effects[i] >> 36 & 0x3fL);
            int param = (int) (effects[i] >> 42 & 0xffL);
            int variant = (int) (effects[i] >> 50 & 0xffL);
            switch (type) {
                case 0:
                    {
                        // Type 0 moves from (x, y) along a direction whose pair of values at
                        // levelData 152 + 2 × direction are offsets around 50, scaled by param
                        // percent. With param 40 and a pair (90, 50), dx = 16 and dy = 0, so at
                        // age 4 of lifetime 8 the particle is 8 pixels right.
                        int dx = param * (levelData[152 + 2 * direction] - 50) / 100;
                        int dy = param * (levelData[152 + 2 * direction + 1] - 50) / 100;
                        // Math.max(1, lifetime) avoids a division by zero for lifetime 0. The
                        // frame combines a four-step clock value (0 to 3, times 7) with one of 13
                        // age stages read from levelData 139 onwards, as age × 12 / lifetime
                        // reaches 12 at full age.
                        spriteSheets[3 + variant]
                                .draw(graphics, x + age * dx / Math.max(1, lifetime), y + age * dy / Math.max(1, lifetime),
                                (int) (System.currentTimeMillis() % 4L) * 7 + levelData[139 + age * 12 / Math.max(1, lifetime)], 3);
                        break;
                    }
                case 1:
                    {
                        textBuilder.setLength(0);
                        // Type 1 is a rising number: param 3 and variant 20 read 3X20, while a
                        // param of 0 or 1 shows only 20. It moves up 2 pixels per age.
                        if (param > 1) {
                            textBuilder.append(param);
                            textBuilder.append("X");
                        }
                        textBuilder.append(variant);
                        drawText(graphics, textBuilder.toString(), x + 4, y + 4 - 2 * age, 3, 0);
                        break;
                    }
                case 2:
                    // Type 2 blinks because updateEffects flips variant between 0 and 1 every 6
                    // ages, and only variant 1 draws.
                    if (variant == 1) {
                        spriteSheets[11].draw(graphics, x, y, 0, 3);
                    }
                    break;
                case 3:
                    {
                        spriteSheets[11].draw(graphics, x, y, 1 + age % 8, 33);
                        textBuilder.setLength(0);
                        textBuilder.append("+");
                        // Types 3 and 4 show points scaled by scoreMultiplier: multiplier 2 and
                        // param 3 read +60 for type 3 and +300 for type 4, over frames 1–8 or 9–18
                        // of sheet 11 cycling with age.
                        textBuilder.append(scoreMultiplier * param * 10);
                        drawText(graphics, textBuilder.toString(), x, y, 17, 0);
                        break;
                    }
                case 4:
                    {
                        spriteSheets[11].draw(graphics, x, y, 9 + age % 10, 33);
                        textBuilder.setLength(0);
                        textBuilder.append("+");
                        textBuilder.append(scoreMultiplier * param * 50);
                        drawText(graphics, textBuilder.toString(), x, y, 17, 0);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static void drawCursor(Graphics graphics) {
        spriteSheets[9].draw(graphics, cursorX, cursorY, 2 * cursorFrame + blinkPhase, cursorAnchor);
    }

    /**
     * Draws a header, the page title with its number out of nine, the upper half as a panel of
     * animated preview sprites and the lower half as laid-out text. Nothing is drawn until
     * handleTutorialInput has laid out the first page.
     */
    private static void drawTutorialPage(Graphics graphics) {
        if (tutorialPage == -1) {
            return;
        }
        fonts[0].drawString(graphics, stringTable[45], screenWidth >> 1, 0, 17);
        textBuilder.setLength(0);
        textBuilder.append(stringTable[tutorialTitleKeys[tutorialPage]]);
        textBuilder.append(" (");
        textBuilder.append(1 + tutorialPage + "/" + tutorialTitleKeys.length);
        textBuilder.append(")");
        fonts[1].drawString(graphics, textBuilder.toString(), screenWidth >> 1, fonts[0].height, 17);
        int top = fonts[0].height + fonts[1].height;
        int areaHeight = canvasHeight - (12 + top) >> 1;
        graphics.setColor(boardColor);
        graphics.fillRect(0, top, canvasWidth, areaHeight);
        graphics.setColor(boardBorderColor);
        graphics.drawLine(0, top, canvasWidth, top);
        graphics.drawLine(0, top + areaHeight, canvasWidth, top + areaHeight);
        // The text is centred (anchor 3) in the lower half, at top + 1.5 × areaHeight.
        drawLayoutText(graphics, 0, canvasWidth >> 1, top + 3 * areaHeight / 2, 3);
        // Soft-key flag bits 8 and 2 are set only when a previous or next page exists.
        if (tutorialPage > 0) {
            softKeyFlags |= 8;
        }
        if (tutorialPage < tutorialTitleKeys.length - 1) {
            softKeyFlags |= 2;
        }
        // each preview entry is four values: kind, column, row and anchor
        for (int entry = 0; entry < previewEntryCount; entry++) {
            // Entry e of the current frame starts 1 + previewOffset + 4e values into the page's
            // block, after the frame's count.
            int kind = levelData[previewBlockOffsets[tutorialPage] + 1 + previewOffset + 4 * entry];
            int column = levelData[previewBlockOffsets[tutorialPage] + 1 + previewOffset + 4 * entry + 1];
            int row = levelData[previewBlockOffsets[tutorialPage] + 1 + previewOffset + 4 * entry + 2];
            int anchor = levelData[previewBlockOffsets[tutorialPage] + 1 + previewOffset + 4 * entry + 3];
            int sheet = 0;
            int frame = 0;
            // Kinds 0–3 are frames 12–15 of sheet 2. Kinds 4 to 59 come in eight groups of seven
            // on sheet 0, frame 8 × (kind − group start) plus a column 0 to 7 (the 46 and 53
            // groups use 7 and 6), so kind 13 is frame 17. Kind 60 is frame 61; 61–79 are frames
            // 0–18 of sheet 11; 80 and 81 are frames 6 and 7 of sheet 9. Any other kind draws
            // frame 0 of sheet 0.
            switch (kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                    sheet = 2;
                    frame = 12 + kind;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    sheet = 0;
                    frame = 8 * (kind - 4);
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    sheet = 0;
                    frame = 8 * (kind - 11) + 1;
                    break;
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    sheet = 0;
                    frame = 8 * (kind - 18) + 2;
                    break;
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                    sheet = 0;
                    frame = 8 * (kind - 25) + 3;
                    break;
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                    sheet = 0;
                    frame = 8 * (kind - 32) + 4;
                    break;
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                    sheet = 0;
                    frame = 8 * (kind - 39) + 5;
                    break;
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                    sheet = 0;
                    frame = 8 * (kind - 46) + 7;
                    break;
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                    sheet = 0;
                    frame = 8 * (kind - 53) + 6;
                    break;
                case 60:
                    sheet = 0;
                    frame = 61;
                    break;
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                    sheet = 11;
                    frame = kind - 61;
                    break;
                case 80:
                case 81:
                    sheet = 9;
                    frame = 6 + (kind - 80);
                    break;
                default:
                    break;
            }
            // Cells are 9 pixels in a 198 × 72 area centred in the preview half; with a 240-pixel
            // canvas, column 0 starts at x = 21.
            int x = (canvasWidth - 198 >> 1) + column * 9;
            int y = top + (areaHeight - 72 >> 1) + row * 9;
            // draw is called with TOP | LEFT (20), so the entry's own anchor is applied here by
            // shifting by the frame's size; an anchor without centre, right or bottom bits leaves
            // the point as the top-left corner.
            if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                x -= spriteSheets[sheet].getFrameWidth(frame) >> 1;
            } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                x -= spriteSheets[sheet].getFrameWidth(frame);
            }
            if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                y -= spriteSheets[sheet].getFrameHeight(frame) >> 1;
            } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                y -= spriteSheets[sheet].getFrameHeight(frame);
            }
            spriteSheets[sheet].draw(graphics, x, y, frame, 20);
        }
    }

    /**
     * Handles menu keys for layout 0 (list), 1 (3 × 3 grid) and 2 (rows with values). Moves wrap
     * and store the row in savedSelections, and on the grid they enable confirm only for unlocked
     * stages. Confirm only marks the row pressed; the choice runs on a later call once 50 ms have
     * passed, so the pressed highlight is drawn first. The fade target is refreshed on every call.
     */
    private void handleMenuInput() {
        if (!selectionPressed) {
            if (isKeyPressed(4100L)) {
                repaintPending = true;
                switch (menuLayout) {
                    case 0:
                    case 2:
                        // Up with wrap: n − (n − i) % n − 1 is i − 1 except at i = 0, so with 7
                        // rows, row 3 goes to 2 and row 0 to 6.
                        selectedIndex = optionCount - (optionCount - selectedIndex) % optionCount - 1;
                        break;
                    case 1:
                        // Grid up moves one row of three and wraps within the column: with 9
                        // cells, cell 4 goes to 1, cell 1 to 7 and cell 0 to 6.
                        selectedIndex = optionCount - (optionCount - selectedIndex + 2) % optionCount - 1;
                        leftSoftAction = (unlockedMask >> selectedIndex & 1) == 1 ? 32 : -1;
                        break;
                    default:
                        break;
                }
                savedSelections[menuId] = selectedIndex;
            } else if (isKeyPressed(33024L)) {
                repaintPending = true;
                switch (menuLayout) {
                    case 0:
                    case 2:
                        selectedIndex = (selectedIndex + 1) % optionCount;
                        break;
                    case 1:
                        // Grid down adds 3, so cell 7 wraps to 1.
                        selectedIndex = (selectedIndex + 3) % optionCount;
                        leftSoftAction = (unlockedMask >> selectedIndex & 1) == 1 ? 32 : -1;
                        break;
                    default:
                        break;
                }
                savedSelections[menuId] = selectedIndex;
            } else if (isKeyPressed(8208L)) {
                switch (menuLayout) {
                    case 1:
                        selectedIndex = optionCount - (optionCount - selectedIndex) % optionCount - 1;
                        leftSoftAction = (unlockedMask >> selectedIndex & 1) == 1 ? 32 : -1;
                        break;
                    case 2:
                        decreaseValue();
                        break;
                    default:
                        break;
                }
                repaintPending = true;
            } else if (isKeyPressed(16448L)) {
                switch (menuLayout) {
                    case 1:
                        selectedIndex = (selectedIndex + 1) % optionCount;
                        leftSoftAction = (unlockedMask >> selectedIndex & 1) == 1 ? 32 : -1;
                        break;
                    case 2:
                        increaseValue();
                        break;
                    default:
                        break;
                }
                repaintPending = true;
            } else if (isKeyPressed(196608L) && leftSoftAction != -1) {
                selectionPressed = true;
                selectionPressTime = System.currentTimeMillis();
            } else if (isKeyPressed(262144L)) {
                savedSelections[menuId] = 0;
                repaintPending = true;
                goBack();
            }
        } else if (System.currentTimeMillis() - selectionPressTime > 50L) {
            // the pressed look is shown briefly before the selection runs
            selectionPressed = false;
            repaintPending = true;
            // Screens 6, 7 and 8 show the tutorial first while tutorials are on; its confirm then
            // turns tutorials off and starts the same match.
            switch (currentScreen) {
                case 3:
                    confirmSoundChoice();
                    break;
                case 5:
                    selectMenuItem();
                    break;
                case 6:
                    if (tutorialsEnabled) {
                        openTutorial(6);
                        break;
                    }
                    startStageGame();
                    break;
                case 7:
                    if (tutorialsEnabled) {
                        openTutorial(7);
                        break;
                    }
                    startVersusGame();
                    break;
                case 8:
                    if (tutorialsEnabled) {
                        openTutorial(8);
                        break;
                    }
                    startTimedGame();
                    break;
                case 14:
                    selectHelpTopic();
                    break;
                case 15:
                    toggleOption();
                    break;
                case 18:
                    selectPauseItem();
                    break;
                default:
                    break;
            }
        }
        // The fade follows the highlighted stage on the grid and the chosen stage on the versus
        // and timed menus, whatever key was pressed.
        if ((screenFlags & 0x1000L) != 0L) {
            switch (currentScreen) {
                case 6:
                    bgTargetColor = levelData[selectedIndex];
                    return;
                case 7:
                    bgTargetColor = levelData[versusLevel];
                    return;
                case 8:
                    bgTargetColor = levelData[timedLevel];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Advances every effect by one tick and removes those past their lifetime. A nonzero delay is
     * counted down first and holds the age still; only then does age grow. Every field is packed
     * back so the entry keeps its layout.
     */
    private static void updateEffects() {
        for (int i = 0; i < effectCount; i++) {
            int type = (int) (effects[i] & 0xfL);
            int x = (int) (effects[i] >> 4 & 0x3ffL);
            int y = (int) (effects[i] >> 14 & 0x3ffL);
            int age = (int) (effects[i] >> 24 & 0x3fL);
            int lifetime = (int) (effects[i] >> 30 & 0x3fL);
            int direction = (int) (effects[i] >> 36 & 0x3fL);
            int param = (int) (effects[i] >> 42 & 0xffL);
            int variant = (int) (effects[i] >> 50 & 0xffL);
            int delay = (int) (effects[i] >> 58 & 0x3fL);
            if (delay > 0) {
                delay--;
            } else {
                switch (type) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                        age++;
                        break;
                    case 2:
                        age++;
                        // A type-2 effect swaps variant 0 and 1 at ages 6, 12, 18 and so on, which
                        // makes drawEffects blink it.
                        if (age % 6 == 0) {
                            variant = 1 - variant;
                        }
                        break;
                    default:
                        break;
                }
            }
            effects[i] = type | (long) x << 4 | (long) y << 14 | (long) age << 24 | (long) lifetime << 30 | (long) direction << 36
                    | (long) param << 42 | (long) variant << 50 | (long) delay << 58;
            boolean expired = false;
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    // An effect lives while age ≤ lifetime and is removed on the tick its age
                    // reaches lifetime + 1.
                    if (age > lifetime) {
                        expired = true;
                    }
                    break;
                default:
                    break;
            }
            if (expired) {
                // Post-decrement makes the loop examine index i again, which now holds the next
                // effect shifted down.
                removeEffect(i--);
            }
        }
    }

    /**
     * Ends a timed cursor frame by falling back to frame 1 once cursorDuration has passed, and
     * flips the blink phase every 500 ms; both ask for a repaint.
     */
    private static void updateCursor() {
        if (cursorDuration > 0L && System.currentTimeMillis() - cursorStartTime > cursorDuration) {
            cursorDuration = 0L;
            cursorFrame = 1;
            blinkPhase = 0;
            repaintPending = true;
        }
        if (System.currentTimeMillis() - lastBlinkTime > 500L) {
            lastBlinkTime = System.currentTimeMillis();
            blinkPhase = (blinkPhase + 1) % 2;
            repaintPending = true;
        }
    }

    private void handleTutorialInput() {
        // tutorialPage −1 marks a page not yet laid out. Screen 16 sets it, and the first call
        // shows page 0.
        if (tutorialPage == -1) {
            tutorialPage = 0;
            showTutorialPage();
            return;
        }
        // Up and down scroll the page text by one line of font 2; left and right change page and
        // lay it out again.
        if (isKeyPressed(4100L)) {
            scrollText(0, 1, fonts[2].height);
            repaintPending = true;
        } else if (isKeyPressed(33024L)) {
            scrollText(0, 2, fonts[2].height);
            repaintPending = true;
        } else if (isKeyPressed(8208L)) {
            if (tutorialPage > 0) {
                tutorialPage--;
                showTutorialPage();
            }
        } else if (isKeyPressed(16448L)) {
            if (tutorialPage < tutorialTitleKeys.length - 1) {
                tutorialPage++;
                showTutorialPage();
            }
        } else if (isKeyPressed(196608L) && leftSoftAction != -1) {
            repaintPending = true;
            switch (tutorialNextScreen) {
                case -1:
                    goBack();
                    break;
                case 6:
                    tutorialsEnabled = false;
                    storeSettings();
                    startStageGame();
                    break;
                case 7:
                    tutorialsEnabled = false;
                    storeSettings();
                    startVersusGame();
                    break;
                case 8:
                    tutorialsEnabled = false;
                    storeSettings();
                    startTimedGame();
                    break;
                default:
                    break;
            }
        } else if (isKeyPressed(262144L)) {
            repaintPending = true;
            goBack();
        }
        // step the animated preview to its next frame
        if (System.currentTimeMillis() - lastPreviewTime > 300L) {
            lastPreviewTime = System.currentTimeMillis();
            // Frames step every 300 ms: with a block of 379 values and a first frame of 3 entries,
            // previewOffset goes from 0 to 13; when the next record would not start inside the
            // block it restarts at 0.
            if (previewOffset + 1 + 4 * previewEntryCount < previewBlockSizes[tutorialPage]) {
                previewOffset += 1 + 4 * previewEntryCount;
            } else {
                previewOffset = 0;
            }
            // The new frame's count is read here so drawTutorialPage reads the right number of
            // entries.
            previewEntryCount = levelData[previewBlockOffsets[tutorialPage] + previewOffset];
            repaintPending = true;
        }
    }

    /**
     * Lays out the current page's text and restarts its preview at the first frame.
     */
    private static void showTutorialPage() {
        int width = 99 * canvasWidth / 100;
        // This height must match drawTutorialPage: half of what remains below the two title lines
        // and 12 more pixels. The upper half holds the preview and the lower half this text.
        int height = canvasHeight - (12 + fonts[0].height + fonts[1].height) >> 1;
        clearTextLayout();
        // Text width is 99 percent of the canvas, 237 of 240 pixels.
        layoutText(0, tutorialTextKeys[tutorialPage], width, height, 1);
        previewOffset = 0;
        previewEntryCount = levelData[previewBlockOffsets[tutorialPage] + previewOffset];
        lastPreviewTime = System.currentTimeMillis();
        repaintPending = true;
    }

    /**
     * Left on a value row of the versus or timed menu: the stage wraps over the nine names and
     * updates whether confirm is allowed, the versus option wraps over three values and the timed
     * duration over four.
     */
    private static void decreaseValue() {
        switch (currentScreen) {
            case 7:
                switch (selectedIndex) {
                    case 0:
                        versusLevel--;
                        if (versusLevel < 0) {
                            versusLevel = levelNameKeys.length - 1;
                        }
                        leftSoftAction = (unlockedMask >> versusLevel & 1) == 1 ? 32 : -1;
                        return;
                    case 1:
                        versusOption--;
                        if (versusOption < 0) {
                            versusOption = versusOptionKeys.length - 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (selectedIndex) {
                    case 0:
                        timedLevel--;
                        if (timedLevel < 0) {
                            timedLevel = levelNameKeys.length - 1;
                        }
                        leftSoftAction = (unlockedMask >> timedLevel & 1) == 1 ? 32 : -1;
                        return;
                    case 1:
                        timedOption--;
                        if (timedOption < 0) {
                            timedOption = 3;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Right on a value row, the mirror of decreaseValue: each value wraps from its last choice
     * back to 0.
     */
    private static void increaseValue() {
        switch (currentScreen) {
            case 7:
                switch (selectedIndex) {
                    case 0:
                        versusLevel++;
                        if (versusLevel >= levelNameKeys.length) {
                            versusLevel = 0;
                        }
                        leftSoftAction = (unlockedMask >> versusLevel & 1) == 1 ? 32 : -1;
                        return;
                    case 1:
                        versusOption++;
                        if (versusOption >= versusOptionKeys.length) {
                            versusOption = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (selectedIndex) {
                    case 0:
                        timedLevel++;
                        if (timedLevel >= levelNameKeys.length) {
                            timedLevel = 0;
                        }
                        leftSoftAction = (unlockedMask >> timedLevel & 1) == 1 ? 32 : -1;
                        return;
                    case 1:
                        timedOption++;
                        if (timedOption >= 4) {
                            timedOption = 0;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private void drawMenu(Graphics graphics) {
        fonts[0].drawString(graphics, stringTable[menuTitleKey != -1 ? menuTitleKey : 60], screenWidth >> 1, 0, 17);
        switch (currentScreen) {
            case 6:
                {
                    textBuilder.setLength(0);
                    textBuilder.append(stringTable[34]);
                    textBuilder.append(": ");
                    textBuilder.append(padNumber(bestStageScore, 5));
                    fonts[1].drawString(graphics, textBuilder.toString(), screenWidth >> 1, fonts[0].height - 2, 17);
                    break;
                }
            case 7:
                {
                    textBuilder.setLength(0);
                    textBuilder.append(stringTable[34]);
                    textBuilder.append(": ");
                    textBuilder.append(padNumber(bestVersusScore, 5));
                    fonts[1].drawString(graphics, textBuilder.toString(), screenWidth >> 1, fonts[0].height - 2, 17);
                    // The lock notice follows the stage chosen on the row, not the highlighted
                    // row.
                    if ((unlockedMask >> versusLevel & 1) == 0) {
                        fonts[1].drawString(graphics, stringTable[6], screenWidth >> 1, 3 * hudY / 4, 3);
                    }
                    break;
                }
            case 8:
                {
                    textBuilder.setLength(0);
                    textBuilder.append(stringTable[34]);
                    textBuilder.append(": ");
                    textBuilder.append(padNumber(bestTimedScore, 5));
                    fonts[1].drawString(graphics, textBuilder.toString(), screenWidth >> 1, fonts[0].height - 2, 17);
                    if ((unlockedMask >> timedLevel & 1) == 0) {
                        fonts[1].drawString(graphics, stringTable[6], screenWidth >> 1, 3 * hudY / 4, 3);
                    }
                    break;
                }
            default:
                break;
        }
        int gridLeft = 0;
        int listTop = 0;
        int cellWidth = 0;
        int cellHeight = 0;
        // Row positions are computed once at item 0 and reused for the rest of the loop.
        for (int item = 0; item < optionCount; item++) {
            switch (menuLayout) {
                case 0:
                    {
                        if (item == 0) {
                            // The list is centred in the space below the title: with hudY 200,
                            // seven rows of 20 pixels take 140, so it starts 30 pixels under the
                            // title.
                            listTop = fonts[0].height + (hudY - optionCount * spriteSheets[2].getFrameHeight(8) >> 1);
                        }
                        int x = screenWidth >> 1;
                        int y = listTop + item * spriteSheets[2].getFrameHeight(8);
                        if (selectedIndex == item) {
                            // The highlighted row is drawn 1 pixel up and left over a shadow frame
                            // 2 pixels down and right; while pressed the shadow is dropped and the
                            // row stays in place, so it looks pushed in.
                            if (!selectionPressed) {
                                x--;
                                y--;
                                spriteSheets[2].draw(graphics, x + 2, y + 2, 9, 3);
                            }
                            spriteSheets[2].draw(graphics, x, y, 8, 3);
                        }
                        fonts[1].drawString(graphics, stringTable[options[item]], x, y, 3);
                        break;
                    }
                case 1:
                    {
                        if (item == 0) {
                            // The grid is centred with 8-pixel gaps: with a 240-pixel screen and
                            // 40-pixel cells, 3 × 48 = 144, gridLeft = (8 + 96) >> 1 = 52, leaving
                            // 52 pixels on each side.
                            int gridHeight = canvasHeight - 12 - fonts[0].height;
                            cellWidth = spriteSheets[10].getFrameWidth(0);
                            cellHeight = spriteSheets[10].getFrameHeight(0);
                            gridLeft = 8 + (screenWidth - 3 * (cellWidth + 8)) >> 1;
                            listTop = 8 + fonts[0].height + (gridHeight - 3 * (cellHeight + 8) >> 1);
                        }
                        int x = gridLeft + item % 3 * (cellWidth + 8);
                        int y = listTop + item / 3 * (cellHeight + 8);
                        if (selectedIndex == item) {
                            if (!selectionPressed) {
                                x--;
                                y--;
                                spriteSheets[2].draw(graphics, x - 4 + 2, y - 4 + 2, 11, 20);
                            }
                            // The selected cell shows the stage's own frame (its index) when
                            // unlocked, else frame 10, with a border frame 4 pixels outside and
                            // the stage name or the locked text 67 in its middle.
                            spriteSheets[10].draw(graphics, x, y, (unlockedMask >> item & 1) == 1 ? item : 10, 20);
                            spriteSheets[2].draw(graphics, x - 4, y - 4, 10, 20);
                            fonts[1].drawString(graphics, stringTable[(unlockedMask >> selectedIndex & 1) == 1 ? levelNameKeys[selectedIndex] : 67],
                                    x + (cellWidth >> 1), y + (cellHeight >> 1), 3);
                            break;
                        }
                        // Unselected cells show frame 9 when unlocked and 11 when locked.
                        spriteSheets[10].draw(graphics, x, y, (unlockedMask >> item & 1) == 1 ? 9 : 11, 20);
                        break;
                    }
                case 2:
                    {
                        if (item == 0) {
                            listTop = fonts[0].height + (hudY - optionCount * spriteSheets[2].getFrameHeight(8) >> 1);
                        }
                        int x = screenWidth >> 1;
                        // Labels start 4 pixels inside the left edge of the highlight frame and
                        // values end 4 pixels inside its right edge: with a 240-pixel screen and a
                        // 200-pixel frame, labelX = 24 and valueX = 216.
                        int labelX = screenWidth - spriteSheets[2].getFrameWidth(8) + 8 >> 1;
                        int valueX = screenWidth + spriteSheets[2].getFrameWidth(8) - 8 >> 1;
                        int y = listTop + item * spriteSheets[2].getFrameHeight(8);
                        if (selectedIndex == item) {
                            if (!selectionPressed) {
                                x--;
                                labelX--;
                                valueX--;
                                y--;
                                spriteSheets[2].draw(graphics, x + 2, y + 2, 9, 3);
                            }
                            spriteSheets[2].draw(graphics, x, y, 8, 3);
                        }
                        // Anchor 6 (VCENTER | LEFT) for the label and 10 (VCENTER | RIGHT) in
                        // drawMenuValue keep both on the row's centre line.
                        fonts[1].drawString(graphics, stringTable[options[item]], labelX, y, 6);
                        drawMenuValue(graphics, item, valueX, y);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Draws the value of a versus or timed row: the stage as number and name (or the locked text
     * 67), the versus option's label, or the timed duration as mm:ss.
     */
    private static void drawMenuValue(Graphics graphics, int item, int x, int y) {
        switch (currentScreen) {
            case 7:
                textBuilder.setLength(0);
                switch (item) {
                    case 0:
                        {
                            textBuilder.setLength(0);
                            textBuilder.append(1 + versusLevel);
                            textBuilder.append(". ");
                            // Stage index 4 reads as "5. " followed by its name.
                            textBuilder.append(stringTable[(unlockedMask >> versusLevel & 1) == 1 ? levelNameKeys[versusLevel] : 67]);
                            fonts[1].drawString(graphics, textBuilder.toString(), x, y, 10);
                            break;
                        }
                    case 1:
                        fonts[1].drawString(graphics, stringTable[versusOptionKeys[versusOption]], x, y, 10);
                        break;
                    default:
                        break;
                }
                fonts[1].drawString(graphics, textBuilder.toString(), x, y, 10);
                return;
            case 8:
                switch (item) {
                    case 0:
                        {
                            textBuilder.setLength(0);
                            textBuilder.append(1 + timedLevel);
                            textBuilder.append(". ");
                            textBuilder.append(stringTable[(unlockedMask >> timedLevel & 1) == 1 ? levelNameKeys[timedLevel] : 67]);
                            fonts[1].drawString(graphics, textBuilder.toString(), x, y, 10);
                            return;
                        }
                    case 1:
                        // A 90-second option reads 01:30.
                        fonts[1].drawString(graphics, formatTime(levelData[135 + timedOption]), x, y, 10);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Up and down scroll the dialog text for as long as they are held, and only while the matching
     * scroll arrow is shown; each soft key acts only when it carries a label.
     */
    private void handleDialogInput() {
        if (scrollUpVisible && isKeyHeld(4100L)) {
            repaintPending = true;
            scrollText(0, 1, fonts[2].height);
            return;
        }
        if (scrollDownVisible && isKeyHeld(33024L)) {
            repaintPending = true;
            scrollText(0, 2, fonts[2].height);
            return;
        }
        if (dialogLeftKey != -1 && isKeyPressed(196608L)) {
            repaintPending = true;
            runDialogChoice(dialogLeftScreen, dialogLeftAction);
            return;
        }
        if (dialogRightKey != -1 && isKeyPressed(262144L)) {
            repaintPending = true;
            runDialogChoice(dialogRightScreen, dialogRightAction);
        }
    }

    /**
     * Runs the key's action (1 resets the screen stack, 2 resets all settings) before navigating,
     * so the screen that follows sees its result; a target of −1 goes back.
     */
    private void runDialogChoice(int targetScreen, int action) {
        switch (action) {
            case 1:
                resetScreenStack();
                break;
            case 2:
                resetSettings();
                break;
            default:
                break;
        }
        if (targetScreen == -1) {
            goBack();
            return;
        }
        changeScreen(dialogLeftScreen);
    }

    /**
     * Builds the dialog box from sheet 2: frame 0 as a header ending at dialogTop with the title
     * centred in it, frame 1 starting there, frame 2 tiled down to dialogHeight and frame 3 as the
     * closing edge, then the laid-out text.
     */
    private static void drawDialog(Graphics graphics) {
        spriteSheets[2].draw(graphics, screenWidth >> 1, dialogTop, 0, 33);
        fonts[1].drawString(graphics, stringTable[dialogTextKey], screenWidth >> 1, dialogTop - (spriteSheets[2].getFrameHeight(0) >> 1), 3);
        spriteSheets[2].draw(graphics, screenWidth >> 1, dialogTop, 1, 17);
        int offset;
        // With dialogHeight 120 and 20-pixel tiles, tiles start at offsets 0 to 100 and the
        // closing frame at 120; offset is kept after the loop for that.
        for (offset = 0; offset < dialogHeight; offset += spriteSheets[2].getFrameHeight(2)) {
            spriteSheets[2].draw(graphics, screenWidth >> 1, dialogTop + offset, 2, 17);
        }
        spriteSheets[2].draw(graphics, screenWidth >> 1, dialogTop + offset, 3, 17);
        drawLayoutText(graphics, 0, dialogX, dialogY, dialogAnchor);
    }

    /**
     * On the title and main menus, a matched cheat unlocks all nine stages once, as 511 has bits 0
     * to 8 set.
     */
    private static void checkUnlockCheat() {
        if (cheatMatched && !unlockApplied) {
            unlockApplied = true;
            unlockedMask = 511;
        }
    }

    /**
     * The bar grows 5 percent per tick, full after 20 ticks, spraying four particles from its
     * growing edge each tick. When the last particle has expired it waits one second and then lets
     * update open screen 3.
     */
    private static void updateIntro() {
        repaintPending = true;
        switch (introState) {
            case 0:
                if (introProgress < 100) {
                    introProgress = Math.min(100, introProgress + 5);
                    int width = images[1].getWidth();
                    int height = images[1].getHeight();
                    // A random start among 36 directions, the other three 9, 18 and 27 steps on,
                    // spreads the four evenly; & 0xff keeps the value non-negative before %.
                    int direction = (TetrisBot.random.nextInt() & 0xff) % 36;
                    int x = (screenWidth - width >> 1) + introProgress * width / 100;
                    // Each particle lives 8 ticks with param 40, starting at the bar's current
                    // right edge and at y = (hudY + height) / 2.
                    addEffect(0, x, hudY + height >> 1, 8, direction, 40, 0, 0);
                    addEffect(0, x, hudY + height >> 1, 8, (direction + 9) % 36, 40, 0, 0);
                    addEffect(0, x, hudY + height >> 1, 8, (direction + 18) % 36, 40, 0, 0);
                    addEffect(0, x, hudY + height >> 1, 8, (direction + 27) % 36, 40, 0, 0);
                }
                // New particles keep effectCount above zero while the bar grows, so this fires
                // only after growth stops and the last particle has expired.
                if (effectCount == 0) {
                    introState = 1;
                    introProgress = 100;
                    introEndTime = System.currentTimeMillis();
                    return;
                }
                break;
            case 1:
                if (System.currentTimeMillis() - introEndTime > 1000L) {
                    introState = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Updates the active boards, then applies the mode's clock and end conditions; later checks in
     * a tick overwrite earlier ones. Any outcome records the best score, saves and switches to the
     * result screen.
     */
    private void updateMatch() {
        repaintPending = true;
        for (int i = 0; i < boardCount; i++) {
            boards[i].update();
        }
        switch (gameMode) {
            case 0:
                // The stage clock counts up once per second, capped at 5400 seconds (90:00).
                if (System.currentTimeMillis() - lastTickTime > 1000L) {
                    lastTickTime = System.currentTimeMillis();
                    matchTime = Math.min(5400, matchTime + 1);
                }
                // After the level's time from levelData 81 onwards, board 0 gets speedUp(5000)
                // whenever it is not already sped up.
                if (matchTime >= levelData[81 + levelIndex] && !boards[0].isSpeedUp()) {
                    boards[0].speedUp(5000);
                }
                if (boards[0].isDefeated()) {
                    matchState = 1;
                }
                // A full progress bar counts only once all effects have finished; it gives outcome
                // 2, or 3 on levelIndex 26, overriding a defeat in the same tick.
                if (effectCount == 0 && boards[0].progress == 100) {
                    if (levelIndex + 1 < 27) {
                        matchState = 2;
                        break;
                    }
                    matchState = 3;
                }
                break;
            case 1:
                {
                    if (System.currentTimeMillis() - lastTickTime > 1000L) {
                        lastTickTime = System.currentTimeMillis();
                        matchTime = Math.min(5400, matchTime + 1);
                    }
                    // attacks from one board become garbage rows on the other
                    if (boards[0].pendingAttacks > 0) {
                        for (int i = 0; i < boards[0].pendingAttacks; i++) {
                            boards[1].addGarbageRow();
                        }
                        boards[0].pendingAttacks = 0;
                    }
                    if (boards[1].pendingAttacks > 0) {
                        for (int i = 0; i < boards[1].pendingAttacks; i++) {
                            boards[0].addGarbageRow();
                        }
                        boards[1].pendingAttacks = 0;
                    }
                    // Both boards speed up once the level's time has passed.
                    if (matchTime >= levelData[81 + levelIndex]) {
                        for (int i = 0; i < boards.length; i++) {
                            if (!boards[i].isSpeedUp()) {
                                boards[i].speedUp(5000);
                            }
                        }
                    }
                    // Outcome 5 when board 0 is defeated, 4 when board 1 is; if both happen in one
                    // tick, 4 stands because it is set last. With no effects pending, a balance of
                    // 0 or 100 decides as well.
                    int balance = getBalance();
                    if (boards[0].isDefeated()) {
                        matchState = 5;
                    }
                    if (boards[1].isDefeated()) {
                        matchState = 4;
                    }
                    if (effectCount == 0) {
                        if (balance == 0) {
                            matchState = 5;
                        }
                        if (balance == 100) {
                            matchState = 4;
                        }
                    }
                    break;
                }
            // The timed clock counts down to 0; time up gives outcome 6 once effects have
            // finished, overriding a defeat in that tick.
            case 2:
                if (System.currentTimeMillis() - lastTickTime > 1000L) {
                    lastTickTime = System.currentTimeMillis();
                    matchTime = Math.max(0, matchTime - 1);
                }
                if (boards[0].isDefeated()) {
                    matchState = 1;
                }
                if (effectCount == 0 && matchTime == 0) {
                    matchState = 6;
                }
                break;
            default:
                break;
        }
        if (matchState != 0) {
            updateBestScore();
            storeSettings();
            changeScreen(11);
        }
    }

    /** Balance of the versus match from 0 to 100, 50 meaning even. */
    private static int getBalance() {
        // Chain points 30 and 12 give 68; a lead of 50 or more clamps to 100 or 0.
        return Math.max(0, Math.min(50 + (boards[0].chainPoints - boards[1].chainPoints), 100));
    }

    /**
     * Draws the mode's HUD, every active board, and on the intro and result screens a centred
     * caption.
     */
    private void drawMatch(Graphics graphics) {
        int boardLeft = screenWidth - 74 >> 1;
        switch (gameMode) {
            case 0:
            case 2:
                {
                    // The HUD column sits midway between the board's right edge (boardLeft + 74)
                    // and the screen edge: with a 240-pixel screen, boardLeft = 83 and the column
                    // is at x = 198. Its four label and value pairs are 36 pixels apart from y 30.
                    spriteSheets[0].draw(graphics, boardLeft + 2 + 72 + screenWidth >> 1, 30, 62, 17);
                    textBuilder.setLength(0);
                    // Stage play shows stage and sub-level, as 5-3; timed play shows only the
                    // stage.
                    textBuilder.append(1 + levelIndex / 3);
                    if (gameMode == 0) {
                        textBuilder.append("-");
                        textBuilder.append(1 + levelIndex % 3);
                    }
                    drawText(graphics, textBuilder.toString(), boardLeft + 2 + 72 + screenWidth >> 1, 1 + spriteSheets[0].getFrameHeight(62) + 30, 17, 0);
                    spriteSheets[0].draw(graphics, boardLeft + 2 + 72 + screenWidth >> 1, 66, 63, 17);
                    // The time is drawn in glyph style 1 while board 0 is sped up.
                    drawText(graphics, formatTime(matchTime), boardLeft + 2 + 72 + screenWidth >> 1, 1 + spriteSheets[0].getFrameHeight(63) + 30 + 36, 17, boards[0].isSpeedUp() ? 1 : 0);
                    spriteSheets[0].draw(graphics, boardLeft + 2 + 72 + screenWidth >> 1, 102, 64, 17);
                    textBuilder.setLength(0);
                    textBuilder.append(padNumber(boards[0].score, 5));
                    drawText(graphics, textBuilder.toString(), boardLeft + 2 + 72 + screenWidth >> 1, 1 + spriteSheets[0].getFrameHeight(64) + 30 + 72, 17, 0);
                    spriteSheets[0].draw(graphics, boardLeft + 2 + 72 + screenWidth >> 1, 138, 65, 17);
                    textBuilder.setLength(0);
                    textBuilder.append(padNumber(boards[0].highScore, 5));
                    drawText(graphics, textBuilder.toString(), boardLeft + 2 + 72 + screenWidth >> 1, 1 + spriteSheets[0].getFrameHeight(65) + 30 + 108, 17, 0);
                    int barWidth = spriteSheets[0].getFrameWidth(96);
                    int barX = screenWidth - barWidth >> 1;
                    int fillWidth = spriteSheets[0].getFrameWidth(95);
                    int fillHeight = spriteSheets[0].getFrameHeight(95);
                    spriteSheets[0].draw(graphics, barX, 15, 96, 6);
                    // The progress bar shows frame 95 cropped to progress percent, with a 1-pixel
                    // marker from frame 94 at the same percent of frame 96's width.
                    spriteSheets[0].drawRegion(graphics, barX, 15, 0, 0, boards[0].progress * fillWidth / 100, fillHeight, 95, 6);
                    spriteSheets[0].drawRegion(graphics, barX, 15, barWidth * boards[0].progress / 100, 0, 1, fillHeight, 94, 6);
                    break;
                }
            case 1:
                {
                    // Versus spreads the four HUD items across the top at 1/8, 3/8, 5/8 and 7/8 of
                    // the width.
                    spriteSheets[0].draw(graphics, screenWidth >> 3, 0, 62, 17);
                    textBuilder.setLength(0);
                    textBuilder.append(1 + levelIndex / 3);
                    drawText(graphics, textBuilder.toString(), screenWidth >> 3, 1 + spriteSheets[0].getFrameHeight(62), 17, 0);
                    spriteSheets[0].draw(graphics, 3 * (screenWidth >> 3), 0, 63, 17);
                    drawText(graphics, formatTime(matchTime), 3 * (screenWidth >> 3), 1 + spriteSheets[0].getFrameHeight(63), 17, 0);
                    spriteSheets[0].draw(graphics, 5 * (screenWidth >> 3), 0, 64, 17);
                    textBuilder.setLength(0);
                    textBuilder.append(padNumber(boards[0].score, 5));
                    drawText(graphics, textBuilder.toString(), 5 * (screenWidth >> 3), 1 + spriteSheets[0].getFrameHeight(64), 17, 0);
                    spriteSheets[0].draw(graphics, 7 * (screenWidth >> 3), 0, 65, 17);
                    textBuilder.setLength(0);
                    textBuilder.append(padNumber(boards[0].highScore, 5));
                    drawText(graphics, textBuilder.toString(), 7 * (screenWidth >> 3), 1 + spriteSheets[0].getFrameHeight(65), 17, 0);
                    int balance = getBalance();
                    int topWidth = spriteSheets[1].getFrameWidth(0);
                    int topHeight = spriteSheets[1].getFrameHeight(0);
                    int bottomWidth = spriteSheets[1].getFrameWidth(1);
                    int bottomHeight = spriteSheets[1].getFrameHeight(1);
                    // The balance meter splits at balance percent: the top frame is cropped to
                    // that height and the bottom frame drawn from there down, with marker frame 2
                    // centred balance × 164 / 100 pixels below y 30, so balance 50 puts it at y
                    // 112.
                    spriteSheets[1].drawRegion(graphics, screenWidth >> 1, 30, 0, 0, topWidth, balance * topHeight / 100, 0, 17);
                    spriteSheets[1].drawRegion(graphics, screenWidth >> 1, 30, 0, balance * bottomHeight / 100, bottomWidth, bottomHeight - balance * bottomHeight / 100, 1, 17);
                    spriteSheets[1].draw(graphics, screenWidth >> 1, 30 + balance * 164 / 100, 2, 3);
                    break;
                }
            default:
                break;
        }
        for (int i = 0; i < boardCount; i++) {
            boards[i].paint(graphics);
        }
        switch (currentScreen) {
            case 9:
                switch (gameMode) {
                    case 0:
                        {
                            textBuilder.setLength(0);
                            textBuilder.append(stringTable[97]);
                            textBuilder.append(" ");
                            textBuilder.append(1 + levelIndex / 3);
                            textBuilder.append("-");
                            textBuilder.append(1 + levelIndex % 3);
                            fonts[1].drawString(graphics, textBuilder.toString(), screenWidth >> 1, hudY >> 1, 33);
                            textBuilder.setLength(0);
                            textBuilder.append(stringTable[levelNameKeys[levelIndex / 3]]);
                            fonts[0].drawString(graphics, textBuilder.toString(), screenWidth >> 1, hudY >> 1, 17);
                            if (firstVisit) {
                                fonts[1].drawString(graphics, stringTable[2], screenWidth >> 1, fonts[0].height + (hudY >> 1), 17);
                                return;
                            }
                            return;
                        }
                    default:
                        fonts[0].drawString(graphics, stringTable[64], screenWidth >> 1, hudY >> 1, 3);
                        return;
                }
            case 11:
                fonts[0].drawString(graphics, stringTable[resultKeys[matchState - 1]], screenWidth >> 1, hudY >> 1, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Draws one soft-key label in font 3, 2 pixels below y with BOTTOM added to the anchor; −1
     * means no label.
     */
    public final void drawSoftKey(Graphics graphics, int textKey, int x, int y, int anchor) {
        if (textKey == -1) {
            return;
        }
        fonts[3].drawString(graphics, stringTable[textKey], x, y + 2, anchor | Graphics.BOTTOM);
    }

    /**
     * Maps the saved bytes onto the settings: byte 0 the saved flag, 1 to 4 the four switches, 5
     * and 6 unlockedMask, 7 to 10 the menu choices and 11 to 22 the three best scores.
     */
    private static void loadSettings() {
        loadSaveData();
        settingsSaved = storage[0] != 0;
        tutorialsEnabled = storage[1] != 0;
        flashEnabled = storage[2] != 0;
        soundEnabled = storage[3] != 0;
        vibrateEnabled = storage[4] != 0;
        // Two bytes, enough for the nine stage bits.
        unlockedMask = (storage[5] & 0xff) << 8 | storage[6] & 0xff;
        versusLevel = storage[7] & 0xff;
        versusOption = storage[8] & 0xff;
        timedLevel = storage[9] & 0xff;
        timedOption = storage[10] & 0xff;
        // Scores are big-endian, and & 0xff stops sign extension: bytes 00 00 00 C8 give 200,
        // where the byte alone would read as −56.
        bestStageScore = (storage[11] & 0xff) << 24 | (storage[12] & 0xff) << 16 | (storage[13] & 0xff) << 8 | storage[14] & 0xff;
        bestVersusScore = (storage[15] & 0xff) << 24 | (storage[16] & 0xff) << 16 | (storage[17] & 0xff) << 8 | storage[18] & 0xff;
        bestTimedScore = (storage[19] & 0xff) << 24 | (storage[20] & 0xff) << 16 | (storage[21] & 0xff) << 8 | storage[22] & 0xff;
    }

    /**
     * Writes every setting back in loadSettings' layout and hands the array to saveSettingsData,
     * so the two methods must change together.
     */
    private static void storeSettings() {
        storage[0] = settingsSaved ? (byte) 1 : (byte) 0;
        storage[1] = tutorialsEnabled ? (byte) 1 : (byte) 0;
        storage[2] = flashEnabled ? (byte) 1 : (byte) 0;
        storage[3] = soundEnabled ? (byte) 1 : (byte) 0;
        storage[4] = vibrateEnabled ? (byte) 1 : (byte) 0;
        storage[5] = (byte) (unlockedMask >> 8 & 0xff);
        storage[6] = (byte) (unlockedMask & 0xff);
        storage[7] = (byte) versusLevel;
        storage[8] = (byte) versusOption;
        storage[9] = (byte) timedLevel;
        storage[10] = (byte) timedOption;
        storage[11] = (byte) (bestStageScore >> 24 & 0xff);
        storage[12] = (byte) (bestStageScore >> 16 & 0xff);
        storage[13] = (byte) (bestStageScore >> 8 & 0xff);
        storage[14] = (byte) (bestStageScore & 0xff);
        storage[15] = (byte) (bestVersusScore >> 24 & 0xff);
        storage[16] = (byte) (bestVersusScore >> 16 & 0xff);
        storage[17] = (byte) (bestVersusScore >> 8 & 0xff);
        storage[18] = (byte) (bestVersusScore & 0xff);
        storage[19] = (byte) (bestTimedScore >> 24 & 0xff);
        storage[20] = (byte) (bestTimedScore >> 16 & 0xff);
        storage[21] = (byte) (bestTimedScore >> 8 & 0xff);
        storage[22] = (byte) (bestTimedScore & 0xff);
        saveSettingsData();
    }

    /**
     * Defaults: all four switches on, only stage 0 unlocked, menu choices and best scores at zero,
     * saved straight away.
     */
    private void resetSettings() {
        settingsSaved = true;
        tutorialsEnabled = true;
        flashEnabled = true;
        soundEnabled = true;
        vibrateEnabled = true;
        unlockedMask = 1;
        versusLevel = 0;
        versusOption = 0;
        timedLevel = 0;
        timedOption = 0;
        bestStageScore = 0;
        bestVersusScore = 0;
        bestTimedScore = 0;
        storeSettings();
    }

    /**
     * Remembers what the tutorial's confirm key does: −1 goes back, 6, 7 or 8 starts that menu's
     * match.
     */
    private static void openTutorial(int nextScreen) {
        tutorialNextScreen = nextScreen;
        changeScreen(16);
    }

    /**
     * Prepares a dialog and switches to screen 19: title text, body text laid out in the box, text
     * anchor, box size, and each soft key's label, target screen (−1 back) and action.
     */
    private static void showDialog(int textKey, int textId, int anchor, boolean compact, int leftKey, int rightKey,
            int leftScreen, int rightScreen, int leftAction, int rightAction) {
        dialogTextKey = textKey;
        dialogAnchor = anchor;
        dialogWidth = 95 * spriteSheets[2].getFrameWidth(0) / 100;
        // A compact box is one tile high; otherwise it is 80 percent of the canvas rounded down to
        // whole tiles, so a 320-pixel canvas with 24-pixel tiles gives 256, then 10 tiles, 240
        // pixels.
        dialogHeight = compact ? spriteSheets[2].getFrameHeight(2)
                : 80 * canvasHeight / 100 / spriteSheets[2].getFrameHeight(2) * spriteSheets[2].getFrameHeight(2);
        dialogTop = canvasHeight - dialogHeight >> 1;
        // A LEFT anchor starts the text at the box's left edge, otherwise at the centre; TOP
        // likewise picks the box's top edge or the middle. Anchor 3 centres the text, 17 centres
        // it across the top.
        dialogX = (anchor & Graphics.LEFT) == Graphics.LEFT ? canvasWidth - dialogWidth >> 1 : canvasWidth >> 1;
        dialogY = (anchor & Graphics.TOP) == Graphics.TOP ? canvasHeight - dialogHeight >> 1 : canvasHeight >> 1;
        dialogLeftKey = leftKey;
        dialogRightKey = rightKey;
        dialogLeftScreen = leftScreen;
        dialogRightScreen = rightScreen;
        dialogLeftAction = leftAction;
        dialogRightAction = rightAction;
        clearTextLayout();
        // The text is laid out before the switch, so screen 19 has it from its first frame.
        layoutText(0, textId, dialogWidth, dialogHeight, 2);
        changeScreen(19);
    }

    /**
     * Left-pads with zeros to digits characters without cutting longer numbers: (7, 5) gives
     * 00007, and (123456, 5) stays 123456.
     */
    private static String padNumber(int value, int digits) {
        padBuilder.setLength(0);
        String text = String.valueOf(value);
        for (int length = text.length(); length < digits; length++) {
            padBuilder.append("0");
        }
        padBuilder.append(text);
        return padBuilder.toString();
    }

    /**
     * Draws text with the bitmap glyphs of sheet 0 from frame 66, measuring the whole width first
     * so the anchor can be applied, then drawing left to right with TOP | LEFT. Styles select one
     * of five 14-glyph sets, clamped to 0–4.
     */
    private static void drawText(Graphics graphics, String text, int x, int y, int anchor, int style) {
        int width = 0;
        int clampedStyle = Math.max(0, Math.min(4, style));
        for (int i = 0; i < text.length(); i++) {
            int glyph = glyphIndex(text.charAt(i)) + 14 * clampedStyle;
            if (glyph != -1) {
                width += spriteSheets[0].getFrameWidth(66 + glyph);
            }
        }
        int height = spriteSheets[0].getFrameHeight(66);
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= height;
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = glyphIndex(text.charAt(i)) + 14 * clampedStyle;
            if (glyph != -1) {
                spriteSheets[0].draw(graphics, x, y, 66 + glyph, 20);
                x += spriteSheets[0].getFrameWidth(66 + glyph);
            }
        }
    }

    /**
     * Glyph order within a set: +, −, digits 0 to 9 as 2 to 11, colon, X; any other character gets
     * −1.
     */
    private static int glyphIndex(char character) {
        switch (character) {
            case '+':
                return 0;
            case '-':
                return 1;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                // '0' is 48, so digits land on 2 to 11; '7' (55) gives 9.
                return character - 46;
            case ':':
                return 12;
            case 'X':
                return 13;
            default:
                return -1;
        }
    }

    /**
     * Subtracts amount from each channel, floored at 0: darken(0x806040, 64) is 0x402000.
     */
    public static int darken(int color, int amount) {
        return Math.max(0, (color >> 16 & 0xff) - amount) << 16 | Math.max(0, (color >> 8 & 0xff) - amount) << 8
                | Math.max(0, (color & 0xff) - amount);
    }

    /**
     * Appends an effect with age 0 and drops it when all 255 slots are taken. The values are not
     * masked, so each must fit its field: type below 16, x and y below 1024, lifetime, direction
     * and delay below 64, param and variant below 256.
     */
    public static void addEffect(int type, int x, int y, int lifetime, int direction, int param, int variant, int delay) {
        if (effectCount >= effects.length) {
            return;
        }
        effects[effectCount++] = type | (long) x << 4 | (long) y << 14 | (long) lifetime << 30 | (long) direction << 36 | (long) param << 42
                | (long) variant << 50 | (long) delay << 58;
    }

    /**
     * Shifts the later entries down one place, keeping their order.
     */
    private static void removeEffect(int index) {
        for (int i = index; i < effectCount - 1; i++) {
            effects[i] = effects[i + 1];
        }
        effectCount--;
    }

    /**
     * Formats seconds as mm:ss, 125 as 02:05. It clears textBuilder, so it cannot be called while
     * another string is being built there.
     */
    private static String formatTime(int seconds) {
        textBuilder.setLength(0);
        textBuilder.append(padNumber(seconds / 60, 2));
        textBuilder.append(":");
        textBuilder.append(padNumber(seconds % 60, 2));
        return textBuilder.toString();
    }

    /**
     * Places the cursor and starts it with no time limit.
     */
    private static void setCursor(int frame, int x, int y, int anchor) {
        cursorX = x;
        cursorY = y;
        cursorAnchor = anchor;
        startCursor(frame, 0L);
    }

    /**
     * Shows frame for duration milliseconds before updateCursor switches to frame 1; 0 keeps it
     * indefinitely.
     */
    public static void startCursor(int frame, long duration) {
        cursorFrame = frame;
        cursorDuration = duration;
        cursorStartTime = System.currentTimeMillis();
    }
}
