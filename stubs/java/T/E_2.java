// Player-engine stand-in (media3's player under its shrunk name; no engine is rebuilt). It plays a
// media item that the host serves (SERVED: duration and loading speed) on the clock of its handler:
// states 1 idle, 2 buffering, 3 ready, 4 ended; the position moves while ready and playing; each
// renderer is enabled, started, rendered every tick, stopped and disabled as a player would.
package T;

import android.os.Handler;
import android.os.SystemClock;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class E_2 {
    /** Media the host serves: uri to {duration ms, media ms loaded per ms of the clock}. */
    public static final Map<String, double[]> SERVED = new ConcurrentHashMap<>();
    private static final long TICK_MS = 10;
    private static final double READY_AHEAD_MS = 500;

    private final Handler handler;
    private final k0_2[] renderers;
    private final Runnable tick = this::doSomeWork;
    private String uri;
    private int state = 1;
    private boolean playWhenReady;
    private boolean started;
    private double position;
    private double buffered;
    private long lastTickMs;

    public E_2(Handler handler, k0_2... renderers) {
        this.handler = handler;
        this.renderers = renderers;
    }

    /** Loads the media at uri; its duration in ms is returned. */
    public long prepare(String uri) {
        double[] media = SERVED.get(uri);
        if (media == null) throw new IllegalArgumentException("Media is not served: " + uri);
        this.uri = uri;
        position = buffered = 0;
        state = 2;
        for (k0_2 renderer : renderers) {
            renderer.D(new n0_2(), new M.q_2[0], null, false, true, 0, 0, new f0.D_2());
        }
        lastTickMs = SystemClock.elapsedRealtime();
        handler.post(tick);
        return (long) media[0];
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public long getCurrentPosition() {
        return (long) position;
    }

    public void release() {
        handler.removeCallbacks(tick);
        if (state == 1) return;
        for (k0_2 renderer : renderers) {
            if (started) renderer.f();
            renderer.o();
        }
        started = false;
        state = 1;
    }

    /** Buffered position in ms. */
    public long m() { return (long) buffered; }

    /** Playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
    public int y() { return state; }

    /** Whether playback goes on when ready. */
    public boolean x() { return playWhenReady; }

    private void doSomeWork() {
        double[] media = SERVED.get(uri);
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastTickMs;
        lastTickMs = now;
        buffered = Math.min(media[0], buffered + elapsed * media[1]);
        if (state == 3 && playWhenReady) position = Math.min(buffered, position + elapsed);
        if (position >= media[0]) state = 4;
        else if (state == 3 && position >= buffered) state = 2;
        else if (state == 2 && (buffered - position >= READY_AHEAD_MS || buffered >= media[0])) state = 3;
        boolean play = state == 3 && playWhenReady;
        for (k0_2 renderer : renderers) {
            if (play && !started) renderer.start();
            if (!play && started) renderer.f();
            renderer.l((long) (position * 1000), now * 1000);
        }
        started = play;
        if (state != 4) handler.postDelayed(tick, TICK_MS);
    }
}
