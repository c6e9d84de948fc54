package windowlayout;

import X0.q_2;

import android.content.Context;

import b0.i_2;
import b0.k_2;

import c0.a_2;

/** Reports an empty layout to each listener right away; there is nothing to unregister. */
public final class EmptyLayoutProvider implements a_2 {
    @Override
    public final void a(Context context, Q.d_2 executor, i_2 emit) {
        // Emits synchronously on the calling thread; the executor is not used.
        emit.accept(new k_2(q_2.g));
    }

    /**
     * Nothing was registered, so there is nothing to undo.
     */
    @Override
    public final void b(i_2 listener) {
    }
}
