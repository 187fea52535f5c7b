/*
 * Connects the audio method handler to a Flutter engine. On attach it builds the handler from the
 * application context and messenger, routes the named method channel to it, and registers an
 * engine lifecycle callback. On detach it disposes the handler and unhooks the channel.
 */
package app.player;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class AudioPlugin implements FlutterPlugin {
    public MethodChannel channel;
    public NativeAudioApp handler;

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        BinaryMessenger messenger = binding.getBinaryMessenger();
        this.handler = new NativeAudioApp(context, messenger);
        this.channel = new MethodChannel(messenger, "com.ryanheise.just_audio.methods");
        this.channel.setMethodCallHandler(this.handler);
        FlutterEngine registry = binding.getFlutterEngine();
        // Kind 0 selects the AudioPlugin case in ViewCallback. That case reads this plugin's
        // handler field when the engine is destroyed, not at registration.
        ViewCallback callback = new ViewCallback(0, this);
        // Registering the callback disposes this handler when the engine is destroyed.
        registry.addEngineLifecycleListener(callback);
    }

    /**
     * Must follow onAttachedToEngine(). The handler is disposed and nulled, and the channel's handler detached.
     */
    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        this.handler.dispose();
        this.handler = null;
        this.channel.setMethodCallHandler(null);
    }
}
