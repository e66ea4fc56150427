/* Stand-in for the ArcSoft face tracking SDK (com.arcsoft.facetracking), which no registry serves. */
package com.arcsoft.facetracking;

public class AFT_FSDKError {
    public static final int OK = 0;
    public static final int INVALID_PARAM = 2;
    public static final int UNSUPPORTED = 3;
    public static final int BAD_STATE = 5;

    private final int code;

    public AFT_FSDKError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
