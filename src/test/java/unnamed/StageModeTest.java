/*
 * Plays stage mode through the real key path. The stage list (6) ignores a locked stage, and a
 * tutorial (16) leads to the pre-match screen (9), which opens the match (10) after its wait. In
 * the match it moves, turns and drops a piece. The pause menu (18) is the point where the test
 * changes board state; the loop acts on each change after resume. The changes are a one-colour
 * piece, a full effect table, a reached score and a topped-out board, followed by the result
 * screen (11) and the record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StageModeTest {

    @Test
    public void stageModePlaysLevelsToResultAndScore() throws Exception {
        Harness.toTitle();
        Harness.openMenuItem(0, 6);
        Harness.press(Harness.right);
        assertEquals(1, GameEngine.selectedIndex);
        assertEquals("a locked stage offers no start", -1, GameEngine.leftSoftAction);
        // Fire on a locked stage does nothing, and the screen stays 6.
        Harness.press(Harness.fire);
        Thread.sleep(200);
        assertEquals(6, GameEngine.currentScreen);
        Harness.press(Harness.left);

        Harness.select(16);
        assertEquals("the tutorial comes first", 6, GameScreen.tutorialNextScreen);
        long shown = System.currentTimeMillis();
        // Going through the tutorial clears tutorialsEnabled, as the next assert shows.
        Harness.select(9);
        assertFalse(GameEngine.tutorialsEnabled);
        Harness.waitScreen(10);
        // The clock starts when the pre-match screen is confirmed, so the gap measures that
        // screen's wait. 2500 leaves some slack below the 3 s.
        assertTrue("the pre-match screen waits 3 s", System.currentTimeMillis() - shown >= 2500);

        final TetrisBot board = GameScreen.boards[0];
        // Column 3 is where a piece starts, and left and right each move it one column.
        assertEquals(3, board.pieceCol);
        Harness.press(Harness.left);
        assertEquals(2, board.pieceCol);
        Harness.press(Harness.right);
        assertEquals(3, board.pieceCol);
        int piece = board.pieceQueue[0];
        Harness.press(Harness.fire);
        assertNotEquals("fire turns the piece", piece, board.pieceQueue[0]);
        for (int i = 0; i < 3; i++) {
            Harness.press(Harness.fire);
        }
        // pieceQueue[0] is the piece in play, and four turns bring it back to its first state.
        assertEquals("four turns give the piece back", piece, board.pieceQueue[0]);
        Harness.press(Harness.down);
        Harness.waitSettled(board, 4);
        // Rows hold 8 cells and bit 16 marks a filled one. Index 4 + 17 * 8 is column 3 (stored at
        // 7 - column) on the bottom row 17, where the piece was dropped.
        assertTrue("the piece lies on the floor", (board.grid[4 + 17 * 8] & 16) != 0);
        assertEquals("a new piece starts at the top", 1, board.pieceRow);

        // One colour in all four cells, dropped in the empty columns 0-1: a group of four.
        Harness.back(18);
        // The piece is set while paused, so it is the one in play when the match resumes.
        board.pieceQueue[0] = 0x1111;
        Harness.select(10);
        for (int i = 0; i < 3; i++) {
            // Three lefts take the piece from column 3 to column 0.
            Harness.press(Harness.left);
        }
        Harness.press(Harness.down);
        Harness.waitSettled(board, 4);
        // The four new cells clear, so the 4 filled cells left are the first piece's.
        assertEquals("multiplier 1 x chain 1 x 4 cells", 4, board.score);

        // Every effect slot taken: the effects expire together and the loop goes on.
        Harness.back(18);
        // The count is reset first, so the 255 additions fill the table from empty.
        GameScreen.effectCount = 0;
        for (int i = 0; i < 255; i++) {
            GameScreen.addEffect(0, 10, 10, 0, 0, 0, 0, 0);
        }
        Harness.select(10);
        Harness.waitFor("the effects to expire", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.effectCount == 0;
            }
        });

        // The level's points reached: the bar fills to 100 and the level is cleared.
        Harness.back(18);
        // Setting the score to the level's range makes the next frame clear the level.
        board.score = board.scoreRange;
        Harness.select(10);
        Harness.waitScreen(11);
        assertEquals(100, board.progress);
        assertEquals("level cleared", 2, GameScreen.matchState);
        // Byte 14 of record 1 holds the stage record.
        assertEquals("a better score is the record", board.scoreRange, GameScreen.bestStageScore);
        assertEquals(board.scoreRange, Harness.stored(14));
        Harness.select(9);
        assertEquals(1, GameScreen.levelIndex);
        // The record asserts show that scoreRange was 20, and the next level's board starts with
        // that score carried over.
        assertEquals("the score is carried", 20, GameScreen.boards[0].score);
        long next = System.currentTimeMillis();
        Harness.select(10);
        // The time runs from confirming the pre-match screen, so a gap under 2500 ms shows that
        // the key skipped the wait.
        assertTrue("a key skips the wait", System.currentTimeMillis() - next < 2500);

        // Above the record but topped out: game over and no record.
        final TetrisBot second = GameScreen.boards[0];
        Harness.back(18);
        second.score = 30;
        // topOut fills a column from row 2 and sets bit 2 of gameState, so the next frame ends the
        // game.
        Harness.topOut(second);
        Harness.select(11);
        assertEquals("game over", 1, GameScreen.matchState);
        Harness.select(12);
        assertFalse(GameScreen.recordBeaten);
        // The score of 30 is above the record of 20, but a lost game leaves the record at 20.
        assertEquals(20, GameScreen.bestStageScore);
        Harness.back(4);
        Harness.assertNoErrors();
    }
}
