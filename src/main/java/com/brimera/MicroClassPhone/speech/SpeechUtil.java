/*
 * Speaks text aloud through a shared iFlytek cloud speech synthesizer, and only while Wi-Fi is
 * connected. The first speak call stores the text and creates the synthesizer. initListener then
 * sets voice, speed, pitch and volume and speaks the stored text. Later calls speak at once on the
 * existing synthesizer. All state is static, so every caller shares one synthesizer and one
 * pending text.
 */
package com.brimera.MicroClassPhone.speech;

import android.content.Context;
import android.os.Bundle;

import com.util.NetworkUtils;
import com.util.log.Logger;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

public class SpeechUtil {
    private static String TAG = SpeechUtil.class.getSimpleName();
    private static SpeechSynthesizer synthesizer;
    /**
     * Holds the latest text passed to speak, which initListener reads once initialisation
     * completes.
     */
    private static String pendingText;
    // Configures the synthesizer once it is ready and speaks the text queued before initialisation
    private static InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            // On failure nothing is spoken. The synthesizer field stays set, so later speak calls
            // go straight to startSpeaking without creating a new one.
            if(code != ErrorCode.SUCCESS) {
                Logger.error(TAG, "语音合成初始化失败,错误码："+code);
            } else {
                Logger.info(TAG, "语音合成初始化成功");
                // Clears earlier parameters so the values below form the whole configuration.
                synthesizer.setParameter(SpeechConstant.PARAMS, null);
                synthesizer.setParameter(SpeechConstant.ENGINE_TYPE, "cloud");
                synthesizer.setParameter(SpeechConstant.VOICE_NAME, "nannan");
                synthesizer.setParameter(SpeechConstant.SPEED, "70");
                synthesizer.setParameter(SpeechConstant.PITCH, "50");
                synthesizer.setParameter(SpeechConstant.VOLUME, "70");
                synthesizer.setParameter(SpeechConstant.STREAM_TYPE, "3");
                synthesizer.setParameter("request_audio_focus", "true");
                synthesizer.startSpeaking(pendingText, synthesizerListener);
            }
        }
    };
    /**
     * Only logs start, pause, resume and completion; progress and other events are ignored.
     */
    private static SynthesizerListener synthesizerListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            Logger.info(TAG, "语合成开始播放");
        }

        @Override
        public void onSpeakPaused() {
            Logger.info(TAG, "语合成暂停播放");
        }

        @Override
        public void onSpeakResumed() {
            Logger.info(TAG, "语合成继续播放");
        }

        @Override
        public void onBufferProgress(int i, int i1, int i2, String s) {

        }

        @Override
        public void onSpeakProgress(int i, int i1, int i2) {

        }

        @Override
        public void onCompleted(SpeechError speechError) {
            // A null error means playback finished normally.
            if(speechError == null) {
                Logger.info(TAG, "语合成播放完成");
            } else {
                Logger.error(TAG,(speechError.getPlainDescription(true)));
            }
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }
    };

    public static void speak(Context context, String text) {
        if(NetworkUtils.isWifiConnected(context)) {
            // Overwritten on each call, so if speak runs twice before initialisation finishes,
            // only the second text is spoken.
            pendingText = text;
            if (null == synthesizer) {
                synthesizer = SpeechSynthesizer.createSynthesizer(context, initListener);
            } else {
                synthesizer.startSpeaking(pendingText, synthesizerListener);
            }
        }
    }
}
