// Stands in for the iFlytek MSC SDK's com.iflytek.cloud.SpeechConstant (no registry serves the SDK):
// the parameter names the app sets, the same keys it also writes out as plain strings.
package com.iflytek.cloud;

public class SpeechConstant {

    /** Setting it to null or "" clears every parameter set before. */
    public static final String PARAMS = "params";
    public static final String ENGINE_TYPE = "engine_type";
    public static final String VOICE_NAME = "voice_name";
    public static final String SPEED = "speed";
    public static final String PITCH = "pitch";
    public static final String VOLUME = "volume";
    public static final String STREAM_TYPE = "stream_type";
}
