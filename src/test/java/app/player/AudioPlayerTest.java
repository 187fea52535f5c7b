/*
 * Tests the audio player plugin on the just_audio channels through a Launcher host. "init" creates
 * a player for an id, "listen" on the events channel for that id gives it a sink, and load and
 * play run a player engine on the host's clock. ActionRunnable polls the engine and broadcasts
 * state, and ObserverRenderer reports stalls in the rendered position. SubscriptionHolder ends a
 * player's event stream, and the dispose calls go through it.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import launcher.Launcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private static final String MAIN = "com.ryanheise.just_audio.methods";
    /**
     * The id of a player is appended to this prefix to name that player's event channel.
     */
    private static final String EVENTS = "com.ryanheise.just_audio.events.";
    private final Launcher host = new Launcher();

    /**
     * Creates the player and then listens, so its events and its end of stream reach Dart.
     */
    private void listening(String id) {
        host.success(MAIN, "init", Map.of("id", id));
        host.success(EVENTS + id, "listen", null);
    }

    private long count(String message) {
        return host.toDart().stream().filter(line -> line.endsWith(message)).count();
    }

    /** An engine whose state, playWhenReady and buffered position the test sets. */
    private static final class Engine extends T.E_2 {
        int state;
        boolean playing;
        long buffered;
        /**
         * Counts calls to y(), which tells how often the watcher polled.
         */
        int polls;

        Engine() {
            // The engine gets no handler, so it is never prepared and only serves the overridden
            // readers.
            super(null);
        }

        @Override public long m() { return buffered; }
        @Override public int y() { polls++; return state; }
        @Override public boolean x() { return playing; }
    }

    @Test
    public void aPlayerLoadsPlaysAndReportsPositionsUntilDisposed() throws Exception {
        host.step("media", "song.mp3", "4000", "1");
        listening("p1");
        // The duration comes back in microseconds: 4,000 ms times 1,000.
        assertEquals(Map.of("duration", 4_000_000L), host.success(MAIN + ".p1", "load", Map.of("uri", "song.mp3")));
        host.success(MAIN + ".p1", "play", null);
        host.step("wait", "1500");
        List<String> events = host.toDart();
        // By 1,500 ms the engine reports state 3, ready.
        assertTrue(events.get(events.size() - 1), events.get(events.size() - 1).contains("\"processingState\":3"));
        assertEquals(Map.of(), host.success(MAIN, "disposePlayer", Map.of("id", "p1")));
        assertEquals(1, count("end of stream"));
        // After dispose, play on that player's channel returns null.
        assertNull(host.call(MAIN + ".p1", "play", null));
    }

    @Test
    public void disposeAllEndsEachStreamOnce() throws Exception {
        listening("p1");
        listening("p2");
        host.success(MAIN, "disposeAllPlayers", null);
        // The second dispose finds no players, so the stream ends stay at two.
        host.success(MAIN, "disposeAllPlayers", null);
        assertEquals(2, count("end of stream"));
    }

    @Test
    public void theEngineDestroyDisposesAndDetachClearsTheHandler() throws Exception {
        listening("p1");
        host.step("activity", "destroy");
        assertEquals(1, count("end of stream"));
        assertNull(host.call(MAIN, "init", Map.of("id", "p2")));
    }

    @Test
    public void theWatcherPollsPerStateAndStopsInOthers() throws Exception {
        AudioPlayer player = new AudioPlayer(host.dart, "w");
        Engine engine = new Engine();
        player.player = engine;
        // Each row pairs a state with its poll delay: 200 ms while buffering, 500 ms while ready
        // and playing, and 1,000 ms while ready and paused.
        for (int[] stateAndDelay : new int[][] {{2, 200}, {3, 500}, {3, 1000}}) {
            engine.state = stateAndDelay[0];
            engine.playing = stateAndDelay[1] == 500;
            engine.polls = 0;
            // Removes the poll left from the previous row so it cannot add to this row's count.
            player.handler.removeCallbacksAndMessages(null);
            new ActionRunnable(0, player).run();
            host.step("wait", String.valueOf(stateAndDelay[1] - 1));
            assertEquals(1, engine.polls);
            host.step("wait", "1");
            assertEquals(2, engine.polls);
        }
        // The poll still pending from the last row reads the ended state and schedules no other,
        // so one poll happens and then none for 5,000 ms.
        engine.state = 4;
        engine.polls = 0;
        host.step("wait", "1000");
        assertEquals(1, engine.polls);
        host.step("wait", "5000");
        assertEquals(1, engine.polls);
    }

    @Test
    public void theWatcherBroadcastsOnlyWhenTheBufferedPositionMoved() throws Exception {
        AudioPlayer player = new AudioPlayer(host.dart, "w");
        host.success(EVENTS + "w", "listen", null);
        Engine engine = new Engine();
        player.player = engine;
        new ActionRunnable(0, player).run();
        engine.buffered = 700;
        new ActionRunnable(0, player).run();
        // The 700 ms buffered position goes out once, as 700,000 µs.
        assertEquals(1, count("\"bufferedPosition\":700000}"));
    }

    @Test
    public void aStallOfThreeRepeatsPostsOneEventWhenItEnds() throws Exception {
        AudioPlayer player = new AudioPlayer(host.dart, "s");
        host.success(EVENTS + "s", "listen", null);
        player.player = new Engine();
        ObserverRenderer renderer = new ObserverRenderer(player);
        // The first 10s are followed by only two repeats. After 30, the value 10 is followed by
        // three repeats and 20 ends that stall, so one event is posted.
        for (long position : new long[] {10, 10, 10, 20, 30, 10, 10, 10, 10, 20}) {
            renderer.l(position, 0);
        }
        host.step("wait", "0");
        assertEquals(1, host.toDart().size());
        // With no player, a stall of the same length posts nothing.
        player.player = null;
        for (long position : new long[] {20, 20, 20, 30}) {
            renderer.l(position, 0);
        }
        host.step("wait", "0");
        assertEquals(0, host.toDart().size());
    }

    @Test
    public void theRendererChecksEachStep() {
        ObserverRenderer renderer = new ObserverRenderer(new AudioPlayer(host.dart, "r"));
        assertThrows(IllegalStateException.class, renderer::start);
        // The renderer enforces its order: enable with D, then start, stop with f, s, and disable
        // with o. Each call out of order throws, and q() ends at 0.
        renderer.D(null, null, null, false, true, 0, 0, null);
        assertThrows(IllegalStateException.class, renderer::f);
        renderer.start();
        assertThrows(IllegalStateException.class, renderer::o);
        renderer.f();
        renderer.s();
        assertThrows(IllegalStateException.class, () -> renderer.k(null, null, 0, 0, null));
        renderer.o();
        assertEquals(0, renderer.q());
    }

    @Test
    public void onlyTheActiveSinkEndsTheStreamAndOnlyOnce() {
        SubscriptionHolder holder = new SubscriptionHolder(host.dart, "e");
        host.success("e", "listen", null);
        io.flutter.plugin.common.EventChannel.EventSinkImplementation first = holder.subscription;
        host.success("e", "listen", null);
        io.flutter.plugin.common.EventChannel.EventSinkImplementation second = holder.subscription;
        // The first sink is no longer the active one, so ending it sends nothing. The second sink
        // ends once even when asked twice.
        holder.subscription = first;
        holder.endOfStream();
        assertEquals(0, count("end of stream"));
        holder.subscription = second;
        holder.endOfStream();
        holder.endOfStream();
        assertEquals(1, count("end of stream"));
    }
}
