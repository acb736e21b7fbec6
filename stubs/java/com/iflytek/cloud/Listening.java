// Part of the iFlytek SDK stand-in (no registry serves the SDK): one listening turn of the
// evaluator or the recognizer. It reads the microphone through Android's AudioRecord on its own
// thread in 10 ms frames, reports the volume (0-30), finds the start and end of speech by loudness
// and the vad_bos / vad_eos / speech_timeout parameters (ms of audio), then hands the recorded
// 16-bit mono PCM to its engine. Every callback runs on the main thread.
package com.iflytek.cloud;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

abstract class Listening extends Thread {

    /** The RMS level of a frame at and above which it counts as speech. */
    private static final int SPEECH_LEVEL = 300;

    private final Handler main = new Handler(Looper.getMainLooper());
    final int sampleRate;
    private final int vadBos;
    private final int vadEos;
    private final int timeout;
    private volatile boolean stopped;
    private volatile boolean cancelled;

    Listening(Map<String, String> params) {
        sampleRate = intParam(params, "sample_rate", 16000);
        vadBos = intParam(params, "vad_bos", 5000);
        vadEos = intParam(params, "vad_eos", 1800);
        timeout = intParam(params, "speech_timeout", 60000);
    }

    private static int intParam(Map<String, String> params, String key, int fallback) {
        try {
            return Integer.parseInt(params.get(key).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Stops listening; what was heard so far still gets its result. */
    void finish() {
        stopped = true;
    }

    /** Stops listening; no callback follows. */
    void cancel() {
        cancelled = true;
        stopped = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    /** Runs the callback on the main thread unless the turn is cancelled by then. */
    void post(final Runnable callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    callback.run();
                }
            }
        });
    }

    abstract void volumeChanged(int volume, byte[] data);

    abstract void beginOfSpeech();

    abstract void endOfSpeech();

    abstract void error(SpeechError error);

    /** Called on this thread with all that was recorded, once listening has ended. */
    abstract void heard(byte[] pcm, boolean spoke);

    @Override
    public void run() {
        int frame = sampleRate / 100;
        AudioRecord recorder;
        try {
            int size = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), frame * 20);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            recorder.startRecording();
        } catch (Exception e) {
            error(new SpeechError(SpeechError.RECORD_FAILED, "录音失败"));
            return;
        }
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        short[] samples = new short[frame];
        long total = 0;
        long silent = 0;
        boolean spoke = false;
        int lastVolume = -1;
        try {
            while (!stopped) {
                int n = recorder.read(samples, 0, frame);
                if (n <= 0) {
                    break;
                }
                byte[] bytes = new byte[n * 2];
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                    sum += (double) samples[i] * samples[i];
                }
                pcm.write(bytes, 0, bytes.length);
                total += n;
                double rms = Math.sqrt(sum / n);
                int volume = (int) Math.min(30, rms * 30 / 16384);
                if (volume != lastVolume) {
                    lastVolume = volume;
                    volumeChanged(volume, bytes);
                }
                if (rms >= SPEECH_LEVEL) {
                    if (!spoke) {
                        spoke = true;
                        beginOfSpeech();
                    }
                    silent = 0;
                } else if (spoke) {
                    silent += n;
                }
                long ms = total * 1000 / sampleRate;
                if (!spoke && ms >= vadBos || spoke && silent * 1000 / sampleRate >= vadEos
                        || timeout > 0 && ms >= timeout) {
                    break;
                }
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
        if (cancelled) {
            return;
        }
        if (spoke) {
            endOfSpeech();
        }
        heard(pcm.toByteArray(), spoke);
    }

    /** Writes the PCM as a 16-bit mono WAV file. */
    void writeWav(String path, byte[] pcm) throws IOException {
        byte[] header = new byte[44];
        putText(header, 0, "RIFF");
        putInt(header, 4, 36 + pcm.length);
        putText(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        putInt(header, 20, 1 | 1 << 16); // PCM, one channel
        putInt(header, 24, sampleRate);
        putInt(header, 28, sampleRate * 2);
        putInt(header, 32, 2 | 16 << 16); // block align 2, 16 bits
        putText(header, 36, "data");
        putInt(header, 40, pcm.length);
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(header);
            out.write(pcm);
        } finally {
            out.close();
        }
    }

    private static void putText(byte[] b, int at, String text) {
        for (int i = 0; i < text.length(); i++) {
            b[at + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
