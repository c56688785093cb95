package com.syronex.taquin80;

import static com.syronex.taquin80.GameConstants.gridSize;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Plays one short sound chunk per puzzle piece through SoundPool, and the full music through a
 * single MediaPlayer.
 */
class SoundManager {
    private ArrayList<Integer> soundIds; // Array that will contain the ids of the sound samples once they are loaded
    private ArrayList<Integer> durations; // Duration of each sound sample
    private SoundPool soundPool; // SoundPool that will be used to play the sound samples
    /**
     * Set by load(). loadSamples divides by it, so load must have succeeded first.
     */
    private int channelCount; // How many audio channels in the original music file
    private int streamId = -1; // Id of the audio stream that is being played
    private MediaPlayer mediaPlayer = null;

    /**
     * This returns an array of signed audio samples for the sound fragment
     * that corresponds to the puzzle piece currently hidden at position 'puzzleIndex' in the grid
     * @param puzzleIndex Index of the hidden puzzle piece
     */
    private short[] loadSamples(int puzzleIndex) {
        // Valid indices run from 0 to gridSize*gridSize-2, one per piece other than the blank: 0
        // to 7 on a 3x3 grid.
        if( (puzzleIndex < 0) || (puzzleIndex >= gridSize*gridSize-1)) return null;

        short[] samples, mixedSamples;
        final String chunkFileName = Integer.toString(puzzleIndex) + ".wav";
        FileInputStream fileStream = null;
        int fileSize;
        byte[] fileBytes;

        // Get the (.wav) file as an array of bytes
        try {
            fileStream = MyApp.getInstance().openFileInput(chunkFileName);
            BufferedInputStream bStream = new BufferedInputStream( fileStream );

            // Assumes the plain 44-byte header that WavConverter writes.
            fileSize = (int)MyApp.getInstance().getFileStreamPath(chunkFileName).length() - 44; // -44 because we will skip the wav file's header

            fileBytes = new byte[fileSize];

            // This read only skips the header. The next read overwrites the same bytes with the
            // payload.
            if(bStream.read( fileBytes /* dest */, 0 /* offset */, 44 /* size */) != 44) {
                return null;
            }

            // A short payload read counts as failure, not as a partial result.
            if( bStream.read( fileBytes /* dest */, 0 /* offset */, fileSize /* size */) != fileSize) {
                return null;
            }
            bStream.close();
            fileStream.close();

        } catch( Exception e ) {
            return null;
        } finally {
            // Every exit, failed or not, closes the chunk file.
            try {
                if( fileStream != null ) fileStream.close();
            } catch( IOException ignored ) {
            }
        }

        // Convert the array of bytes into an array of audio samples
        samples = new short[fileSize/2];
        // Channels are interleaved, and each output sample averages one frame. For stereo, 10 and
        // -4 give 3.
        mixedSamples = new short[fileSize/2 / channelCount ]; // There might be more than one channel: we want to mix the channels

        //translates byte array to short array
        ByteBuffer wrapped = ByteBuffer.wrap(fileBytes);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer sbuf = wrapped.asShortBuffer();
        sbuf.get(samples);

        for(int i=0; i < mixedSamples.length; i++) {
            // Summing in an int keeps the channels from overflowing a short before the division.
            int sum = 0;
            for(int k=0; k < channelCount; k++)
                sum += samples[i*channelCount+k];
            mixedSamples[i] = (short)(sum / channelCount);
        }

        return mixedSamples;
    }

    private short max(short a, short b) {
        return (a > b) ? a : b;
    }

    private short min(short a, short b) {
        return (a < b) ? a : b;
    }

    /**
     * This returns an array of 100 signed audio samples that illustrates the content
     * of the sound fragment that corresponds to the puzzle piece currently hidden
     * at position 'puzzleIndex' in the grid
     * @param puzzleIndex Index of the hidden puzzle piece
     */
    short[] getWaveform(int puzzleIndex) {
        if( (puzzleIndex < 0) || (puzzleIndex >= gridSize*gridSize-1)) return null;
        short[] samples = loadSamples(puzzleIndex);
        if(samples == null) return null;

        // We want only 100 samples to illustrate the sound wave, so we compute the spacing of samples we will retain
        int length = samples.length;
        int spacing;

        // Groups of length/50 samples each yield a max and a min, at most 100 values; 10000
        // samples give groups of 200. Buffers of 50 samples or fewer are returned as they are.
        if(length > 50) { // (a max and a min are kept for each group of samples)
            spacing = length / (50);
            short[] waveform = new short[100];
            int index = 0;
            int count = 0;
            while (index < length) {
                short maxValue = Short.MIN_VALUE;
                short minValue = Short.MAX_VALUE;
                int groupSize = Math.min(spacing, length - index);
                for (int k = 0; k < groupSize; k++, index++) {
                    maxValue = max(samples[index], maxValue);
                    minValue = min(samples[index], minValue);
                }
                // When length is not a multiple of 50, more than 50 groups are scanned, but only
                // the first 50 are stored.
                if (count < 100) {
                    waveform[count++] = maxValue;
                    waveform[count++] = minValue;
                }
            }
            samples = waveform;
        }

        return samples;
    }

    /**
     * Returns the duration of the indicated sound fragment
     * @return duration of the sound chunk (in ms)
     */
    Integer getDuration(int soundId) {
        // Returns -1 past the last loaded chunk. soundId must be non-negative.
        if(soundId >= durations.size()) return -1;
        return durations.get(soundId);
    }

    /**
     * Decodes the music, cuts it into gridSize*gridSize-1 chunk files and loads them into a new
     * SoundPool. Returns false at the first failed step.
     */
    boolean load(String musicFile) {

        // Step a: decode the music file into a wav file
        WavConverter wc = new WavConverter();
        if(!wc.decodeToWav(musicFile, "taquin.wave" )) return false;

        // Step b: split the wav into several tiny wavs that contain sound samples assigned to puzzle pieces
        if((channelCount = wc.splitToChunks("taquin.wave")) == 0) return false;

        // Step c: use SoundPool to load each of the tiny wavs. "soundIds" will contain the ids
        // for the corresponding sound samples
        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundIds = new ArrayList<>();
        durations = new ArrayList<>();
        for(int i = 0; i < gridSize * gridSize - 1; i++) {
            // Check the existence of the file
            final String tiny_wav_file = MyApp.getInstance().getFileStreamPath(Integer.toString(i) + ".wav").toString();
            if(!(new File(tiny_wav_file)).exists()) return false;
            // SoundPool loads asynchronously, so a chunk played right after load may not be ready
            // yet.
            final int id = this.soundPool.load(tiny_wav_file, 1 /* priority */);
            soundIds.add(id);
            final int duration = wc.getChunkDuration(i);
            durations.add(duration);
        }

        return true;
    }

    void releaseMediaPlayer() {
        if(mediaPlayer != null) {
            if(mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Reuses one MediaPlayer. reset is needed before setDataSource on a player that already has a
     * source. If prepare fails, the player is kept but not started.
     */
    void playMusic(String musicFile) {

        // Use MediaPlayer to play the sound contained in "musicFile": if a previous sound was played,
        // stop it first
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        }

        try {
            mediaPlayer.reset();

            mediaPlayer.setDataSource(musicFile);
            mediaPlayer.prepare();
        } catch (IOException e) {
            return;
        }

        mediaPlayer.start();
    }

    /** Stops the whole song started by playMusic. */
    void stopMusic() {
        if(mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
    }

    /**
     * Plays the indicated sound fragment
     * @param soundId Index of the sound chunk
     */
    void playSound(int soundId) {
        // soundId is an index into soundIds, not a SoundPool id. Only the latest stream id is
        // kept, for stopSound.
        streamId = this.soundPool.play(soundIds.get(soundId), 1 /* leftvolume */, 1 /* rightvolume */, 0 /* priority */, 0 /* loop */, 1 /* rate */);
    }

    /**
     * Releases only the MediaPlayer. The SoundPool is kept.
     */
    void release() {
        releaseMediaPlayer();
    }

    /**
     * Requires load to have created the SoundPool. Before any chunk has played, streamId is -1.
     */
    void stopSound() {
        soundPool.stop(streamId);
    }
}
