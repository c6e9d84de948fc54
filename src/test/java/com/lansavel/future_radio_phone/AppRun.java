package com.lansavel.future_radio_phone;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: launches the app from its manifest under Robolectric, then plays the Dart
 * side and the sender of shared lists from the file named by -Dcalls, one line at a time:
 * "CHANNEL METHOD [key=value ...]", "share text TEXT", "share file PATH" or "view file PATH".
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        DartSide dart = new DartSide();
        dart.messenger.toDart =
                (channel, call) -> System.out.println("  Android -> Dart: " + channel + " " + call.method);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+", 3);
            if (words.length < 2 || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("share") || words[0].equals("view")) {
                Intent intent = words[0].equals("view")
                        ? new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(words[2])))
                        : words[1].equals("text") ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, words[2])
                        : new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(words[2])));
                dart.openInApp(intent);
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            for (String pair : words.length > 2 ? words[2].split("\\s+") : new String[0]) {
                String[] keyValue = pair.split("=", 2);
                arguments.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            System.out.println("  " + dart.call(words[0], words[1], arguments));
        }
    }
}
