// Stands in for the iFlytek MSC SDK's com.iflytek.cloud.SpeechSynthesizer (no registry serves the SDK).
// There is no voice engine: each letter, digit or Chinese character of the text becomes a short tone
// (pitch from "pitch" and the character, length from "speed", loudness from "volume") that is
// written to Android's AudioTrack on the "stream_type" stream, with buffer and speaking progress
// in percent of the text and completion reported on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

    private static final int RATE = 16000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private volatile Thread speaking;

    private SpeechSynthesizer() {
    }

    /** Null until SpeechUtility.createUtility has been called; the listener hears onInit afterwards. */
    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        if (!SpeechUtility.exists()) {
            return null;
        }
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            synthesizer.main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && (value == null || value.isEmpty())) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    private int param(String key, int fallback) {
        try {
            return Integer.parseInt(params.get(key).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Speaks the text, after stopping what is being spoken; the listener may be null. */
    public int startSpeaking(final String text, final SynthesizerListener listener) {
        stopSpeaking();
        final int charMs = 300 - 2 * param(SpeechConstant.SPEED, 50);
        final int pitch = 150 + 3 * param(SpeechConstant.PITCH, 50);
        final double loudness = 12000 * param(SpeechConstant.VOLUME, 50) / 100.0;
        final int stream = param(SpeechConstant.STREAM_TYPE, AudioManager.STREAM_MUSIC);
        Thread thread = new Thread() {
            @Override
            public void run() {
                int length = text == null ? 0 : text.length();
                int size = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
                AudioTrack track = new AudioTrack(stream, RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
                try {
                    track.play();
                    report(this, listener, -1, 0, 0);
                    for (int i = 0; i < length && speaking == this; i++) {
                        char c = text.charAt(i);
                        short[] tone = new short[RATE * charMs / 1000];
                        if (Character.isLetterOrDigit(c)) {
                            double frequency = pitch + (c % 12) * 15;
                            for (int s = 0; s < tone.length; s++) {
                                double fade = Math.min(1, Math.min(s, tone.length - s) / (RATE / 100.0));
                                tone[s] = (short) (loudness * fade * Math.sin(2 * Math.PI * frequency * s / RATE));
                            }
                        }
                        int percent = (i + 1) * 100 / length;
                        report(this, listener, 0, percent, i);
                        track.write(tone, 0, tone.length);
                        report(this, listener, 1, percent, i);
                    }
                    track.stop();
                } catch (Exception e) {
                    // an AudioTrack that cannot play ends the speaking like its end
                } finally {
                    track.release();
                }
                report(this, listener, 2, 100, length);
            }
        };
        speaking = thread;
        thread.start();
        return ErrorCode.SUCCESS;
    }

    /** Kind -1 begin, 0 buffered, 1 spoken, 2 completed; dropped once this speaking has been stopped. */
    private void report(final Thread thread, final SynthesizerListener listener, final int kind,
                        final int percent, final int position) {
        if (listener == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (speaking != thread) {
                    return;
                }
                if (kind == -1) {
                    listener.onSpeakBegin();
                } else if (kind == 0) {
                    listener.onBufferProgress(percent, position, position + 1, null);
                } else if (kind == 1) {
                    listener.onSpeakProgress(percent, position, position + 1);
                } else {
                    speaking = null;
                    listener.onCompleted(null);
                }
            }
        });
    }

    public void stopSpeaking() {
        speaking = null;
    }

    public boolean destroy() {
        stopSpeaking();
        return true;
    }
}
