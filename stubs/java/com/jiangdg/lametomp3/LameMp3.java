/*
 * Stands in for com.jiangdg.lametomp3.LameMp3, a JNI wrapper of the native LAME MP3 encoder
 * (libLameMp3.so), which cannot load on the JVM. It hands the same calls on to jump3r
 * (de.sciss:jump3r, LAME in Java): one encoder at a time, 16-bit PCM in, MP3 frames out.
 */
package com.jiangdg.lametomp3;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class LameMp3 {

    private static LameEncoder encoder;
    private static int channels;

    /**
     * Starts an encoder for inSampleRate PCM with outChannel channels, at outBitRate kbps CBR and
     * LAME quality 0 (best) to 9, writing MP3 at outSampleRate.
     */
    public static void lameInit(int inSampleRate, int outChannel, int outSampleRate, int outBitRate, int quality) {
        channels = outChannel;
        AudioFormat source = new AudioFormat(inSampleRate, 16, outChannel, true, false);
        int mode = outChannel == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_AUTO;
        encoder = new LameEncoder(source, outBitRate, mode, quality, false);
        encoder.setTargetFormat(new AudioFormat(outSampleRate, 16, outChannel, true, false));
    }

    /**
     * Encodes samples frames (left and right; only left when mono) and returns the MP3 bytes
     * written to mp3Buf, or -1 when mp3Buf is too small.
     */
    public static int lameEncode(short[] left, short[] right, int samples, byte[] mp3Buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int at = 0;
        for (int i = 0; i < samples; i++) {
            at = put(pcm, at, left[i]);
            if (channels == 2) {
                at = put(pcm, at, right[i]);
            }
        }
        try {
            return encoder.encodeBuffer(pcm, 0, pcm.length, mp3Buf);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    /**
     * Writes the frames still held by the encoder to mp3Buf and returns their byte count.
     */
    public static int lameFlush(byte[] mp3Buf) {
        try {
            return encoder.encodeFinish(mp3Buf);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    public static void lameClose() {
        if (encoder != null) {
            encoder.close();
        }
        encoder = null;
    }

    private static int put(byte[] pcm, int at, short sample) {
        pcm[at] = (byte) sample;
        pcm[at + 1] = (byte) (sample >> 8);
        return at + 2;
    }
}
