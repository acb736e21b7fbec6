/*
 * Splits an HTTP download into threadCount blocks, each fetched by a DownloadThread, and resumes
 * using per-thread progress kept in a ProgressStore keyed by the URL. download relies on url,
 * savePath, threadCount and context being set beforehand; it runs prepare, sizes the target file,
 * starts threads for unfinished blocks, then polls them every pollInterval milliseconds, calling
 * onProgress each time, until none is still running. Threads update threadProgress and
 * downloadedBytes through the synchronized saveThreadProgress and addDownloaded, and check
 * cancelled between chunks.
 */
package com.download;

import android.content.Context;

import com.util.log.Logger;
import com.util.StringUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class FileDownloader {
    private static final String DOWNLOADER_TAG = "FileDownloader";
    protected Context context; //上下文
    protected String url;    //远程路径
    protected int threadCount;  //定义下载的线程数量
    protected int blockSize;       //定义每个线程下载文件的大小范围
    protected String savePath;        //保存文件的路径
    protected int totalSize = 0;                 //远程文件的大小
    protected HttpURLConnection connection = null;
    protected int progress;
    protected int downloadedBytes = 0; //已经下载的文件大小
    /**
     * Thread number, starting at 1, to bytes done within that thread's block.
     */
    protected Map<Integer, Integer> threadProgress = new ConcurrentHashMap<Integer, Integer>();  //缓存各线程最新的下载长度,支持高并发访问
    protected boolean cancelled = false; //下载是否取消
    protected File targetFile;
    protected ProgressStore progressStore;
    /**
     * Cleared by the polling loop in download once no thread is still running.
     */
    protected boolean running = true;
    private DownloadThread[] threads; //根据线程数设置下载线程池
    protected int pollInterval = 1000;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Valid only after prepare has built the threads array.
     */
    public int getThreadCount() {
        return threads.length;
    }

    public int getTotalSize() {
        return totalSize;
    }

    /**
     * Synchronized because several threads add at once and += on an int is not atomic.
     */
    protected synchronized void addDownloaded(int num) {
        downloadedBytes += num;
    }

    /**
     * Updates the in-memory map and the stored row together, so a later run can resume this block.
     */
    protected synchronized void saveThreadProgress(int threadId, int size) {
        threadProgress.put(threadId, size);
        progressStore.updateProgress(url, threadId, size);
    }

    /**
     * Sends a GET with caching disabled and identity encoding, so the content length is the raw
     * file size. Any failure, including a status other than 200, disconnects and is rethrown as a
     * generic exception.
     */
    public boolean connect(String url) throws Exception {
        try {
            URL address = new URL(url);
            InetAddress inetAddress = InetAddress.getByName(address.getHost());
            String ip = inetAddress.getHostAddress();
            Logger.debug(DOWNLOADER_TAG, "下载地址：" + url + " ip地址：" + ip);
            connection = (HttpURLConnection) address.openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Language", "zh-CN");
            connection.setRequestProperty("Referer", url);
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("If-Modified-Since", "0");
            connection.connect();
            int responseCode = connection.getResponseCode();
            Logger.debug(DOWNLOADER_TAG, "响应码" + responseCode);
            if (responseCode != 200) {
                throw new Exception("responseCode not equal 200 ");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
            Logger.error(DOWNLOADER_TAG, "下载连接失败");
            throw new Exception("下载连接失败");
        }
    }

    /**
     * Learns the size from a first request, then decides whether stored progress can be reused: an
     * existing file of another length is deleted with its progress, and a missing file also drops
     * the progress.
     */
    private void prepare() throws Exception {
        this.threads = new DownloadThread[this.threadCount];
        boolean result = connect(this.url);
        if (result) {
            this.totalSize = connection.getContentLength();
            connection.disconnect();
            // getContentLength gives -1 when the server sends no length, and blocks cannot be
            // computed without a size.
            if (this.totalSize <= 0) {
                throw new RuntimeException("Unkown file size ");
            }
            if (StringUtils.isNotEmpty(this.savePath)) {
                this.targetFile = new File(this.savePath);
            } else if (this.savePath != null) {
                this.targetFile = new File(this.savePath);
            }
            progressStore = new ProgressStore(this.context);
            if (this.targetFile.exists()) {
                if (this.targetFile.length() != this.totalSize) {
                    this.targetFile.delete();
                    progressStore.deleteProgress(this.url);
                }
            } else {
                progressStore.deleteProgress(this.url);
            }
            Map<Integer, Integer> logData = progressStore.loadProgress(this.url);
            int size = logData.size();
            if (size > 0) {
                for (Map.Entry<Integer, Integer> entry : logData.entrySet()) {
                    this.threadProgress.put(entry.getKey(), entry.getValue());
                }
            }
            // Stored progress counts toward downloadedBytes only when there is one entry per
            // thread; keys run from 1 to match thread ids.
            if (this.threadProgress.size() == this.threads.length) {
                for (int i = 0; i < this.threads.length; i++) {
                    this.downloadedBytes += this.threadProgress.get(i + 1);
                }
            }
            //根据文件总大小和下载线程数计算每个线程下载的文件大小范围
            blockSize = (this.totalSize % this.threads.length) == 0
                    ? this.totalSize / this.threads.length
                    : this.totalSize / this.threads.length + 1;
            // Block size rounds up so the blocks cover the whole file: 10 bytes over 3 threads
            // gives blockSize 4 and blocks 0-3, 4-7 and 8-10. progress is the percentage already
            // on disk.
            progress = (int) (((float) this.downloadedBytes / getTotalSize()) * 100);
            Logger.debug(DOWNLOADER_TAG, "文件总大小" + this.totalSize + "，下载块大小" + blockSize);
            onSizeKnown();
        }
    }

    /**
     * Blocks the caller for the whole download and returns the byte count reached when polling
     * stops.
     */
    public int download() throws Exception {
        prepare();
        RandomAccessFile file = new RandomAccessFile(this.targetFile, "rw");
        if (this.totalSize > 0) {
            // Sizing the file first lets each thread seek to its own offset and write
            // independently.
            file.setLength(this.totalSize);
        }
        file.close();
        URL currentUrl = new URL(this.url);
        // Without a full set of stored entries, every block restarts from zero.
        if (this.threadProgress.size() != this.threads.length) {
            this.threadProgress.clear();
            for (int i = 0; i < this.threads.length; i++) {
                this.threadProgress.put(i + 1, 0);
            }
            this.downloadedBytes = 0;
        }
        // Old rows are removed before saving because saveProgress only inserts; this leaves one
        // row per thread that updateProgress then changes in place.
        progressStore.deleteProgress(this.url);
        progressStore.saveProgress(this.url, this.threadProgress);
        for (int i = 0; i < this.threads.length; i++) { //开启线程进行下载
            int downloadedLength = this.threadProgress.get(i + 1);
            // A block is started only if it is not yet full and the total is not reached; a
            // skipped block leaves a null slot that the polling loop ignores.
            if (downloadedLength < blockSize && this.downloadedBytes < this.totalSize) { //判断线程是否已经完成下载,否则继续下载
                this.threads[i] = new DownloadThread(this, currentUrl, this.savePath, this.blockSize, this.threadProgress.get(i + 1), i + 1);
                this.threads[i].setPriority(7);
                this.threads[i].start();
            } else {
                this.threads[i] = null;
            }
        }
        // Each pass assumes all threads are done and sets running again if any is unfinished; a
        // failed thread is replaced by a new one resuming from its last saved byte count.
        while (this.running) {
            Thread.sleep(pollInterval);
            this.running = false;
            for (int i = 0; i < this.threads.length; i++) {
                if (this.threads[i] != null && !this.threads[i].isFinished()) {
                    this.running = true;
                    if (this.threads[i].isFailed()) {
                        this.threads[i] = new DownloadThread(this, currentUrl, this.savePath, this.blockSize, this.threadProgress.get(i + 1), i + 1);
                        this.threads[i].setPriority(7);
                        this.threads[i].start();
                    }
                }
            }
            progress = (int) (((float) this.downloadedBytes / this.totalSize) * 100);
            Logger.debug(DOWNLOADER_TAG, "已下载" + this.downloadedBytes + "，百分比" + progress);
            onProgress();
        }
        // A cancelled download keeps its stored progress so it can resume later.
        if (!this.cancelled) {
            progressStore.deleteProgress(this.url);
        }
        if (progress >= 100 || this.cancelled) {
            releaseStore();
        }
        return this.downloadedBytes;
    }

    public void releaseStore() {
        if (progressStore != null) {
            progressStore.close();
        }
    }

    public abstract void onSizeKnown();

    public abstract void onProgress() throws Exception;
}
