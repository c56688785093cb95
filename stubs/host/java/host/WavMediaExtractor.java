/*
 * Stand-in for a phone's MediaExtractor, which Robolectric only gives tracks registered by hand:
 * this one reads the WAV file it is pointed at and offers its PCM as one raw audio track, which
 * Robolectric's MediaCodec then decodes unchanged. Any other file has no track.
 */
package host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaExtractor.class)
public class WavMediaExtractor extends ShadowMediaExtractor {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        reset(); // the same path may hold another file by now
        // Non-WAV files get no track here, though a real MediaExtractor also parses formats such
        // as MP3.
        Wav wav = Wav.read(path);
        if (wav != null)
            addTrack(DataSource.toDataSource(path),
                    MediaFormat.createAudioFormat("audio/raw", wav.sampleRate, wav.channels), wav.pcm);
        super.setDataSource(path);
    }
}
