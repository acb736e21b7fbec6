/*
 * Holds the dubbing download queue and the item being downloaded in static fields. These are
 * shared by DownloadController on the caller's side and by the DubDownloadService worker thread,
 * which reads the head, marks it current and dequeues it once its download call returns. getQueue
 * creates the list lazily, so callers never get null from it; reset drops both the list and the
 * current item.
 */
package com.brimera.MicroClassPhone.dub.download;

import com.brimera.MicroClassPhone.data.download.VideoItem;

import java.util.ArrayList;

/**
 * 下载队列
 *
 */
public class DownloadQueue {

    // 任务队列
    private static ArrayList<VideoItem> taskQueue = null;
    // 当前任务
    private static VideoItem currentTask = null;

    public static void reset() {
        currentTask = null;
        if (null != taskQueue) {
            taskQueue.clear();
        }
        taskQueue = null;
    }

    public static VideoItem getCurrentTask() {
        return currentTask;
    }

    public static ArrayList<VideoItem> getQueue() {
        if (null == taskQueue) {
            taskQueue = new ArrayList<>();
        }
        return taskQueue;
    }

    public static void setCurrentTask(VideoItem item) {
        currentTask = item;
    }

    /**
     * 入队
     */
    public static void enqueue(VideoItem item) {
        // There is no duplicate check, so an item queued twice appears twice in the list.
        getQueue();
        if (null != taskQueue) {
            taskQueue.add(item);
        }
    }

    /**
     * 出列
     */
    public static void dequeue(VideoItem item) {
        if (null != taskQueue) {
            taskQueue.remove(item);
        }
    }

    /**
     * Removes only the first item whose chapter and video IDs match; the book ID is not compared,
     * and if nothing matches the queue is left unchanged.
     */
    public static void removeTask(String chapterID, String videoID) {
        ArrayList<VideoItem> queue = getQueue();
        VideoItem item = null;
        for (VideoItem videoItem : queue) {
            if (videoItem.getVideoID().equals(videoID) && videoItem.getChapterID().equals(chapterID)) {
                item = videoItem;
                break;
            }
        }
        if (null != item) {
            getQueue().remove(item);
        }
    }

    /**
     * 清空队列
     */
    public static void clearQueue() {
        getQueue().clear();
    }
}
