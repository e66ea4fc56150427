package com.dalrorio.drone;

/**
 * Replies of the drone's command client. Each request names the listener that gets its result.
 */
public class DroneEvents {
    /** Result code of a request that succeeded. */
    public static final int RESULT_OK = 100;

    public interface Listener {
        /**
         * cmd: the request code; result: {@link #RESULT_OK} on success; extra: the request's data.
         * Called on the main thread.
         */
        void onCommandResult(int cmd, int result, Object extra);
    }
}
