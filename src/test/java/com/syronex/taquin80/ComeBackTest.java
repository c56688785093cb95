/*
 * Checks that a puzzle in play or solved survives a pause, leaving and coming back, and a full
 * relaunch, and that an unreadable saved state gives a warning and a fresh solved board. kept()
 * takes one snapshot of what the player sees and of private puzzle fields, read by reflection
 * through Phone.field. Each test compares that snapshot before and after every lifecycle step, so
 * any field that is not restored fails the equality.
 */
package com.syronex.taquin80;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

import host.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ComeBackTest extends WithMusicApi {

    /** What the player sees and what the app keeps of the puzzle. */
    private static List<Object> kept(Phone phone) {
        Object puzzle = phone.puzzle();
        Object tracks = Phone.field(puzzle, "soundBank");
        // Arrays are turned into strings because List equality on an int[] compares identity, not
        // contents.
        return Arrays.asList(phone.state(), Arrays.toString(phone.order()), phone.percent(), phone.solution(),
                Phone.field(puzzle, "puzzleName"), Phone.field(puzzle, "musicLink"), Phone.field(puzzle, "minMoves"),
                Phone.field(puzzle, "userShuffleCount"), Arrays.toString((int[]) Phone.field(tracks, "order")),
                Phone.field(tracks, "index"));
    }

    @Test
    public void aPuzzleInPlayComesBackAfterLeavingAndAfterARelaunch() {
        Phone phone = Puzzles.loaded(3, 12);
        int[] board = phone.order();
        // Adding 3 modulo 9 keeps the column, so the tapped cell is always in the blank's column.
        // For example, a blank at 7 gives cell 1, and the tap slides tiles.
        phone.tap((Puzzles.blank(board) + 3) % 9);
        List<Object> before = kept(phone);
        Object tile = Puzzles.tiles(phone).get(0);

        phone.pauseAndResume();
        assertEquals(before, kept(phone));
        phone.leaveAndComeBack();
        assertEquals(before, kept(phone));
        // The tile is taken before leaving, so a new object afterwards shows the views were built
        // again.
        assertNotSame("the board is rebuilt when the surface comes back", tile, Puzzles.tiles(phone).get(0));
        phone.relaunch();
        assertEquals(before, kept(phone));

        // After the relaunch, taps must still move tiles by the rules, and Play must still give
        // every tile but the last its wave.
        int[] now = phone.order();
        int cell = Puzzles.besideBlank(now);
        phone.tap(cell);
        assertArrayEquals(Puzzles.afterTap(now, cell), phone.order());
        phone.click(R.id.play);
        for (Object square : Puzzles.tiles(phone))
            if (!((TileView) square).isLastTile())
                assertEquals(Boolean.TRUE, Phone.field(square, "hasWave"));
    }

    @Test
    public void aSolvedPuzzleComesBackSolvedAndLeavingReleasesThePlayer() {
        Phone phone = Puzzles.loaded(1, 3);
        Puzzles.solve(phone);
        List<Object> before = kept(phone);

        phone.leaveAndComeBack();
        // After leaving a solved puzzle, the host reports no song player.
        assertNull(phone.song());
        assertEquals(before, kept(phone));
        phone.relaunch();
        assertEquals(before, kept(phone));
        assertEquals("Midnight Arcade (1986) - Pixel Drive", phone.solution());
    }

    @Test
    public void anInvalidSavedStateWarnsAndStartsClean() {
        SharedPreferences saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // Two corrupt saves in turn. "order" writes the positions i / 2, which gives
        // 0,0,1,1,2,2,3,3,4 and repeats cells. "sound" writes an empty sound name.
        for (String fault : Arrays.asList("order", "sound")) {
            SharedPreferences.Editor editor = saved.edit().clear().putInt("State", 2)
                    .putString("SoundName", fault.equals("sound") ? "" : "music.wav")
                    .putString("PuzzleName", "Neon Rain (1984) - The Polygons").putString("LinkToMusic", "link");
            for (int i = 0; i < 9; i++) editor.putInt("SquarePos_" + i, fault.equals("order") ? i / 2 : i);
            editor.commit();

            Phone phone = new Phone();
            assertEquals(fault, "Cannot restore the saved puzzle", phone.dialogMessage());
            assertEquals("NOT_INITIALIZED", phone.state());
            assertArrayEquals(Puzzles.SOLVED, phone.order());
            assertEquals("100%", phone.percent());
            // Clears the host's messages so that the second round reads its own warning.
            phone.forgetMessages();
        }
    }
}
