/*
 * Checks crash reporting through the device channel's collectCrashes call. Each test starts
 * MainActivity afresh through DartSide, then causes JVM crashes through the default
 * uncaught-exception handler or adds exit records to the shadow ActivityManager, and reads back
 * the collected lines. Collecting drains what it returns, so a second call right after is expected
 * to be empty. Within a test, the order of exit records, crashes and collects decides what is
 * reported.
 */
package com.lansavel.future_radio_phone;

import static com.lansavel.future_radio_phone.DartSide.DEVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/** Crashes are written by the installed handler and collected by Dart. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {
    private DartSide dart;

    @Before
    public void start() {
        // A fresh DartSide builds and sets up MainActivity, so the channels exist before any
        // collect.
        dart = new DartSide();
    }

    /**
     * Returns the reply's value cast to a list. A reply that is not a success leaves value null,
     * and callers' size() would then throw.
     */
    private List<?> collect() {
        return (List<?>) dart.call(DEVICE, "collectCrashes", null).value;
    }

    /**
     * Throws from a new thread and joins it, so the uncaught exception has gone through the
     * default handler before the caller collects. The outer exception wraps an
     * IllegalStateException, and the first test expects the line to name that cause and this test
     * file, not the wrapper.
     */
    private static void crashOnAThread() throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new RuntimeException("wrapped", new IllegalStateException("https://secret"));
        });
        thread.start();
        thread.join();
    }

    @Test
    public void uncaughtExceptionIsCollectedOnce() throws Exception {
        crashOnAThread();
        List<?> lines = collect();
        // Exactly one line, so the single crash is not reported twice.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).toString(),
                lines.get(0).toString().startsWith("jvm_crash|IllegalStateException@CrashReportsTest.java:"));
        // A second collect right away is empty, so collecting consumes the lines it hands out.
        assertEquals(Collections.emptyList(), collect());
    }

    @Test
    public void ledgerKeepsTwentyLines() {
        // Calls the default handler directly on the test thread 25 times instead of crashing real
        // threads. The assert expects only 20 lines to be kept.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        for (int i = 0; i < 25; i++) {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException());
        }
        assertEquals(20, collect().size());
    }

    /**
     * Adds an exit record for this app's process name to the shadow ActivityManager. Timestamp
     * orders the records, and status and importance feed the reported detail: a signal number, or
     * foreground versus background.
     */
    private void exit(long timestamp, int reason, int status, int importance) {
        ActivityManager am = (ActivityManager) dart.activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(dart.activity.getPackageName()).setTimestamp(timestamp)
                .setReason(reason).setStatus(status).setImportance(importance).build());
    }

    @Test
    public void exitRecordsAfterTheBaselineAreReportedOnce() throws Exception {
        // A record already present at the first collect is not reported, as the empty list shows.
        exit(100, ApplicationExitInfo.REASON_CRASH_NATIVE, 11, 100);
        assertEquals(Collections.emptyList(), collect());

        exit(200, ApplicationExitInfo.REASON_SIGNALED, 11, 100);
        // SIGNALED with status 9 is expected to be left out. SIGNALED with status 11, just above,
        // reports as a native crash with that signal.
        exit(201, ApplicationExitInfo.REASON_SIGNALED, 9, 100);
        exit(202, ApplicationExitInfo.REASON_ANR, 0, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Importance picks the ANR label: the foreground record maps to anr|foreground and the
        // cached one to anr|background.
        exit(203, ApplicationExitInfo.REASON_ANR, 0, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // A REASON_CRASH record with no line written by the handler reports as
        // jvm_crash|unrecorded.
        exit(204, ApplicationExitInfo.REASON_CRASH, 0, 100);
        exit(205, ApplicationExitInfo.REASON_CRASH_NATIVE, 6, 100);
        // The OS lists the newest record first.
        assertEquals(List.of("native_crash|signal 6", "jvm_crash|unrecorded", "anr|background",
                "anr|foreground", "native_crash|signal 11"), collect());
        assertEquals(Collections.emptyList(), collect());

        // Here the handler writes a line for the crash first, so the REASON_CRASH record that
        // follows adds none: one line in total.
        crashOnAThread();
        exit(300, ApplicationExitInfo.REASON_CRASH, 0, 100);
        assertEquals(1, collect().size());
    }
}
