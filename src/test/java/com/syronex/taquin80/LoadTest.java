/*
 * Drives the load path through the screen against the local music-API server: the Load button, the
 * shuffle picker, the track fetch, the preview download and its cut into chunks, and the cover. It
 * checks a good load and each kind of failure. Each failure must end in the same reset: the error
 * dialog, then a solved NOT_INITIALIZED board with no progress bar. A final test calls
 * StringFetcher directly to check that every answer carries the kind it was asked with.
 */
package com.syronex.taquin80;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import host.MusicApiServer;
import host.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoadTest extends WithMusicApi {

    @Test
    public void loadCutsTheTrackIntoAShuffledPuzzle() {
        Phone phone = Puzzles.loaded(1, 10);

        assertEquals("READY", phone.state());
        assertEquals("0%", phone.percent());
        // A shuffle of 10 moves must leave the board unsolved.
        assertFalse(Arrays.equals(Puzzles.SOLVED, phone.order()));
        assertEquals(View.GONE, phone.activity().findViewById(R.id.progress).getVisibility());
        Object puzzle = phone.puzzle();
        assertEquals("Midnight Arcade (1986) - Pixel Drive", Phone.field(puzzle, "puzzleName"));
        assertEquals("album.png", Phone.field(puzzle, "imageName"));
        assertTrue((Integer) Phone.field(puzzle, "minMoves") > 0);
        // One chunk for each of the eight tiles. Each chunk file is longer than the 44-byte WAV
        // header, and each lasts 300 ms for the preview served by default.
        List<?> durations = (List<?>) Phone.field(Phone.field(puzzle, "soundPlayer"), "durations");
        assertEquals(8, durations.size());
        for (int i = 0; i < 8; i++) {
            assertTrue(MyApp.getInstance().getFileStreamPath(i + ".wav").length() > 44);
            assertEquals(300, durations.get(i));
        }
        for (Object tile : (List<?>) Phone.field(puzzle, "squares")) {
            assertNotNull(Phone.field(tile, "image"));
            // Only the non-last tiles carry a wave.
            assertEquals(!((TileView) tile).isLastTile(), Phone.field(tile, "hasWave"));
        }
    }

    @Test
    public void aFailedFetchOrPreviewShowsTheLoadingErrorAndResets() {
        Puzzles.nextTrack(2); // then tracks 0, 1, 3, 4
        Phone phone = new Phone();
        // Track i is served as id 8000(i+1), and each failed load takes the next track in the
        // order 2,0,1,3,4. The failures are an error body, a track replaced by null, a preview
        // replaced by null, an empty preview link, and finally no server at all.
        api.replace("/track/80003", "{\"error\":{\"code\":800}}".getBytes(StandardCharsets.UTF_8));
        assertLoadFails(phone, "Error loading the puzzle");
        api.replace("/track/80001", null);
        assertLoadFails(phone, "Error loading the puzzle");
        api.replace("/preview/80002.wav", null);
        assertLoadFails(phone, "Error loading the puzzle");
        api.replace("/track/80004", "{\"title\":\"Chrome Sunset\",\"preview\":\"\"}".getBytes(StandardCharsets.UTF_8));
        assertLoadFails(phone, "Error loading the puzzle");
        api.stop();
        // Cleared so that stopApi after the test does not stop the server a second time.
        api = null;
        assertLoadFails(phone, "Error loading the puzzle");
    }

    @Test
    public void aLongSongGivesEachChunkItsDuration() {
        // 100 s of 16-bit stereo at 44100 Hz: eight chunks of 12.5 s, over 2 MB each.
        int rate = 44100, size = 100 * rate * 4;
        // A 44-byte header and then the samples. size is 100 × 44100 × 4 = 17,640,000 bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // PCM format 1, two channels, 44100 Hz, a byte rate of 4 × rate, a block of 4 bytes and 16
        // bits per sample, written little-endian as WAV requires.
        wav.putInt(0x46464952).putInt(36 + size).putInt(0x45564157).putInt(0x20746d66).putInt(16) // RIFF, WAVE, fmt
                .putShort((short) 1).putShort((short) 2).putInt(rate).putInt(4 * rate).putShort((short) 4)
                .putShort((short) 16).putInt(0x61746164).putInt(size); // data
        api.replace("/preview/80001.wav", wav.array());
        Phone phone = Puzzles.loaded(0, 2);
        assertEquals("READY", phone.state());
        // 17,640,000 bytes split in eight are 2,205,000 bytes each, and 2,205,000 / 176,400 bytes
        // per second is 12.5 s, or 12500 ms.
        assertEquals(Collections.nCopies(8, 12500), Phone.field(Phone.field(phone.puzzle(), "soundPlayer"), "durations"));
    }

    @Test
    public void eachFetchAnswersWithItsOwnKind() {
        List<String> answers = new ArrayList<>();
        StringFetcher fetcher = new StringFetcher(RuntimeEnvironment.getApplication());
        // The tag names the track from the text's content. Asking for 80002 with
        // GET_TOP_MUSIC_LIST shows that the kind follows the request, not the URL.
        fetcher.setResultCallback((kind, ok, text) -> answers.add(kind + (text.contains("Neon Rain") ? " 80001" : " 80002")));
        fetcher.fetch(GameConstants.DownloadKind.GET_ONE_TRACK, MusicApiServer.HOST + "/track/80001");
        fetcher.fetch(GameConstants.DownloadKind.GET_TOP_MUSIC_LIST, MusicApiServer.HOST + "/track/80002");
        // The new Phone serves only to run the looper. The answers may come back in either order,
        // so they are compared as sets.
        Puzzles.waitFor(new Phone(), () -> answers.size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("GET_ONE_TRACK 80001", "GET_TOP_MUSIC_LIST 80002")), new HashSet<>(answers));
    }

    @Test
    public void aPreviewThatCannotBeDecodedShowsTheCreationError() {
        Puzzles.nextTrack(0);
        Phone phone = new Phone();
        // Bytes that are not a WAV file, so the fetch succeeds but making the puzzle fails.
        api.replace("/preview/80001.wav", "ID3 not a wave".getBytes(StandardCharsets.UTF_8));
        assertLoadFails(phone, "Cannot create the puzzle from this track");
    }

    @Test
    public void aFailedCoverStillLoadsWithTheDefaultImage() {
        api.replace("/cover/80001.png", null);
        Phone phone = Puzzles.loaded(0, 4);
        assertEquals("READY", phone.state());
        // A missing cover does not fail the load; the default image is used instead.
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

    /**
     * Opens the picker, picks 5 shuffle moves, expects the given error, dismisses it with the
     * neutral button, and then checks the full reset.
     */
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
