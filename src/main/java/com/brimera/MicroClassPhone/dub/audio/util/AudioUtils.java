package com.brimera.MicroClassPhone.dub.audio.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Helpers for raw PCM: 16-bit little-endian samples, as the recordings and the decoded
 * background are stored.
 */
public class AudioUtils {

    /**
     * Byte offset of a time in a PCM stream, e.g. 2 s of 16 kHz mono 16-bit audio give 64000.
     */
    public static long getByteOffset(int seconds, int sampleRate, int channels, int bitDepth) {
        return (long) seconds * sampleRate * channels * bitDepth / 8;
    }

    /**
     * Copies from src's position into dst at its position, until length bytes are copied or src
     * ends. Nothing is written past dst's end, so dst keeps its length.
     */
    public static void copyData(RandomAccessFile src, RandomAccessFile dst, int length) throws IOException {
        long room = dst.length() - dst.getFilePointer();
        byte[] buffer = new byte[4096];
        long left = Math.min(length, room);
        int count;
        while (left > 0 && (count = src.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
            dst.write(buffer, 0, count);
            left -= count;
        }
    }

    /**
     * Adds the background samples to the recording's, clipped to 16 bits, into outPcm. The output
     * is as long as the recording: a shorter background leaves the rest as recorded.
     */
    public static boolean mixPcm(String recordPcm, String bgPcm, String outPcm) {
        try (InputStream record = new BufferedInputStream(new FileInputStream(recordPcm));
             InputStream bg = new BufferedInputStream(new FileInputStream(bgPcm));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(outPcm))) {
            long samples = new File(recordPcm).length() / 2;
            for (long i = 0; i < samples; i++) {
                int sum = readSample(record) + readSample(bg);
                sum = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
                out.write(sum & 0xff);
                out.write((sum >> 8) & 0xff);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The first count bytes as count / 2 samples.
     */
    public static short[] toShortArray(byte[] buf, int count) {
        short[] samples = new short[count / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((buf[2 * i] & 0xff) | (buf[2 * i + 1] << 8));
        }
        return samples;
    }

    /** The next sample, or 0 at the end of the stream. */
    private static int readSample(InputStream in) throws IOException {
        int low = in.read();
        int high = in.read();
        if (low < 0 || high < 0) {
            return 0;
        }
        return (short) (low | (high << 8));
    }
}
