/*
 * Checks text layout and scrolling. The lines helper puts a text in string slot 11, lays it out
 * with font 2 and returns the start/end index pairs that the layout leaves in lineRanges. Scroll
 * checks read the offset in lineTable[1] after scrollText calls. The class setup runs once before
 * every test, so the engine's fonts and tables exist first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text wrapping and scrolling, with font 2 (6 pixels a character) and the unused text key 11. */
public class TextRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Harness.toTitle();
        Harness.hold();
    }

    /**
     * Returns one end-exclusive start/end pair per line. lineTable[3] holds the line count, so the
     * copy is twice that long. Copying keeps the result apart from the shared static array.
     */
    static int[] lines(String text, int width, int maxHeight) {
        GameEngine.stringTable[11] = text;
        GameEngine.clearTextLayout();
        GameEngine.layoutText(0, 11, width, maxHeight, 2);
        int[] ranges = new int[2 * GameEngine.lineTable[3]];
        System.arraycopy(GameEngine.lineRanges, 0, ranges, 0, ranges.length);
        return ranges;
    }

    @Test
    public void wrapsAtSpacesHyphensNewlinesOrMidWord() {
        assertEquals(6, GameEngine.fonts[2].charWidth('a'));
        // 50 pixels fit 8 characters of 6 pixels (48). "aaaa bbbb" needs 9, so the line ends after
        // the space: [0,5), [5,10), [10,14).
        assertArrayEquals("breaks after the last space", new int[] {0, 5, 5, 10, 10, 14}, lines("aaaa bbbb cccc", 50, -1));
        // With maxHeight -1, lineTable[4] is also -1.
        assertEquals(-1, GameEngine.lineTable[4]);
        assertArrayEquals("a hyphen stays on its line", new int[] {0, 5, 5, 9}, lines("aaaa-bbbb", 50, -1));
        // Twelve characters with no space: the first 8 fill 48 pixels, giving [0,8) and [8,12).
        assertArrayEquals("a word wider than the box breaks before the last character", new int[] {0, 8, 8, 12},
                lines("aaaaaaaaaaaa", 50, -1));
        // The newline at index 2 opens the second line: [0,2), [2,5).
        assertArrayEquals("a new line starts at the newline", new int[] {0, 2, 2, 5}, lines("ab\ncd", 50, -1));
        // An empty text still yields one empty line.
        assertArrayEquals(new int[] {0, 0}, lines("", 50, -1));
    }

    @Test
    public void charactersAbove255DrawAndMeasureAsAbsentOnes() {
        // Eight 'a's take 48 pixels and U+2019 adds nothing, so all nine characters stay on one
        // line.
        assertArrayEquals("a quote advances nothing", new int[] {0, 9}, lines("aaaaaaaa\u2019", 50, -1));
        Image image = Image.createImage(50, 20);
        // Nothing is asserted here: the test passes if font 1 draws the curly quotes without
        // throwing. 20 is Graphics.TOP | LEFT.
        GameEngine.fonts[1].drawString(image.getGraphics(), "\u201cab\u201d", 0, 0, 20);
    }

    @Test
    public void scrollsWithinTheLinesThatDoNotFit() {
        lines("aaaa bbbb cccc", 50, 25);
        // Three lines of 10 would need 30, so only two are visible.
        assertEquals("two lines of 10 fit in 25", 2, GameEngine.lineTable[4]);
        // Direction 2 adds to the offset: 0 + 7 = 7.
        GameEngine.scrollText(0, 2, 7);
        assertEquals(7, GameEngine.lineTable[1]);
        // One line is hidden (3 - 2), so 7 + 100 is capped at 10 pixels.
        GameEngine.scrollText(0, 2, 100);
        assertEquals("one hidden line of 10", 10, GameEngine.lineTable[1]);
        // Direction 1 subtracts: 10 - 4 = 6.
        GameEngine.scrollText(0, 1, 4);
        assertEquals(6, GameEngine.lineTable[1]);
        // 6 - 100 is held at 0.
        GameEngine.scrollText(0, 1, 100);
        assertEquals(0, GameEngine.lineTable[1]);
        lines("aaaa", 50, 25);
        // One line within 25 pixels leaves nothing hidden, so the cap is 0.
        GameEngine.scrollText(0, 2, 10);
        assertEquals("a text that fits does not scroll", 0, GameEngine.lineTable[1]);
    }
}
