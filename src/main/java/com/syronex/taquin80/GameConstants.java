/*
 * Shared enums for tile display states and download kinds, plus the puzzle's grid side length,
 * read statically elsewhere.
 */
package com.syronex.taquin80;

class GameConstants {
    public enum SquareState {
        SQUARE_INVISIBLE,
        SQUARE_SHOW_FIGURE,
        SQUARE_SHOW_FIGURE_HATCHED,
        SQUARE_SHOW_SOUND_WAVE,
        SQUARE_SHOW_IMG

    }

    public enum DownloadKind { // Different kinds of downloads
        GET_TOP_MUSIC_LIST,
        GET_MUSIC_FILE,
        GET_ALBUM_IMG,
        GET_ONE_TRACK
    }

    /**
     * Side of the square grid: 3 gives 9 cells.
     */
    static int gridSize = 3;
}
