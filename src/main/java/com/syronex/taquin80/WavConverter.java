package com.syronex.taquin80;

import static com.syronex.taquin80.GameConstants.gridSize;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Decodes compressed audio into one raw 16-bit PCM file, then cuts it into gridSize*gridSize-1 wav
 * chunks and records their durations. sampleRate and channelCount are set by decodeToWav, so it
 * must run first on the same instance.
 */
class WavConverter {

    private MediaCodec codec = null;
    private int sampleRate = 0;
    private int channelCount = 0;
    private ArrayList<Integer> chunkDurations = new ArrayList<>();

    /**
     * java DataInputStream is big-endian, but wav files are little-endian, so
     * we have to convert integers to bytes properly
     */
    private static byte[] intBytes(long number) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The cast keeps only the low 32 bits.
        bb.putInt((int)number);
        return bb.array();
    }

    /**
     * java DataInputStream is big-endian, but wav files are little-endian, so
     * we have to convert shorts to bytes properly
     */
    private static byte[] shortBytes(long number) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short)number);
        return bb.array();
    }

    /**
     * Writes the wave header to the 'output_file'.
     *
     * @param outFile The output file
     * @param payloadSize The size in bytes of the wav's payload
     */
    private boolean writeWavHeader(FileOutputStream outFile, int payloadSize, int samplingRate, int nChannels) {

        int sampleBits = 16; // Bits per sample of the PCM data
        /*
                                Canonical format (44 bytes)
            Positi  Sample Value    Description
            0       "RIFF"      four characters "RIFF"
            4                   filesize - 8 (32-bit integer, typically little-endian)
            8       "WAVE"      four characters "WAVE"
            12      "fmt "      four characters "fmt " (The space after 'fmt' is important !)
            16      16 (int32)  common format summary (16 bytes). We are not in the case of a 'extended' format.
            20      1 (16 bits) format code (for PCM=1)
            22      2 (16 bits) number of channels
            24      48000 (32bits)  sample rate (typical values are 44100, 48000, 96000)
            28                  computed bit rate=nChannels*SampleRate*BitsPerSample/8
            32                  block align=nChannels*BitsPerSample/8
            34      16 (16 bits) number of bits per sample (typically 8 or 16)
            36      "data"      4 characters “data” (marks the beginning of the data section)
            40                  32-bit (Little) integer size of the payload (in bytes)
            44                  The wave payload
        */

        try {
            // RIFF chunk descriptor
            outFile.write("RIFF".getBytes());

            // Overall size (header+wave payload) = filesize - 8
            outFile.write(intBytes(payloadSize + 36));

            outFile.write("WAVE".getBytes());


            // 'fmt ' sub-chunk (aka 'format')
            outFile.write("fmt ".getBytes());
            // The fmt body is 16 bytes. With the 12-byte RIFF part and the 8-byte data chunk head,
            // the header totals 44 bytes, the amount SoundManager skips.
            outFile.write(intBytes(16)); // Size of the fmt chunk (16 bytes)
            outFile.write(shortBytes(1)); // Format code (PCM=1)
            outFile.write(shortBytes(nChannels)); // Number of channels
            outFile.write(intBytes(samplingRate)); // Sample frequency
            outFile.write(intBytes(samplingRate * nChannels * sampleBits / 8)); // SampleFreq*NumChannels*bits/8
            outFile.write(shortBytes(nChannels * sampleBits / 8)); // NumChannels * bits/8
            outFile.write(shortBytes(sampleBits)); // Bits per sample

            // Data chunk
            outFile.write("data".getBytes());
            // Payload size only, excluding the header.
            outFile.write(intBytes(payloadSize)); // Remember: value must be converted to bytes.
        } catch (Exception e) {
            // On failure the stream is left open for the caller to close.
            return false;
        }
        return true;
    }

    /**
     * The music file must have been previously turned into a wav file via decodeToWav(...)
     * Split this wav file into several tiny wav files (one per sound fragment)
     */
    int splitToChunks(String wavefile) {
        // Step a: determine the size in bytes of the decoded data file
        int wavefileSize = (int)MyApp.getInstance().getFileStreamPath(wavefile).length();

        // Step b: evaluate the size of each sound fragment once the wave file is evenly chunked
        int chunkSize = 2 * (wavefileSize / (2 * (gridSize * gridSize - 1)));

        // Step c: Split the data string into several tiny wave chunks
        byte[] chunkData = new byte[chunkSize];

        FileInputStream wavefileStream = null;
        FileOutputStream tiny_wave_stream = null;
        try {
            wavefileStream = MyApp.getInstance().openFileInput(wavefile);
            BufferedInputStream bStream = new BufferedInputStream(wavefileStream);
            chunkDurations.clear();
            // chunkSize is rounded down to an even byte count, so no 16-bit sample is split. On a
            // 3x3 grid, 900001 bytes give 8 chunks of 112500 bytes.
            for (int i = 0, offset = 0; i < gridSize * gridSize - 1; i++) {
                int readSize = chunkSize;
                // Because chunkSize is rounded down, the remainder is never smaller than
                // chunkSize. The last chunk therefore also has chunkSize bytes, and up to 15
                // trailing bytes on a 3x3 grid are never read.
                if (i == gridSize * gridSize - 2 && wavefileSize - offset <= chunkSize)
                    readSize = wavefileSize - offset; // On the last chunk, we take what is left of the file if it fits in the buffer

                // Try to read (at least) enough bytes to fill the buffer (chunkData)
                if (bStream.read(chunkData /* dest */, 0 /* offset */, readSize /* size */) != readSize)
                    return 0;

                // Create the tiny wave file for this chunk
                final String tiny_wavfile = Integer.toString(i) + ".wav"; // Needed to be able to use SoundPool to play the samples
                // The names 0.wav, 1.wav and so on are the ones SoundManager opens by piece index.
                tiny_wave_stream = MyApp.getInstance().openFileOutput(tiny_wavfile, Context.MODE_PRIVATE);

                // Write the wave header
                if (!writeWavHeader(tiny_wave_stream, readSize, sampleRate, channelCount)) {
                    tiny_wave_stream.close();
                    return 0;
                }

                // Write the wave data
                tiny_wave_stream.write(chunkData, 0, readSize);

                // Close the file
                tiny_wave_stream.close();

                // Duration in ms is 1000*bytes/(channels*2*rate): 112500 bytes of stereo at 44100
                // Hz give 637 ms. The product is taken in long, as chunks over 2147483 bytes
                // would overflow an int.
                offset += readSize;

                // Store the duration (in ms) of the chunk
                chunkDurations.add( (int) (1000L*readSize / (channelCount * 2 *sampleRate)) );
            }
            bStream.close();
            wavefileStream.close();
        } catch (Exception e) {
            return 0;
        } finally {
            // Every exit, failed or not, closes the wave file and the last chunk file opened.
            try {
                if (wavefileStream != null) wavefileStream.close();
                if (tiny_wave_stream != null) tiny_wave_stream.close();
            } catch (IOException ignored) {
            }
        }

        // A zero channel count makes the duration division throw, which the catch also turns into
        // 0.
        return channelCount;

    }

    /**
     * Extract PCM audio data from a compressed audio file (e.g. mp3 or aac) and store
     * the data into a wave file.
     */
    boolean decodeToWav(String musicFile, String wavefile) {

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(musicFile);
        } catch (IOException e) {
            extractor.release();
            return false;
        }

        // Determine the media's format
        int trackCount = extractor.getTrackCount();
        // Only the first audio track is decoded.
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                // Instantiate the decoder that is needed for the extracted media's format
                extractor.selectTrack(i);
                try {
                    codec = MediaCodec.createDecoderByType(mime);
                } catch (IOException e) {
                    extractor.release();
                    return false;
                }
                // Without a surface the codec writes decoded PCM into its output buffers.
                codec.configure(format, null, null, 0);
                break;
            }
        }

        // Couldn't find an appropriate media format
        if (codec == null) {
            extractor.release();
            return false;
        }

        // Open the wavefile for writing. 'wavefile' is stored in the app internal data directory
        FileOutputStream wavefile_stream;
        try {
            // The file receives raw PCM with no header. splitToChunks adds a header to each chunk.
            wavefile_stream = MyApp.getInstance().openFileOutput(wavefile, Context.MODE_PRIVATE);
        } catch (Exception e) {
            codec.release();
            extractor.release();
            return false;
        }

        codec.start();
        // The buffer arrays are fetched once and refreshed only on INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
        // Wait for the end of audio's stream or the generation of an error
        final long timeOutUs = 10000;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean stillExtracting = true;
        boolean writeFailed = false;
        while (true) {
            if (stillExtracting) {
                int inputBufIndex = codec.dequeueInputBuffer(timeOutUs);
                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                    int sampleSize = extractor.readSampleData(dstBuf, 0 /* offset */);
                    if (sampleSize < 0)  {
                        // No more input: signal the end of the stream to the codec
                        codec.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        stillExtracting = false;
                    } else {
                        codec.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            int res = codec.dequeueOutputBuffer(info, timeOutUs );
            // The sample rate and channel count used in the chunk headers come only from this
            // event. Without it they stay 0.
            if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format is known: read its sample rate and channel count
                MediaFormat newFormat = codec.getOutputFormat();
                if (newFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                }
                if (newFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = codec.getOutputBuffers();
            } else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // No output available yet
            } else {
                ByteBuffer outBuf = codecOutputBuffers[res];

                // Copies info.size - info.offset bytes from the buffer's current position.
                final byte[] chunk = new byte[info.size - info.offset];
                int position = outBuf.position();
                outBuf.get(chunk);        // Read the buffer all at once
                ((Buffer) outBuf).position(position);       // Restore its position after reading
                try {
                    wavefile_stream.write(chunk, 0, info.size - info.offset);
                } catch (Exception e) {
                    // A failed write ends decoding; the decoder is stopped and the file closed below.
                    writeFailed = true;
                    break;
                }

                // Every output buffer must be returned to the codec, or it runs out of buffers and
                // decoding stalls.
                codec.releaseOutputBuffer(res, true);
            }
            // The loop ends once the output carrying the end-of-stream flag has been handled.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }
        }

        // Every exit releases the decoder and the extractor.
        codec.stop();
        codec.release();
        extractor.release();
        try {
            wavefile_stream.close();
        } catch (Exception e) {
            return false;
        }

        return !writeFailed;
    }

    /**
     * Returns 0 for chunks not produced by the last split.
     */
    int getChunkDuration(int chunkNumber) {
        if (chunkNumber >= chunkDurations.size()) return 0;
        return chunkDurations.get(chunkNumber);
    }
}
