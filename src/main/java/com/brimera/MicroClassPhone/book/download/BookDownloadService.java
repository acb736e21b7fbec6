/*
 * Runs queued book downloads in the background. onCreate starts a worker thread that keeps taking
 * the head of the shared DownloadQueue and marks it as the current task. It then builds and starts
 * a DownloadTask for that book, removes the book from the queue and its task from downloadTasks,
 * and stops the service once the queue is empty. Each DownloadTask reports through
 * DownloadHandler, which turns its messages into ACTION_DOWNLOAD_UPDATE broadcasts with a "cmd"
 * code and marks finished books in BookDao. Three receivers cancel one book on cmd 4, pause
 * everything on the pause action, or pause everything when the network is lost; downloadTasks is
 * shared by the worker thread, the handler and these receivers, so each traversal holds its lock.
 */
package com.brimera.MicroClassPhone.book.download;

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

import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.data.store.BookDao;
import com.util.NetworkUtils;
import com.util.StringUtils;
import com.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Book下载服务
 */
@SuppressLint("HandlerLeak")
public class BookDownloadService extends Service {

    /**
     * Live DownloadTask objects, one per book started and not yet removed. The synchronized
     * wrapper covers single calls, and every iteration below also locks the list itself, as
     * Collections.synchronizedList requires.
     */
    private List<DownloadTask> downloadTasks;

    private CancelReceiver cancelReceiver;

    private PauseReceiver pauseReceiver;

    private Context context;

    private String tag;

    private NetworkReceiver networkReceiver;

    private DownloadHandler handler;

    /**
     * Action for every status broadcast this service sends, and also the action CancelReceiver
     * listens on, so the service receives its own broadcasts and filters them by "cmd".
     */
    public static final String ACTION_DOWNLOAD_UPDATE = "com.downloadUpdate";

    /**
     * 消息处理标志位，收到下载消息时置为true
     */
    public static boolean isMessageHandled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        this.tag = this.getClass().getName();
        cancelReceiver = new CancelReceiver();
        pauseReceiver = new PauseReceiver();
        networkReceiver = new NetworkReceiver();
        // Created on the thread that runs onCreate, which for a service is the main thread, so
        // handleMessage runs there and not on the download worker thread.
        handler = new DownloadHandler();
        downloadTasks = Collections.synchronizedList(new ArrayList<DownloadTask>());
        // Receivers are registered before the worker starts, so a pause or cancel can reach the
        // very first download.
        registerReceivers();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 为当前线程准备Looper
                Looper.prepare();
                List<Book> queue = DownloadQueue.getQueue();
                while (queue.size() > 0) {
                    // The head book stays in the queue while it downloads, so the pause and cancel
                    // paths can still find it there.
                    Book task = queue.get(0);
                    // 把要下载的任务标识为当前任务
                    DownloadQueue.setCurrentTask(task);
                    // 开始下载当前任务
                    startNextDownload();
                    // 下载结束后，将此任务从队列中移除
                    DownloadQueue.dequeue(task);
                    // onDestroy sets downloadTasks to null, so this check covers a worker that is
                    // still looping after the service was destroyed.
                    if (downloadTasks != null) {
                        try {
                            // 处理完成则从队列中删除
                            synchronized (downloadTasks) {
                                for (DownloadTask downloadTask : downloadTasks) {
                                    String bookId = downloadTask.getBookId();
                                    // 查看哪个下载线程已经完成
                                    if (bookId.equals(task.getBookId())) {
                                        // 从下载任务列表里移除已经完成的任务
                                        downloadTasks.remove(downloadTask);
                                        // Leaving the loop right after the removal keeps the
                                        // for-each from going on over a modified list, which would
                                        // throw ConcurrentModificationException.
                                        break;
                                    }
                                }
                            }
                            // Waits one second before taking the next book.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Re-read on each pass because clearQueue can replace the list object and
                    // books can be enqueued while this loop runs. A later startService call
                    // reaches only onStartCommand on a running service, so a book it queues is
                    // picked up here.
                    queue = DownloadQueue.getQueue();
                }
                // Reached only when the queue is empty; stopping the service leads to onDestroy.
                stopSelf();
                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
    }

    /**
     * Pauses whatever is still queued before anything is released, since pauseAllDownloads needs
     * downloadTasks to flag tasks cancelled. The receivers are then unregistered and each task
     * drops its handler.
     */
    @Override
    public void onDestroy() {
        // 当service停止时，将没有下载完成的下载任务全部暂停
        pauseAllDownloads();
        // 注销receivers
        unregisterReceiver(cancelReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(networkReceiver);
        cancelReceiver = null;
        networkReceiver = null;
        handler = null;
        synchronized (downloadTasks) {
            for (DownloadTask d : downloadTasks) {
                if (d != null) {
                    d.release();
                }
            }
        }
        downloadTasks = null;
        context = null;
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is only started, by DownloadController.startDownload.
        return null;
    }

    /**
     * 开始下载任务
     */
    private void startNextDownload() {
        // Uses the book the worker loop has just marked as current. A missing file path, a missing
        // URL or a DownloadTask constructor that throws each ends in broadcastError with cmd 6.
        Book task = DownloadQueue.getCurrentTask();
        if (task != null) {
            if (StringUtils.isEmpty(task.getFilePath())) {
                broadcastError(task.getBookId(), task.getPosition());
                return;
            }
            if (StringUtils.isEmpty(task.getDownloadUrl())) {
                broadcastError(task.getBookId(), task.getPosition());
                return;
            }

            // 解析任务
            try {
                // The book's trial flag is passed as the task's type, and 2 as its thread count.
                DownloadTask downloader = new DownloadTask(handler, context,
                        task.getBookId(), task.getDownloadUrl(), task.getFilePath(), task.getPosition(),
                        task.getFileType(), task.getTrial(), 2);
                // Added before download() starts, so the cancel and pause paths can find the task
                // while it runs.
                downloadTasks.add(downloader);
                downloader.download();

            } catch (Exception e) {
                e.printStackTrace();
                broadcastError(task.getBookId(), task.getPosition());
            }
        }
    }

    private void registerReceivers() {
        // 注册取消下载的广播
        IntentFilter cancel = new IntentFilter();
        cancel.addAction(ACTION_DOWNLOAD_UPDATE);
        // Of all the broadcasts on this action, CancelReceiver acts only on cmd 4.
        registerReceiver(cancelReceiver, cancel);

        // 注册网络状态变化的广播
        IntentFilter network = new IntentFilter();
        network.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, network);

        // 注册暂停下载的广播
        IntentFilter pause = new IntentFilter();
        pause.addAction("pauseFileDownloader");
        registerReceiver(pauseReceiver, pause);
    }

    /**
     * 把正在下载的队列里的任务全部暂停
     */
    private void pauseAllDownloads() {

        // Acts only when the queue holds books. Each book is stored with state 4, every task is
        // flagged cancelled if a current task is set, the queue is emptied in place and a cmd 7
        // broadcast goes out; an empty queue sends nothing. A BookDao failure stops the state
        // loop, but the cancelling still happens.
        List<Book> tasks = DownloadQueue.getQueue();
        if (tasks != null && tasks.size() > 0) {
            try {
                for (Book t : tasks) {
                    BookDao.updateDownloadState(t.getBookId(), 4);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 取消任务
            if (DownloadQueue.getCurrentTask() != null) {
                if (downloadTasks != null) {
                    synchronized (downloadTasks) {
                        for (DownloadTask downloadTask : downloadTasks) {
                            downloadTask.setCancelled(true);
                        }
                    }
                }
            }
            // 清空队列
            DownloadQueue.clearAll();
            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOAD_UPDATE);
            intent.putExtra("cmd", 7);
            sendBroadcast(intent);
        }
    }

    /**
     * 广播下载失败
     *
     * @param bookId 下载任务ID
     */
    private void broadcastError(String bookId, int position) {
        // Flags every task with this bookId, not only the first, then broadcasts cmd 6 with the
        // book id and list position. It serves both books that never got a task and errors the
        // handler reports.
        Logger.debug(tag, "downloadError bookId = " + bookId);
        // 给失败的下载任务设置取消标识
        if (downloadTasks != null) {
            synchronized (downloadTasks) {
                for (DownloadTask downloadTask : downloadTasks) {
                    String id = downloadTask.getBookId();
                    if (id.equals(bookId)) {
                        downloadTask.setCancelled(true);
                    }
                }
            }
        }
        // 发送下载失败广播
        Intent e = new Intent();
        e.setAction(ACTION_DOWNLOAD_UPDATE);
        e.putExtra("cmd", 6);
        e.putExtra("bookID", bookId);
        e.putExtra("position", position);
        sendBroadcast(e);
    }

    /**
     * 网络监听广播
     */
    final class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a loss of connectivity is handled here; getting the network back does not
            // resume anything.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                // 设置取消所有下载任务
                pauseAllDownloads();
            }
        }

    }

    /**
     * 暂停下载广播接收者
     */
    final class PauseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 暂停所有下载任务
            pauseAllDownloads();
        }

    }

    /**
     * 取消下载广播接收者
     *
     */
    final class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 取消
            int cmd = intent.getIntExtra("cmd", 6);
            // 取消下载的命令
            if (cmd == 4) {
                String bookId = intent.getStringExtra("bookID");
                // 找到对应的下载任务并设置取消标识
                if (downloadTasks != null) {
                    synchronized (downloadTasks) {
                        for (DownloadTask downloadTask : downloadTasks) {
                            String id = downloadTask.getBookId();
                            if (id.equals(bookId)) {
                                downloadTask.setCancelled(true);
                                // Stops at the first matching task.
                                return;
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * 下载Handler
     *
     */
    private class DownloadHandler extends Handler {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent();
            // Every message comes from DownloadTask.sendMessage or sendMessageDelayed, and both
            // put "bookID" and "position" into this map.
            Map<String, Object> data = ((Map<String, Object>) msg.obj);
            String bookId = (String) data.get("bookID");

            int position = (Integer) data.get("position");
            // Set on every message handled, whatever its code.
            isMessageHandled = true;
            switch (msg.what) {
                // Progress report. With downloadSize 400 and size 1000, the current book's size is
                // updated and a cmd 2 broadcast is sent; once downloadSize reaches 1000, the book
                // is only marked downloaded in BookDao and no broadcast is sent.
                case 2:
                    int downloadSize = (Integer) data.get("downloadSize");
                    int size = (Integer) data.get("size");
                    int percent = (Integer) data.get("percent");
                    Logger.info(tag, "下载进度：："
                            + percent);

                    // 广播更新Book的下载进度
                    if (downloadSize < size) {
                        // The size goes onto whichever book is current, not onto a book looked up
                        // by bookId.
                        Book task = DownloadQueue.getCurrentTask();
                        if (task != null) {
                            task.setDownloadSize(downloadSize);
                        }
                        intent.setAction(ACTION_DOWNLOAD_UPDATE);
                        intent.putExtra("cmd", 2);
                        intent.putExtra("bookID", bookId);
                        intent.putExtra("downloadSize", downloadSize);
                        intent.putExtra("size", size);
                        intent.putExtra("percent", percent);
                        intent.putExtra("position", position);
                        sendBroadcast(intent);
                    } else {
                        // 下载完成
                        BookDao.markDownloaded(bookId);
                    }


                    break;
                // DownloadTask sends this just before it starts unzipping.
                case 5:
                    Logger.info(tag, "解压中");
                    intent.setAction(ACTION_DOWNLOAD_UPDATE);
                    intent.putExtra("cmd", 5);
                    intent.putExtra("bookID", bookId);
                    intent.putExtra("position", position);
                    sendBroadcast(intent);
                    break;
                // DownloadTask sends this two seconds after a successful unzip.
                case 1:
                    Logger.info(tag, "下载并解压完成");
                    // 下载完成
                    BookDao.markDownloaded(bookId);
                    intent.setAction(ACTION_DOWNLOAD_UPDATE);
                    intent.putExtra("cmd", 1);
                    intent.putExtra("bookID", bookId);
                    intent.putExtra("position", position);
                    sendBroadcast(intent);
                    break;
                // Also reached when DownloadTask sees a stalled download.
                case 6:
                    Logger.error(tag, "下载出错");

                    // 发送下载错误的广播
                    broadcastError(bookId, position);
                    break;
                // Unzip failed: the task leaves the list, with the same break right after removal
                // as above, and a cmd 9 broadcast is sent.
                case 9:
                    Logger.error(tag, "文件解压失败");
                    // 从下载任务列表里移除解压失败的下载任务
                    if (downloadTasks != null) {
                        synchronized (downloadTasks) {
                            for (DownloadTask downloadTask : downloadTasks) {
                                String id = downloadTask.getBookId();
                                if (id.equals(bookId)) {
                                    downloadTasks.remove(downloadTask);
                                    break;
                                }
                            }
                        }
                    }
                    // 发送解压失败的广播
                    intent.setAction(ACTION_DOWNLOAD_UPDATE);
                    intent.putExtra("cmd", 9);
                    intent.putExtra("bookID", bookId);
                    intent.putExtra("position", position);
                    sendBroadcast(intent);
                    break;

            }
        }
    }

}
