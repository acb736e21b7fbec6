/*
 * Holds the static, process-wide list of books waiting to download and the book downloading now.
 * DownloadController adds and removes books; BookDownloadService's worker reads the head, marks it
 * current and dequeues it.
 */
package com.brimera.MicroClassPhone.book.download;

import com.brimera.MicroClassPhone.data.store.Book;

import java.util.ArrayList;

/**
 * 下载队列
 */
public class DownloadQueue {


    private static ArrayList<Book> queue;

    private static Book currentTask;

    /**
     * Unlike clearAll, this also drops currentTask and discards the list, so the next getQueue
     * returns a new list.
     */
    public static void clearQueue() {
        currentTask = null;
        if (queue != null) {
            queue.clear();
        }
        queue = null;
    }

    /**
     * 获取当前下载的任务
     */
    public static Book getCurrentTask() {
        return currentTask;
    }

    /**
     * 获取下载队列
     */
    public static ArrayList<Book> getQueue() {
        if (queue == null) {
            queue = new ArrayList<Book>();
        }
        return queue;
    }

    /**
     * 设置当前下载的任务
     */
    public static void setCurrentTask(Book task) {
        currentTask = task;
    }

    /**
     * 入队列
     */
    public static void enqueue(Book task) {
        getQueue();
        if (queue != null) {
            queue.add(task);
        }
    }

    /**
     * 出队列
     */
    public static void dequeue(Book task) {
        if (queue != null) {
            queue.remove(task);
        }
    }

    /**
     * 移除下载任务
     */
    public static void removeByBookId(String bookId) {
        ArrayList<Book> pendingSubjects = getQueue();
        for (Book ps : pendingSubjects) {
            // Only the first match is removed, and the break stops the for-each over the modified
            // list.
            if (ps.getBookId().equals(bookId)) {
                pendingSubjects.remove(ps);
                break;
            }
        }

    }

    /**
     * 清空下载队列
     */
    public static void clearAll() {
        ArrayList<Book> pendingSubjects = getQueue();
        pendingSubjects.clear();
    }
}
