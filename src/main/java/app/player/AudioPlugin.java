package app.player;

import android.content.Context;

public class AudioPlugin implements N1.a_2 {
    public R1.j_2 channel;
    public NativeAudioApp handler;

    @Override
    public final void b(NativeAudioApp binding) {
        Context context = (Context) binding.context;
        R1.f_2 messenger = (R1.f_2) binding.connection;
        this.handler = new NativeAudioApp(context, messenger);
        this.channel = new R1.j_2(messenger, "com.ryanheise.just_audio.methods", 1);
        this.channel.b(this.handler);
        H1.b_2 registry = (H1.b_2) binding.owner;
        ViewCallback callback = new ViewCallback(0, this);
        // Registering the callback disposes this handler when the registry's b() runs.
        registry.v.add(callback);
    }

    /**
     * Must follow b(). The handler is disposed and nulled, and the channel's handler detached.
     */
    @Override
    public final void e(NativeAudioApp binding) {
        this.handler.dispose();
        this.handler = null;
        this.channel.b(null);
    }
}
