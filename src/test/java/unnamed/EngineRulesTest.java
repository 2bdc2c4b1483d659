/*
 * Tests GameEngine's screen stack, its per-frame key snapshots and its music request states by
 * calling them directly. Harness.hold keeps the main loop waiting, so the loop cannot change the
 * same static fields during a test. After the class, the title switch is queued and the loop is
 * released to carry it out. The log is then checked for exceptions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screen stack, key edges and music requests, with the main loop held on the title. */
public class EngineRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Harness.toTitle();
        // The loop is held only once the title shows, so every test starts from the title's state.
        Harness.hold();
    }

    @AfterClass
    public static void backToTitle() throws Exception {
        // This switch is queued while the loop is still held. release lets a frame carry it out,
        // which waitScreen(4) then waits for.
        GameEngine.transitionTo(4, true);
        Harness.release();
        Harness.waitScreen(4);
        Harness.assertNoErrors();
    }

    @Test
    public void screenStackPushesPopsAndResets() {
        // The reset leaves a single slot, which is why two pushes give stackTop 2.
        GameEngine.resetScreenStack();
        GameEngine.changeScreen(5);
        GameEngine.changeScreen(6);
        assertEquals(2, GameEngine.stackTop);
        // goBack pops screen 6 and queues the screen below it, 5.
        GameEngine.goBack();
        assertEquals(5, GameEngine.pendingScreen);
        GameEngine.goBack();
        // A second goBack at the bottom leaves stackTop at 1 and queues the same screen again.
        assertEquals("never below the first slot", 1, GameEngine.stackTop);
        assertEquals(5, GameEngine.pendingScreen);
        for (int i = 0; i < 20; i++) {
            GameEngine.changeScreen(100 + i);
        }
        assertEquals("15 screens fit", 15, GameEngine.stackTop);
        // From stackTop 1, the pushes of 100 to 113 raise it to 15. Pushes 114 to 119 are dropped,
        // so the last screen queued stays 113.
        assertEquals("a push to a full stack is dropped", 113, GameEngine.pendingScreen);
        GameEngine.transitionTo(4, true);
        // With true, transitionTo also resets the stack to its single slot as it queues the
        // screen.
        assertEquals(1, GameEngine.stackTop);
        assertEquals(4, GameEngine.pendingScreen);
    }

    @Test
    public void keysArePressedForOneFrameAndHeldUntilReleased() {
        GameScreen canvas = Harness.canvas();
        canvas.keyPressed(Canvas.KEY_NUM5);
        // keyPressed only records the key. isKeyHeld reads the copy that snapshotKeys takes, and
        // 32 is the bit that KEY_NUM5 sets.
        assertFalse("read from the frame snapshot only", GameEngine.isKeyHeld(32L));
        GameEngine.snapshotKeys();
        assertTrue(GameEngine.isKeyPressed(32L));
        assertTrue(GameEngine.isKeyHeld(32L));
        GameEngine.snapshotKeys();
        // A press counts as new only against the previous snapshot, so a key still down in the
        // second snapshot is held but not pressed.
        assertFalse("a press is new for one frame", GameEngine.isKeyPressed(32L));
        assertTrue(GameEngine.isKeyHeld(32L));
        canvas.keyReleased(Canvas.KEY_NUM5);
        GameEngine.snapshotKeys();
        assertFalse(GameEngine.isKeyHeld(32L));

        int action = GameEngine.leftSoftAction;
        // -1 leaves the left soft key (-6, Harness.LEFT_SOFT) without an action, and keysDown
        // staying 0 shows the press was dropped in keyPressed. The old action is put back so later
        // tests see the title's action.
        GameEngine.leftSoftAction = -1;
        canvas.keyPressed(-6);
        assertEquals("a soft key without an action is ignored", 0L, GameEngine.keysDown);
        GameEngine.leftSoftAction = action;
    }

    @Test
    public void playMusicRequestsTracks() {
        GameEngine.soundEnabled = true;
        // Stopping first gives a known start: 1 is a requested track, 2 a playing one and 4
        // stopped, as the asserts here and in LifecycleTest show.
        GameEngine.stopMidi();
        GameEngine.playMusic(7, true);
        assertEquals(1, GameEngine.musicState);
        // updateMusic moves the request (state 1) on to playing (state 2).
        GameEngine.updateMusic();
        assertEquals(2, GameEngine.musicState);
        GameEngine.playMusic(7, true);
        assertEquals("the looping track already playing goes on", 2, GameEngine.musicState);
        GameEngine.playMusic(7, false);
        assertEquals("a single play restarts it", 1, GameEngine.musicState);
        GameEngine.stopMidi();
        GameEngine.soundEnabled = false;
        // With sound off the request is refused: the state stays 4 and currentMusic stays -1.
        GameEngine.playMusic(3, false);
        assertEquals("sound off requests nothing", 4, GameEngine.musicState);
        assertEquals(-1, GameEngine.currentMusic);
    }
}
