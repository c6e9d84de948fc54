// Stand-in for the device's window extensions library (an OEM library, not served): a physical
// feature of the display, in window coordinates.
package androidx.window.extensions.layout;

import android.graphics.Rect;

public interface DisplayFeature {
    Rect getBounds();
}
