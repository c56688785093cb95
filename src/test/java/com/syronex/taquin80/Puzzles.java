/*
 * Gathers the helpers the screen tests share. loaded chooses the track through nextTrack, starts a
 * Phone and goes through the Load picker. solve taps out the shortest sequence that solution finds
 * by searching with afterTap, the same rule model the tests compare the app against. waitFor
 * drives the host's looper until a condition holds, and marked builds on it to record the order in
 * which tiles change.
 */
package com.syronex.taquin80;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Phone;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: choose the next track, load a puzzle through the screen, find the taps that solve it. */
final class Puzzles {
    static final int[] SOLVED = {1, 2, 3, 4, 5, 6, 7, 8, 0};

    /** Makes track i of R.raw.top come next, through the preferences the app restores its track order from. */
    static void nextTrack(int i) {
        // Puts i first and then the other tracks 0 to 4 in order. For example, i = 2 gives
        // "2,0,1,3,4". Index 0 picks the first entry.
        StringBuilder order = new StringBuilder().append(i);
        for (int t = 0; t < 5; t++) if (t != i) order.append(',').append(t);
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("TrackIndexes", order.toString()).putInt("CurrentSoundIndex", 0).commit();
    }

    /** Launches the app with track i next, and loads a puzzle with that many shuffle moves. */
    static Phone loaded(int track, int shuffles) {
        nextTrack(track);
        Phone phone = new Phone();
        phone.click(R.id.imageButton3);
        phone.pick(shuffles);
        return phone;
    }

    /** The blank's cell. */
    static int blank(int[] board) {
        int cell = 0;
        while (board[cell] != 0) cell++;
        return cell;
    }

    /** A cell next to the blank in its row. */
    static int besideBlank(int[] board) {
        int blank = blank(board);
        // A blank in column 0 gives its right neighbour, and any other column gives its left. For
        // example, a blank at 5 gives 4.
        return blank % 3 == 0 ? blank + 1 : blank - 1;
    }

    /** The board after a tap on a cell, as the rules say; null when the tap moves nothing. */
    static int[] afterTap(int[] board, int cell) {
        int blank = blank(board);
        int step;
        // The step is ±1 along a row or ±3 along a column, pointing from the blank to the cell.
        // The blank's own cell, or any cell off its row and column, moves nothing.
        if (blank / 3 == cell / 3 && blank != cell) step = cell > blank ? 1 : -1;
        else if (blank % 3 == cell % 3 && blank != cell) step = cell > blank ? 3 : -3;
        else return null;
        int[] next = board.clone();
        // Each cell from the blank to the tapped one takes the tile one step further along. For
        // example, with the blank at 0 and a tap on 2, cell 0 takes tile 1's value, cell 1 takes
        // tile 2's, and cell 2 becomes blank.
        for (int at = blank; at != cell; at += step) next[at] = next[at + step];
        next[cell] = 0;
        return next;
    }

    /** The fewest taps that solve the board (searched up to 8 taps). */
    static List<Integer> solution(int[] board) {
        // Deepening one tap at a time makes the first sequence found a shortest one. A board that
        // needs more than 8 taps fails the test.
        for (int depth = 0; depth <= 8; depth++) {
            List<Integer> taps = new ArrayList<>();
            if (search(board, depth, taps)) return taps;
        }
        throw new AssertionError("no short solution for " + Arrays.toString(board));
    }

    private static boolean search(int[] board, int depth, List<Integer> taps) {
        // Checked before the depth, so a solved board succeeds at depth 0 with no taps.
        if (Arrays.equals(board, SOLVED)) return true;
        if (depth == 0) return false;
        for (int cell = 0; cell < 9; cell++) {
            int[] next = afterTap(board, cell);
            if (next == null) continue;
            taps.add(cell);
            if (search(next, depth - 1, taps)) return true;
            // Undoes the tap when that branch fails.
            taps.remove(taps.size() - 1);
        }
        return false;
    }

    /** The tile (TileView) standing in each cell, row by row. */
    static List<?> tiles(Phone phone) {
        return (List<?>) Phone.field(phone.puzzle(), "squares");
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static void waitFor(Phone phone, BooleanSupplier condition) {
        // The limit is measured in real time. The short sleep lets background loads and shuffles
        // move on between runs of the looper.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            phone.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The tile numbers in the order the app marks them while it runs, by a field of TileView. */
    static List<Integer> marked(Phone phone, String field, Object value, int count) {
        List<Integer> seen = new ArrayList<>();
        waitFor(phone, () -> {
            for (Object tile : tiles(phone)) {
                // getIndex() counts from 0, so adding 1 gives the tile number used on the board.
                int number = ((TileView) tile).getIndex() + 1;
                if (value.equals(Phone.field(tile, field)) && !seen.contains(number)) seen.add(number);
            }
            // Stops at count, or once the state no longer starts with BUSY. The list can then be
            // shorter than count, for example when a run is stopped.
            return seen.size() >= count || !phone.state().startsWith("BUSY");
        });
        return seen;
    }

    /** Solves the loaded puzzle by tapping, as a player would. */
    static void solve(Phone phone) {
        for (int cell : solution(phone.order())) phone.tap(cell);
    }
}
