/*
 * Kotlin function object over one dispatcher: invoke casts its argument to an extension
 * WindowLayoutInfo, passes it to that dispatcher's accept, and returns Unit.
 */
package windowlayout;

import androidx.window.extensions.layout.WindowLayoutInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Function reference to [LayoutInfoDispatcher#accept], handed to the extensions adapter. */
public final class LayoutListenerReference extends FunctionReferenceImpl implements Function1 {
    @Override
    public final Object invoke(Object p1) {
        ((LayoutInfoDispatcher) this.receiver).accept((WindowLayoutInfo) p1);
        return Unit.INSTANCE;
    }

    /**
     * The arguments give the bound receiver and the referenced method's owner, name and JVM
     * signature.
     */
    public LayoutListenerReference(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
