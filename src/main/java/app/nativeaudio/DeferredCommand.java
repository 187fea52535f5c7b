package app.nativeaudio;

import com.alvivel.carryingfire.NativeAudioBridge;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

/**
 * kind 0 sends "expired" over a TorchExperimentPlugin's channel. Any other kind treats state as a seek
 * position in µs.
 */
public final class DeferredCommand implements Function0 {
    public final int kind;
    public final Object state;

    public DeferredCommand(int kind, Object state) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                // Tells the Dart side that the session expired
                MethodChannel channel = ((TorchExperimentPlugin) this.state).channel;
                channel.invokeMethod("expired", null, null);
                return Unit.INSTANCE;
            }
            default: {
                // This unboxing sits outside the try, so a state that is not a Long throws out of
                // invoke().
                long positionUs = (Long) this.state;
                NativeAudioDecoder nativeAudioDecoder = NativeAudioBridge.engine;
                if (nativeAudioDecoder == null) {
                    return MapsKt.mapOf(new Pair[]{new Pair("seekPrepared", Boolean.FALSE), new Pair("error", "notPrepared")});
                }
                try {
                    AudioResultHolder audioResultHolder = new AudioResultHolder();
                    // Negative positions become 0. The call blocks until the decoder completes the
                    // holder, and failures come back as seekPrepared false instead of being
                    // thrown.
                    nativeAudioDecoder.commandQueue.put(new SeekCommand(Math.max(0L, positionUs), audioResultHolder));
                    return (Map) AudioResultHolder.await(audioResultHolder);
                } catch (Throwable error) {
                    Pair seekPrepared = new Pair("seekPrepared", Boolean.FALSE);
                    String message = error.getMessage();
                    if (message == null) {
                        // Falls back to the class name when the message is null.
                        message = error.getClass().getSimpleName();
                    }
                    return MapsKt.mapOf(seekPrepared, new Pair("error", message));
                }
            }
        }
    }
}
