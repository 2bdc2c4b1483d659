/*
 * Covers the game losing the display during a match. Putting a Form over the running match (screen
 * 10) makes the loop wait and leaves the game on the paused screen 17. Showing the canvas again
 * restarts frames on that paused screen, and the left soft key goes back to the match.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideShowTest {

    @Test
    public void hiddenMatchParksOnPausedScreen() throws Exception {
        GameScreen canvas = Harness.toTitle();
        Harness.openMenuItem(0, 6);
        Harness.select(16);
        Harness.select(9);
        Harness.waitScreen(10);

        Display display = Display.getDisplay(GameEngine.midlet);
        display.setCurrent(new Form("call"));
        // Nothing here calls pauseApp: the loop waits only because the canvas is hidden.
        Harness.waitFor("the loop to wait", new Callable<Boolean>() {
            public Boolean call() {
                return GameEngine.suspended;
            }
        });
        assertEquals("parked on the paused screen", 17, GameEngine.currentScreen);
        int frames = GameEngine.animTimer;
        Thread.sleep(300);
        // animTimer advances with each frame, so an unchanged value after 300 ms shows that no
        // frame ran.
        assertEquals(frames, GameEngine.animTimer);

        display.setCurrent(canvas);
        Harness.waitFrame();
        Harness.waitScreen(17);
        assertTrue(!GameEngine.suspended);
        Harness.select(10);
        Harness.assertNoErrors();
    }
}
