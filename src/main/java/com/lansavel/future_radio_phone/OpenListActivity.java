package com.lansavel.future_radio_phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Entry point for shared or opened lists. It forwards the read result to MainActivity and never
 * shows UI of its own.
 */
public final class OpenListActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on the main thread before the worker starts.
        Intent intent = getIntent();
        // Reading the shared content is I/O, so it runs off the main thread.
        new Thread(() -> readIntentAndShow(intent)).start();
    }

    /**
     * Reads `intent` off the main thread, then hands the result to a MainActivity single-top, and
     * closes this entry point.
     */
    private void readIntentAndShow(Intent intent) {
        final Map<String, String> read = OpenedList.INSTANCE.read(this, intent);
        runOnUiThread(() -> setPendingAndOpen(read));
    }

    private void setPendingAndOpen(Map<String, String> read) {
        // Set before MainActivity starts, so the pending map is already in place when MainActivity
        // reads it.
        OpenedList.INSTANCE.setPending(read);
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(OpenedList.EXTRA, true));
        finish();
    }
}
