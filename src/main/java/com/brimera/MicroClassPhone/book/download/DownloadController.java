/*
 * Gives callers start, resume, pause, restart, delete and cancel operations for book downloads.
 * Starting puts the Book into the static DownloadQueue and starts BookDownloadService, whose
 * worker drains that queue. Pausing the book that is downloading now also sends a cmd 4 broadcast,
 * which the service's cancel receiver turns into a cancelled flag on the task. Each operation sets
 * the Book's in-memory download state and, for some operations only when the trial flag is "n",
 * writes it through BookDao.
 */
package com.brimera.MicroClassPhone.book.download;

import android.content.Context;
import android.content.Intent;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.data.store.BookDao;
import com.base.PreferenceHelper;
import com.util.FileUtils;
import com.util.NetworkUtils;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.File;
import java.util.List;

/**
 * 下载任务管理
 *
 */
public class DownloadController {

    private static final String TAG = "DownloadController";
    /**
     * Used to start the service, send broadcasts and show toasts; release() clears it, after which
     * startDownload, pause and restart return early.
     */
    private Context context;

    public void release() {
        this.context = null;
    }

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public DownloadController(Context context) {
        this.context = context;
    }

    /**
     * 开始下载
     *
     * @param book
     */
    public void startDownload(Book book) {
        // No duplicate check is made, so calling this twice for one book queues it twice.
        if (book == null) {
            return;
        }
        if (context == null) {
            return;
        }
        // 把该任务存到下载队列中
        DownloadQueue.enqueue(book);
        // If the service is already running, this only reaches onStartCommand, and its worker
        // picks the new book up when it rereads the queue.
        Intent service = new Intent(context, BookDownloadService.class);
        context.startService(service);
    }

    /**
     * 恢复下载任务
     *
     * @param book
     */
    public void resume(Book book) {
        if (book == null) {
            return;
        }
        // For bought ("n") zip books, refreshes the stored download info with the current uid before
        // resuming.
        if ("n".equals(book.getTrial())) {
            String uid = PreferenceHelper.getInstance().getString("uid");
            if (book.getFileType().equals(".zip")) {//压缩格式
                BookDao.save(book.getBookId(), uid, ".zip", book.getDownloadUrl());
            }

        }
        String filePath = book.getFilePath();
        if (StringUtils.isEmpty(filePath)) {
            return;
        }
        // The checks run on the parent directory: for a path ending in "e2/.b3" the target is the
        // "e2" directory. It must already exist, and network, SD card and free space must pass,
        // before state 3 is set and the book is queued.
        File file = new File(filePath);
        filePath = file.getParentFile().getAbsolutePath();
        boolean result = checkPrerequisites(filePath);
        if (!result) {
            return;
        }

        book.setDownloadState(3);

        startDownload(book);
    }

    /**
     * 暂停下载任务
     *
     * @param book 下载任务
     */
    public void pause(Book book) {
        if (book == null) {
            return;
        }
        if (context == null) {
            return;
        }
        String currentBookId = null;
        // 取得当前正在下载的ID
        Book task = DownloadQueue
                .getCurrentTask();
        if (task != null) {
            currentBookId = task.getBookId();
        }
        // Only the book that is downloading now needs a cancel broadcast; queued books are simply
        // removed below.
        if (task != null
                && currentBookId.equals(book.getBookId())) {
            Logger.info(TAG, "暂停当前下载");
            // 广播通知下载服务取消下载
            Intent intent = new Intent();
            intent.putExtra("cmd", 4);
            intent.putExtra("bookID", book.getBookId());
            // Same string as BookDownloadService.ACTION_DOWNLOAD_UPDATE, and cmd 4 is the one code
            // its cancel receiver acts on.
            intent.setAction("com.downloadUpdate");
            context.sendBroadcast(intent);
        }
        // Removes the first queued book with this id, whether or not it is the current one.
        DownloadQueue.removeByBookId(book.getBookId());

        // State 4 is always set in memory but persisted only for bought ("n") books.
        book.setDownloadState(4);
        if ("n".equals(book.getTrial())) {

            BookDao.saveDownloadProgress(book.getBookId(), book.getDownloadState(),
                    book.getDownloadSize());
        }
    }

    /**
     * 重新开始下载
     *
     * @param book 下载任务
     */
    public void restart(Book book) {
        if (book == null) {
            return;
        }
        if (context == null) {
            return;
        }
        // An empty URL stops the restart with a toast; the book is neither queued nor changed.
        if (StringUtils.isEmpty(book.getDownloadUrl())) {
            // 下载地址为空时提示刷新
            ToastUtil.show(context,
                    R.drawable.tips_error, "下载地址为空，请刷新重试");
            return;
        }
        // The book is queued before its state is set. State 2 is persisted for every book, unlike
        // pause and delete.
        startDownload(book);
        book.setDownloadState(2);

        BookDao.updateDownloadState(book.getBookId(), book.getDownloadState());
    }

    /**
     * 删除已下载的文件并重置下载状态
     *
     * @param book 下载任务
     */
    public void delete(Book book) {
        // Removes the book's data from two places: for subject s1, edition e2 and book b3 these
        // are <root dir>/brimera/s1/e2/.b3 and <download root>/.b3.
        if (book == null) {
            return;
        }

        // 删除下载的文件及文件夹
        FileUtils.deleteFile(StorageUtils.getRootDir()
                + File.separator + "brimera" + File.separator + book.getSubjectId() + File.separator + book.getEditionId() + File.separator
                + "." + book.getBookId());
        // 删除下载目录下的同名文件
        FileUtils.deleteFile(StorageUtils.getDownloadRoot() + File.separator
                + "." + book.getBookId());
        // Reset to 0 in memory for every book, but stored through BookDao only when the trial flag
        // is "n".
        book.setDownloadState(0);
        if ("n".equals(book.getTrial())) {

            BookDao.updateDownloadState(book.getBookId(), book.getDownloadState());
        }
    }

    /**
     * 停止正在下载的所有任务
     */
    public void cancelAll() {
        Logger.info(TAG, "取消所有下载队列");

        // Unlike the service's pauseAllDownloads, this stores state 4 only for books whose trial
        // flag is "n". A BookDao failure is caught, so the current download is still paused and
        // the queue still emptied.
        List<Book> tasks = DownloadQueue.getQueue();
        if (tasks != null && tasks.size() > 0) {
            try {
                for (Book t : tasks) {
                    if (t != null) {
                        if ("n".equals(t.getTrial())) {
                            BookDao.updateDownloadState(t.getBookId(), 4);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // pause() returns at once if there is no current task; otherwise it sends the cmd 4
            // cancel broadcast and removes that book from the queue.
            pause(DownloadQueue.getCurrentTask());
            // Empties the list in place and leaves currentTask set.
            DownloadQueue.clearAll();
        }
    }

    /**
     * 判断是否已经具备下载文件的先决条件
     */
    private boolean checkPrerequisites(String targetPath) {
        // The checks run in order, and the first failure shows its own toast and returns false, so
        // only one message appears.
        File targetFile = new File(targetPath);
        if (!targetFile.exists()) {
            ToastUtil
                    .show(context,
                            R.drawable.tips_warning, "下载目录创建失败");
            return false;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtil.show(context,
                    R.drawable.tips_warning, "请连接网络");
            return false;
        }
        if (!StorageUtils.isSdCardAvailable()) {
            ToastUtil.show(context,
                    R.drawable.tips_warning, "请插入SD卡");
            return false;
        }
        if (!StorageUtils.hasEnoughSpace(targetPath)) {
            ToastUtil.show(context,
                    R.drawable.tips_warning, "SD卡没有足够空间");
            return false;
        }
        return true;
    }
}
