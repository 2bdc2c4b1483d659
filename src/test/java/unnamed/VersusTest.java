/*
 * Plays one versus match against the CPU on boards[0] (player) and boards[1] (CPU). Level and
 * strength selection are checked first: stage 2 leaves no left soft action, and strength wraps
 * over three values. A forced piece then sends garbage from the player's board to the CPU's.
 * Topping out each board in turn gives the win state 4 and the loss state 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class VersusTest {

    @Test
    public void versusAgainstTheCpu() throws Exception {
        Harness.toTitle();
        Harness.openMenuItem(1, 7);
        Harness.press(Harness.right);
        assertEquals(1, GameScreen.versusLevel);
        // -1 means no left soft-key action is offered for the locked stage.
        assertEquals("stage 2 is locked", -1, GameEngine.leftSoftAction);
        Harness.press(Harness.left);
        assertEquals(0, GameScreen.versusLevel);
        Harness.press(Harness.down);
        Harness.press(Harness.right);
        assertEquals(1, GameScreen.versusOption);
        // From 1, two lefts give 0 and then wrap to 2.
        Harness.press(Harness.left);
        Harness.press(Harness.left);
        assertEquals("strength wraps to the strongest", 2, GameScreen.versusOption);
        Harness.press(Harness.right);
        assertEquals(0, GameScreen.versusOption);

        Harness.select(16);
        Harness.select(9);
        Harness.waitScreen(10);
        final TetrisBot player = GameScreen.boards[0];
        final TetrisBot cpu = GameScreen.boards[1];
        // waitFor polls the condition until it is true. Four filled cells show that the CPU has
        // placed a piece.
        Harness.waitFor("the CPU to place a piece", new Callable<Boolean>() {
            public Boolean call() {
                return Harness.filledCells(cpu) >= 4;
            }
        });

        // A group of four on the player's board sends one garbage cell to the CPU's board.
        Harness.back(18);
        // The head of the player's queue is overwritten with 0x2222 before play resumes.
        player.pieceQueue[0] = 0x2222;
        Harness.select(10);
        // No garbage is waiting before the piece is dropped.
        assertTrue(!Harness.garbagePending(cpu));
        Harness.press(Harness.down);
        Harness.waitFor("garbage on the CPU board", new Callable<Boolean>() {
            public Boolean call() {
                return Harness.garbagePending(cpu);
            }
        });
        // After the garbage is sent, chainPoints is 3 and no attacks remain pending.
        assertEquals(3, player.chainPoints);
        assertEquals(0, player.pendingAttacks);

        Harness.back(18);
        // Topping out the CPU and resuming ends the match in state 4.
        Harness.topOut(cpu);
        Harness.select(11);
        assertEquals("you win", 4, GameScreen.matchState);
        // A fresh match is started so that the player's board can top out next.
        Harness.select(12);
        Harness.select(9);
        Harness.waitScreen(10);
        Harness.back(18);
        // Topping out the player's board gives matchState 5.
        Harness.topOut(GameScreen.boards[0]);
        Harness.select(11);
        assertEquals("you lose", 5, GameScreen.matchState);
        Harness.assertNoErrors();
    }
}
