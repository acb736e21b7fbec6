// Stands in for the iFlytek MSC SDK's com.iflytek.cloud.SpeechUtility (no registry serves the SDK).
// There is no cloud account to sign in to: the utility only has to exist for the engines to be made.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility;

    private SpeechUtility() {
    }

    /** Makes the one utility ("appid=..."); the evaluator, recognizer and synthesizer need it. */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility();
        return utility;
    }

    static synchronized boolean exists() {
        return utility != null;
    }

    public boolean destroy() {
        synchronized (SpeechUtility.class) {
            if (utility == this) {
                utility = null;
            }
        }
        return true;
    }
}
