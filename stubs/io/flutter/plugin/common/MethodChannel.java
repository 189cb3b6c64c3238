// Stand-in for the Flutter engine: a channel of method calls, each sent as the ChannelCodec's JSON of
// {"method", "args"} and answered with {"ok": result}, {"error": [code, message, details]} or null for
// not implemented.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import messaging.ChannelCodec;
import messaging.Messenger;

public final class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private static final ChannelCodec CODEC = ChannelCodec.INSTANCE;
    private final Messenger messenger;
    private final String name;

    public MethodChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (bytes, reply) -> {
            Map<?, ?> envelope = (Map<?, ?>) CODEC.decode(bytes);
            // A RuntimeException thrown by the handler reaches the sender in this stub, whereas
            // Flutter's MethodChannel catches it and replies with an "error" result.
            handler.onMethodCall(new MethodCall((String) envelope.get("method"), envelope.get("args")), new Result() {
                @Override
                public void success(Object result) {
                    reply.reply(CODEC.encode(Collections.singletonMap("ok", result)));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.reply(CODEC.encode(Collections.singletonMap("error",
                            Arrays.asList(errorCode, errorMessage, errorDetails))));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            });
        });
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        Map<String, Object> envelope = new HashMap<>();
        envelope.put("method", method);
        envelope.put("args", arguments);
        messenger.send(name, CODEC.encode(envelope), callback == null ? null : bytes -> {
            Map<?, ?> reply = (Map<?, ?>) CODEC.decode(bytes);
            if (reply == null) {
                callback.notImplemented();
            } else if (reply.containsKey("error")) {
                List<?> error = (List<?>) reply.get("error");
                callback.error((String) error.get(0), (String) error.get(1), error.get(2));
            } else {
                callback.success(reply.get("ok"));
            }
        });
    }
}
