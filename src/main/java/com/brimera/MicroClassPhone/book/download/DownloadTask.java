/*
 * Downloads one book's file through FileDownloader and reports to the service's handler. It posts
 * Messages whose obj is a map carrying bookID and position: code 2 for progress, 6 when progress
 * stalls, 5 before unzipping, 1 two seconds after a successful unzip and 9 when unzipping fails.
 * Stopping and cancelling use the inherited running and cancelled flags, which the service also
 * sets through setCancelled.
 */
package com.brimera.MicroClassPhone.book.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brimera.MicroClassPhone.data.store.BookDao;
import com.download.FileDownloader;
import com.util.FileUtils;
import com.util.ZipUtils;
import com.util.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件下载器
 */
public class DownloadTask extends FileDownloader {
    /**
     * A download fails once more than this many progress reports are posted with no new bytes and
     * an unchanged percent.
     */
    private static final int TIMEOUT_SECONDS = 50;
    private Map<String, Object> messageData = null;

    private Handler handler;
    /* 进度未变化的计数 */
    private int stallCount = 0;
    private float lastPercent = 0;
    private String bookId;

    /**
     * Highest downloadedBytes seen so far; going past it resets stallCount.
     */
    private int maxDownloadSize = 0;
    private String extension;

    private String type;

    private String tag;

    private int position = 0;

    /**
     * 下载器
     */
    public DownloadTask(Handler handler, Context context, String bookId,
                        String url, String savePath, int position, String extension,
                        String type, int threadCount) throws Exception {
        // context, url, savePath and threadCount are fields inherited from FileDownloader.
        this.context = context;
        this.handler = handler;
        this.bookId = bookId;
        this.url = url;
        this.savePath = savePath;

        this.position = position;
        this.extension = extension;
        this.type = type;
        this.threadCount = threadCount;
        this.tag = this.getClass().getName();
    }

    /**
     * 置每次下载是动态属性为null
     */
    public void release() {
        // BookDownloadService calls this on each task in onDestroy.
        handler = null;
        messageData = null;
    }

    public String getBookId() {
        return bookId;
    }

    @Override
    public void onSizeKnown() {
        try {
            // The total size is stored only for books whose type, the trial flag, is "n".
            if ("n".equals(type)) {
                BookDao.updateFileSize(bookId, totalSize);
            }
            // No new progress message is posted while an earlier one is still waiting in the
            // handler.
            if (!handler.hasMessages(2)) {
                messageData = new HashMap<String, Object>();
                messageData.put("downloadSize", this.downloadedBytes);
                messageData.put("size", this.getTotalSize());
                messageData.put("percent", this.progress);
                sendMessage(messageData, 2);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress() throws Exception {
        if (downloadedBytes > maxDownloadSize) {
            stallCount = 0;
            maxDownloadSize = downloadedBytes;
        }
        if (!cancelled) {


            if (!handler.hasMessages(2) && progress <= 100) {
                stallCount++;
                messageData = new HashMap<String, Object>();

                // stallCount rises by one per posted report and resets only when bytes grow. So if
                // the percent stays at, say, 40 until the count passes 50, code 6 is sent and the
                // task stops and cancels itself.
                if (lastPercent == progress
                        && stallCount > TIMEOUT_SECONDS) {
                    Logger.debug(tag,
                            "// 百分比在50秒内未变化，则下载失败");
                    sendMessage(messageData, 6);
                    running = false;// 停止下载
                    setCancelled(true);
                } else {
                    messageData.put("downloadSize", this.downloadedBytes);
                    messageData.put("size", this.getTotalSize());
                    messageData.put("percent", this.progress);
                    lastPercent = progress;
                    sendMessage(messageData, 2);
                }

            }
        } else {
            // A cancelled task only clears running here; the completion check below still runs.
            running = false;
        }
        if (downloadedBytes >= this.getTotalSize()) {
            System.out.print(extension);
            // Only ".zip" files get a completion step here; other files end with their progress
            // reports.
            if (extension.equals(".zip")) {
                File file = new File(savePath);
                // The archive is unpacked beside itself, into the parent directory of savePath.
                String targetPath = file.getParentFile().getAbsolutePath();
                Logger.info(tag, "解压至目录："
                        + targetPath);
                sendMessage(new HashMap<String, Object>(), 5);
                boolean isOk = ZipUtils.unzip(savePath, targetPath);
                if (isOk) {
                    FileUtils.deleteFile(savePath);
                    messageData = new HashMap<String, Object>();
                    Message msg = Message.obtain();
                    msg.what = 1;
                    messageData.put("bookID", bookId);
                    messageData.put("position", position);
                    msg.obj = messageData;
                    // The archive is deleted first, then code 1 goes out after a 2000 ms delay.
                    sendMessageDelayed(messageData, 1, 2000);
                    setCancelled(true);
                } else {
                    messageData = new HashMap<String, Object>();
                    sendMessage(messageData, 9);
                    setCancelled(true);
                    // Code 9 is posted and the task cancelled before the exception propagates to
                    // the caller of onProgress.
                    throw new Exception("file import fail");
                }
            }
        }
    }

    /**
     * A null map is ignored; otherwise bookID and position are added, which handleMessage reads
     * from every message.
     */
    private void sendMessage(Map<String, Object> data, int event) {
        if (data == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = event;
        data.put("bookID", bookId);
        data.put("position", position);
        msg.obj = data;
        handler.sendMessage(msg);
    }

    private void sendMessageDelayed(Map<String, Object> data, int event,
                                    long delay) {
        if (data == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = event;
        data.put("bookID", bookId);
        data.put("position", position);
        msg.obj = data;
        handler.sendMessageDelayed(msg, delay);
    }

}
