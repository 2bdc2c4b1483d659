package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TitleTest {

    /** Fire opens the main menu; the right soft key asks to exit: "no" goes back, "yes" ends. */
    @Test
    public void titleOpensMenuAndExitDialog() throws Exception {
        Harness.toTitle();
        Harness.press(Harness.fire);
        Harness.waitScreen(5);
        Harness.back(4);

        Harness.back(19);
        assertEquals("exit dialog", 39, GameScreen.dialogTextKey);
        Harness.back(4);

        Harness.back(19);
        Harness.select(13);
        Thread.sleep(300);
        assertFalse(GameEngine.running);
        int frames = GameEngine.animTimer;
        Thread.sleep(300);
        assertEquals("the loop has ended", frames, GameEngine.animTimer);
        Harness.assertNoErrors();
    }
}
