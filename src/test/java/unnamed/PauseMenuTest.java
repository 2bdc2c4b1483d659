/*
 * Starts a stage match and opens the pause menu (18) with the right soft key, then checks that it
 * has six items and that resume returns to the match. From item 5 it opens the quit dialog. Back
 * from the dialog returns to the menu, and confirming goes to the title with the screen stack
 * reset to one entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void pauseResumesOrQuitsToTitle() throws Exception {
        Harness.toTitle();
        Harness.openMenuItem(0, 6);
        Harness.select(16);
        Harness.select(9);
        Harness.waitScreen(10);
        Harness.back(18);
        assertEquals(6, GameEngine.optionCount);
        Harness.select(10);

        Harness.back(18);
        // Five downs from item 0 reach item 5, the last of the six.
        for (int i = 0; i < 5; i++) {
            Harness.press(Harness.down);
        }
        Harness.select(19);
        assertEquals("quit dialog", 56, GameScreen.dialogTextKey);
        Harness.back(18);
        Harness.select(19);
        Harness.select(4);
        assertEquals("the screen history is cleared", 1, GameEngine.stackTop);
        Harness.assertNoErrors();
    }
}
