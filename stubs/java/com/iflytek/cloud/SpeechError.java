// Stands in for the iFlytek MSC SDK's com.iflytek.cloud.SpeechError (no registry serves the SDK).
package com.iflytek.cloud;

public class SpeechError extends Exception {

    /** Nothing but silence was heard before the front end point (vad_bos). */
    static final int NO_SPEECH = 10118;
    /** The microphone could not be opened. */
    static final int RECORD_FAILED = 20006;

    private final int errorCode;

    SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The description, with the code after it when withCode is set. */
    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + "(错误码:" + errorCode + ")" : getMessage();
    }
}
