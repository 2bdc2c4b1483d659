/*
 * Walks the help screen (14, item 5 of the main menu). It opens three topics in turn as dialogs on
 * screen 19 and checks each dialog's text key. On the first topic it scrolls the text down and
 * back up through lineTable[1]. The main menu's next item then opens the dialog with key 57.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void topicsOpenDialogsThatScroll() throws Exception {
        Harness.toTitle();
        Harness.openMenuItem(5, 14);
        int[] titles = {47, 18, 77};
        for (int topic = 0; topic < titles.length; topic++) {
            Harness.select(19);
            assertEquals(titles[topic], GameScreen.dialogTextKey);
            if (topic == 0) {
                // The down arrow is waited for before scrolling, so the down press has text to
                // scroll.
                Harness.waitFor("the controls text to show a down arrow", new Callable<Boolean>() {
                    public Boolean call() {
                        return GameEngine.scrollDownVisible;
                    }
                });
                Harness.press(Harness.down);
                assertTrue(GameEngine.lineTable[1] > 0);
                // Two ups after one down check that scrolling stops at the top, offset 0.
                Harness.press(Harness.up);
                Harness.press(Harness.up);
                assertEquals(0, GameEngine.lineTable[1]);
            }
            Harness.back(14);
            // back returns to the help list, and one down moves the highlight to the next topic.
            Harness.press(Harness.down);
        }
        Harness.back(5);
        Harness.press(Harness.down);
        Harness.select(19);
        assertEquals(57, GameScreen.dialogTextKey);
        Harness.back(5);
        Harness.assertNoErrors();
    }
}
