/*
 * Adapts the inherited FileDownloader to the dubbing service. The overridden hooks report to the
 * service's Handler as Messages whose what is 2 for progress, 6 for failure and 1 for completion.
 * Each message carries a map with the book, chapter and video IDs and the two index values.
 * Progress reports are throttled, so at most one what-2 message waits in the handler at a time.
 * onProgress also fails the task when progress stalls, and once all bytes are present it unzips a
 * .zip download beside itself. The service calls release on destroy, which drops the handler and
 * params.
 */
package com.brimera.MicroClassPhone.dub.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brimera.MicroClassPhone.dubbing.DownloadedVideoDao;
import com.download.FileDownloader;
import com.util.FileUtils;
import com.util.ZipUtils;
import com.util.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 配音下载任务，绑定到下载服务，服务停止则任务释放
 *
 */
public class DownloadTask extends FileDownloader {

    private String TAG;
    private Handler handler;        // 消息连接
    private String bookId;          // 图书ID
    private String chapterId;       // 章节ID
    private String videoId;         // 视频ID
    /**
     * These two values are passed through unchanged into every message; the service fills them
     * from the item's downloadSize and totalSize fields.
     */
    private int chapterIndex;       // 章节下标
    private int videoIndex;         // 视频下标
    private Map<String, Object> params = null;
    /**
     * Threshold for stallCount. Failure needs more than 50 consecutive reporting calls in which
     * downloadedBytes did not grow and the percent stayed the same as at the last report.
     */
    private static final int MAX_STALL_CHECKS = 50; // 进度未变化的最大检查次数
    private int stallCount = 0;
    private float lastPercent = 0;
    private int lastDownloadSize = 0;
    private String fileExtension;

    public DownloadTask(Handler handler, Context context,
                        String bookID, String chapterID, String videoID,
                        String videoUrl, String savePath,
                        int chapterIndex, int videoIndex,
                        String fileExtension,
                        int threadCount) throws Exception {
        this.context = context;
        this.handler = handler;
        this.bookId = bookID;
        this.chapterId = chapterID;
        this.videoId = videoID;
        this.url = videoUrl;
        this.savePath = savePath;
        this.chapterIndex = chapterIndex;
        this.videoIndex = videoIndex;
        this.threadCount = threadCount;
        this.fileExtension = fileExtension;

        TAG = getClass().getName();
    }

    public String getBookId() {
        return bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    /**
     * 释放
     */
    public void release() {
        this.handler = null;
        params = null;
    }

    public String getVideoId() {
        return videoId;
    }

    @Override
    public void onSizeKnown() {
        try {
            // Saves the total size first, then sends an initial progress report unless a progress
            // message is still waiting in the handler.
            DownloadedVideoDao.updateDownloadSize(bookId, chapterId, videoId, totalSize);
            if (!handler.hasMessages(2)) {
                params = new HashMap<>();
                params.put("downloadSize", downloadedBytes);
                params.put("size", getTotalSize());
                params.put("percent", progress);
                sendMessage(params, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress() throws Exception {
        // A call on which downloadedBytes grew resets the stall counter, so that call cannot
        // trigger the stall failure.
        if (downloadedBytes > lastDownloadSize) {
            stallCount = 0;
            lastDownloadSize = downloadedBytes;
        }
        if (!cancelled) {
            // Counting and reporting happen only after the previous what-2 message has been
            // handled. Example: after 51 such calls in a row with no byte growth and progress
            // equal to lastPercent, stallCount reaches 51, which is more than 50, and the task
            // sends 6 instead of a report.
            if (!handler.hasMessages(2) && progress <= 100) {
                ++stallCount;
                params = new HashMap<>();
                if (lastPercent == progress && stallCount > MAX_STALL_CHECKS) {
                    Logger.warn(TAG, "// 百分比在50秒内未变化，则下载失败");
                    sendMessage(params, 6);
                    running = false;
                    setCancelled(true);
                } else {
                    params.put("downloadSize", downloadedBytes);
                    params.put("size", getTotalSize());
                    params.put("percent", progress);
                    lastPercent = progress;
                    sendMessage(params, 2);     // 下载信息发送
                }
            }
        } else {
            // A cancelled task only clears running here and reports no further progress.
            running = false; // 文件下载停止
        }

        // 下载完成，导入
        if (downloadedBytes >= getTotalSize()) {
            System.out.print(fileExtension);
            if (fileExtension.equals(".zip")) {    // 通过文件后缀来区分
                String downloadPath = new File(savePath).getParentFile().getAbsolutePath();
                Logger.info(TAG, "解压至目录：" + downloadPath);
                // 存放至下载目录
                boolean success = ZipUtils.unzip(savePath, downloadPath);
                if (!success) {
                    params = new HashMap<>();
                    // Sends 6 (failure), cancels, then throws out of onProgress.
                    sendMessage(params, 6);
                    setCancelled(true);
                    throw new Exception("file import fail");
                }

                // 删除下载的压缩包
                FileUtils.deleteFile(savePath);
                // 发送完成消息
                params = new HashMap<>();
                sendMessageDelayed(params, 1, 1000);
                setCancelled(true);
            }
        }
    }

    /**
     * 消息发送(延时发送)
     */
    private void sendMessageDelayed(Map<String, Object> params, int what, long delayMillis) {
        // A null map sends nothing. Otherwise the identifying fields are written into the caller's
        // map itself, which is why each call site passes a freshly created map.
        if (params == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        params.put("bookID", bookId);
        params.put("chapterID", chapterId);
        params.put("videoID", videoId);
        params.put("chapterIndex", chapterIndex);
        params.put("videoIndex", videoIndex);
        msg.obj = params;
        handler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * 消息发送
     */
    private void sendMessage(Map<String, Object> params, int what) {
        if (params == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        params.put("bookID", bookId);
        params.put("chapterID", chapterId);
        params.put("videoID", videoId);
        params.put("chapterIndex", chapterIndex);
        params.put("videoIndex", videoIndex);
        msg.obj = params;
        handler.sendMessage(msg);
    }
}
