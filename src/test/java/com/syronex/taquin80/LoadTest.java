package com.syronex.taquin80;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import host.Phone;

import org.junit.Test;

public class LoadTest extends WithMusicApi {

    @Test
    public void loadCutsTheTrackIntoAShuffledPuzzle() {
        Phone phone = Puzzles.loaded(1, 10);

        assertEquals("READY", phone.state());
        assertEquals("0%", phone.percent());
        assertFalse(Arrays.equals(Puzzles.SOLVED, phone.order()));
        assertEquals(View.GONE, phone.activity().findViewById(R.id.progress).getVisibility());
        Object puzzle = phone.puzzle();
        assertEquals("Midnight Arcade (1986) - Pixel Drive", Phone.field(puzzle, "puzzleName"));
        assertEquals("album.png", Phone.field(puzzle, "imageName"));
        assertTrue((Integer) Phone.field(puzzle, "minMoves") > 0);
        List<?> durations = (List<?>) Phone.field(Phone.field(puzzle, "soundPlayer"), "durations");
        assertEquals(8, durations.size());
        for (int i = 0; i < 8; i++) {
            assertTrue(MyApp.getInstance().getFileStreamPath(i + ".wav").length() > 44);
            assertEquals(300, durations.get(i));
        }
        for (Object tile : (List<?>) Phone.field(puzzle, "squares")) {
            assertNotNull(Phone.field(tile, "image"));
            assertEquals(!((TileView) tile).isLastTile(), Phone.field(tile, "hasWave"));
        }
    }

    @Test
    public void aFailedFetchOrPreviewShowsTheLoadingErrorAndResets() {
        Puzzles.nextTrack(2); // then tracks 0, 1, 3
        Phone phone = new Phone();
        api.replace("/track/80003", "{\"error\":{\"code\":800}}".getBytes(StandardCharsets.UTF_8));
        assertLoadFails(phone, "Error loading the puzzle");
        api.replace("/track/80001", null);
        assertLoadFails(phone, "Error loading the puzzle");
        api.replace("/preview/80002.wav", null);
        assertLoadFails(phone, "Error loading the puzzle");
        api.stop();
        api = null;
        assertLoadFails(phone, "Error loading the puzzle");
    }

    @Test
    public void aPreviewThatCannotBeDecodedShowsTheCreationError() {
        Puzzles.nextTrack(0);
        Phone phone = new Phone();
        api.replace("/preview/80001.wav", "ID3 not a wave".getBytes(StandardCharsets.UTF_8));
        assertLoadFails(phone, "Cannot create the puzzle from this track");
    }

    @Test
    public void aFailedCoverStillLoadsWithTheDefaultImage() {
        api.replace("/cover/80001.png", null);
        Phone phone = Puzzles.loaded(0, 4);
        assertEquals("READY", phone.state());
        assertEquals("defaultImg.png", Phone.field(phone.puzzle(), "imageName"));
    }

    @Test
    public void cancelInThePickerLoadsNothing() {
        Phone phone = new Phone();
        phone.click(R.id.imageButton3);
        phone.answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(phone.dialog());
        assertEquals("NOT_INITIALIZED", phone.state());
        assertEquals(View.GONE, phone.activity().findViewById(R.id.progress).getVisibility());
    }

    private static void assertLoadFails(Phone phone, String message) {
        phone.click(R.id.imageButton3);
        phone.pick(5);
        assertEquals(message, phone.dialogMessage());
        phone.answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("NOT_INITIALIZED", phone.state());
        assertEquals("100%", phone.percent());
        assertArrayEquals(Puzzles.SOLVED, phone.order());
        assertEquals(View.GONE, phone.activity().findViewById(R.id.progress).getVisibility());
    }
}
