/*
 * Exercises play on a loaded puzzle through touches and buttons. It covers taps that slide tiles
 * and update the percent, solving, a long press that plays one chunk, Play and Help runs that a
 * release stops, Restart with its confirmation, and Load asked during a game or during shuffling.
 * Chunk playback is observed through Robolectric's SoundPool shadow, and the progress bar through
 * the puzzle's animator, read by reflection.
 */
package com.syronex.taquin80;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlayTest extends WithMusicApi {

    private static ShadowSoundPool chunks(Phone phone) {
        // The shadow records each path played, so the tests can count the plays of each chunk
        // file.
        return shadowOf(phone.soundPool());
    }

    /** The tile numbers of the board in order, without the blank. */
    private static List<Integer> tilesInOrder(int[] board) {
        List<Integer> tiles = new ArrayList<>();
        for (int tile : board) if (tile != 0) tiles.add(tile);
        return tiles;
    }

    /** The bar's animation ran (Robolectric's clock runs it to its end at once) over that duration. */
    private static void assertProgressBarRan(Phone phone, String duration) {
        ObjectAnimator bar = (ObjectAnimator) Phone.field(phone.puzzle(), "progressAnimator");
        // 1000 is the value the animator ends on.
        assertEquals(1000, bar.getAnimatedValue());
        // The expected duration comes from the puzzle field named by the caller, either
        // playDuration or solvedDuration.
        assertEquals(((Integer) Phone.field(phone.puzzle(), duration)).longValue(), bar.getDuration());
        assertEquals(phone.activity().findViewById(R.id.progressBarPlay), bar.getTarget());
    }

    @Test
    public void aTapSlidesTheTilesUpToTheBlankAndUpdatesThePercent() {
        Phone phone = Puzzles.loaded(0, 10);
        int[] board = phone.order();
        int blank = Puzzles.blank(board);
        // Two cells away from the blank in its row where possible, so that two tiles slide.
        int cell = blank % 3 == 0 ? blank + 2 : blank % 3 == 2 ? blank - 2 : blank / 3 == 0 ? blank + 6 : blank / 3 == 2 ? blank - 6 : 3;
        int[] expected = Puzzles.afterTap(board, cell);

        phone.tap(cell);

        assertArrayEquals(expected, phone.order());
        int minMoves = (Integer) Phone.field(phone.puzzle(), "minMoves");
        // The solver's depth for the board after the tap is the number of moves left.
        int left = new PuzzleSolver(new PuzzleBoard(new int[][] {Arrays.copyOfRange(expected, 0, 3),
                Arrays.copyOfRange(expected, 3, 6), Arrays.copyOfRange(expected, 6, 9)})).getSolutionDepth();
        // The percent is (minMoves − left) × 100 / minMoves with integer division, or 0 when no
        // progress was made. For example, minMoves 10 and left 7 give 30%.
        assertEquals((left < minMoves ? (minMoves - left) * 100 / minMoves : 0) + "%", phone.percent());

        // Finds the first cell sharing neither a row nor a column with the tapped cell, which now
        // holds the blank. For example, cell 0 gives 4. A tap there must move nothing.
        int offLine = 0;
        while (offLine / 3 == cell / 3 || offLine % 3 == cell % 3) offLine++;
        phone.tap(offLine);
        assertArrayEquals(expected, phone.order());
    }

    @Test
    public void solvingUnveilsTheCoverShowsTheNameAndPlaysTheSong() {
        Phone phone = Puzzles.loaded(1, 3);
        phone.click(R.id.music);
        // Before solving, Music opens no link.
        assertNull(StartTest.lastOpened(phone));

        Puzzles.solve(phone);

        assertEquals("SOLVED", phone.state());
        assertEquals("100%", phone.percent());
        assertEquals("Midnight Arcade (1986) - Pixel Drive", phone.solution());
        for (Object tile : Puzzles.tiles(phone))
            assertEquals(GameConstants.SquareState.SQUARE_SHOW_IMG, Phone.field(tile, "style"));
        // After solving, the frame at (5,5) no longer shows the board colour that StartTest finds
        // in the blank cell.
        assertTrue(phone.frame().getPixel(5, 5) != Color.rgb(94, 112, 144));
        // The bar's animation runs the host's clock to its end, and the song with it.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(phone.song()).getState());
        // The song played is the puzzle's solution file.
        assertEquals(DataSource.toDataSource((String) Phone.field(phone.puzzle(), "solutionPath")),
                shadowOf(phone.song()).getDataSource());
        assertProgressBarRan(phone, "solvedDuration");

        // On a solved puzzle, Help and Restart only show a toast. The reset makes sure the second
        // toast is read fresh.
        phone.click(R.id.help);
        assertEquals("This puzzle is already solved", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        phone.click(R.id.restart);
        assertEquals("This puzzle is already solved", ShadowToast.getTextOfLatestToast());
        phone.click(R.id.music);
        // Once solved, Music opens the track's page.
        assertEquals("https://www.deezer.com/track/80002", StartTest.lastOpened(phone));

        // A touch replays the song; Load stops it and opens the picker; Play replays it.
        phone.touch(MotionEvent.ACTION_DOWN, 4);
        phone.touch(MotionEvent.ACTION_UP, 4);
        assertTrue(phone.song().isPlaying());
        phone.activity().findViewById(R.id.imageButton3).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(phone.song()).getState());
        assertEquals("Choose the number of shuffle moves", phone.dialogMessage());
        phone.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.activity().findViewById(R.id.play).performClick();
        assertTrue(phone.song().isPlaying());
        assertEquals("SOLVED", phone.state());
    }

    @Test
    public void aLongPressHighlightsTheTileAndPlaysItsChunkWithoutMovingIt() {
        Phone phone = Puzzles.loaded(0, 6);
        int[] board = phone.order();
        int cell = Puzzles.besideBlank(board);
        Object tile = Puzzles.tiles(phone).get(cell);

        phone.touch(MotionEvent.ACTION_DOWN, cell);
        // Waits for the long press to highlight the tile before lifting the finger.
        Puzzles.waitFor(phone, () -> Boolean.TRUE.equals(Phone.field(tile, "highlighted")));
        phone.release(cell);

        // The tile's own chunk plays exactly once, the board stays as it was, and the highlight is
        // gone.
        assertTrue(chunks(phone).wasPathPlayed(phone.chunk(board[cell])));
        assertEquals(1, chunks(phone).getPathPlaybacks(phone.chunk(board[cell])).size());
        assertArrayEquals(board, phone.order());
        assertEquals(false, Phone.field(tile, "highlighted"));
    }

    @Test
    public void playPlaysEveryChunkInBoardOrderAndAReleaseStopsIt() {
        Phone phone = Puzzles.loaded(0, 6);
        int[] board = phone.order();
        // The board order without the blank is the order in which Play should sound the chunks.
        List<Integer> order = tilesInOrder(board);

        phone.activity().findViewById(R.id.play).performClick();
        // A finger put down while it plays and lifted once it is over moves nothing.
        phone.touch(MotionEvent.ACTION_DOWN, Puzzles.besideBlank(board));
        // marked lists tile numbers as each gets highlighted. Equality with order shows the chunks
        // play in board order.
        assertEquals(order, Puzzles.marked(phone, "highlighted", true, 8));
        phone.settle();
        phone.touch(MotionEvent.ACTION_UP, Puzzles.besideBlank(board));
        phone.settle();
        assertArrayEquals(board, phone.order());
        assertProgressBarRan(phone, "playDuration");
        // Each chunk plays exactly once in a full run.
        for (int tile : order) assertEquals(1, chunks(phone).getPathPlaybacks(phone.chunk(tile)).size());

        // Counts are cleared so that the second run is judged alone.
        chunks(phone).clearPlayed();
        phone.activity().findViewById(R.id.play).performClick();
        // Once the first tile lights up, a release on cell 4 stops the run, so the eighth chunk
        // never plays.
        Puzzles.marked(phone, "highlighted", true, 1);
        phone.touch(MotionEvent.ACTION_UP, 4);
        phone.settle();
        assertEquals("READY", phone.state());
        assertFalse(chunks(phone).wasPathPlayed(phone.chunk(order.get(7))));
    }

    @Test
    public void helpShowsEachCoveredFigureInTurnAndAReleaseStopsIt() {
        Phone phone = Puzzles.loaded(0, 6);
        List<Integer> order = tilesInOrder(phone.order());
        Object figure = GameConstants.SquareState.SQUARE_SHOW_FIGURE;

        phone.activity().findViewById(R.id.help).performClick();
        // Every tile but the blank shows its figure in turn, in board order.
        assertEquals(order, Puzzles.marked(phone, "style", figure, 8));
        phone.settle();

        phone.activity().findViewById(R.id.help).performClick();
        Puzzles.marked(phone, "style", figure, 1);
        phone.touch(MotionEvent.ACTION_UP, 4);
        // Settling must end within 2 s of real time after the release stopped the second run.
        long stopped = System.currentTimeMillis();
        phone.settle();
        assertTrue(System.currentTimeMillis() - stopped < 2000);
        assertEquals("READY", phone.state());
        // After a stopped Help run, the tiles are back to showing their waves.
        for (Object tile : Puzzles.tiles(phone))
            if (!((TileView) tile).isLastTile())
                assertEquals(GameConstants.SquareState.SQUARE_SHOW_SOUND_WAVE, Phone.field(tile, "style"));
    }

    @Test
    public void restartAsksThenUndoesThePlayersMoves() {
        Phone phone = Puzzles.loaded(0, 10);
        int[] shuffled = phone.order();
        phone.tap(Puzzles.besideBlank(shuffled));
        int[] afterOne = phone.order();
        // Adding 3 modulo 9 stays in the blank's column, so the second tap also moves tiles.
        phone.tap((Puzzles.blank(afterOne) + 3) % 9);
        int[] moved = phone.order();
        assertArrayEquals(Puzzles.afterTap(afterOne, (Puzzles.blank(afterOne) + 3) % 9), moved);

        phone.click(R.id.restart);
        assertEquals("Undo all your moves and restart this puzzle?", phone.dialogMessage());
        // Declining keeps the moves. Accepting restores the shuffled board and 0%.
        phone.answer(DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(moved, phone.order());

        phone.click(R.id.restart);
        phone.answer(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(shuffled, phone.order());
        assertEquals("0%", phone.percent());
    }

    @Test
    public void loadAsksToGiveUpAReadyPuzzleAndSaysWaitWhileShuffling() {
        Phone phone = Puzzles.loaded(0, 4);
        int[] board = phone.order();
        phone.click(R.id.imageButton3);
        assertEquals("Give up this puzzle and load a new one?", phone.dialogMessage());
        phone.answer(DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(board, phone.order());
        assertEquals("READY", phone.state());

        phone.click(R.id.imageButton3);
        phone.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Choose the number of shuffle moves", phone.dialogMessage());
        ((NumberPicker) shadowOf(phone.dialog()).getView()).setValue(50);
        phone.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Puzzles.waitFor(phone, () -> phone.state().equals("SHUFFLING"));
        // Each control pressed during the shuffle must answer with the wait toast. The toast is
        // reset first, so each check reads its own.
        for (int button : new int[] {R.id.imageButton3, R.id.help, R.id.play, R.id.restart}) {
            ShadowToast.reset();
            phone.activity().findViewById(button).performClick();
            assertEquals("Please wait…", ShadowToast.getTextOfLatestToast());
        }
        phone.settle();
        assertEquals("READY", phone.state());
    }
}
