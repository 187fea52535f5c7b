package app.player;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import T.E_2;

/**
 * One player: its method channel takes load, play and pause, and its playback events go to Dart
 * through a SubscriptionHolder. The watcher (ActionRunnable kind 0) and ObserverRenderer decide
 * when a playback event is broadcast.
 */
public final class AudioPlayer implements MethodChannel.MethodCallHandler {
    /** Engine states 1 idle, 2 buffering, 3 ready, 4 ended as the plugin's processing states. */
    private static final int[] PROCESSING_STATES = {0, 0, 2, 3, 4};

    public final Handler handler = new Handler(Looper.getMainLooper());
    public E_2 player;
    public long bufferedPosition;
    private final MethodChannel methods;
    private final SubscriptionHolder events;
    private final ActionRunnable watcher = new ActionRunnable(0, this);

    public AudioPlayer(BinaryMessenger messenger, String id) {
        this.player = new E_2(handler, new ObserverRenderer(this));
        this.events = new SubscriptionHolder(messenger, "com.ryanheise.just_audio.events." + id);
        this.methods = new MethodChannel(messenger, "com.ryanheise.just_audio.methods." + id);
        this.methods.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "load":
                long durationMs = player.prepare(call.argument("uri"));
                Map<String, Object> loaded = new HashMap<>();
                loaded.put("duration", durationMs * 1000);
                result.success(loaded);
                break;
            case "play":
            case "pause":
                player.setPlayWhenReady(call.method.equals("play"));
                result.success(new HashMap<>());
                break;
            default:
                result.notImplemented();
                return;
        }
        broadcastPlaybackEvent();
        handler.removeCallbacks(watcher);
        handler.post(watcher);
    }

    public void broadcastPlaybackEvent() {
        bufferedPosition = player.m();
        Map<String, Object> event = new HashMap<>();
        event.put("processingState", PROCESSING_STATES[player.y()]);
        event.put("updatePosition", player.getCurrentPosition() * 1000);
        event.put("bufferedPosition", bufferedPosition * 1000);
        events.success(event);
    }

    /** A disposed player broadcasts nothing more. */
    public boolean shouldBroadcast() {
        return player != null;
    }

    /** Releases the engine, detaches the channel and ends the event stream. */
    public void dispose() {
        handler.removeCallbacks(watcher);
        player.release();
        player = null;
        methods.setMethodCallHandler(null);
        events.endOfStream();
    }
}
