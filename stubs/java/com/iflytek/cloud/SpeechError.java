/* Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves. */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    /** No phrase of the grammar was heard. */
    public static final int NO_MATCH = 20005;
    /** The grammar could not be read. */
    public static final int GRAMMAR_ERROR = 23108;

    private final int errorCode;

    public SpeechError(int errorCode) {
        super("speech error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
