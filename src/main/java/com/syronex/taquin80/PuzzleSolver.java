/*
 * Decides, inside the constructor, whether a sliding-tile board can be solved and how many moves
 * the shortest solution takes. It runs a best-first search over a MinHeap of nodes ranked by depth
 * plus Manhattan distance. The board and a copy with two adjacent tiles swapped are searched
 * together, and reaching a solved state from the swapped root stops the search. isSolved and
 * getSolutionDepth read the results afterwards.
 */
package com.syronex.taquin80;

import heap.MinHeap;

public class PuzzleSolver {
    private boolean solved;
    /**
     * Stays -1 until a solution from the original board is found, and remains -1 when the queue
     * empties first.
     */
    private int solutionDepth = -1;

    private static class SearchNode implements Comparable<SearchNode> {
        private PuzzleBoard state;
        private int depth, heuristic;
        private SearchNode parent;

        SearchNode(final PuzzleBoard state, int depth, final SearchNode parent) {
            this.state = state;
            this.depth = depth;
            this.parent = parent;
            this.heuristic = state.manhattanDistance();
        }

        /**
         * Ranks by estimated total cost: depth 3 with distance 5 (8) against depth 4 with distance
         * 2 (6) returns 2, so the second node sorts lower.
         */
        @Override
        public int compareTo(final SearchNode aNode) {
            return(this.depth + this.heuristic - aNode.depth - aNode.heuristic);
        }
    }

    /**
     * Follows parent links up to the start node, which shows which of the two roots a solution
     * came from.
     */
    private SearchNode rootOf(SearchNode node) {
        while(node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    PuzzleSolver(PuzzleBoard board) {
        MinHeap<SearchNode> myPrioQueue = new MinHeap<>();
        myPrioQueue.insert(new SearchNode(board, 0, null));
        myPrioQueue.insert(new SearchNode(board.withAdjacentSwap(), 0, null));
        while(! myPrioQueue.isEmpty()) {
            SearchNode node = myPrioQueue.extractMin();
            if (node.state.isSolved()) {
                if (! rootOf(node).state.equals(board)) {
                    // The solution comes from the swapped board,
                    // so the original board cannot be solved
                    break;
                }
                solved = true;
                if (solutionDepth == -1 || node.depth < solutionDepth) {
                    solutionDepth = node.depth;
                }
            }
            // Once a solution is known, a node whose depth plus distance already reaches it cannot
            // lead to a shorter one.
            if (solutionDepth != -1 &&
                    node.depth + node.heuristic >= solutionDepth) {
                break;
            }
            for (PuzzleBoard nbr : node.state.neighbors()) {
                // Only the move straight back to the parent is skipped, so other repeated states
                // can enter the queue again.
                if (node.parent != null && nbr.equals(node.parent.state)) {
                    continue;
                }
                myPrioQueue.insert((new SearchNode(nbr, node.depth + 1, node)));
            }
        }
    }
    boolean isSolved() {
        return solved;
    }

    int getSolutionDepth() {
        return solutionDepth;
    }

}
