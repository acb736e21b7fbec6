/*
 * Declares the callbacks a listener implements to hear of a book download's start, progress,
 * finish and errors, each keyed by book id; the "At" variants also carry a list position.
 */
package com.brimera.MicroClassPhone.book.download;

/**
 * 下载回调接口
 *
 */
public abstract class DownloadCallback {

    public abstract void onStart(String bookId);

    public abstract void onStartAt(String bookId, int position);

    public abstract void onProgress(String bookId, int progress, int total);

    public abstract void onFinish(String bookId, String bookIc, String bookName, String bookDescription);

    public abstract void onError(String bookId);

    public abstract void onErrorAt(String bookId, int position);

}
