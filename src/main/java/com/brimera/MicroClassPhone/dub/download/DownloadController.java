/*
 * Turns UI requests to download, pause, retry or cancel dubbing videos into changes on the shared
 * static DownloadQueue, download-tag updates through DownloadedVideoDao, and starts of
 * DubDownloadService, whose worker thread drains that queue. queueDownload checks the save
 * directory, network, SD card and free space before it marks an item as waiting and calls
 * startDownload. retryDownload skips those checks and only requires a download URL. To pause the
 * item currently downloading, the controller sends a cmd 4 broadcast that the service listens for.
 * Once clearContext has nulled the context, the public methods do nothing, except that cancelAll
 * still updates tags and clears the queue.
 */
package com.brimera.MicroClassPhone.dub.download;

import android.content.Context;
import android.content.Intent;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.dubbing.DownloadedVideoDao;
import com.brimera.MicroClassPhone.data.download.VideoItem;
import com.util.NetworkUtils;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.File;
import java.util.List;

/**
 * 下载控制类
 *
 */
public class DownloadController {

    private static final String TAG = "DownloadController";
    /**
     * Used by every public method except cancelAll to start the service, send broadcasts and show
     * toasts; after clearContext sets it to null, those methods become no-ops.
     */
    private Context context;

    public DownloadController(Context context) {
        this.context = context;
    }

    public void clearContext() {
        context = null;
    }

    /**
     * 开启下载队列
     */
    public void startDownload(VideoItem videoItem) {
        if (null != videoItem && null != context) {
            DownloadQueue.enqueue(videoItem);           // 进队
            Intent intent = new Intent(context, DubDownloadService.class);      // 开启下载服务
            // If the service is already running, Android does not call onCreate again, so no
            // second worker starts. The running worker picks the item up because its loop
            // continues while the queue is non-empty.
            context.startService(intent);
        }
    }

    /**
     * 配音文件下载，放于队列
     */
    public void queueDownload(VideoItem videoItem) {
        if (null != videoItem && null != context) {
            // The cover URL value is used as the local save file path; only its parent directory
            // is checked below.
            String savePath = videoItem.getCoverUrl();
            if (StringUtils.isEmpty(savePath)) {
                return;
            }
            String relativeSavePath = new File(savePath).getParentFile().getAbsolutePath();
            if (!checkDownloadEnvironment(relativeSavePath)) {   // 检测磁盘文件是否存在，且网络是否连接
                return;
            }
            videoItem.setDownloadTag(3);   // 等待标记
            // 保存下载信息
            DownloadedVideoDao.saveDownloadInfo(videoItem.getBookID(), videoItem.getChapterID(), videoItem.getVideoID(),
                    videoItem.getDownloadTag(), videoItem.getDownloadUrl());
            startDownload(videoItem);
        }
    }

    /**
     * 下载队列暂停
     */
    public void pauseDownload(VideoItem videoItem) {
        if (null != videoItem && null != context) {
            VideoItem curr = DownloadQueue.getCurrentTask();
            if (null != curr) {
                // The service is told to cancel a running task only when the paused item is the
                // one being downloaded. Items that are still waiting are just removed from the
                // queue below.
                if (curr.getVideoID().equals(videoItem.getVideoID())) {
                    Logger.info(TAG, "暂停当前下载");
                    Intent intent = new Intent();
                    intent.putExtra("cmd", 4);
                    intent.putExtra("bookID", videoItem.getBookID());
                    intent.putExtra("chapterID", videoItem.getChapterID());
                    intent.putExtra("videoID", videoItem.getVideoID());
                    intent.setAction(DubDownloadService.ACTION_DOWNLOAD_UPDATE);
                    context.sendBroadcast(intent);
                }
            }
            // Removal matches chapter and video ID only. Tag 4 is the paused state, the same value
            // cancelAll writes for every queued item.
            DownloadQueue.removeTask(videoItem.getChapterID(), videoItem.getVideoID());
            videoItem.setDownloadTag(4);
            DownloadedVideoDao.updateDownloadTag(videoItem.getBookID(), videoItem.getChapterID(), videoItem.getVideoID(),
                    videoItem.getDownloadTag());
        }
    }

    public void retryDownload(VideoItem videoItem) {
        if (null != videoItem && null != context) {
            if (StringUtils.isEmpty(videoItem.getDownloadUrl())) {
                ToastUtil.show(context, R.drawable.tips_error, "下载地址是空的，请与客服联系");
                return;
            }
            // Unlike queueDownload, no save-path, network or storage check runs before the item is
            // queued again.
            videoItem.setDownloadTag(3);
            DownloadedVideoDao.updateDownloadTag(videoItem.getBookID(), videoItem.getChapterID(), videoItem.getVideoID(), videoItem.getDownloadTag());
            startDownload(videoItem);
        }
    }

    /**
     * 所有暂停
     */
    public void cancelAll() {
        List<VideoItem> videoItems = DownloadQueue.getQueue();
        if (null != videoItems && videoItems.size() > 0) {
            for (VideoItem videoItem : videoItems) {
                Logger.info(TAG, "取消和暂停所有下载队列");
                DownloadedVideoDao.updateDownloadTag(videoItem.getBookID(), videoItem.getChapterID(), videoItem.getVideoID(),
                        4);
            }
            // getCurrentTask may be null here, and pauseDownload then does nothing. Otherwise it
            // sends the cancel broadcast for the running task before clearQueue empties the list.
            pauseDownload(DownloadQueue.getCurrentTask());
            DownloadQueue.clearQueue();
        }
    }

    /**
     * 检测，磁盘文件是否存在，且网络是否连接
     */
    private boolean checkDownloadEnvironment(String relativeSavePath) {
        File file = new File(relativeSavePath);
        // A missing directory only shows a toast and does not fail the check. The network, SD card
        // and free-space checks follow in that order, and the first one to fail shows its toast
        // and returns false.
        if (!file.exists()) {
            ToastUtil.show(context, R.drawable.tips_warning, "下载目录创建失败");
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtil.show(context, R.drawable.tips_warning, "请连接网络");
            return false;
        }
        if (!StorageUtils.isSdCardAvailable()) {
            ToastUtil.show(context, R.drawable.tips_warning, "请插入SD卡");
            return false;
        }
        if (!StorageUtils.hasEnoughSpace(relativeSavePath)) {
            ToastUtil.show(context, R.drawable.tips_warning, "SD卡没有足够空间");
            return false;
        }
        return true;
    }
}
