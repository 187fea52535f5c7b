package app.player;

import android.os.Handler;
import android.os.Looper;

import T.E_2;

/**
 * One player of the audio plugin.
 */
public final class AudioPlayer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public E_2 player;
    public long bufferedPosition;

    public void broadcastPlaybackEvent() {
    }

    public boolean shouldBroadcast() {
        return false;
    }
}
