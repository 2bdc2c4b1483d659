/*
 * Opens the tutorial from menu item 3. It checks that paging stops at the first and last pages and
 * that a long last page scrolls by exactly one font-2 line per key press. It then starts mode 0
 * and checks that tutorialsEnabled is off and that stored value 1 is 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {

    @Test
    public void pagesTurnScrollAndStartTheMode() throws Exception {
        Harness.toTitle();
        Harness.openMenuItem(3, 16);
        // Opened from the menu, the tutorial has no follow-on screen, shown as -1.
        assertEquals(-1, GameScreen.tutorialNextScreen);
        assertEquals(0, GameScreen.tutorialPage);
        Harness.press(Harness.right);
        assertEquals(1, GameScreen.tutorialPage);
        // From page 1, two lefts stop at 0.
        Harness.press(Harness.left);
        Harness.press(Harness.left);
        assertEquals("no page before the first", 0, GameScreen.tutorialPage);
        // Nine rights from page 0 would pass 8, so the count shows the clamp.
        for (int i = 0; i < 9; i++) {
            Harness.press(Harness.right);
        }
        assertEquals("no page after the last", 8, GameScreen.tutorialPage);
        // lineTable[3] is the line count and lineTable[4] the visible lines, so scrolling has
        // room.
        assertTrue("the last page is longer than its box", GameEngine.lineTable[3] > GameEngine.lineTable[4]);
        Harness.press(Harness.down);
        // One down press moves the offset by exactly one font-2 line height.
        assertEquals(GameEngine.fonts[2].height, GameEngine.lineTable[1]);
        Harness.press(Harness.up);
        assertEquals(0, GameEngine.lineTable[1]);
        Harness.select(5);

        // Tutorials are on: starting a mode shows its tutorial; confirming starts the match.
        Harness.press(Harness.up);
        Harness.press(Harness.up);
        Harness.press(Harness.up);
        Harness.select(6);
        Harness.select(16);
        Harness.select(9);
        // Mode 0 is the one started here.
        assertEquals(0, GameScreen.gameMode);
        assertFalse(GameEngine.tutorialsEnabled);
        assertEquals(0, Harness.stored(1));
        Harness.assertNoErrors();
    }
}
