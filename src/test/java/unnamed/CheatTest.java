/*
 * Enters a key sequence on the title screen through the Harness and checks that only the exact
 * sequence changes GameScreen.unlockedMask, setting all of its nine low bits. It then opens the
 * stage screen and checks that the selection wraps up to its last row, which now offers a start.
 * enter presses each key in order and then pauses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CheatTest {

    static void enter(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Harness.press(keys[i]);
        }
        // The pause gives the main loop frames to act on the whole sequence before the mask is
        // asserted.
        Thread.sleep(200);
    }

    @Test
    public void keySequenceOnTitleOpensAllStages() throws Exception {
        Harness.toTitle();
        enter(new int[] {Canvas.KEY_STAR, Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM5,
            Canvas.KEY_NUM3, Canvas.KEY_NUM8, Canvas.KEY_POUND});
        // A sequence ending in pound leaves the mask at 1, the same value OptionsTest expects
        // after defaults.
        assertEquals("a wrong last key opens nothing", 1, GameScreen.unlockedMask);
        enter(new int[] {Canvas.KEY_STAR, Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM5,
            Canvas.KEY_NUM3, Canvas.KEY_NUM8, Canvas.KEY_STAR});
        // 511 is 0x1FF: the low nine bits set.
        assertEquals(511, GameScreen.unlockedMask);
        Harness.openMenuItem(0, 6);
        // Up from index 0 wraps to the last row, 6. For a locked row the left soft action is -1,
        // as StageModeTest shows, so 32 here means the row is open.
        Harness.press(Harness.up);
        assertEquals(6, GameEngine.selectedIndex);
        assertEquals("the last row is open", 32, GameEngine.leftSoftAction);
        Harness.assertNoErrors();
    }
}
