// Stand-in for Flutter's MethodChannel (Flutter is not served). A reply to Dart is
// ["success", value] or ["error", code, message, details]; null means not implemented.
package io.flutter.plugin.common;

import java.util.Arrays;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Result result = new Result() {
                public void success(Object value) { reply.reply(Arrays.asList("success", value)); }
                public void error(String code, String message, Object details) { reply.reply(Arrays.asList("error", code, message, details)); }
                public void notImplemented() { reply.reply(null); }
            };
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), null);
            }
        });
    }

    /** Dart's answer is not waited for here. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
