// Stand-in for the Flutter engine's BinaryMessenger (not served here). No codec: method calls pass
// as objects. callFromDart is how the Dart side's stand-in calls a channel, and toDart sees every
// call that Android makes to Dart.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** Receives (channel, call) for each call Android makes to Dart; set by the Dart side. */
    public volatile BiConsumer<String, MethodCall> toDart = (channel, call) -> { };

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void sendToDart(String channel, MethodCall call) {
        toDart.accept(channel, call);
    }

    /** Calls a channel as Dart does; a channel with no handler answers notImplemented. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
