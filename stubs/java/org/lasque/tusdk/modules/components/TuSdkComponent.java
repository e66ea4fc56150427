/* Stand-in for the TuSDK photo editor (org.lasque.tusdk), which no registry serves. */
package org.lasque.tusdk.modules.components;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;

public class TuSdkComponent {
    public interface TuSdkComponentDelegate {
        /** result is null when the user cancelled */
        void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment);
    }
}
