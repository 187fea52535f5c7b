package app.player;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The handler of the audio plugin's main channel.
 */
public final class NativeAudioApp implements MethodChannel.MethodCallHandler {
    public final Context context;
    public final BinaryMessenger messenger;

    public NativeAudioApp(Context context, BinaryMessenger messenger) {
        this.context = context;
        this.messenger = messenger;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }

    public void dispose() {
    }
}
