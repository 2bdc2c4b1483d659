/*
 * Drives one timed match through Harness. Left and right cycle the duration option over four
 * values. With option 0 the clock starts at levelData[135] and falls while the game loop runs.
 * Forcing the clock to 1 and resuming then ends the match in state 6.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedTest {

    @Test
    public void clockCountsDownToTimeUp() throws Exception {
        Harness.toTitle();
        Harness.openMenuItem(2, 8);
        Harness.press(Harness.down);
        Harness.press(Harness.right);
        assertEquals(1, GameScreen.timedOption);
        // From 1, the first left gives 0 and the second wraps to 3.
        Harness.press(Harness.left);
        Harness.press(Harness.left);
        assertEquals("the duration wraps to the last of four", 3, GameScreen.timedOption);
        Harness.press(Harness.right);
        assertEquals(0, GameScreen.timedOption);

        Harness.select(16);
        Harness.select(9);
        // With option 0, the starting time equals levelData[135].
        int duration = GameEngine.levelData[135];
        assertEquals(duration, GameScreen.matchTime);
        Harness.waitScreen(10);
        // The real-time wait lets the running loop lower the clock.
        Thread.sleep(2500);
        assertTrue("the clock counts down", GameScreen.matchTime < duration);
        assertTrue("the bar shows the time left", GameScreen.boards[0].progress < 100);

        Harness.back(18);
        // With the clock at 1, resuming brings it to 0 and sets matchState 6.
        GameScreen.matchTime = 1;
        Harness.select(11);
        assertEquals(0, GameScreen.matchTime);
        assertEquals("time up", 6, GameScreen.matchState);
        Harness.select(12);
        Harness.assertNoErrors();
    }
}
