/*
 * Tests three window-layout backends against a fake extensions component. Device records each add
 * and remove of a layout consumer and, on report, passes a WindowLayoutInfo to every consumer
 * still registered, whichever of the two consumer interfaces it implements. shareOneRegistration
 * drives one backend through shared registration, fold delivery, replay to a late listener and
 * unregistration, checking Device's counters after each step. The last test covers an application
 * context and EmptyLayoutProvider, both of which yield an empty layout.
 */
package windowlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import androidx.core.util.Consumer;
import androidx.window.core.ConsumerAdapter;
import androidx.window.extensions.layout.FoldingFeature;
import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;
import androidx.window.layout.WindowMetricsCalculator;
import androidx.window.layout.adapter.WindowBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three backends hand the device's layouts to their listeners. */
@RunWith(RobolectricTestRunner.class)
public class WindowLayoutTest {
    /** Plays the device: keeps the registered consumers and reports layouts to them. */
    public static final class Device implements WindowLayoutComponent {
        /**
         * Copy-on-write, so report can iterate while a consumer is added or removed. It holds both
         * consumer kinds as Object.
         */
        final List<Object> consumers = new CopyOnWriteArrayList<>();
        /**
         * adds and removes count calls, not distinct consumers, so removing an absent consumer
         * still counts.
         */
        int adds;
        int removes;

        @Override public void addWindowLayoutInfoListener(Activity activity,
                java.util.function.Consumer<WindowLayoutInfo> consumer) { adds++; consumers.add(consumer); }

        @Override public void removeWindowLayoutInfoListener(java.util.function.Consumer<WindowLayoutInfo> consumer) {
            removes++;
            consumers.remove(consumer);
        }

        /**
         * The Context overload takes the extensions' own Consumer type. Both overloads share the
         * counters and the list.
         */
        @Override public void addWindowLayoutInfoListener(Context context,
                androidx.window.extensions.core.util.function.Consumer<WindowLayoutInfo> consumer) {
            adds++;
            consumers.add(consumer);
        }

        @Override public void removeWindowLayoutInfoListener(
                androidx.window.extensions.core.util.function.Consumer<WindowLayoutInfo> consumer) {
            removes++;
            consumers.remove(consumer);
        }

        @SuppressWarnings("unchecked")
        void report(WindowLayoutInfo info) {
            // Picks the cast by the runtime type, because the two Consumer interfaces are
            // unrelated types.
            for (Object consumer : consumers) {
                if (consumer instanceof java.util.function.Consumer) {
                    ((java.util.function.Consumer<WindowLayoutInfo>) consumer).accept(info);
                } else {
                    ((androidx.window.extensions.core.util.function.Consumer<WindowLayoutInfo>) consumer).accept(info);
                }
            }
        }
    }

    /**
     * Keeps every layout it is handed, in order, so tests can count deliveries and compare lists.
     */
    static final class Listener implements Consumer<androidx.window.layout.WindowLayoutInfo> {
        final List<androidx.window.layout.WindowLayoutInfo> seen = new ArrayList<>();

        @Override public void accept(androidx.window.layout.WindowLayoutInfo info) { seen.add(info); }
    }

    /**
     * JUnit creates a new test object for each test method, so the counters start at zero in every
     * test.
     */
    private final Device device = new Device();

    /** Two listeners share a registration, see a fold, a late one gets it replayed, removal unregisters. */
    private void shareOneRegistration(WindowBackend backend) {
        // An activity is needed, because the last test shows that an application context gets no
        // registration with Device.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Listener first = new Listener();
        Listener second = new Listener();
        // Runnable::run delivers on the calling thread, so listeners have seen each report by the
        // time report returns.
        backend.registerLayoutChangeCallback(activity, Runnable::run, first);
        backend.registerLayoutChangeCallback(activity, Runnable::run, second);
        // Two listeners on one activity lead to a single add on Device.
        assertEquals(1, device.adds);

        // The fold spans the full width at half the window height, with zero height. For example,
        // a 320 by 470 window gives left 0, top and bottom 235, and right 320. The bounds are
        // taken from the real window, so they lie inside it.
        Rect window = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity).getBounds();
        Rect fold = new Rect(0, window.height() / 2, window.width(), window.height() / 2);
        device.report(new WindowLayoutInfo(List.of(
                new FoldingFeature(fold, FoldingFeature.TYPE_FOLD, FoldingFeature.STATE_HALF_OPENED))));
        // Each listener sees the same single layout, translated from the extensions types into
        // androidx.window.layout types, with its state and bounds kept.
        for (Listener listener : List.of(first, second)) {
            assertEquals(1, listener.seen.size());
            androidx.window.layout.FoldingFeature feature =
                    (androidx.window.layout.FoldingFeature) listener.seen.get(0).getDisplayFeatures().get(0);
            assertEquals(androidx.window.layout.FoldingFeature.State.HALF_OPENED, feature.getState());
            assertEquals(fold, feature.getBounds());
        }

        Listener late = new Listener();
        // A listener added after a report gets the last layout replayed at once, without a new add
        // on Device.
        backend.registerLayoutChangeCallback(activity, Runnable::run, late);
        assertEquals(first.seen, late.seen);
        assertEquals(1, device.adds);

        // Removing two of the three listeners keeps the shared registration, so no remove reaches
        // Device yet.
        backend.unregisterLayoutChangeCallback(first);
        backend.unregisterLayoutChangeCallback(second);
        assertEquals(0, device.removes);
        backend.unregisterLayoutChangeCallback(late);
        // Removing late twice still leaves one remove on Device. Since removes counts calls, the
        // backend does not pass the repeated unregister on.
        backend.unregisterLayoutChangeCallback(late);
        assertEquals(1, device.removes);
        assertTrue(device.consumers.isEmpty());
    }

    @Test
    public void extensionsRegistrySharesOneRegistrationPerContext() {
        // ExtensionsLayoutRegistry takes the component directly.
        shareOneRegistration(new ExtensionsLayoutRegistry(device));
    }

    @Test
    public void listenerRegistrySharesOneSubscriptionPerActivity() {
        // LayoutListenerRegistry also needs a ConsumerAdapter built on this class's loader.
        shareOneRegistration(new LayoutListenerRegistry(device, new ConsumerAdapter(getClass().getClassLoader())));
    }

    @Test
    public void otherContextsAndTheEmptyProviderGetAnEmptyLayout() {
        LayoutListenerRegistry registry =
                new LayoutListenerRegistry(device, new ConsumerAdapter(getClass().getClassLoader()));
        Listener app = new Listener();
        // The application context is not an activity: no add reaches Device, and the listener gets
        // one empty layout at once.
        registry.registerLayoutChangeCallback(RuntimeEnvironment.getApplication(), Runnable::run, app);
        assertEquals(0, device.adds);
        assertEquals(1, app.seen.size());
        assertTrue(app.seen.get(0).getDisplayFeatures().isEmpty());

        Listener any = new Listener();
        // EmptyLayoutProvider takes no component and answers the application context with one
        // empty layout.
        new EmptyLayoutProvider().registerLayoutChangeCallback(RuntimeEnvironment.getApplication(), Runnable::run, any);
        assertEquals(1, any.seen.size());
        assertTrue(any.seen.get(0).getDisplayFeatures().isEmpty());
    }
}
