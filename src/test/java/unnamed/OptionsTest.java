/*
 * Flips each option on the options screen (15, item 4 of the main menu) with the left soft key.
 * For each one it checks the label in GameEngine.options, the engine flag behind it and the byte
 * stored in record 1 of "data". The fifth row opens a dialog whose confirmation restores the
 * defaults. toggle polls for the new label because the label may change only after press returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class OptionsTest {

    /**
     * item is the options row and label the text key expected there after the flip.
     */
    static void toggle(final int item, final int label) throws Exception {
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitFor("label " + label, new Callable<Boolean>() {
            public Boolean call() {
                return GameEngine.options[item] == label;
            }
        });
    }

    @Test
    public void togglesChangeLabelsAndAreStored() throws Exception {
        Harness.toTitle();
        Harness.openMenuItem(4, 15);
        assertEquals(59, GameEngine.options[0]);
        toggle(0, 0);
        assertEquals(false, GameEngine.tutorialsEnabled);
        // Bytes 1 to 4 of the record hold tutorials, flash, sound and vibrate, in the order of the
        // rows.
        assertEquals(0, Harness.stored(1));

        Harness.press(Harness.down);
        assertEquals("not the main menu's item 1", 33, GameEngine.options[1]);
        toggle(1, 36);
        assertEquals(false, GameEngine.flashEnabled);
        assertEquals(0, Harness.stored(2));

        Harness.press(Harness.down);
        assertEquals(76, GameEngine.options[2]);
        // Sound was turned off at the title, so this flip turns it on and stores 1.
        toggle(2, 9);
        assertTrue(GameEngine.soundEnabled);
        assertEquals(1, Harness.stored(3));

        Harness.press(Harness.down);
        toggle(3, 52);
        assertEquals(false, GameEngine.vibrateEnabled);
        assertEquals(0, Harness.stored(4));

        Harness.press(Harness.down);
        Harness.select(19);
        // Confirming this dialog returns to the options screen. Tutorials, flash and vibrate go
        // back to 1 there, and unlockedMask goes back to 1. Sound's label stays 9, the value it
        // was flipped to.
        assertEquals(13, GameScreen.dialogTextKey);
        Harness.select(15);
        assertEquals("defaults are back", 59, GameEngine.options[0]);
        assertEquals(33, GameEngine.options[1]);
        assertEquals(9, GameEngine.options[2]);
        assertEquals(79, GameEngine.options[3]);
        assertEquals(1, Harness.stored(1));
        assertEquals(1, Harness.stored(2));
        assertEquals(1, Harness.stored(4));
        assertEquals(1, GameScreen.unlockedMask);
        Harness.assertNoErrors();
    }
}
