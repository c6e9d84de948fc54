package windowlayout;

import androidx.window.extensions.layout.WindowLayoutInfo;

import W0.g_2;

import g1.l_2;

import h1.f_2;

/** Function reference to [LayoutInfoDispatcher#accept], handed to the extensions adapter. */
public final class LayoutListenerReference extends f_2 implements l_2 {
    @Override
    public final Object g(Object p1) {
        // Any argument other than a WindowLayoutInfo fails with ClassCastException before reaching
        // the dispatcher.
        WindowLayoutInfo windowLayoutInfo = (WindowLayoutInfo)p1;
        ((LayoutInfoDispatcher)this.h).accept(windowLayoutInfo);
        return g_2.a;
    }

    public LayoutListenerReference(int n, Object object, Class clazz, String str, String str2, int n2, int n3) {
        super(n, object, clazz, str, str2, n2, n3);
    }
}
