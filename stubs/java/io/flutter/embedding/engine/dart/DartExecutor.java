// Stand-in for Flutter's DartExecutor (Flutter is not served). The host plays Dart through it:
// handlePlatformMessage delivers a message to the app's handler, and what the app sends to Dart
// is kept in sent, in order, as {channel, message}.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    public final List<Object[]> sent = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void send(String channel, Object message) {
        sent.add(new Object[] {channel, message});
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** A channel with no handler answers null, as Flutter does. */
    public void handlePlatformMessage(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) reply.reply(null);
        else handler.onMessage(message, reply);
    }
}
