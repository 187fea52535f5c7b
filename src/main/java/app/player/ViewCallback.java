/*
 * Reacts to Flutter engine destruction according to kind. Kind 0 disposes an AudioPlugin's
 * handler. Any other kind calls b() on each entry of the owner's v collection, removes every key
 * from two platform-view sparse arrays, and clears k.b. The pre-restart hook does nothing.
 */
package app.player;

public final class ViewCallback implements io.flutter.embedding.engine.FlutterEngine.EngineLifecycleListener {
    public final int kind;
    public final java.lang.Object owner;

    public ViewCallback(int kind, java.lang.Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    private final void clearFirst() {
    }

    private final void clearSecond() {
    }

    @Override
    public final void onPreEngineRestart() {
    }

    @Override
    public final void onEngineWillDestroy() {
        switch (kind) {
            case 0: {
                ((AudioPlugin) owner).handler.dispose();
                return;
            }
            default:
                H1.b_2 registry = (H1.b_2) owner;
                java.util.Iterator iterator = registry.v.iterator();
                while (iterator.hasNext()) {
                    ((H1.a_2) iterator.next()).b();
                }
                io.flutter.plugin.platform.i_2 platformViews = registry.s;
                android.util.SparseArray views = platformViews.v;
                // Each pass takes index 0, so the loop ends only once the n(keyAt) calls have
                // emptied the array.
                while (views.size() > 0) {
                    int keyAt = views.keyAt(0);
                    platformViews.F.n(keyAt);
                }
                io.flutter.plugin.platform.h_2 platformViews2 = registry.t;
                android.util.SparseArray entries = platformViews2.r;
                while (entries.size() > 0) {
                    int keyAt = entries.keyAt(0);
                    platformViews2.y.n(keyAt);
                }
                registry.k.b = null;
                return;
        }
    }
}
