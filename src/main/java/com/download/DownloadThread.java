/*
 * Downloads one fixed-size block of a file over HTTP with a Range request and writes it at the
 * matching offset of the shared target file. FileDownloader creates one thread per block, numbered
 * from 1, passing the bytes already done for that block, and polls isFinished and isFailed to
 * decide whether to wait or start a replacement. Each chunk read is reported back through
 * saveThreadProgress and addDownloaded, so the stored progress lets a later run resume this block.
 */
package com.download;

import com.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {

    private static final String THREAD_TAG = "DownloadThread";
    private File file;  //保存文件
    private FileDownloader downloader; //下载器
    private URL url;  //远程路径
    /**
     * Bytes per block; block n covers offsets blockSize*(n-1) through blockSize*n-1.
     */
    private int blockSize; //下载块大小
    /**
     * Bytes of this block already on disk; a resumed thread requests only what follows them.
     */
    private int downloaded; //已下载长度
    private int threadId = -1; //线程编号
    private boolean finished = false; //线程是否结束
    private boolean failed = false; //下载是否失败

    public DownloadThread(FileDownloader downloader, URL url, String savePath, int blockSize, int downloaded, int threadId) {
        this.url = url;
        this.blockSize = blockSize;
        this.downloader = downloader;
        this.threadId = threadId;
        this.downloaded = downloaded;
        file = new File(savePath);
    }

    @Override
    public void run() {
        if (downloaded < blockSize) {//下载指定完成位置的时候不再重新下载
            HttpURLConnection connection = null;
            RandomAccessFile randomAccessFile = null;
            InputStream inStream = null;
            // Example: blockSize 1000, threadId 3 and downloaded 200 give startPos 2200 and endPos
            // 2999.
            int startPos = blockSize * (threadId - 1) + downloaded;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10 * 1000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Accept-Language", "zh-CN");
                connection.setRequestProperty("Referer", url.toString());
                connection.setRequestProperty("Charset", "UTF-8");
                int endPos = (blockSize * threadId) - 1;
                // The end of the last block is capped at the total size reported by the
                // downloader.
                if (endPos > downloader.getTotalSize()) {
                    endPos = downloader.getTotalSize();
                }
                connection.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
                connection.setRequestProperty("Connection", "Keep-Alive");
                Logger.debug(THREAD_TAG, "线程id" + threadId + "开始位置" + startPos + "，结束位置" + endPos);
                connection.connect();
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
                return;
            }
            try {
                int response = connection.getResponseCode();
                Logger.debug(THREAD_TAG, "线程id" + threadId + "，响应码=" + response);
                // Only 206 is accepted; a 200 would mean the server ignored the Range header.
                // 416 means the range starts at the file's end: this (last) block is already complete.
                // Other codes set failed.
                if (response == 206) {  //206：请求部分资源成功码
                    inStream = connection.getInputStream();  //获得远程连接的输入流
                    // Each read asks for up to 102400 bytes, the whole buffer.
                    byte[] buffer = new byte[102400];
                    int offset = 0;  //临时变量
                    // Mode rwd writes file content to storage synchronously on every write.
                    randomAccessFile = new RandomAccessFile(this.file, "rwd");
                    randomAccessFile.seek(startPos);  //移动文件指针至开始位置
                    while ((offset = inStream.read(buffer, 0, 1024 * 100)) != -1) {//循环从输入流中读取数据
                        // A cancel ends the loop before the chunk just read is written.
                        if (downloader.isCancelled()) {
                            break;
                        }
                        randomAccessFile.write(buffer, 0, offset);  //将读出来的数据写入文件
                        downloaded += offset;  //累加已下载的大小
                        // The stored value is the running total for this block, while
                        // addDownloaded adds only this chunk to the overall count.
                        downloader.saveThreadProgress(this.threadId, downloaded);  //每次读取数据就保存下载进度
                        downloader.addDownloaded(offset);
                    }
                    randomAccessFile.close();
                    inStream.close();
                    this.finished = true;  //设置完成标志为true，不管是因为下载完成还是因为下载被取消
                } else if (response == 416) {
                    this.finished = true;
                } else {
                    Logger.warn(THREAD_TAG, "线程id" + threadId + "，异常状态码" + response);
                    this.failed = true;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                this.failed = true; //捕获异常将下载失败标志设置为true
                Logger.error(THREAD_TAG, "线程id" + threadId + "，异常" + e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                this.failed = true; //捕获异常将下载失败标志设置为true
                Logger.error(THREAD_TAG, "线程id" + threadId + "，异常" + e.toString());
            } finally {
                try {
                    if (randomAccessFile != null) randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (inStream != null) inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                connection.disconnect();
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public long getDownloaded() {
        return downloaded;
    }
}
