package app.nativeaudio;

import com.alvivel.carryingfire.NativeAudioBridge;

import java.util.Map;

/**
 * kind 0 sends "expired" over a ChannelHost's channel. Any other kind treats state as a seek
 * position in µs.
 */
public final class DeferredCommand implements j2.a_2 {
    public final int $kind;
    public final Object $state;

    public DeferredCommand(int kind, Object state) {
        this.$kind = kind;
        this.$state = state;
    }

    @Override
    public final Object c() {
        switch (this.$kind) {
            case 0: {
                // Tells the Dart side that the session expired
                R1.j_2 channel = ((ChannelHost) this.$state).channel;
                channel.a("expired", null, null);
                return Z1.g_2.a;
            }
            default: {
                // This unboxing sits outside the try, so a state that is not a Long throws out of
                // c().
                long positionUs = (Long) this.$state;
                NativeAudioDecoder nativeAudioDecoder = NativeAudioBridge.engine;
                if (nativeAudioDecoder == null) {
                    return a2.o_2.S(new Z1.b_2[]{new Z1.b_2("seekPrepared", Boolean.FALSE), new Z1.b_2("error", "notPrepared")});
                }
                try {
                    AudioResultHolder audioResultHolder = new AudioResultHolder();
                    // Negative positions become 0. The call blocks until the decoder completes the
                    // holder, and failures come back as seekPrepared false instead of being
                    // thrown.
                    nativeAudioDecoder.commandQueue.put(new SeekCommand(Math.max(0L, positionUs), audioResultHolder));
                    return (Map) AudioResultHolder.await(audioResultHolder);
                } catch (Throwable error) {
                    Z1.b_2 seekPrepared = new Z1.b_2("seekPrepared", Boolean.FALSE);
                    String message = error.getMessage();
                    if (message == null) {
                        // Falls back to the class name when the message is null.
                        message = error.getClass().getSimpleName();
                    }
                    return a2.o_2.S(seekPrepared, new Z1.b_2("error", message));
                }
            }
        }
    }
}
