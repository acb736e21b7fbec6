/*
 * Runs queued video downloads in the background and reports their progress by broadcast. Creation
 * registers three receivers and starts a worker thread. The worker takes the head of
 * DownloadQueue, starts a DownloadTask for it, drops the item from the queue and its task from the
 * list, then waits one second. When the queue is empty, it stops the service. DownloadTask reports
 * through ProgressHandler, which updates DownloadDao and rebroadcasts on ACTION_DOWNLOAD_UPDATE.
 * Network loss, a pause broadcast and destruction each mark queued items with tag 4, cancel the
 * tasks and empty the queue, which also ends the worker loop.
 */
package com.brimera.MicroClassPhone.vod.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.brimera.MicroClassPhone.data.download.DownloadDao;
import com.brimera.MicroClassPhone.data.download.VideoItem;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.util.log.Logger;
import com.util.NetworkUtils;
import com.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("HandlerLeak") public class VODDownloadService extends Service {

	/**
	 * Static flag set to true whenever the progress handler processes a message.
	 */
	public static boolean isDownloading;

	public static final String ACTION_DOWNLOAD_UPDATE = "com.vod.downloadUpdate";

	/**
	 * Reset to 0 for each item, so each item gets one retry through the mirror host.
	 */
	protected int retryCount = 0;

	private String tag;
	
	/**
	 * Copy-on-write, so the worker thread, the receivers and the handler can iterate while others
	 * add or remove tasks without a ConcurrentModificationException.
	 */
	private List<DownloadTask> downloadTasks;

	private ProgressHandler progressHandler;

	private Context context;
	
	private DownloadUpdateReceiver downloadUpdateReceiver;

	private NetworkReceiver networkReceiver;

	private PauseReceiver pauseReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		context = this;
		tag = this.getClass().getName();
		
		downloadUpdateReceiver = new DownloadUpdateReceiver();
		pauseReceiver = new PauseReceiver();
		networkReceiver = new NetworkReceiver();
		
		// Created in onCreate on the service's main thread, so progress messages are handled there
		// rather than on the worker thread.
		progressHandler = new ProgressHandler();
		downloadTasks = new CopyOnWriteArrayList<DownloadTask>();
		
		// Registered before the worker starts, so a pause or network loss during the first
		// download is already heard.
		registerReceivers();
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Lets code running on this worker thread create Handlers. The loop at the end
				// returns at once, because its looper is quit just before it.
				Looper.prepare();
				
				List<VideoItem> taskList = DownloadQueue.getTaskList();
				
				while (taskList.size() > 0) {
					VideoItem task;
					synchronized (DownloadQueue.class) {
						// Rechecked under the class lock because a receiver may clear the queue
						// between the loop test and get(0).
						if (taskList.isEmpty()) {
							break;
						}
						task = taskList.get(0);
					}
					// Published as the current task because startNextDownload and the progress
					// handler read the item from there.
					DownloadQueue.setCurrentTask(task);
					
					startNextDownload();
					
					synchronized (DownloadQueue.class) {
						// Removed once startNextDownload returns, whether the start succeeded,
						// failed or was cancelled.
						DownloadQueue.removeTask(task);
					}
					
					if (downloadTasks != null){
						try {
							// Removes only the first match and breaks at once.
							for (DownloadTask t : downloadTasks){
								if (t.getVideoId().equals(task.getVideoID()) && t.getChapterId().equals(task.getChapterID())){
									downloadTasks.remove(t);
									break;
								}
							}
							
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Re-read each pass because resetQueue replaces the list with a new object.
					taskList = DownloadQueue.getTaskList();
				}
				
				// Reached once the queue is empty, including right after stopAllDownloads clears
				// it.
				VODDownloadService.this.stopSelf();
				
				Looper.myLooper().quit();
				Looper.loop();
			}
		});
		thread.start();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// Must run before downloadTasks is set to null below, since it cancels through that list.
		stopAllDownloads();

		unregisterReceiver(downloadUpdateReceiver);
		unregisterReceiver(pauseReceiver);
		unregisterReceiver(networkReceiver);
		
		downloadUpdateReceiver = null;
		networkReceiver = null;
		progressHandler = null;
		
		for (DownloadTask t : downloadTasks){
			if (t != null){
				t.clearReferences();
			}
		}
		downloadTasks = null;
		context = null;

		super.onDestroy();
	}

	/**
	 * 下载下一个视频
	 */
	private void startNextDownload() {
		DownloadTask downloadTask = null;
		
		// Reads the item the worker just published; nothing happens when there is none.
		VideoItem nextTask = DownloadQueue.getCurrentTask();

		if (nextTask != null) {	
			// An item lacking either a cover URL or a download URL is reported as an error and
			// never started.
			if (StringUtils.isEmpty(nextTask.getCoverUrl()) || StringUtils.isEmpty(nextTask.getDownloadUrl())){
				notifyDownloadError(nextTask.getBookID(), nextTask.getVideoID(), nextTask.getChapterID(), 
						nextTask.getDownloadSize(), nextTask.getTotalSize());
				return;
			}
			
			retryCount = 0;
			
			try {			
				Logger.info(tag, "download:" + nextTask.getVideoID());
				
				downloadTask = new DownloadTask(progressHandler, context, nextTask.getBookID(), nextTask.getChapterID(), nextTask.getVideoID(), 
						nextTask.getDownloadUrl(), nextTask.getCoverUrl(), nextTask.getDownloadSize(), nextTask.getTotalSize(), 2);
				downloadTasks.add(downloadTask);
				downloadTask.download();
				
			} catch (Exception e) {
				e.printStackTrace();
				
				// The failed task is cancelled and removed, so the stop and error paths no longer
				// see it.
				if (downloadTask != null){
					downloadTask.setCancelled(true);
					if (downloadTasks != null){
						downloadTasks.remove(downloadTask);
					}
				}
				
				// 失败重试
				if (retryCount < 1) {
					retryCount += 1;
					
					// The single retry keeps the path but uses the mirror_url host's authority,
					// port included; if that attempt also throws, the item is reported as an
					// error.
					String downloadUrl = nextTask.getDownloadUrl();
					downloadUrl = replaceHost(Uri.parse(ApiPaths.getHost("mirror_url")).getEncodedAuthority(), downloadUrl);
					try {
						downloadTask = new DownloadTask(progressHandler, context, nextTask.getBookID(), nextTask.getChapterID(), nextTask.getVideoID(), 
								downloadUrl, nextTask.getCoverUrl(), nextTask.getDownloadSize(), nextTask.getTotalSize(), 2);
						downloadTasks.add(downloadTask);
						downloadTask.download();
					} catch (Exception e2) {
						notifyDownloadError(nextTask.getBookID(), nextTask.getVideoID(), nextTask.getChapterID(), 
								nextTask.getDownloadSize(), nextTask.getTotalSize());
					}					
				}
			}
		}
	}
	
	private String replaceHost(String replacement, String originalUrl){
		String newUrl = "";
		
		if (originalUrl.indexOf("//") != -1){
			String[] array = originalUrl.split("//");
			newUrl = array[0] + "//";
			newUrl += replacement;
		
			int length = array.length;
			if(length >= 1 && array[1].indexOf("/") != -1){
				String[] subArray = array[1].split("/");
				if (subArray.length > 1){
					for (int i = 1; i < subArray.length; i++){
						newUrl += "/" + subArray[i];
					}
				}
			}
		}
		return newUrl;
	}
	
	/** 注册BroadcastReceiver */
	private void registerReceivers() {
		// 注册下载更新广播接收器
		IntentFilter downloadUpdateFilter = new IntentFilter();
		downloadUpdateFilter.addAction(ACTION_DOWNLOAD_UPDATE);
		registerReceiver(downloadUpdateReceiver, downloadUpdateFilter);
		
		// 注册网络改变广播监听器
		IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, networkFilter);

		// 注册停止下载广播监听器
		IntentFilter pauseFilter = new IntentFilter();
		pauseFilter.addAction("VODPauseFileDownloader");
		registerReceiver(pauseReceiver, pauseFilter);
	}

	/**
	 * 暂停所有下载
	 */
	private void stopAllDownloads() {
		// Does nothing when the queue is empty; otherwise every queued item gets download tag 4 in
		// DownloadDao before the queue is cleared.
		List<VideoItem> taskList = DownloadQueue.getTaskList();
		if (taskList != null && taskList.size() > 0) {
			synchronized (DownloadQueue.class) {
				for (VideoItem task : taskList) {
					DownloadDao.updateDownloadTag(task.getBookID(), task.getChapterID(), task.getVideoID(), 4);
				}
			}
			
			// Running tasks are cancelled only when a current item exists, and then all of them
			// are flagged, not only the current one.
			if (DownloadQueue.getCurrentTask() != null){
				if (downloadTasks != null){
					for (DownloadTask t : downloadTasks){
						t.setCancelled(true);
					}
				}
			}
			// Clearing keeps the same list object, so the worker's next size check sees it empty
			// and leaves its loop.
			synchronized (DownloadQueue.class) {
				DownloadQueue.clearTaskList();
			}
			
			Intent intent = new Intent();
			intent.setAction(ACTION_DOWNLOAD_UPDATE);
			// Sent once per stop, with cmd 7 and no ids.
			intent.putExtra("cmd", 7);
			sendBroadcast(intent);
		}		
	}
	
	/**
	 * 通知下载出错
	 * 更新当前下载任务界面恢复成未激活状态，等待重试
	 * @param bookID
	 * @param videoID
	 * @param chapterID
	 * @param downloadSize
	 * @param totalSize
	 */
	private void notifyDownloadError(String bookID, String videoID, String chapterID, int downloadSize, int totalSize){
		
		Logger.error(tag, "downloadError");
		
		// Cancels every task with the same video and chapter ids, not just the first match.
		if (downloadTasks != null){
			for (DownloadTask t : downloadTasks){
				if (t.getVideoId().equals(videoID) && t.getChapterId().equals(chapterID)){
					t.setCancelled(true);
				}
			}
		}
		
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOAD_UPDATE);
		intent.putExtra("cmd", 6);
		intent.putExtra("bookID", bookID);
		intent.putExtra("videoID", videoID);
		// The two sizes travel under the keys chapterIndex and videoIndex.
		intent.putExtra("chapterIndex", downloadSize);
		intent.putExtra("videoIndex", totalSize);
		sendBroadcast(intent);
	}

	// Receivers
	
	final class DownloadUpdateReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing cmd defaults to 6, which this receiver ignores; it also hears the
			// service's own update broadcasts and acts only on cmd 4.
			int action = intent.getIntExtra("cmd", 6);
			if (action == 4) { // 停止下载
				String bookId = intent.getStringExtra("bookID");
				String chapterId = intent.getStringExtra("chapterID");
				String videoId = intent.getStringExtra("videoID");
				if (downloadTasks != null){
					for (DownloadTask task : downloadTasks){
						// Only the first task matching all three ids is cancelled.
						if (task.getBookId().equals(bookId) && task.getChapterId().equals(chapterId)
								&& task.getVideoId().equals(videoId)){
							task.setCancelled(true);
							break;
						}
					}
				}
			}
		}
	}

	final class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Runs on every connectivity change, and the queue is stopped only when no network is
			// available.
			if (!NetworkUtils.isNetworkAvailable(context)) {
				VODDownloadService.this.stopAllDownloads();
			}
		}
	}

	final class PauseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any intent on the pause action stops everything; its extras are not read.
			VODDownloadService.this.stopAllDownloads();
		}
	}

	private class ProgressHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) msg.obj;
			String bookID = (String)result.get("bookID");
			String chapterID = (String)result.get("chapterID");
			String videoID = (String)result.get("videoID");
			int chapterIndex = (Integer)result.get("chapterIndex");
			int videoIndex = (Integer)result.get("videoIndex");
			
			isDownloading = true;

			switch(msg.what){
			case 2:
				int downloadSize = (Integer)result.get("downloadSize");
				int size = (Integer)result.get("size");
				int percent = (Integer)result.get("percent"); 
				Logger.info(tag, "下载进度：：" + percent);
				
				// A reading that reaches the full size marks the video downloaded and sends no
				// progress broadcast.
				if (downloadSize >= size){
					DownloadDao.markDownloaded(bookID, chapterID, videoID);
					break;
				}
				
				VideoItem current = DownloadQueue.getCurrentTask();
				// Writes the byte count onto the queue's current item, so a current item must
				// exist when progress arrives.
				current.setPlayCount(downloadSize);
				
				intent.setAction(ACTION_DOWNLOAD_UPDATE);
				intent.putExtra("cmd", 2);
				intent.putExtra("bookID", bookID);
				intent.putExtra("videoID", videoID);
				intent.putExtra("downloadSize", downloadSize);
				intent.putExtra("size", size);
				intent.putExtra("percent", percent);
				intent.putExtra("chapterIndex", chapterIndex);
				intent.putExtra("videoIndex", videoIndex);
				VODDownloadService.this.sendBroadcast(intent);
				break;
			case 1:
				Logger.info(tag, "下载完成");
				DownloadDao.markDownloaded(bookID, chapterID, videoID);
				
				intent.setAction(ACTION_DOWNLOAD_UPDATE);
				intent.putExtra("cmd", 1);
				intent.putExtra("bookID", bookID);
				intent.putExtra("videoID", videoID);
				intent.putExtra("chapterIndex", chapterIndex);
				intent.putExtra("videoIndex", videoIndex);
				VODDownloadService.this.sendBroadcast(intent);
				break;
			case 6:
				Logger.error(tag, "下载出错");
				// Reuses notifyDownloadError, so matching tasks are cancelled and a cmd 6
				// broadcast goes out.
				notifyDownloadError(bookID, videoID, chapterID, chapterIndex, videoIndex);
				break;
			}
		}
	}
}
