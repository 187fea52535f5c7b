package app.player;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

public final class SubscriptionHolder implements EventChannel.EventSink {
    public EventChannel.EventSinkImplementation subscription;

    public SubscriptionHolder(BinaryMessenger source, String topic) {
        new EventChannel(source, topic).setStreamHandler(new StreamListener(0, this));
    }

    /**
     * Sends event to Dart through the sink of the current listen; before a listen it is dropped.
     */
    @Override
    public final void success(Object event) {
        EventChannel.EventSinkImplementation current = subscription;
        if (current != null) {
            current.success(event);
        }
    }

    /**
     * Does nothing before a subscription is set. Because of getAndSet, a second call never sends
     * another message.
     */
    public final void endOfStream() {
        EventChannel.EventSinkImplementation current = subscription;
        if (current != null) {
            EventChannel.IncomingStreamRequestHandler holder = current.handler;
            // Only the sink that is still the active one sends the end-of-stream message.
            if (!current.hasEnded.getAndSet(true) && holder.activeSink.get() == current) {
                EventChannel channel = holder.channel;
                channel.messenger.send(channel.name, null);
            }
        }
    }
}
