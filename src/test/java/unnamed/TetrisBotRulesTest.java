/*
 * Runs the board rules on TetrisBot boards made in the test, with the main loop held so that only
 * the test calls update and snapshotKeys. put and cell treat the grid as 8 cells a row, with
 * column c at index 7 - c, bit 16 marking a filled cell and the colour in the low bits. settle
 * sets the gameState bits 2 and 4 and updates until bit 2 clears. scoreMultiplier is fixed at 1,
 * so points are chain step times cells.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Matching, colours 5 and 6, chains and garbage, on a board of its own beside a held game. */
public class TetrisBotRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Harness.toTitle();
        Harness.hold();
        GameScreen.scoreMultiplier = 1;
    }

    static TetrisBot board() {
        TetrisBot bot = new TetrisBot();
        // Each test builds a fresh board, so no grid or score carries over between tests.
        bot.start(0, 0, 1000, 100, 0, 127);
        return bot;
    }

    static void put(TetrisBot bot, int column, int row, int colour) {
        // Columns count from the right end of each 8-cell row: column 0 is index 7.
        bot.grid[7 - column + row * 8] = 16 | colour;
    }

    static int cell(TetrisBot bot, int column, int row) {
        return bot.grid[7 - column + row * 8];
    }

    /** Lets the board settle as after a placement, until the chain has ended. */
    static void settle(TetrisBot bot) {
        bot.gameState |= 6;
        // The 500 updates bound the loop, so a chain that never ends fails the assert instead of
        // running on.
        for (int i = 0; i < 500 && (bot.gameState & 2) != 0; i++) {
            bot.update();
        }
        assertEquals("the chain ends", 0, bot.gameState & 2);
    }

    @Test
    public void groupsOfFourClearAndScore() {
        TetrisBot bot = board();
        for (int column = 0; column < 3; column++) {
            put(bot, column, 17, 1);
        }
        settle(bot);
        // Three in a row are fewer than the four a group needs, so nothing clears.
        assertEquals("three stay", 3, Harness.filledCells(bot));
        assertEquals(0, bot.score);
        put(bot, 3, 17, 1);
        settle(bot);
        assertEquals(0, Harness.filledCells(bot));
        assertEquals("multiplier 1 x chain 1 x 4 cells", 4, bot.score);
        // One cleared group queues one attack.
        assertEquals(1, bot.pendingAttacks);
    }

    @Test
    public void stonesNeverMatchAndBombsShineThenBlast() {
        TetrisBot bot = board();
        for (int column = 0; column < 4; column++) {
            // Colour 5 forms no group, even four in a row.
            put(bot, column, 17, 5);
        }
        settle(bot);
        assertEquals("stones stay", 4, Harness.filledCells(bot));

        bot = board();
        put(bot, 0, 17, 6);
        settle(bot);
        // 22 is 16 | 6, a filled bomb cell left unchanged.
        assertEquals("a lone bomb does nothing", 22, cell(bot, 0, 17));
        put(bot, 1, 17, 6);
        settle(bot);
        // Bit 15 of a cell is set once two bombs sit side by side.
        assertEquals("a pair shines", 1, cell(bot, 0, 17) >> 15 & 1);
        // A stone above column 0 and a colour-1 cell in column 3 both touch the bombs. After the
        // third bomb goes in column 2, no cell is left, the stone included.
        put(bot, 0, 16, 5);
        put(bot, 3, 17, 1);
        put(bot, 2, 17, 6);
        settle(bot);
        assertEquals("three bombs blast their neighbours, the stone too", 0, Harness.filledCells(bot));
        assertTrue(bot.score > 0);
    }

    @Test
    public void fallingCellsChainAndSendGarbage() {
        // The bottom row is colours 2, 2, 3 and 3, row 16 is four colour-1 cells, and row 15 has
        // two 2s over columns 0 and 1. The 1s clear first for 4 points. The 2s above then fall
        // onto the 2s below and make a group of four at chain step 2, for 2 x 4 = 8. Only the two
        // 3s stay.
        TetrisBot bot = board();
        put(bot, 0, 17, 2);
        put(bot, 1, 17, 2);
        put(bot, 2, 17, 3);
        put(bot, 3, 17, 3);
        for (int column = 0; column < 4; column++) {
            put(bot, column, 16, 1);
        }
        put(bot, 0, 15, 2);
        put(bot, 1, 15, 2);
        settle(bot);
        assertEquals("4 + 2 x 4 points", 12, bot.score);
        assertEquals("two chain steps to send", 2, bot.pendingAttacks);
        assertEquals(6, bot.chainPoints);
        assertEquals(2, Harness.filledCells(bot));
    }

    /** Hands the board to the CPU with a shift left and a drop queued, the first due after lastMove. */
    static void queueLeftThenDrop(TetrisBot bot, long lastMove) {
        bot.isPlayer = false;
        bot.searchState = 3;
        bot.moveQueue[0] = 1;
        bot.moveQueue[1] = 4;
        bot.moveCount = 2;
        bot.currentMoveIndex = 0;
        bot.lastMoveTime = lastMove;
    }

    @Test
    public void aShiftIsBlockedBesideEitherRowOfThePiece() {
        TetrisBot bot = board();
        // Stone columns 2 and 5 run from row 2 to the floor on both sides of the piece in columns
        // 3 and 4.
        for (int row = 2; row < 18; row++) {
            put(bot, 2, row, 5);
            put(bot, 5, row, 5);
        }
        GameScreen canvas = Harness.canvas();
        for (int key : new int[] {Harness.left, Harness.right}) {
            canvas.keyPressed(key);
            // Each key is pressed, read and given one update. It is then released and read twice,
            // so that no snapshot still holds it when the next key is pressed.
            GameEngine.snapshotKeys();
            bot.update();
            canvas.keyReleased(key);
            GameEngine.snapshotKeys();
            GameEngine.snapshotKeys();
        }
        assertEquals("the stacks are level with the piece's lower row", 3, bot.pieceCol);

        // With lastMove 0 the queued shift is due at once.
        queueLeftThenDrop(bot, 0L);
        bot.update();
        assertEquals("the CPU's shift is blocked too", 3, bot.pieceCol);
        // The 32 filled cells are the two 16-cell stone columns, so the queued drop placed nothing
        // either.
        assertEquals("nothing is placed", 32, Harness.filledCells(bot));
    }

    @Test
    public void aPieceLandingBeforeTheCpuMovesEndsItsSearch() {
        TetrisBot bot = board();
        // lastMoveTime set to now keeps the queued shift from being due during this update.
        queueLeftThenDrop(bot, System.currentTimeMillis());
        bot.pieceQueue[0] = 0x1212;
        // Row 16 is low enough that this single update lands the piece by gravity.
        bot.pieceRow = 16;
        bot.update();
        assertEquals("the piece lands by gravity", 4, Harness.filledCells(bot));
        assertEquals("the next piece gets a search of its own", 0, bot.searchState);
    }

    @Test
    public void garbageWaitsForASettleAndLandsOnTop() throws Exception {
        TetrisBot bot = board();
        // 32 is bit 5, and every garbage cell then becomes 16 | 5, a stone, as the count below
        // expects.
        bot.availableColorBits = 32;
        for (int i = 0; i < 9; i++) {
            // Nine rows are requested, but only eight cells end up waiting, one for each column.
            bot.addGarbageRow();
        }
        int pending = 0;
        for (int column = 0; column < 8; column++) {
            pending += bot.pendingGarbage[column] == (16 | 5) ? 1 : 0;
        }
        assertEquals("one cell a column at most", 8, pending);
        // update alone leaves the garbage waiting; it lands only when a settle runs.
        bot.update();
        assertEquals("nothing lands without a settle", 0, Harness.filledCells(bot));
        settle(bot);
        assertEquals(8, Harness.filledCells(bot));
        assertEquals(0, bot.pendingGarbage[0]);

        bot = board();
        // The 5 ms sleep lets time pass between speedUp and the update, which then queues garbage
        // without any addGarbageRow call.
        bot.speedUp(0);
        assertTrue(bot.isSpeedUp());
        Thread.sleep(5);
        bot.update();
        assertTrue("a sped-up board gets garbage by itself", Harness.garbagePending(bot));
    }
}
