package com.brimera.MicroClassPhone.dub.audio.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.util.log.Logger;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes one track of a media file into raw PCM with Android's decoder, converted to the 16 kHz
 * mono 16-bit form in which the recordings are joined.
 */
public class AudioDecoder {
    private static final String TAG = "AudioDecoder";
    private static final int OUT_RATE = 16000;
    private static final long TIMEOUT_US = 10000;

    /**
     * Selects the track, feeds its samples through the configured codec and writes the output to
     * outPcmPath. Releases the codec and the extractor. Returns false on any error.
     *
     * @param sampleRate   the track's sample rate, unless the decoder reports another
     * @param channelCount the track's channels, unless the decoder reports others
     * @param durationUs   the track's duration, logged only
     */
    public static boolean decode(MediaExtractor extractor, MediaCodec codec, String outPcmPath,
                                 int sampleRate, int channelCount, int trackIndex, long durationUs) {
        Logger.info(TAG, "解码音频，时长(us)：" + durationUs);
        Resampler resampler = null;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outPcmPath))) {
            extractor.selectTrack(trackIndex);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inIndex);
                        input.clear();
                        int size = extractor.readSampleData(input, 0);
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                } else if (outIndex >= 0) {
                    if (resampler == null) {
                        resampler = new Resampler(sampleRate, channelCount, out);
                    }
                    ByteBuffer output = codec.getOutputBuffer(outIndex);
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    resampler.write(output.slice().order(ByteOrder.LITTLE_ENDIAN));
                    codec.releaseOutputBuffer(outIndex, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "解码失败");
            return false;
        } finally {
            try {
                codec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            codec.release();
            extractor.release();
        }
    }

    /**
     * Averages the channels of each frame and resamples linearly to 16 kHz.
     */
    private static class Resampler {
        private final int channels;
        private final double step;
        private final OutputStream out;
        private double nextOut;
        private long index;
        private int previous;

        Resampler(int sampleRate, int channels, OutputStream out) {
            this.channels = Math.max(1, channels);
            this.step = (double) sampleRate / OUT_RATE;
            this.out = out;
        }

        void write(ByteBuffer pcm) throws java.io.IOException {
            while (pcm.remaining() >= 2 * channels) {
                int sum = 0;
                for (int c = 0; c < channels; c++) {
                    sum += pcm.getShort();
                }
                int sample = sum / channels;
                if (index == 0) {
                    previous = sample;
                }
                // Every output time up to this frame lies between the previous frame and this one.
                while (nextOut <= index) {
                    double fraction = nextOut - (index - 1);
                    int value = (int) Math.round(previous + (sample - previous) * fraction);
                    out.write(value & 0xff);
                    out.write((value >> 8) & 0xff);
                    nextOut += step;
                }
                previous = sample;
                index++;
            }
        }
    }
}
