// Stands in for the iFlytek MSC SDK's com.iflytek.cloud.SynthesizerListener (no registry serves the SDK).
package com.iflytek.cloud;

import android.os.Bundle;

/** Callbacks of SpeechSynthesizer, all on the main thread. Progress is in percent of the text. */
public interface SynthesizerListener {

    void onSpeakBegin();

    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    void onSpeakPaused();

    void onSpeakResumed();

    void onSpeakProgress(int percent, int beginPos, int endPos);

    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
