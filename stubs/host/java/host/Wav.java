/*
 * Part of the stand-ins for a phone's media decoders: reads a 16-bit PCM WAV file's format and
 * samples, which is what WavMediaExtractor and WavMediaPlayer need of a downloaded preview.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

final class Wav {
    final int sampleRate, channels;
    final byte[] pcm;

    private Wav(int sampleRate, int channels, byte[] pcm) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.pcm = pcm;
    }

    int durationMs() {
        return (int) (1000L * pcm.length / (2L * channels * sampleRate));
    }

    /** The file's format and samples, or null when it is not a 16-bit PCM WAV file. */
    static Wav read(String path) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) return null; // RIFF, WAVE
        int rate = 0, channels = 0;
        for (int at = 12; at + 8 <= bytes.length; ) {
            int id = in.getInt(at), size = in.getInt(at + 4);
            if (size < 0 || at + 8 + size > bytes.length) return null;
            if (id == 0x20746d66) { // "fmt "
                // Only 16-bit PCM is accepted, while a phone's extractor also reads WAV files with
                // other sample sizes.
                if (size < 16 || in.getShort(at + 8) != 1 || in.getShort(at + 22) != 16) return null;
                channels = in.getShort(at + 10);
                rate = in.getInt(at + 12);
            } else if (id == 0x61746164) { // "data"
                if (rate <= 0 || channels <= 0) return null;
                return new Wav(rate, channels, Arrays.copyOfRange(bytes, at + 8, at + 8 + size));
            }
            at += 8 + size + (size & 1);
        }
        return null;
    }
}
