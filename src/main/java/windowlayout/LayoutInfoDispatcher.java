/*
 * Receives extension layout updates for one context, converts each with the library's adapter,
 * caches the result and passes it to each registered listener in insertion order. One lock covers
 * the listener set and the cached layout, so a new listener either is in the set when an update
 * fans out or receives that update as its replay.
 */
package windowlayout;

import android.content.Context;

import androidx.window.extensions.core.util.function.Consumer;
import androidx.window.extensions.layout.WindowLayoutInfo;
import androidx.window.layout.adapter.extensions.ExtensionsWindowLayoutInfoAdapter;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;

/** Converts and fans out one context's [WindowLayoutInfo], caching the latest for late joiners. */
public final class LayoutInfoDispatcher implements androidx.core.util.Consumer, Consumer {
    public final ReentrantLock lock;
    public final Context context;
    public final LinkedHashSet listeners;
    /**
     * Null until the first update; until then addListener has nothing to replay.
     */
    public androidx.window.layout.WindowLayoutInfo lastInfo;

    public LayoutInfoDispatcher(Context context) {
        this.context = context;
        this.lock = new ReentrantLock();
        this.listeners = new LinkedHashSet();
    }

    public final void accept(WindowLayoutInfo info) {
        ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
                androidx.window.layout.WindowLayoutInfo converted = ExtensionsWindowLayoutInfoAdapter.INSTANCE.translate$window_release(context, info);
                this.lastInfo = converted;
                Iterator iterator = listeners.iterator();
                while(iterator.hasNext()) {
                androidx.core.util.Consumer listener = (androidx.core.util.Consumer) iterator.next();
                // Listeners run on the calling thread while the lock is held, so a slow listener
                // holds up any add on another thread.
                listener.accept(converted);
                    }
                   } finally {
                   reentrantLock.unlock();
                   }

    }
    @Override
    public final void accept(Object info) {
        // Entry point for the extensions Consumer interface; anything other than an extension
        // WindowLayoutInfo fails the cast.
        accept((WindowLayoutInfo) info);
    }

    public final void addListener(androidx.core.util.Consumer listener) {
        ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
                androidx.window.layout.WindowLayoutInfo last = this.lastInfo;
                if (last != null) {
                listener.accept(last);
                }
                // The set keeps insertion order and ignores a listener already present, which has
                // still received the replay just above.
                listeners.add(listener);
                   } finally {
                   reentrantLock.unlock();
                   }
          }
}
