// Stand-in for Flutter's FlutterEngine (Flutter is not served): no Dart VM, only the messenger
// that the host plays Dart through, the plugins and the engine-lifecycle listeners.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;
    private final List<EngineLifecycleListener> listeners = new ArrayList<>();

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this));
    }

    public DartExecutor getDartExecutor() { return dartExecutor; }

    public PluginRegistry getPlugins() { return plugins; }

    public void addEngineLifecycleListener(EngineLifecycleListener listener) { listeners.add(listener); }

    public void destroy() {
        for (EngineLifecycleListener listener : new ArrayList<>(listeners)) listener.onEngineWillDestroy();
        plugins.removeAll();
    }

    public interface EngineLifecycleListener {
        void onPreEngineRestart();

        void onEngineWillDestroy();
    }
}
