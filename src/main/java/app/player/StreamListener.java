/*
 * Passes an event channel's listen and cancel on to the SubscriptionHolder given as target: the
 * sink is stored on listen and set to null on cancel. Both methods cast target as they stand and
 * never read kind.
 */
package app.player;

import io.flutter.plugin.common.EventChannel;

/**
 * Kind 0 keeps a SubscriptionHolder's sink: set on listen, cleared on cancel.
 */
public final class StreamListener implements EventChannel.StreamHandler {
    public final int kind;
    public final Object target;

    public StreamListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        ((SubscriptionHolder) target).subscription = (EventChannel.EventSinkImplementation) events;
    }

    @Override
    public final void onCancel(Object arguments) {
        ((SubscriptionHolder) target).subscription = null;
    }
}
