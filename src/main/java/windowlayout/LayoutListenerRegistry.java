/*
 * Layout backend that, like ExtensionsLayoutRegistry, keeps one LayoutInfoDispatcher per context,
 * with a context-to-dispatcher map and a listener-to-context map under one lock, but attaches
 * dispatchers through ConsumerAdapter. For an Activity it creates a subscription that routes the
 * component's updates through LayoutListenerReference into the dispatcher, stored in a third map
 * keyed by dispatcher; disposing it detaches the dispatcher once the context's last listener goes.
 * Unregister failures leave through rethrow without being wrapped.
 */
package windowlayout;

import android.app.Activity;
import android.content.Context;

import androidx.window.core.ConsumerAdapter;
import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import androidx.core.util.Consumer;
import androidx.window.layout.adapter.WindowBackend;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Reflection;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shares one consumer per context among its listeners. Activity contexts are registered through
 * the extensions adapter, and that registration is released when the context's last listener is
 * removed; any other context gets an empty layout.
 */
public final class LayoutListenerRegistry implements WindowBackend {
    public final ReentrantLock lock;
    public final WindowLayoutComponent component;
    public final ConsumerAdapter adapter;
    public final LinkedHashMap consumersByContext;
    public final LinkedHashMap contextByListener;
    /**
     * Dispatcher to its subscription; only Activity contexts get an entry.
     */
    public final LinkedHashMap registrations;

    public LayoutListenerRegistry(WindowLayoutComponent component,
                            ConsumerAdapter adapter) {
        this.component = component;
        this.adapter = adapter;
        this.lock = new ReentrantLock();
        this.consumersByContext = new LinkedHashMap();
        this.contextByListener = new LinkedHashMap();
        this.registrations = new LinkedHashMap();
    }

    @Override
    public final void registerLayoutChangeCallback(Context context,
                            Executor executor,
                            Consumer<androidx.window.layout.WindowLayoutInfo> emit) {
        ReentrantLock reentrantLock;
        reentrantLock = this.lock;
        reentrantLock.lock();
        try {
                LayoutInfoDispatcher consumer = (LayoutInfoDispatcher) consumersByContext.get(context);
                if (consumer != null) {
                    // The listener receives the cached layout at once, including the empty one set
                    // for a non-Activity context.
                    consumer.addListener(emit);
                    contextByListener.put(emit, context);
                } else {
                    LayoutInfoDispatcher dispatcher = new LayoutInfoDispatcher(context);
                    consumersByContext.put(context, dispatcher);
                    contextByListener.put(emit, context);
                    // The listener joins before the subscription or the empty layout is set up, so
                    // a layout delivered during setup fans out to it.
                    dispatcher.addListener(emit);
                    if (context instanceof Activity) {
                        // Subscribes the dispatcher's accept, wrapped in a function reference
                        // carrying its JVM signature, to the component's add and remove listener
                        // methods named here, for this activity.
                        ConsumerAdapter.Subscription registration = adapter.createSubscription(component,
                                Reflection.getOrCreateKotlinClass(WindowLayoutInfo.class), "addWindowLayoutInfoListener",
                                "removeWindowLayoutInfoListener", (Activity) context,
                                new LayoutListenerReference(1, dispatcher, LayoutInfoDispatcher.class, "accept",
                                        "accept(Landroidx/window/extensions/layout/WindowLayoutInfo;)V", 0));
                        registrations.put(dispatcher, registration);
                    } else {
                        // Non-Activity contexts never get component updates: the dispatcher
                        // converts one empty layout, sends it to the listener just added and
                        // caches it. For example, a service context with two listeners gives each
                        // an empty feature list, the second through replay.
                        dispatcher.accept(new WindowLayoutInfo(CollectionsKt.emptyList()));

                    }
                }
                } finally {
                    reentrantLock.unlock();
                }
                   }


    @Override
    public final void unregisterLayoutChangeCallback(Consumer<androidx.window.layout.WindowLayoutInfo> listener) {
        try {
            ReentrantLock reentrantLock;
            reentrantLock = this.lock;
            reentrantLock.lock();
            try {
                ConsumerAdapter.Subscription registration;
                Context context = (Context) contextByListener.get(listener);
                if (context != null) {
                    LayoutInfoDispatcher consumer = (LayoutInfoDispatcher) consumersByContext.get(context);
                    if (consumer != null) {
                    Set listeners = consumer.listeners;
                    ReentrantLock dispatcherLock = consumer.lock;
                    // Taken because accept iterates this set under the dispatcher's lock.
                    dispatcherLock.lock();
                    try {
                                listeners.remove(listener);
                           } finally {
                              dispatcherLock.unlock();
                    }
                    contextByListener.remove(listener);
                    // The registry lock, the only one listeners are added under, is still held, so
                    // no add can slip in before this check.
                    if (listeners.isEmpty()) {
                        consumersByContext.remove(context);
                        // A non-Activity dispatcher has no subscription, so this yields null and
                        // nothing is disposed.
                        registration = (ConsumerAdapter.Subscription) registrations.remove(consumer);
                        if (registration != null) {
                            registration.dispose();
                            }
                    }
                    }
                }
            } finally {
                reentrantLock.unlock();
            }
        } catch (Throwable throwable) {
            // Passes the throwable on unchanged; the outer throw only satisfies the compiler,
            // since rethrow never returns.
            throw rethrow(throwable);
        }
                   }

    /** Rethrows unchecked, since the reflective unregister call may throw checked exceptions. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception leaves here without being declared or
        // wrapped.
        throw (T) thrown;
    }
    }
