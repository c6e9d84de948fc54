package com.lansavel.future_radio_phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity and plays the Dart side: calls its channels and keeps what Android sends to
 * Dart.
 */
final class DartSide {
    static final String DEVICE = "com.lansavel.phone/device";
    static final String LAUNCHER = "com.lansavel.phone/launcher";
    static final String UPDATER = "com.lansavel.phone/updater";
    static final String OPEN_LIST = "com.lansavel.phone/open_list";

    /** One answer to a call: success with its value, an error with its code, or notImplemented. */
    static final class Reply implements MethodChannel.Result {
        volatile String kind;
        Object value;
        String code;
        String message;

        @Override public void success(Object result) { value = result; kind = "success"; }

        @Override public void error(String errorCode, String errorMessage, Object details) {
            code = errorCode;
            message = errorMessage;
            kind = "error";
        }

        @Override public void notImplemented() { kind = "notImplemented"; }

        @Override public String toString() {
            return "error".equals(kind) ? "error " + code + ": " + message
                    : "success".equals(kind) ? "success " + value : String.valueOf(kind);
        }
    }

    /** "channel method" for each call Android made to Dart. */
    final List<String> sentToDart = new CopyOnWriteArrayList<>();
    final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = main.get();
    final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();

    DartSide() {
        messenger.toDart = (channel, call) -> sentToDart.add(channel + " " + call.method);
    }

    /** Calls a channel and waits for the app's answer. */
    Reply call(String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        messenger.callFromDart(channel, new MethodCall(method, arguments), reply);
        idleUntil(() -> reply.kind != null);
        return reply;
    }

    /**
     * Sends a shared or opened list to OpenListActivity as Android does, and hands the intent it
     * brings MainActivity up with to the running MainActivity (single-top: onNewIntent).
     */
    Intent openInApp(Intent intent) {
        OpenListActivity entry = Robolectric.buildActivity(OpenListActivity.class, intent).setup().get();
        Intent[] bringUp = new Intent[1];
        idleUntil(() -> (bringUp[0] = shadowOf(entry).getNextStartedActivity()) != null);
        if (bringUp[0] == null) {
            throw new AssertionError("OpenListActivity did not bring MainActivity up");
        }
        main.newIntent(bringUp[0]);
        return bringUp[0];
    }

    /** Runs the main looper, with the app's worker threads going on, until done holds (30 s at most). */
    private static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
