package com.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.util.log.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes pictures no larger than a maximum size (set before each load), reading every 2nd,
 * 4th, ... pixel of a bigger picture so that large photos do not run out of memory.
 */
public class BitmapLoader {
    private static final String TAG = "BitmapLoader";

    private static BitmapLoader instance;

    private int maxWidth;
    private int maxHeight;

    private BitmapLoader() {
    }

    public static synchronized BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    /**
     * The size later loads fit in; 0 leaves that side unlimited.
     */
    public void setMaxSize(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /**
     * Decodes the picture file within the maximum size; null when it is not an image.
     */
    public Bitmap loadFile(String path) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(new FileInputStream(path), options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        return decode(new FileInputStream(path), options);
    }

    /**
     * Decodes the picture behind a content or file URI within the maximum size; null when it is
     * not an image.
     */
    public Bitmap loadUri(Uri uri, Context context) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context.getContentResolver().openInputStream(uri), options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        return decode(context.getContentResolver().openInputStream(uri), options);
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) the file's EXIF orientation asks for; 0 when it
     * has none or cannot be read.
     */
    public static int readRotation(String path) {
        try {
            return BitmapUtils.toDegrees(new ExifInterface(path));
        } catch (IOException e) {
            Logger.warn(TAG, "读取图片方向失败：" + path + " " + e);
            return 0;
        }
    }

    private int sampleSize(int width, int height) {
        int sample = 1;
        while ((maxWidth > 0 && width / sample > maxWidth) || (maxHeight > 0 && height / sample > maxHeight)) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap decode(InputStream in, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            FileUtils.close(in);
        }
    }
}
