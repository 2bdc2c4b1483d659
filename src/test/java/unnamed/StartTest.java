/*
 * Watches a fresh start from launch without the Harness skipping the intro. While the intro
 * (screen 2) runs, it polls every 5 ms for a bar between 0 and 100 and keeps the highest effect
 * count seen. It stops when the sound question (3) opens on its own or after 20 s. It then checks
 * that every asset of the question loaded and its title key, and that confirming reaches the title
 * with images 2 and 3 loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** Loading, the intro (a growing bar with particles), the sound question, then the title. */
    @Test
    public void startsThroughIntroToTitle() throws Exception {
        Harness.launch("memory");
        int maxParticles = 0;
        boolean barSeenGrowing = false;
        long end = System.currentTimeMillis() + 20000L;
        // The 20 s limit matches Harness.waitFor. If it runs out, the first assert fails with the
        // screen that was reached.
        while (GameEngine.currentScreen != 3 && System.currentTimeMillis() < end) {
            if (GameEngine.currentScreen == 2) {
                maxParticles = Math.max(maxParticles, GameScreen.effectCount);
                // The strict bounds catch the bar part way, not only at its start or end.
                barSeenGrowing |= GameScreen.introProgress > 0 && GameScreen.introProgress < 100;
            }
            Thread.sleep(5);
        }
        assertEquals("the sound question opens by itself", 3, GameEngine.currentScreen);
        assertTrue("the intro bar grows", barSeenGrowing);
        assertTrue("the intro shows particles", maxParticles > 0);
        assertEquals("every asset of the question is loaded", 0L, GameEngine.pendingLoadMask);
        assertEquals(91, GameScreen.menuTitleKey);
        Harness.select(4);
        assertTrue(GameEngine.images[2] != null && GameEngine.images[3] != null);
        Harness.assertNoErrors();
    }
}
