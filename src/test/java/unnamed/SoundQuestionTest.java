/*
 * Answers the sound question on two starts that share a file record store. Down and confirm pick
 * sound off and store 0 in byte 3. The second start highlights that stored answer. Up and confirm
 * then pick sound on, store 1 and start the menu music on the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundQuestionTest {

    /** "Sound off" is set and stored; the next start asks again from it, and "sound on" is stored. */
    @Test
    public void choiceSetsSoundAndIsStored() throws Exception {
        Harness.start("file");
        assertEquals("sound is on by default", 0, GameEngine.selectedIndex);
        Harness.press(Harness.down);
        Harness.select(4);
        assertFalse(GameEngine.soundEnabled);
        assertEquals(0, Harness.stored(3));
        // The first run leaves through the title's back dialog (19, then 13) before the next start
        // reads the record.
        Harness.back(19);
        Harness.select(13);

        Harness.start("file");
        assertFalse("the stored choice is read at start", GameEngine.soundEnabled);
        assertEquals(1, GameEngine.selectedIndex);
        Harness.press(Harness.up);
        Harness.select(4);
        assertTrue(GameEngine.soundEnabled);
        assertEquals(1, Harness.stored(3));
        assertEquals("the title plays the menu music", 7, GameEngine.currentMusic);
        Harness.assertNoErrors();
    }
}
