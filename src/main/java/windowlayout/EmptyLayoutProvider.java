package windowlayout;

import kotlin.collections.CollectionsKt;

import android.content.Context;

import androidx.core.util.Consumer;
import androidx.window.layout.WindowLayoutInfo;
import androidx.window.layout.adapter.WindowBackend;

import java.util.concurrent.Executor;

/** Reports an empty layout to each listener right away; there is nothing to unregister. */
public final class EmptyLayoutProvider implements WindowBackend {
    @Override
    public final void registerLayoutChangeCallback(Context context, Executor executor, Consumer<WindowLayoutInfo> emit) {
        // Emits synchronously on the calling thread; the executor is not used.
        emit.accept(new WindowLayoutInfo(CollectionsKt.emptyList()));
    }

    /**
     * Nothing was registered, so there is nothing to undo.
     */
    @Override
    public final void unregisterLayoutChangeCallback(Consumer<WindowLayoutInfo> listener) {
    }
}
