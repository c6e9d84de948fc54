/*
 * Turns an incoming share or view intent into a small string map and holds it in a static slot
 * until MainActivity picks it up. OpenListActivity calls read on a worker thread, then setPending
 * on the UI thread before starting MainActivity, and take hands the map out and empties the slot.
 * Each map has one of three shapes: "url" alone, "name" with "content", or "error" with
 * "unreadable" or "tooLarge". A null result means the intent carried nothing to import.
 */
package com.lansavel.future_radio_phone;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import compat.IntentStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Pattern;

public final class OpenedList {
    private OpenedList() {
    }

    /** The map waiting to populate MainActivity. */
    public final void setPending(Map<String, String> pending) {
        // Replaces any map that was never taken, so only the latest open survives.
        OpenedList.pending = pending;
    }

    /** Take and clear it so it's imported at most once per open. */
    public final Map<String, String> take() {
        Map<String, String> result = pending;
        pending = null;
        return result;
    }

    /**
     * Read the list this entry point was handed, or null if it carries none. Runs off the main
     * thread.
     */
    public final Map<String, String> read(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }

        // Any exception thrown below becomes the unreadable error map, so the caller always gets a
        // result to show rather than a failure.
        try {
            String action = intent.getAction();
            if (action == null) {
                return null;
            }
            // A share prefers an attached stream over text: when both are present, only the stream
            // is read.
            if (action.equals("android.intent.action.SEND")) {
                Uri stream = streamExtra(intent);
                if (stream != null) {
                    return readUri(context, stream);
                }
                String text = intent.getStringExtra("android.intent.extra.TEXT");
                return text != null ? fromText(text) : null;
            }
            // Besides SEND, only VIEW is handled, and only through its data URI; every other
            // action returns null.
            if (!action.equals("android.intent.action.VIEW")) {
                return null;
            }
            Uri data = intent.getData();
            return data != null ? readUri(context, data) : null;
        } catch (Exception error) {
            return MapsKt.mapOf(new Pair("error", "unreadable"));
        }
    }

    private final Map<String, String> fromText(String shared) {
        // Surrounding whitespace is dropped first, so a share of only spaces counts as nothing
        // shared.
        String text = StringsKt.trim(shared).toString();
        if (text.length() == 0) {
            return null;
        }
        Pattern pattern = Pattern.compile(
                "^https?://\\S+$");
        if (pattern.matcher(text).matches()) {
            return MapsKt.mapOf(new Pair("url", text));
        }

        // Plain text that isn't a single URL becomes the content itself.
        return MapsKt.mapOf(new Pair("name", ""), new Pair("content", text));
    }

    private final Map<String, String> readUri(Context context, Uri uri) throws IOException {
        // A null stream from the resolver is reported as unreadable; exceptions thrown while
        // opening reach read's catch.
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            return MapsKt.mapOf(new Pair("error", "unreadable"));
        }
        byte[] bytes = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads 65536 bytes at a time and checks the size after each write, so the buffer
            // holds at most MAX_BYTES plus one chunk before reading stops.
            byte[] chunk = new byte[65536];
            do {
                int read;
                // bytes is set only at end of stream. Content exactly MAX_BYTES long is accepted:
                // the size equals the limit, the loop runs once more and that read returns -1. One
                // byte more leaves the loop with bytes still null, even when the end would have
                // come next.
                if ((read = input.read(chunk)) < 0) {
                    bytes = buffer.toByteArray();
                    break;
                }
                buffer.write(chunk, 0, read);
            } while (buffer.size() <= MAX_BYTES);
        } catch (Throwable throwable) {
            // Closes the stream, attaching any close failure to the original as suppressed, then
            // rethrows; the normal path closes it just after the loop.
            CloseableKt.closeFinally(input, throwable);
            throw throwable;
        }
        input.close();
        if (bytes == null) {
            // Reading stopped once the content went past MAX_BYTES.
            return MapsKt.mapOf(new Pair("error", "tooLarge"));
        }
        // Decoded as UTF-8; malformed sequences become replacement characters instead of failing.
        return MapsKt.mapOf(new Pair("name", displayName(context, uri)), new Pair("content", new String(bytes, Charsets.UTF_8)));
    }

    private final String displayName(Context context, Uri uri) {
        try {
            // Asks the provider for its display-name column; no cursor, no row, a null or blank
            // value, or any exception all fall through to the path-based name.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
            if (cursor != null) {
                String name;
                try {
                    name = cursor.moveToFirst() ? cursor.getString(0) : null;
                    if (name != null && StringsKt.isBlank(name)) {
                        name = null;
                    }
                } catch (Throwable throwable) {
                    CloseableKt.closeFinally(cursor, throwable);
                    throw throwable;
                }
                cursor.close();
                if (name != null) {
                    return name;
                }
            }
        } catch (Exception exception) {
            // Fall back to the last path segment below.
        }
        // Keeps the part after the last slash, or the whole segment when it has none: a segment
        // "lists/radio.m3u" gives "radio.m3u". With no path segment the name is empty.
        String lastPathSegment = uri.getLastPathSegment();
        return lastPathSegment != null ? StringsKt.substringAfterLast(lastPathSegment, '/', lastPathSegment) : "";
    }

    private final Uri streamExtra(Intent intent) {
        // From API 33 the stream URI comes through IntentStreams; older releases use the untyped
        // getParcelableExtra.
        return Build.VERSION.SDK_INT >= 33 ? IntentStreams.getStreamUri(intent) : intent.getParcelableExtra("android.intent.extra.STREAM");
    }

    public final Map<String, String> getPending() {
        return pending;
    }

    public static final String EXTRA = "tp_open_list";
    /**
     * Upper bound on bytes accepted from one URI.
     */
    private static final int MAX_BYTES = 0x1800000;
    /**
     * volatile so a map set on the UI thread is visible to readers on other threads.
     */
    private static volatile Map<String, String> pending;
    public static final OpenedList INSTANCE;

    static {
        INSTANCE = new OpenedList();
    }
}
