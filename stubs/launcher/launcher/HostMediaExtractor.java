// Host part of the start (not a test): Robolectric's MediaExtractor shadow plus the sample time and
// the seek it leaves out, for the raw 16-bit PCM tracks that the Launcher's !asset step adds.
package launcher;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class HostMediaExtractor extends ShadowMediaExtractor {
    @RealObject private MediaExtractor real;

    private int frameBytes() {
        MediaFormat format = real.getTrackFormat(real.getSampleTrackIndex());
        return 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    private int rate() {
        return real.getTrackFormat(real.getSampleTrackIndex()).getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    @Implementation
    protected long getSampleTime() {
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        return positions[real.getSampleTrackIndex()] / frameBytes() * 1_000_000L / rate();
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        positions[real.getSampleTrackIndex()] = (int) (timeUs * rate() / 1_000_000L) * frameBytes();
    }
}
