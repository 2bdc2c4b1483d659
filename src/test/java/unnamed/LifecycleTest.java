/*
 * Drives the MIDlet's own lifecycle calls during a match. pauseApp, through Harness.hold, moves
 * the game to the paused screen 17, stops the music and stops frames. startApp lets it go on.
 * destroyApp ends the thread running GameEngine.run. loopRuns finds that thread by scanning every
 * live thread's stack for a GameEngine.run frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LifecycleTest {

    static boolean loopRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // The match is by class and method name only, so any thread inside GameEngine.run
                // counts, whatever the thread's name.
                if (frame.getClassName().equals("unnamed.GameEngine") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pauseResumeAndDestroy() throws Exception {
        Harness.start();
        // start stops on the sound question, and confirming its default answer (sound on) lets the
        // pre-match music play and be checked.
        Harness.select(4);
        Harness.openMenuItem(0, 6);
        Harness.select(16);
        Harness.select(9);
        assertEquals("the pre-match music plays", 6, GameEngine.currentMusic);

        Harness.hold();
        assertEquals(17, GameEngine.currentScreen);
        assertEquals("music stopped", 4, GameEngine.musicState);
        int frames = GameEngine.animTimer;
        Thread.sleep(300);
        assertEquals("the loop waits", frames, GameEngine.animTimer);

        Harness.release();
        Harness.waitScreen(17);
        Harness.select(9);
        Harness.waitScreen(10);

        // The loop is held first, so destroyApp is called on a waiting loop, and the test checks
        // that it still ends.
        Harness.hold();
        GameEngine.midlet.destroyApp(true);
        Harness.waitFor("the loop to end", new Callable<Boolean>() {
            public Boolean call() {
                // This is polled because the loop thread ends on its own some time after
                // destroyApp returns.
                return !loopRuns();
            }
        });
        assertFalse(GameEngine.running);
        Harness.assertNoErrors();
    }
}
