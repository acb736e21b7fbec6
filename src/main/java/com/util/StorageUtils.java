package com.util;

import android.os.Environment;

import java.io.File;

/**
 * Folders on the external storage (SD card). Book, dubbing, video and picture-book downloads
 * share one download folder, each in a folder named after its book id; the user's avatar, trial
 * books and picture temp files share one user folder.
 */
public class StorageUtils {

    /** Free space below this is "not enough" for a download. */
    private static final long MIN_FREE_SPACE = 10L * 1024 * 1024;

    /**
     * The external storage root; callers append older folders such as "brimera/...".
     */
    public static String getRootDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The download folder, created when missing.
     */
    public static String getDownloadRoot() {
        return makeDir(getRootDir() + File.separator + "brimera" + File.separator + "download");
    }

    /**
     * The user folder (avatars, cropped pictures, trial books), created when missing.
     */
    public static String getImageDir() {
        return makeDir(getRootDir() + File.separator + "brimera" + File.separator + "user");
    }

    /**
     * The folder of the app's cached data files, created when missing.
     */
    public static String getDataPath() {
        return makeDir(getRootDir() + File.separator + "brimera" + File.separator + "data");
    }

    /**
     * True when the external storage is mounted for reading and writing.
     */
    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the storage holding path (or its nearest existing parent folder) has at least
     * 10 MB free.
     */
    public static boolean hasEnoughSpace(String path) {
        File file = new File(path).getAbsoluteFile();
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file != null && file.getUsableSpace() >= MIN_FREE_SPACE;
    }

    private static String makeDir(String path) {
        FileUtils.makeDirs(path);
        return path;
    }
}
