/*
 * Opens the main menu (screen 5) from the title and checks that its selection wraps at both ends.
 * It then opens each of the seven items in order and checks the screen each one opens. After each,
 * back must land on the menu with the same item highlighted. The last item's dialog must have text
 * key 57 before back goes to the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    /** Up and down wrap around; each of the seven entries opens its screen, and back returns. */
    @Test
    public void menuMovesAndOpensEachEntry() throws Exception {
        Harness.toTitle();
        Harness.select(5);
        assertEquals(7, GameEngine.optionCount);
        Harness.press(Harness.up);
        assertEquals("up from the first item wraps to the last", 6, GameEngine.selectedIndex);
        Harness.press(Harness.down);
        assertEquals("down from the last item wraps to the first", 0, GameEngine.selectedIndex);

        // These are the screens for items 0 to 6, and the down press at the end of each round
        // moves to the next item.
        int[] opens = {6, 7, 8, 16, 15, 14, 19};
        for (int item = 0; item < opens.length; item++) {
            assertEquals(item, GameEngine.selectedIndex);
            Harness.select(opens[item]);
            Harness.back(5);
            assertEquals("the highlight is kept", item, GameEngine.selectedIndex);
            Harness.press(Harness.down);
        }
        assertEquals(57, GameScreen.dialogTextKey);
        Harness.back(4);
        Harness.assertNoErrors();
    }
}
