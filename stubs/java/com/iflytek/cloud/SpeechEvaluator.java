// Stands in for the iFlytek MSC SDK's com.iflytek.cloud.SpeechEvaluator (no registry serves the SDK).
// Instead of the cloud's pronunciation scoring it records the speaker with Android's AudioRecord
// (see Listening), writes the recording as WAV to "ise_audio_path", and scores what was heard
// (SpeechInput) against the text: the share of the text's words heard in order, on the 0-5 scale.
// The result is XML (<FinalResult><total_score value=".."/></FinalResult>) for XmlResultParser.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechEvaluator {

    private static final Pattern TOKEN = Pattern.compile("[\\p{IsHan}]|[\\p{L}\\p{N}']+");

    private final Map<String, String> params = new HashMap<>();
    private Listening listening;

    private SpeechEvaluator() {
    }

    /** Null until SpeechUtility.createUtility has been called. */
    public static SpeechEvaluator createEvaluator(Context context, final InitListener listener) {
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
        return new SpeechEvaluator();
    }

    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && (value == null || value.isEmpty())) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    /** True from startEvaluating until the result or error has been delivered, or cancel. */
    public boolean isEvaluating() {
        return listening != null;
    }

    /** Listens for the text read aloud; "[word]" on the first line marks a word list. */
    public void startEvaluating(final String text, String extra, final EvaluatorListener listener) {
        cancel();
        final String audioPath = params.get("ise_audio_path");
        listening = new Listening(params) {
            @Override
            void volumeChanged(final int volume, final byte[] data) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onVolumeChanged(volume, data);
                        }
                    }
                });
            }

            @Override
            void beginOfSpeech() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onBeginOfSpeech();
                        }
                    }
                });
            }

            @Override
            void endOfSpeech() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onEndOfSpeech();
                        }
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
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                });
            }

            @Override
            void heard(byte[] pcm, boolean spoke) {
                if (audioPath != null && !audioPath.isEmpty()) {
                    try {
                        writeWav(audioPath, pcm);
                    } catch (Exception e) {
                        error(new SpeechError(SpeechError.RECORD_FAILED, "录音文件写入失败"));
                        return;
                    }
                }
                if (!spoke) {
                    error(new SpeechError(SpeechError.NO_SPEECH, "您好像没有说话哦"));
                    return;
                }
                float score = score(text, SpeechInput.take());
                final EvaluatorResult result = new EvaluatorResult("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<FinalResult><ret value=\"0\"/><total_score value=\""
                        + String.format(Locale.US, "%.2f", score) + "\"/></FinalResult>");
                final Listening self = this;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listening == self) {
                            listening = null;
                        }
                        if (listener != null) {
                            listener.onResult(result, true);
                        }
                    }
                });
            }
        };
        listening.start();
    }

    /** Ends the recording now; the result of what was heard follows. */
    public void stopEvaluating() {
        if (listening != null) {
            listening.finish();
        }
    }

    /** Ends the recording; no result follows. */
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

    /**
     * 5 times the share of the text's words (Chinese: characters) that were heard, in the text's
     * order (longest common subsequence), ignoring case and punctuation.
     */
    static float score(String text, String heard) {
        List<String> expected = tokens(text.replaceFirst("^\\s*\\[word\\]\\s*", ""));
        List<String> said = tokens(heard);
        if (expected.isEmpty()) {
            return 0;
        }
        int[][] common = new int[expected.size() + 1][said.size() + 1];
        for (int i = 1; i <= expected.size(); i++) {
            for (int j = 1; j <= said.size(); j++) {
                common[i][j] = expected.get(i - 1).equals(said.get(j - 1)) ? common[i - 1][j - 1] + 1
                        : Math.max(common[i - 1][j], common[i][j - 1]);
            }
        }
        return 5f * common[expected.size()][said.size()] / expected.size();
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text.toLowerCase(Locale.US));
        while (m.find()) {
            tokens.add(m.group());
        }
        return tokens;
    }
}
