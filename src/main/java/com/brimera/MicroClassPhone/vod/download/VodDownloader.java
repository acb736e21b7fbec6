/*
 * Front end for queuing video downloads. startDownload checks the folder, network and storage,
 * marks the item with download tag 3, saves its row through DownloadDao and enqueues it. enqueue
 * adds the item to DownloadQueue and starts VODDownloadService. pauseDownload stops the running
 * task by broadcast when it matches, drops the item from the queue and stores tag 4. release nulls
 * the context, after which enqueue, startDownload, pauseDownload and addDownload return without
 * doing anything.
 */
package com.brimera.MicroClassPhone.vod.download;

import android.content.Context;
import android.content.Intent;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.download.DownloadDao;
import com.brimera.MicroClassPhone.data.download.VideoItem;
import com.util.NetworkUtils;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.File;
import java.util.List;

public class VodDownloader {

	private static final String TAG = "VodDownloader";
    private Context context;

    public void release(){
        context = null;
    }

	public VodDownloader(Context context) {
		this.context = context;
	}

	public void enqueue(VideoItem item) {
        if (item == null || context == null)
            return;
        DownloadQueue.addTask(item);
        Intent service = new Intent(context, VODDownloadService.class);
        context.startService(service);
	}

	public void startDownload(VideoItem item) {
        if (item == null || context == null)
            return;

        String path = item.getCoverUrl();
        if (StringUtils.isEmpty(path))
            return;
        // The parent directory of the cover path is the folder checked for existence and free
        // space.
        String folder = new File(path).getParentFile().getAbsolutePath();
        if (!checkDownloadConditions(folder))
            return;

        // The tag is set before saveDownload, so the saved row carries it.
        item.setDownloadTag(3);

		DownloadDao.saveDownload(item.getBookID(), item.getChapterID(), item.getVideoID(), 
			item.getDownloadTag(), item.getDownloadUrl());
		
		enqueue(item);
	}

    public void pauseDownload(VideoItem item) {
        if (item == null || context == null)
            return;
        VideoItem current = DownloadQueue.getCurrentTask();
        // Only the running task gets the command 4 broadcast, matched by video ID alone. Queued
        // items are just removed below.
        if (current != null && current.getVideoID().equals(item.getVideoID())) {
            Logger.info(TAG, "暂停当前下载");
            Intent broadcast = new Intent();
            broadcast.putExtra("cmd", 4);
            broadcast.putExtra("bookID", item.getBookID());
            broadcast.putExtra("chapterID", item.getChapterID());
            broadcast.putExtra("videoID", item.getVideoID());
            broadcast.setAction("com.vod.downloadUpdate");
            context.sendBroadcast(broadcast);
        }

        DownloadQueue.removeTaskByIds(item.getChapterID(), item.getVideoID());

        item.setDownloadTag(4);

        DownloadDao.updateDownloadTagAndSize(item.getBookID(), item.getChapterID(), item.getVideoID(),
                item.getDownloadTag(), item.getPlayCount());
    }

	/**
	 * For an item that already has a row: it updates only the tag to 3, instead of saving a new
	 * row, and enqueues it. An empty download URL shows an error toast and stops.
	 */
	public void addDownload(VideoItem item) {
        if (item == null || context == null)
            return;
        if (StringUtils.isEmpty(item.getDownloadUrl())) {
            ToastUtil.show(context, R.drawable.tips_error, "下载地址是空的，请与客服联系");
			return;
		}
        item.setDownloadTag(3);
        DownloadDao.updateDownloadTag(item.getBookID(), item.getChapterID(), item.getVideoID(), item.getDownloadTag());
        enqueue(item);
	}

    public void cancelAll() {
        List<VideoItem> tasks = DownloadQueue.getTaskList();
        if (tasks != null && tasks.size() > 0) {
            // Every queued item is written with tag 4 first. Then the current task is paused,
            // which sends its broadcast, and finally the queue is emptied. A null current task
            // makes pauseDownload return at once.
            for (VideoItem item : tasks) {
                Logger.info(TAG, "取消和暂停所有下载队列");
                DownloadDao.updateDownloadTag(item.getBookID(), item.getChapterID(), item.getVideoID(), 4);
            }
            pauseDownload(DownloadQueue.getCurrentTask());
            DownloadQueue.clearTaskList();
        }
    }

    private boolean checkDownloadConditions(String folder) {
        // A missing folder only shows a warning and does not stop the download. The network, SD
        // card and free-space checks each show a toast and return false, in that order.
        if (!new File(folder).exists())
            ToastUtil.show(context, R.drawable.tips_warning, "下载目录创建失败");
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtil.show(context, R.drawable.tips_warning, "请连接网络");
			return false;
		}
		if (!StorageUtils.isSdCardAvailable()) {
            ToastUtil.show(context, R.drawable.tips_warning, "请插入SD卡");
			return false;
		}
		if (!StorageUtils.hasEnoughSpace(folder)) {
            ToastUtil.show(context, R.drawable.tips_warning, "SD卡没有足够空间");
			return false;
		}
		return true;
	}
}
