/*
 * Checks PuzzleSolver on 3 × 3 boards built from nine cells, with 0 as the blank. It checks that
 * the depth found is the fewest moves, including a case beyond the first estimate, and that an
 * unsolvable board gives -1.
 */
package com.syronex.taquin80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuzzleSolverTest {

    /**
     * The nine cells fill the rows left to right, top to bottom.
     */
    private static PuzzleSolver solve(int... cells) {
        return new PuzzleSolver(new PuzzleBoard(new int[][] {
                {cells[0], cells[1], cells[2]}, {cells[3], cells[4], cells[5]}, {cells[6], cells[7], cells[8]}}));
    }

    @Test
    public void findsTheMinimalMoveCount() {
        PuzzleSolver solved = solve(1, 2, 3, 4, 5, 6, 7, 8, 0);
        assertTrue(solved.isSolved());
        assertEquals(0, solved.getSolutionDepth());
        // Tiles 7 and 8 each slide one step left, which is 2 moves.
        assertEquals(2, solve(1, 2, 3, 4, 5, 6, 0, 7, 8).getSolutionDepth());
        // Its Manhattan distance is 4: the search must go past the first estimate.
        assertEquals(6, solve(4, 1, 3, 7, 2, 6, 0, 5, 8).getSolutionDepth());
    }

    @Test
    public void findsABoardWithTwoTilesSwappedUnsolvable() {
        // Swapping two tiles flips the permutation's parity, so no sequence of slides can reach
        // the goal.
        PuzzleSolver solver = solve(2, 1, 3, 4, 5, 6, 7, 8, 0);
        assertFalse(solver.isSolved());
        assertEquals(-1, solver.getSolutionDepth());
    }
}
