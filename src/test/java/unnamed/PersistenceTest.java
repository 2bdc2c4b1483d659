/*
 * Runs the MIDlet twice against a file record store in one temporary home. The first run turns
 * sound off and sets the best scores, the unlock mask and the timed option directly. It saves them
 * by flipping the tutorial option and leaves through the title's back dialog. The second start
 * checks that every value was read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PersistenceTest {

    @Test
    public void settingsAndBestScoresSurviveARestart() throws Exception {
        Harness.start("file");
        Harness.press(Harness.down);
        Harness.select(4);
        Harness.openMenuItem(4, 15);
        GameScreen.bestStageScore = 70000;
        GameScreen.bestVersusScore = 300;
        GameScreen.bestTimedScore = 45;
        GameScreen.unlockedMask = 0x107;
        GameScreen.timedOption = 2;
        // The flip turns tutorials off, and the store it starts also writes the static fields set
        // above, as the second run's asserts show.
        Harness.press(Harness.LEFT_SOFT);
        Harness.back(5);
        Harness.back(4);
        // Back from the title opens dialog 19, and confirming it leads to screen 13 before the
        // restart.
        Harness.back(19);
        Harness.select(13);

        Harness.start("file");
        assertFalse(GameEngine.tutorialsEnabled);
        assertFalse(GameEngine.soundEnabled);
        assertEquals(70000, GameScreen.bestStageScore);
        assertEquals(300, GameScreen.bestVersusScore);
        assertEquals(45, GameScreen.bestTimedScore);
        assertEquals(0x107, GameScreen.unlockedMask);
        assertEquals(2, GameScreen.timedOption);
        Harness.assertNoErrors();
    }
}
