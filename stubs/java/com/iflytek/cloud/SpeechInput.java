// Not a class of the iFlytek SDK: part of its stand-in. The stand-in's evaluator and recognizer
// hear the microphone (Android's AudioRecord) and tell speech from silence, but cannot tell words
// from sound; the text that the next recording stands for is supplied here, by a test or a try.
package com.iflytek.cloud;

public final class SpeechInput {

    private static String spoken;

    private SpeechInput() {
    }

    /** What the speaker says in the next recording that holds speech. */
    public static synchronized void say(String text) {
        spoken = text;
    }

    /** The text of this recording ("" when nobody supplied one); it is used once. */
    static synchronized String take() {
        String text = spoken;
        spoken = null;
        return text == null ? "" : text;
    }
}
