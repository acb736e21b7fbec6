package com.util;

import com.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压zip包
 */
public class ZipUtils {
    private static final String TAG = "ZipUtils";

    /**
     * Extracts every entry of the archive into destDir, keeping the entries' folders and
     * replacing existing files. True when the whole archive was extracted.
     */
    public static boolean unzip(String zipPath, String destDir) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipPath));
            String destRoot = new File(destDir).getCanonicalPath();
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(destRoot) && !targetPath.startsWith(destRoot + File.separator)) {
                    throw new IOException("entry outside destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                FileUtils.writeStream(zis, target);
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: an entry name that is not valid UTF-8
            Logger.error(TAG, "解压失败：" + zipPath + " " + e);
            return false;
        } finally {
            FileUtils.close(zis);
        }
    }
}
