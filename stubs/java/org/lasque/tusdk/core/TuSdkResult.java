/* Stand-in for the TuSDK photo editor (org.lasque.tusdk), which no registry serves. */
package org.lasque.tusdk.core;

import android.graphics.Bitmap;

public class TuSdkResult {
    /** the edited picture */
    public Bitmap image;
}
