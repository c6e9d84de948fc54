package compat;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;

/** Typed reads of intent extras that need API 33. */
public final class IntentStreams {
    private IntentStreams() {
    }

    /** The Intent.EXTRA_STREAM of a share, as a Uri, or null. */
    @TargetApi(33)
    public static Uri getStreamUri(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
