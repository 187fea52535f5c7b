// Stand-in for Flutter's BinaryMessenger (Flutter is not served): messages pass as Java objects, no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message to Dart on the channel; null ends an event stream. */
    void send(String channel, Object message);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
