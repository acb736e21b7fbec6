/*
 * Runs dubbing downloads one at a time on a worker thread started in onCreate. The worker
 * repeatedly takes the head of DownloadQueue, marks it current and starts a DownloadTask through
 * startNextDownload. It then dequeues the item, drops its task, and stops the service once the
 * queue is empty. Tasks post progress, completion and failure Messages to ProgressHandler, which
 * updates DownloadedVideoDao and rebroadcasts them under ACTION_DOWNLOAD_UPDATE with a cmd extra.
 * The same action carries cmd 4 from DownloadController to PauseReceiver to cancel a matching
 * task, and losing the network cancels everything.
 */
package com.brimera.MicroClassPhone.dub.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.brimera.MicroClassPhone.dubbing.DownloadedVideoDao;
import com.brimera.MicroClassPhone.data.download.VideoItem;
import com.util.NetworkUtils;
import com.util.StringUtils;
import com.util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 配音下载服务，单线程，监听下载详细信息及暂停
 *
 */
@SuppressLint("HandlerLeak")
public class DubDownloadService extends Service {

    public static final String ACTION_DOWNLOAD_UPDATE = "com.dub.downloadUpdate";     // 下载动作
    /**
     * ProgressHandler sets this to true on every message it handles, whatever the message type.
     */
    public static boolean isDownloading = false;       // 是否正在下载中
    private PauseReceiver pauseReceiver;            // 暂停或取消下载
    private NetworkReceiver networkReceiver;        // 网络
    private Context context;
    private List<DownloadTask> downloadTasks;       // 下载任务列表
    private String TAG;
    private ProgressHandler progressHandler;        // 进度处理

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        TAG = getClass().getName();
        pauseReceiver = new PauseReceiver();
        networkReceiver = new NetworkReceiver();
        progressHandler = new ProgressHandler();
        // A copy-on-write list lets the receivers and the handler iterate tasks on the main thread
        // while the worker thread adds and removes them. It also lets the worker remove a task
        // inside its for-each loop without a ConcurrentModificationException.
        downloadTasks = new CopyOnWriteArrayList<>();
        registerReceivers();    // 注册广播
        // 开启线程执行下载，通过实体类实现队列
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // The worker runs as long as items are queued, so items enqueued while it is busy
                // are picked up without a new service start.
                while (DownloadQueue.getQueue().size() > 0) {
                    // 保存当前下载任务
                    VideoItem currItem;
                    try {
                        currItem = DownloadQueue.getQueue().get(0);
                    } catch (IndexOutOfBoundsException e) {
                        break;
                    }
                    DownloadQueue.setCurrentTask(currItem);
                    startNextDownload();    // 开启下载
                    // The item is dequeued only after startNextDownload returns, so it stays at
                    // the head of the queue while it is being started.
                    DownloadQueue.dequeue(currItem);    // 出列
                    // 清除任务(下载完毕后，从任务队列中移除)
                    if (null != downloadTasks) {
                        try {
                            for (DownloadTask task : downloadTasks) {
                                // Stops right after removing the first match.
                                if (task.getVideoId().equals(currItem.getVideoID()) && task.getChapterId().equals(currItem.getChapterID())) {
                                    downloadTasks.remove(task);
                                    break;
                                }
                            }
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Calling quit before loop makes loop return at once, so the worker thread ends
                // right after asking the service to stop.
                DubDownloadService.this.stopSelf();
                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting the service again adds nothing here; the work is driven by the worker in
        // onCreate reading the queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancelling first marks queued items as paused and flags their tasks. The receivers are
        // unregistered after that, and each task then releases its handler reference.
        cancelAllDownloads();       // 取消下载
        unregisterReceiver(pauseReceiver);      // 取消注册
        unregisterReceiver(networkReceiver);
        pauseReceiver = null;
        networkReceiver = null;
        progressHandler = null;
        // 逐个释放
        for (DownloadTask task : downloadTasks) {

            if (null != task) {
                task.release();
            }
        }
        downloadTasks = null;
        context = null;
        super.onDestroy();
    }

    /**
     * 开始下载
     */
    private void startNextDownload() {
        DownloadTask mTask = null;
        VideoItem videoItem = DownloadQueue.getCurrentTask();
        if (null != videoItem) {
            // The cover URL is the save path. If it or the download URL is missing, an error is
            // broadcast without creating a task.
            if (StringUtils.isEmpty(videoItem.getCoverUrl()) || StringUtils.isEmpty(videoItem.getDownloadUrl())) {
                broadcastDownloadError(videoItem.getBookID(), videoItem.getVideoID(), videoItem.getChapterID(),
                        videoItem.getDownloadSize(), videoItem.getTotalSize());
                return;
            }

            // Read before the download: its progress messages overwrite downloadSize with the byte count.
            int chapterIndex = videoItem.getDownloadSize();
            int videoIndex = videoItem.getTotalSize();
            try {
                Logger.info(TAG, "download:" + videoItem.getVideoID());
                mTask = new DownloadTask(
                        progressHandler, context,
                        videoItem.getBookID(), videoItem.getChapterID(), videoItem.getVideoID(), videoItem.getDownloadUrl(),
                        videoItem.getCoverUrl(), videoItem.getDownloadSize(), videoItem.getTotalSize(), videoItem.getRemark(),
                        2);
                downloadTasks.add(mTask);
                mTask.download();
            } catch (Exception e) {
                // If building or running the task throws, the task is cancelled and forgotten, and
                // cmd 6 is broadcast with the index values read before the download.
                e.printStackTrace();
                if (mTask != null) {
                    mTask.setCancelled(true);
                    downloadTasks.remove(mTask);
                }
                broadcastDownloadError(videoItem.getBookID(), videoItem.getVideoID(), videoItem.getChapterID(),
                        chapterIndex, videoIndex);
            }
        }
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();

        // 注册暂停下载,下载完成和进度广播
        intentFilter.addAction(ACTION_DOWNLOAD_UPDATE);
        registerReceiver(pauseReceiver, intentFilter);

        // 注册网络变化广播
        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * 暂停下载和取消下载的广播
     */
    final class PauseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing cmd reads as 6, which is ignored like every value other than 4. This
            // receiver also gets the service's own progress, completion, error and cancel
            // broadcasts, because they use the same action.
            int cmd = intent.getIntExtra("cmd", 6);
            if (cmd == 4) {
                String bookId = intent.getStringExtra("bookID");
                String chapterID = intent.getStringExtra("chapterID");
                String videoID = intent.getStringExtra("videoID");

                // downloadTasks is null after onDestroy, so a broadcast that arrives late finds
                // nothing to cancel.
                if (null != downloadTasks) {
                    for (DownloadTask task : downloadTasks) {
                        // Only the first task matching all three IDs is cancelled.
                        if (task.getBookId().equals(bookId) && task.getChapterId().equals(chapterID) && task.getVideoId().equals(videoID)) {
                            task.setCancelled(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 网络变化广播
     */
    final class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity change that leaves no network cancels all queued downloads; getting
            // the network back does not restart them.
            if (!NetworkUtils.isNetworkAvailable(context)) { // 网络不可用
                cancelAllDownloads();
            }
        }
    }

    /**
     * 进度管理
     */
    private class ProgressHandler extends Handler {

        @Override
        public void handleMessage(Message message) {

            // This runs on the main thread's Looper, because the handler is created in onCreate.
            // Every message must carry the map built by DownloadTask's send methods with Integer
            // values, or the casts fail.
            Intent intent = new Intent();
            Map<String, Object> params = (Map<String, Object>) message.obj;
            String bookID = (String) params.get("bookID");
            String chapterID = (String) params.get("chapterID");
            String videoID = (String) params.get("videoID");
            int chapterIndex = (Integer) params.get("chapterIndex");
            int videoIndex = (Integer) params.get("videoIndex");

            isDownloading = true;

            switch (message.what) {
                // 完成下载
                case 1:
                    Logger.info(TAG, "下载完成");
                    DownloadedVideoDao.markVideoDownloaded(bookID, chapterID, videoID);

                    intent.setAction(ACTION_DOWNLOAD_UPDATE);
                    // The completion broadcast carries the book ID, video ID and indexes, but no
                    // chapter ID.
                    intent.putExtra("cmd", 1);
                    intent.putExtra("bookID", bookID);
                    intent.putExtra("videoID", videoID);
                    intent.putExtra("chapterIndex", chapterIndex);
                    intent.putExtra("videoIndex", videoIndex);
                    sendBroadcast(intent);
                    break;

                // 更新下载进度
                case 2:
                    int downloadSize = (Integer) params.get("downloadSize");
                    int size = (Integer) params.get("size");
                    int percent = (Integer) params.get("percent");

                    Logger.info(TAG, "下载进度：：" + percent);

                    // A progress report with downloadSize at or above size counts as finished: the
                    // video is marked downloaded and no broadcast is sent for it.
                    if (downloadSize >= size) { // 下载完成
                        DownloadedVideoDao.markVideoDownloaded(bookID, chapterID, videoID);
                    } else {
                        // Assumes a current item is set while progress messages arrive.
                        DownloadQueue.getCurrentTask().setDownloadSize(downloadSize);

                        intent.setAction(ACTION_DOWNLOAD_UPDATE); // 下载广播
                        intent.putExtra("cmd", 2);
                        intent.putExtra("bookID", bookID);
                        intent.putExtra("videoID", videoID);
                        intent.putExtra("downloadSize", downloadSize);
                        intent.putExtra("size", size);
                        intent.putExtra("percent", percent);
                        intent.putExtra("chapterIndex", chapterIndex);
                        intent.putExtra("videoIndex", videoIndex);
                        sendBroadcast(intent);
                    }

                    break;

                // 下载出错
                case 6:

                    Logger.error(TAG, "下载出错");
                    // Errors reported by a task take the same path as startup failures, so
                    // matching tasks are also flagged as cancelled.
                    broadcastDownloadError(bookID, videoID, chapterID, chapterIndex, videoIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 停止并取消所有下载
     */
    private void cancelAllDownloads() {

        List<VideoItem> videoItems = DownloadQueue.getQueue();

        // Nothing happens when the queue is empty. Because the worker dequeues an item only after
        // startNextDownload returns, the item being downloaded is normally still queued and gets
        // tag 4 as well.
        if (null != videoItems && videoItems.size() > 0) {
            for (VideoItem videoItem : videoItems) {
                DownloadedVideoDao.updateDownloadTag(videoItem.getBookID(), videoItem.getChapterID(), videoItem.getVideoID(),
                        4);
            }
            // 取消当前下载
            if (null != DownloadQueue.getCurrentTask()) {
                if (null != downloadTasks) {
                    for (DownloadTask task : downloadTasks) {
                        // Every task in the list is flagged, not only the current one. A flagged
                        // DownloadTask stops reporting and clears running.
                        task.setCancelled(true);
                    }
                }
            }
            // 清空下载队列
            DownloadQueue.clearQueue();
            Intent intent = new Intent(); // 下载广播
            intent.setAction(ACTION_DOWNLOAD_UPDATE);
            intent.putExtra("cmd", 7); // 取消下载
            sendBroadcast(intent); // 发送广播
        }
    }

    /**
     * 下载错误时的广播
     */
    private void broadcastDownloadError(String bookID, String videoID, String chapterID,
                                        int chapterIndex, int videoIndex) {
        Logger.error(TAG, "downloadError");

        if (null != downloadTasks) {
            for (DownloadTask task : downloadTasks) {
                // Unlike PauseReceiver, this flags every task that matches the chapter and video
                // ID, does not compare the book ID and does not stop at the first match.
                if (task.getVideoId().equals(videoID) && task.getChapterId().equals(chapterID)) {
                    task.setCancelled(true);
                }
            }
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOAD_UPDATE);
        // The error broadcast carries the book ID, video ID and indexes, but no chapter ID.
        intent.putExtra("cmd", 6);
        intent.putExtra("bookID", bookID);
        intent.putExtra("videoID", videoID);
        intent.putExtra("chapterIndex", chapterIndex);
        intent.putExtra("videoIndex", videoIndex);
        sendBroadcast(intent);
    }
}
