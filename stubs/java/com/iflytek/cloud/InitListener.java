// Stands in for the iFlytek MSC SDK's com.iflytek.cloud.InitListener (no registry serves the SDK).
package com.iflytek.cloud;

/** Told once an engine made by createSynthesizer/createEvaluator/createRecognizer is ready. */
public interface InitListener {

    void onInit(int code);
}
