// Stands in for the iFlytek MSC SDK's com.iflytek.cloud.EvaluatorListener (no registry serves the SDK).
package com.iflytek.cloud;

import android.os.Bundle;

/** Callbacks of SpeechEvaluator, all on the main thread. */
public interface EvaluatorListener {

    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(EvaluatorResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
