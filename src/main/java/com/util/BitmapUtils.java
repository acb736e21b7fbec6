package com.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import com.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 图片处理：解码、圆形头像、缩放、保存、上传
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    /**
     * Decodes the file, reading every inSampleSize-th pixel (0 or 1: full size). Null when the
     * file is missing or not an image.
     */
    public static Bitmap decodeFile(String path, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The largest centred circle of the bitmap, transparent outside it (for avatars).
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = Math.min(width, height);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - width) / 2f, (size - height) / 2f, paint);
        return output;
    }

    /**
     * The bitmap scaled by sx horizontally and sy vertically.
     */
    public static Bitmap scale(Bitmap bitmap, float sx, float sy) {
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Saves the bitmap as PNG (transparency kept; quality is ignored by PNG). True on success.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        return save(bitmap, path, Bitmap.CompressFormat.PNG, quality);
    }

    /**
     * Saves the bitmap as JPEG at the given quality (0-100). True on success.
     */
    public static boolean saveJpeg(Bitmap bitmap, String path, int quality) {
        return save(bitmap, path, Bitmap.CompressFormat.JPEG, quality);
    }

    private static boolean save(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Logger.error(TAG, "保存图片失败：" + path + " " + e);
            return false;
        } finally {
            FileUtils.close(out);
        }
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) that the picture's EXIF orientation asks for;
     * 0 when it has none or cannot be read, and before API 24, which reads no EXIF from a stream.
     */
    public static int getRotation(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return in == null ? 0 : toDegrees(new ExifInterface(in));
        } catch (IOException e) {
            Logger.warn(TAG, "读取图片方向失败：" + uri + " " + e);
            return 0;
        } finally {
            FileUtils.close(in);
        }
    }

    static int toDegrees(ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Uploads the picture synchronously (not on the UI thread) as a multipart form with the
     * fields "username" and "file", and returns the server's reply body ("200" means success);
     * "" when the upload fails.
     */
    public static String uploadImage(String url, String username, String filePath) {
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("username", username == null ? "" : username)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/png"), file))
                .build();
        Response response = null;
        try {
            response = FileUtils.client.newCall(new Request.Builder().url(url).post(body).build()).execute();
            String result = response.body().string().trim();
            Logger.info(TAG, "上传头像返回：" + response.code() + " " + result);
            return result;
        } catch (IOException e) {
            Logger.error(TAG, "上传头像失败：" + e);
            return "";
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
