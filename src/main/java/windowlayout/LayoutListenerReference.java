package windowlayout;

import androidx.window.extensions.layout.WindowLayoutInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Function reference to [LayoutInfoDispatcher#accept], handed to the extensions adapter. */
public final class LayoutListenerReference extends FunctionReferenceImpl implements Function1 {
    @Override
    public final Object invoke(Object p1) {
        // Any argument other than a WindowLayoutInfo fails with ClassCastException before reaching
        // the dispatcher.
        WindowLayoutInfo windowLayoutInfo = (WindowLayoutInfo)p1;
        ((LayoutInfoDispatcher)this.receiver).accept(windowLayoutInfo);
        return Unit.INSTANCE;
    }

    public LayoutListenerReference(int n, Object object, Class clazz, String str, String str2, int n2, int n3) {
        super(n, object, clazz, str, str2, n2);
    }
}
