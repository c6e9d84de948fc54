/*
 * Layout backend that feeds WindowLayoutComponent updates to listeners through one
 * LayoutInfoDispatcher per context. Two maps under one lock tie it together: context to
 * dispatcher, and listener to context, so removal needs only the listener. A listener for a
 * context that already has a dispatcher joins it and gets its last layout replayed; removing the
 * last listener drops the dispatcher and detaches it from the component.
 */
package windowlayout;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;

import androidx.core.util.Consumer;
import androidx.window.layout.WindowLayoutInfo;
import androidx.window.layout.adapter.WindowBackend;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shares one consumer per context among its listeners: the first listener for a context adds it
 * to the component with `addWindowLayoutInfoListener`, and removing the last one removes it
 * again with `removeWindowLayoutInfoListener`.
 */
public final class ExtensionsLayoutRegistry implements WindowBackend {
    public final ReentrantLock lock;
    public final WindowLayoutComponent component;
    public final LinkedHashMap consumersByContext;
    /**
     * Lets unregister find the context, and from it the dispatcher, given only the listener.
     */
    public final LinkedHashMap contextByListener;

    public ExtensionsLayoutRegistry(WindowLayoutComponent component) {
        this.component = component;
        this.lock = new ReentrantLock();
        this.consumersByContext = new LinkedHashMap();
        this.contextByListener = new LinkedHashMap();
    }

    @Override
    public final void registerLayoutChangeCallback(Context context,
                            Executor executor,
                            Consumer<WindowLayoutInfo> emit) {
        ReentrantLock reentrantLock;
        reentrantLock = this.lock;
        reentrantLock.lock();
        try {
                LayoutInfoDispatcher consumer = (LayoutInfoDispatcher) consumersByContext.get(context);
                if (consumer != null) {
                    consumer.addListener(emit);
                    // Registering the same listener twice leaves one entry here and one in the
                    // dispatcher's set, so a single unregister removes it.
                    contextByListener.put(emit, context);
                } else {
                    LayoutInfoDispatcher dispatcher = new LayoutInfoDispatcher(context);
                    consumersByContext.put(context, dispatcher);
                    contextByListener.put(emit, context);
                    dispatcher.addListener(emit);
                    // The dispatcher itself is the component's consumer, and the same object is
                    // what removeWindowLayoutInfoListener receives later.
                    this.component.addWindowLayoutInfoListener(context, dispatcher);

                    }
                } finally {
                    reentrantLock.unlock();
                }
                   }


    @Override
    public final void unregisterLayoutChangeCallback(Consumer<WindowLayoutInfo> listener) {
        ReentrantLock reentrantLock;
        reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            // An unknown or already removed listener finds no context, and the call does nothing.
            Context context = (Context) contextByListener.get(listener);
            if (context != null) {
                LayoutInfoDispatcher consumer = (LayoutInfoDispatcher) consumersByContext.get(context);
                if (consumer != null) {
                Set listeners = consumer.listeners;
                ReentrantLock dispatcherLock = consumer.lock;
                // Taken because accept iterates this set under the dispatcher's lock while fanning
                // out.
                dispatcherLock.lock();
                try {
                            listeners.remove(listener);
                       } finally {
                          dispatcherLock.unlock();
                }
                contextByListener.remove(listener);
                // Listeners are added here only under the registry lock, which is still held, so
                // the set cannot refill before this check.
                if (listeners.isEmpty()) {
                    consumersByContext.remove(context);
                    component.removeWindowLayoutInfoListener(consumer);

                }
                }
            }
        } finally {
            reentrantLock.unlock();
        }
                   }
}
