/*
 * Tests how a list shared or opened into the app is read and delivered. One test drives the whole
 * path: DartSide sends a share intent to OpenListActivity, which brings MainActivity up with a
 * marked intent; Android then notifies Dart with listWaiting and hands the list over once through
 * takePending. The other tests call OpenedList.INSTANCE.read directly, with streams and cursors
 * registered on the shadow content resolver. They check the map it returns: a url, a name with
 * content, or an error.
 */
package com.lansavel.future_radio_phone;

import static com.lansavel.future_radio_phone.DartSide.OPEN_LIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

/** A list shared or opened into the app reaches Dart's takePending once. */
@RunWith(RobolectricTestRunner.class)
public class OpenListTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sharedTextReachesDartOnce() {
        DartSide dart = new DartSide();

        // The leading spaces and the trailing space are expected to be trimmed from the content,
        // and shared text gets an empty name.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  Station list\n1. Jazz ");
        Intent bringUp = dart.openInApp(share);
        // The intent that brings MainActivity up carries tp_open_list=true and names MainActivity
        // by class.
        assertTrue(bringUp.getBooleanExtra("tp_open_list", false));
        assertEquals(MainActivity.class.getName(), bringUp.getComponent().getClassName());

        // Exactly one message reached Dart before takePending: the listWaiting notice on the
        // open-list channel.
        assertEquals("[" + OPEN_LIST + " listWaiting]", dart.sentToDart.toString());
        assertEquals(Map.of("name", "", "content", "Station list\n1. Jazz"),
                dart.call(OPEN_LIST, "takePending", null).value);
        // The second takePending is null, so the pending list is handed out only once.
        assertNull(dart.call(OPEN_LIST, "takePending", null).value);
    }

    private Map<String, String> read(Intent intent) {
        // Reads with the application context, so no running activity is involved.
        return OpenedList.INSTANCE.read(context, intent);
    }

    private static Intent text(String text) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void textRules() {
        // Text that is a single URL once trimmed becomes a url entry. A URL inside other text
        // stays as content.
        assertEquals(Map.of("url", "https://example.org/list.m3u"), read(text(" https://example.org/list.m3u\n")));
        assertEquals(Map.of("name", "", "content", "see https://example.org"), read(text("see https://example.org")));
        // Whitespace-only text reads as null, and so does an edit intent.
        assertNull(read(text(" \n\t")));
        assertNull(read(new Intent(Intent.ACTION_EDIT)));
    }

    @Test
    public void streamsAndViewsAreReadWithTheirName() throws Exception {
        // A file URI is read from disk and named by its file name.
        File file = new File(context.getCacheDir(), "favourites.txt");
        Files.write(file.toPath(), "Jazz FM".getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        assertEquals(Map.of("name", "favourites.txt", "content", "Jazz FM"), read(view));

        Uri named = Uri.parse("content://lists/42");
        stream(named, "Rock FM".getBytes(StandardCharsets.UTF_8));
        // The cursor answers any column with the display name. So the expected name comes from the
        // resolver query, not from the URI's last segment, which is 42.
        shadowOf(context.getContentResolver()).setCursor(named, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "My list.txt"; }
            @Override public void close() { }
        });
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, named);
        assertEquals(Map.of("name", "My list.txt", "content", "Rock FM"), read(share));
    }

    @Test
    public void oversizedAndUnreadableContentAreErrors() {
        Uri big = Uri.parse("content://lists/big");
        // One byte over the limit reads as tooLarge. A stream of exactly the limit is accepted
        // and, with no cursor registered, is named by the URI's last segment.
        stream(big, new byte[0x1800000 + 1]);
        assertEquals(Map.of("error", "tooLarge"), read(new Intent(Intent.ACTION_VIEW, big)));

        Uri exact = Uri.parse("content://lists/exact");
        stream(exact, new byte[0x1800000]);
        assertEquals("exact", read(new Intent(Intent.ACTION_VIEW, exact)).get("name"));

        File missing = new File(context.getCacheDir(), "missing.txt");
        // A file that does not exist reads as an unreadable error, not as null.
        assertEquals(Map.of("error", "unreadable"), read(new Intent(Intent.ACTION_VIEW, Uri.fromFile(missing))));
    }

    private void stream(Uri uri, byte[] bytes) {
        ContentResolver resolver = context.getContentResolver();
        // The supplier makes a new stream over the same bytes for each open of the URI.
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
    }
}
