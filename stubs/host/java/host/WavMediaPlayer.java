/*
 * Stand-in for a phone's MediaPlayer media info, which Robolectric must be told: this one reads the
 * duration of the WAV file it is given. Any other file cannot be played (IOException).
 */
package host;

import android.media.MediaPlayer;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class WavMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        Wav wav = Wav.read(path);
        if (wav == null) throw new IOException("not a playable file: " + path);
        // Prepares instantly here, unlike a real MediaPlayer, which must load the file.
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo(wav.durationMs(), 0));
        super.setDataSource(path);
    }
}
