/*
 * Routes calls on the plugin's main channel by their id argument. init builds an AudioPlayer,
 * which opens its own method and event channels named after that id, and stores it in players.
 * disposePlayer removes and disposes one player, and disposeAllPlayers disposes all of them. The
 * LinkedHashMap keeps players in creation order, so dispose releases them in that order.
 */
package app.player;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The handler of the audio plugin's main channel: init makes a player under Dart's id,
 * disposePlayer and disposeAllPlayers release them.
 */
public final class NativeAudioApp implements MethodChannel.MethodCallHandler {
    public final Context context;
    public final BinaryMessenger messenger;
    private final Map<String, AudioPlayer> players = new LinkedHashMap<>();

    public NativeAudioApp(Context context, BinaryMessenger messenger) {
        this.context = context;
        this.messenger = messenger;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String id = call.argument("id");
        switch (call.method) {
            case "init":
                // A second init for the same id is refused, because a new AudioPlayer would
                // register on the same channel names as the existing one.
                if (players.containsKey(id)) {
                    result.error("init", "Platform player " + id + " already exists", null);
                    return;
                }
                players.put(id, new AudioPlayer(messenger, id));
                result.success(null);
                break;
            case "disposePlayer":
                // An unknown or already disposed id still answers success, so repeating
                // disposePlayer does nothing more.
                AudioPlayer player = players.remove(id);
                if (player != null) {
                    player.dispose();
                }
                result.success(new HashMap<>());
                break;
            case "disposeAllPlayers":
                dispose();
                result.success(new HashMap<>());
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Disposes each player and then empties the map, so later init calls may reuse the same ids.
     */
    public void dispose() {
        for (AudioPlayer player : players.values()) {
            player.dispose();
        }
        players.clear();
    }
}
