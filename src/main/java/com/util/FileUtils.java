package com.util;

import com.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件操作
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /** One client for the synchronous downloads and uploads of this package. */
    static final OkHttpClient client = new OkHttpClient();

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left at path.
     */
    public static boolean deleteFile(String path) {
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Creates the folder and any missing parents. True when the folder exists afterwards.
     */
    public static boolean makeDirs(String path) {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * The whole content of the file, or null when it cannot be read.
     */
    public static byte[] readBytes(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readAll(in);
        } catch (IOException e) {
            Logger.error(TAG, "读取文件失败：" + file + " " + e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * The file's content as UTF-8 text.
     */
    public static String readString(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return new String(readAll(in), "UTF-8");
        } finally {
            close(in);
        }
    }

    /**
     * Writes the text as UTF-8, replacing the file and creating its folder when missing.
     * True on success.
     */
    public static boolean writeString(String path, String content) {
        try {
            writeStream(new ByteArrayInputStream(content.getBytes("UTF-8")), new File(path));
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "写入文件失败：" + path + " " + e);
            return false;
        }
    }

    /**
     * Copies src to dst, replacing dst and creating its folder when missing. True on success.
     */
    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            writeStream(in, dst);
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "复制文件失败：" + src + " " + e);
            return false;
        } finally {
            close(in);
        }
    }

    /**
     * Copies src to the file dst. An "http://" or "https://" src is downloaded (synchronously, so
     * not on the UI thread); anything else is a local path. True on success.
     */
    public static boolean copyFile(String src, String dst) {
        if (!src.startsWith("http://") && !src.startsWith("https://")) {
            return copyFile(new File(src), new File(dst));
        }
        Response response = null;
        try {
            response = client.newCall(new Request.Builder().url(src).build()).execute();
            if (!response.isSuccessful()) {
                Logger.warn(TAG, "下载失败：" + src + " " + response.code());
                return false;
            }
            writeStream(response.body().byteStream(), new File(dst));
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "下载失败：" + src + " " + e);
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Writes in to dst (in stays open), creating dst's folder when missing.
     */
    static void writeStream(InputStream in, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            close(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
