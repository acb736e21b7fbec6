/*
 * Reports the progress of one video download to a Handler, building on FileDownloader, which
 * supplies the url, save path, thread count, byte counters, progress and cancel flags. onSizeKnown
 * stores the total size through DownloadDao and posts message 2. onProgress posts message 2 with
 * the byte counts and percent, message 6 when the percent has not moved for too many checks, and
 * message 1 once downloadedBytes reaches the total size. Every message carries a map tagged with
 * the book, chapter and video ids and indexes. After clearReferences no further messages are
 * posted.
 */
package com.brimera.MicroClassPhone.vod.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brimera.MicroClassPhone.data.download.DownloadDao;
import com.download.FileDownloader;
import com.util.log.Logger;

import java.util.HashMap;
import java.util.Map;

/*
 * Description: 下载任务
 */
public class DownloadTask extends FileDownloader {
	
	private Handler handler;

	private String videoId;
	private String bookId;
	private String chapterId;
	private int videoIndex;
	private int chapterIndex;
	private String logTag;
	private Map<String, Object> data = null;
	/**
	 * Counts onProgress calls that posted since downloadedBytes last grew. It is reset to 0
	 * whenever the byte count rises above lastSize.
	 */
	private int stallCount = 0;
    private float lastPercent = 0;
    private int lastSize = 0;
    private static final int MAX_STALL_CHECKS = 50;

	public DownloadTask(Handler handler, Context context, String bookID, String chapterID, String videoID, String downloadUrl,
                        String downloadPath, int chapterIndex, int videoIndex, int threadCount) throws Exception {
        this.context = context;
        this.handler = handler;
		this.bookId = bookID;
		this.chapterId = chapterID;
		this.videoId = videoID;
        this.url = downloadUrl;
        this.savePath = downloadPath;
		this.chapterIndex = chapterIndex;
		this.videoIndex = videoIndex;
		this.threadCount = threadCount;
		this.logTag = this.getClass().getName();
	}
	
	public String getBookId() {
		return bookId;
	}
	
	public String getChapterId() {
		return chapterId;
	}
	
	public void clearReferences() {
		handler = null;
		data = null;
	}
	
	public String getVideoId() {
		return videoId;
	}

    @Override
	public void onSizeKnown() {
		try {
			DownloadDao.updateDownloadSize(bookId, chapterId, videoId, totalSize);
			// Skips posting while a message 2 is still queued, so updates do not pile up in the
			// handler.
			if (!handler.hasMessages(2)) {
				data = new HashMap<String, Object>();
				data.put("downloadSize", downloadedBytes);
				data.put("size", getTotalSize());
				data.put("percent", progress);
				postMessage(data, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
	public void onProgress() throws Exception {
        if (downloadedBytes > lastSize) {
            stallCount = 0;
            lastSize = downloadedBytes;
        }
        if (!cancelled) {
            // The stall counter only advances on calls that would post. Nothing is posted once the
            // handler is cleared, while a message 2 is pending, or when progress exceeds 100.
            if (handler != null && !handler.hasMessages(2) && (progress <= 100)) {
                stallCount++;
                data = new HashMap<String, Object>();
                // Fails only when the percent equals the last posted one and more than 50 posting
                // calls have passed without byte growth. It then posts 6 with just the ids, and
                // stops and cancels the download.
                if ((lastPercent == progress) && stallCount > MAX_STALL_CHECKS) {
                    Logger.debug(logTag, "// 百分比在50秒内未变化，则下载失败");
                    postMessage(data, 6);
                    running = false;
                    setCancelled(true);
                } else {
                    data.put("downloadSize", downloadedBytes);
                    data.put("size", getTotalSize());
                    data.put("percent", progress);
                    lastPercent = progress;
                    postMessage(data, 2);
                }
            }
        } else {
            running = false;
        }

        // Runs even after cancellation. Reaching the total posts message 1 with only the ids and
        // marks the task cancelled.
        if (downloadedBytes >= getTotalSize()) {
			data = new HashMap<String, Object>();
			postMessage(data, 1);
            setCancelled(true);
		}
	}

	private void postMessage(Map<String, Object> map, int msgId) {
		// Reads the handler once into a local, so the null check and the send use the same
		// reference. The given map is filled in place with the five identifying entries.
		Handler target = handler;
		if(map == null || target == null)
			return;
		Message message = Message.obtain();
		message.what = msgId;
		map.put("bookID", bookId);
		map.put("chapterID", chapterId);
		map.put("videoID", videoId);
		map.put("chapterIndex", chapterIndex);
		map.put("videoIndex", videoIndex);
		message.obj = map;
		target.sendMessage(message);
	}
}
