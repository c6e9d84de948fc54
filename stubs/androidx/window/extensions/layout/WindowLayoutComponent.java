// Stand-in for the device's window extensions library (an OEM library, not served): the
// component that reports window layouts. The device hands in an implementation; only the members
// that the project and androidx.window call are here.
package androidx.window.extensions.layout;

import android.app.Activity;
import android.content.Context;

public interface WindowLayoutComponent {
    void addWindowLayoutInfoListener(Activity activity,
            java.util.function.Consumer<WindowLayoutInfo> consumer);

    void removeWindowLayoutInfoListener(java.util.function.Consumer<WindowLayoutInfo> consumer);

    void addWindowLayoutInfoListener(Context context,
            androidx.window.extensions.core.util.function.Consumer<WindowLayoutInfo> consumer);

    void removeWindowLayoutInfoListener(
            androidx.window.extensions.core.util.function.Consumer<WindowLayoutInfo> consumer);
}
