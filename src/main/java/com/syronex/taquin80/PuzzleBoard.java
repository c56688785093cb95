/*
 * Holds a sliding-puzzle position as a square int grid, with 0 as the blank and tiles 1 to n²-1 in
 * row order when solved. The constructor copies the given rows, so boards never share arrays.
 * neighbors and withAdjacentSwap build new boards and leave this one unchanged. equals compares
 * cell contents, and manhattanDistance scores how far the tiles are from their goal cells.
 */
package com.syronex.taquin80;

import java.util.ArrayList;
import java.util.List;

public class PuzzleBoard {
    private int size;
    private int[][] tiles;

    /**
     * The size comes from the first row, so the grid must be square; an empty outer array throws.
     */
    PuzzleBoard(int[][] tiles) {
        this.size = tiles[0].length;
        this.tiles = new int[size][size];
        for (int i = 0; i < size; i++)
            System.arraycopy(tiles[i], 0, this.tiles[i], 0, size);
    }

    private void swapTiles(int x1, int y1, int x2, int y2) {
        int temp = tiles[x1][y1];
        tiles[x1][y1] = tiles[x2][y2];
        tiles[x2][y2] = temp;
    }

    private PuzzleBoard withSwap(int x1, int y1, int x2, int y2) {
        PuzzleBoard b = new PuzzleBoard(tiles);
        b.swapTiles(x1, y1, x2,  y2);
        return b;
    }

    /**
     * Every cell except the bottom-right must hold row*size+col+1. On a 3×3 board, 1 to 8 in order
     * counts as solved whatever the corner holds.
     */
    boolean isSolved() {
        for (int i=0; i<size; i++) {
            for (int j=0; j<size; j++)
                if ( (tiles[i][j] != (i*size+j+1) ) && (! ( (i == size-1) && (j == size-1))))
                    return false;
        }
        return true;
    }

    /**
     * Sums each non-blank tile's row and column distance to its goal cell. On 3×3, a tile 5 at
     * (0,0) has goal (1,1) and adds 2.
     */
    int manhattanDistance() {
        int sumdist = 0;
        for (int i=0; i<size; i++) {
            for (int j=0; j<size; j++)  {
                int value = tiles[i][j];
                if(value != 0) {
                    int need_i = (value-1)/size;
                    int need_j = (value-1)%size;
                    sumdist += Math.abs(need_i - i) + Math.abs(need_j - j);
                }
            }
        }
        return sumdist;
    }


    /**
     * Finds the blank and returns one board per legal slide: 2 from a corner, 3 from an edge, 4
     * from inside. Returns null for size below 2 or when there is no 0.
     */
    Iterable<PuzzleBoard> neighbors() {
        if (size < 2) return null;

        List<PuzzleBoard> neighbors = new ArrayList<PuzzleBoard>();

        for (int x=0; x<size; x++) {
            for (int y=0; y<size; y++) {
                if (tiles[x][y] == 0) {
                    if (y > 0) {
                        neighbors.add(withSwap(x,y,x,y-1));
                    }
                    if (y < size-1) {
                        neighbors.add(withSwap(x,y,x,y+1));
                    }
                    if (x > 0)  {
                        neighbors.add(withSwap(x,y,x-1,y));
                    }
                    if (x < size-1) {
                        neighbors.add(withSwap(x,y,x+1,y));
                    }
                    return neighbors;
                }
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (other == null) return false;
        if (other.getClass() != this.getClass()) return false;

        PuzzleBoard that = (PuzzleBoard) other;
        // The other board's size is read from its array lengths, since size is private to each
        // instance.
        if (that.tiles.length != this.size || that.tiles[0].length != this.size)
            return false;
        for (int x = 0; x < this.size; x++)
            for (int y = 0; y < this.size; y++)
                if (tiles[x][y] != that.tiles[x][y])
                    return false;
        return true;
    }

    /**
     * Scans from the bottom row and, within a row, from the rightmost pair, then swaps the first
     * two horizontally adjacent non-blank tiles. On 3×3 with the blank at (2,2), it swaps (2,0)
     * and (2,1). One swap of two tiles flips the permutation parity. Returns null only when no
     * such pair exists.
     */
    PuzzleBoard withAdjacentSwap() {
        PuzzleBoard b = new PuzzleBoard(tiles);

        for (int i=size-1; i>=0; i--) {
            for (int j=size-2; j>=0; j--)
                if ((b.tiles[i][j] != 0) && (b.tiles[i][j+1]  != 0)) {
                    b.swapTiles(i, j, i, j + 1 );
                    return b;
                }
        }

        return null;
    }

    @Override
    public String toString() {
        // Writes the size on its own line, then each row with a leading space and two spaces after
        // every value.
        StringBuilder s = new StringBuilder();
        s.append(size + "\n");
        for (int i = 0; i < size; i++) {
            s.append(" ");
            for (int j = 0; j < size; j++) {
                s.append(tiles[i][j]);
                s.append("  ");
            }
            s.append("\n");
        }
        return s.toString();
    }
}
