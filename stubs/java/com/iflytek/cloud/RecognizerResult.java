// Stands in for the iFlytek MSC SDK's com.iflytek.cloud.RecognizerResult (no registry serves the SDK).
package com.iflytek.cloud;

public class RecognizerResult {

    private final String resultString;

    RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    /**
     * One segment of a dictation as JSON: "sn" its number, "ls" true on the last one, "ws" the words,
     * each {"cw":[{"w":"<word>"}]}.
     */
    public String getResultString() {
        return resultString;
    }
}
