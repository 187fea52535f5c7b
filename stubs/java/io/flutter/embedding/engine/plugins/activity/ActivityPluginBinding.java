// Stand-in for Flutter's ActivityPluginBinding (Flutter is not served).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.List;

public final class ActivityPluginBinding {
    private final Activity activity;
    private final List<RequestPermissionsResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() { return activity; }

    public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) { listeners.add(listener); }

    public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) { listeners.remove(listener); }

    /** True when a listener took the result. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stops at the first listener that takes the result; Flutter still calls the remaining
        // listeners.
        for (RequestPermissionsResultListener listener : new ArrayList<>(listeners)) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) return true;
        }
        return false;
    }
}
