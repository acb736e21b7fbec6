// Stands in for the iFlytek MSC SDK's com.iflytek.cloud.SpeechRecognizer (no registry serves the SDK).
// Instead of the cloud's dictation it listens with Android's AudioRecord (see Listening) and, once
// speech has been heard and has ended, returns the text that recording stands for (SpeechInput)
// as one result: {"sn":1,"ls":true,"ws":[{"cw":[{"w":"<word>"}]},...]}.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    /** startListening's answer when there is no listener to report to. */
    private static final int NO_LISTENER = 20012;

    private final Map<String, String> params = new HashMap<>();
    private Listening listening;

    private SpeechRecognizer() {
    }

    /** Null until SpeechUtility.createUtility has been called. */
    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        if (!SpeechUtility.exists()) {
            return null;
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && (value == null || value.isEmpty())) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    /** Starts listening; 0 (ErrorCode.SUCCESS) when it did. */
    public int startListening(final RecognizerListener listener) {
        cancel();
        if (listener == null) {
            return NO_LISTENER;
        }
        listening = new Listening(params) {
            @Override
            void volumeChanged(final int volume, final byte[] data) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVolumeChanged(volume, data);
                    }
                });
            }

            @Override
            void beginOfSpeech() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBeginOfSpeech();
                    }
                });
            }

            @Override
            void endOfSpeech() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEndOfSpeech();
                    }
                });
            }

            @Override
            void error(final SpeechError error) {
                final Listening self = this;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listening == self) {
                            listening = null;
                        }
                        listener.onError(error);
                    }
                });
            }

            @Override
            void heard(byte[] pcm, boolean spoke) {
                if (!spoke) {
                    error(new SpeechError(SpeechError.NO_SPEECH, "您好像没有说话哦"));
                    return;
                }
                final RecognizerResult result;
                try {
                    JSONArray words = new JSONArray();
                    // The words come from SpeechInput, split at whitespace into one "ws" entry
                    // each, and the pcm that was heard is ignored; the real SDK gets its words by
                    // dictating the recorded audio in the cloud.
                    for (String word : SpeechInput.take().trim().split("\\s+")) {
                        if (!word.isEmpty()) {
                            words.put(new JSONObject().put("cw",
                                    new JSONArray().put(new JSONObject().put("w", word))));
                        }
                    }
                    result = new RecognizerResult(new JSONObject().put("sn", 1).put("ls", true)
                            .put("ws", words).toString());
                } catch (Exception e) {
                    return;
                }
                final Listening self = this;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listening == self) {
                            listening = null;
                        }
                        listener.onResult(result, true);
                    }
                });
            }
        };
        listening.start();
        return ErrorCode.SUCCESS;
    }

    /** Ends listening now; the result of what was heard follows. */
    public void stopListening() {
        if (listening != null) {
            listening.finish();
        }
    }

    /** Ends listening; no result follows. */
    public void cancel() {
        if (listening != null) {
            listening.cancel();
            listening = null;
        }
    }

    public boolean destroy() {
        cancel();
        return true;
    }
}
