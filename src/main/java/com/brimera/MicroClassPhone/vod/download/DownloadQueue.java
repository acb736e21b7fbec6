/*
 * Holds the download queue as process-wide static state: a lazily created list of pending videos
 * and the one currently being downloaded. The synchronized methods lock on the class object, the
 * same lock the download service takes around its own reads and removals.
 */
package com.brimera.MicroClassPhone.vod.download;

import com.brimera.MicroClassPhone.data.download.VideoItem;

import java.util.ArrayList;
import java.util.List;

public class DownloadQueue {
	private static ArrayList<VideoItem> taskList; 
	private static VideoItem currentTask;
	
	/**
	 * Drops the list itself, so the next getTaskList call builds a new one and a caller still
	 * holding the old reference sees an empty list.
	 */
	public static void resetQueue(){
		currentTask = null;
		if (null != taskList) taskList.clear();
		taskList = null;
	}
	
	public static VideoItem getCurrentTask(){
		return currentTask;
	}

	public static ArrayList<VideoItem> getTaskList() {
		if (null == taskList) {
			taskList = new ArrayList<VideoItem>();
		}
		return taskList;
	}

	public static void setCurrentTask(VideoItem task) {
		currentTask = task;
	}
	
	public static synchronized void addTask(VideoItem item) {
		// Creates the list when absent, so the null check below always passes.
		getTaskList();
		if (taskList != null) {
			taskList.add(item);
		}
	}

	public static synchronized void removeTask(VideoItem item) {		
		if (taskList != null)
			taskList.remove(item);
	}
	
	public static synchronized void removeTaskByIds(String chapterId, String videoId){
		List<VideoItem> tasks = getTaskList();
		for (VideoItem item : tasks){
			if (item.getVideoID().equals(videoId) && item.getChapterID().equals(chapterId)){
				// Breaking right after the removal keeps the for-each iterator from running on the
				// changed list.
				getTaskList().remove(item);
				break;
			}
		}
	}
	
	public static synchronized void clearTaskList() {
		getTaskList().clear();
	}
}
