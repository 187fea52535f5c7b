// Stand-in for Flutter's EventChannel (Flutter is not served). Dart's "listen" and "cancel" calls
// arrive as MethodCalls; each event goes to Dart as ["success", event], the end of stream as null
// (sent by the sink's owner through its fields).
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingStreamRequestHandler(handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }

    public final class IncomingStreamRequestHandler implements BinaryMessenger.BinaryMessageHandler {
        public final EventChannel channel = EventChannel.this;
        public final AtomicReference<EventSinkImplementation> activeSink = new AtomicReference<>();
        private final StreamHandler handler;

        IncomingStreamRequestHandler(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(Object message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = (MethodCall) message;
            EventSinkImplementation previous = activeSink.getAndSet(
                    call.method.equals("listen") ? new EventSinkImplementation(this) : null);
            if (previous != null) {
                handler.onCancel(call.arguments);
            }
            if (activeSink.get() != null) {
                handler.onListen(call.arguments, activeSink.get());
            }
            reply.reply(Arrays.asList("success", null));
        }
    }

    /** The sink a listen hands out; only the active one reaches Dart. */
    public final class EventSinkImplementation implements EventSink {
        public final AtomicBoolean hasEnded = new AtomicBoolean(false);
        public final IncomingStreamRequestHandler handler;

        EventSinkImplementation(IncomingStreamRequestHandler handler) {
            this.handler = handler;
        }

        @Override
        public void success(Object event) {
            if (!hasEnded.get() && handler.activeSink.get() == this) {
                messenger.send(name, Arrays.asList("success", event));
            }
        }
    }
}
