package windowlayout;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;

import androidx.core.util.Consumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shares one consumer per context among its listeners: the first listener for a context adds it
 * to the component with `addWindowLayoutInfoListener`, and removing the last one removes it
 * again with `removeWindowLayoutInfoListener`.
 */
public final class ExtensionsLayoutRegistry implements androidx.window.layout.adapter.WindowBackend {
    public final ReentrantLock lock;
    public final WindowLayoutComponent component;
    public final LinkedHashMap consumersByContext;
    public final LinkedHashMap contextByListener;

    /**
     * Unlike LayoutListenerRegistry, every context is registered directly with the component,
     * whether or not it is an Activity.
     */
    public ExtensionsLayoutRegistry(WindowLayoutComponent component) {
        this.component = component;
        this.lock = new ReentrantLock();
        this.consumersByContext = new LinkedHashMap();
        this.contextByListener = new LinkedHashMap();
    }

    @Override
    public final void registerLayoutChangeCallback(Context context,
                            java.util.concurrent.Executor executor,
                            Consumer<androidx.window.layout.WindowLayoutInfo> emit) {
        ReentrantLock reentrantLock;
        reentrantLock = this.lock;
        reentrantLock.lock();
        // Every map change happens under this lock, so the add and remove for the same context
        // stay paired.
        try {
                Map map = this.consumersByContext;
                LayoutInfoDispatcher consumer = (LayoutInfoDispatcher)map.get(context);
                Map map2 = this.contextByListener;
                if (consumer != null) {
                    // Only the first listener for a context registers with the component. Later
                    // listeners get the cached layout replayed by addListener.
                    consumer.addListener(emit);
                    map2.put(emit, context);
                } else {
                    LayoutInfoDispatcher dispatcher = new LayoutInfoDispatcher(context);
                    map.put(context, dispatcher);
                    map2.put(emit, context);
                    dispatcher.addListener(emit);
                    // Registered after the listener is added, so the first delivery already
                    // reaches it.
                    this.component.addWindowLayoutInfoListener(context, dispatcher);

                    }
                } finally {
                    reentrantLock.unlock();
                }
                   }


    @Override
    public final void unregisterLayoutChangeCallback(Consumer<androidx.window.layout.WindowLayoutInfo> listener) {
        LinkedHashMap map;
        LinkedHashMap map2;
        ReentrantLock reentrantLock;
        map = this.consumersByContext;
        map2 = this.contextByListener;
        reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            // An unknown listener is ignored, so removing the same listener twice does nothing.
            Context context = (Context)map2.get(listener);
            if (context != null) {
                LayoutInfoDispatcher consumer = (LayoutInfoDispatcher)map.get(context);
                if (consumer != null) {
                Set listeners = consumer.listeners;
                ReentrantLock dispatcherLock = consumer.lock;
                dispatcherLock.lock();
                try {
                            // Removed under the dispatcher's lock because accept iterates the
                            // listener set under it.
                            listeners.remove(listener);
                       } finally {
                          dispatcherLock.unlock();
                    }         map2.remove(listener);
                // When the last listener leaves, the dispatcher is unregistered and dropped. A
                // later add for this context creates and registers a new one.
                if (listeners.isEmpty()) {
                    map.remove(context);
                    component.removeWindowLayoutInfoListener(consumer);

                    }}}
        } finally {
            reentrantLock.unlock();
        }
                   }
}
