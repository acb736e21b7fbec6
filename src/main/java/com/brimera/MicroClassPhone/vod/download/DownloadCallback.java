/*
 * Abstract receiver of download events. Each method gets the book, chapter and video ids of the
 * item concerned, plus progress, sizes or a message where the event carries them.
 */
package com.brimera.MicroClassPhone.vod.download;

public abstract class DownloadCallback {

	public abstract void onDownloadProgress(String bookId, String chapterId, String videoId, int progress);

	public abstract void onDownloadFinished(String bookId, String chapterId, String videoId);

	public abstract void onDownloadError(String bookId, String chapterId, String videoId, int downloadSize, int totalSize);

	public abstract void onDownloadPaused(String bookId, String chapterId, String videoId, int progress);

	public abstract void onDownloadCancelled(String bookId, String chapterId, String videoId);
	
	public abstract void onDownloadStatusChanged(String bookId, String chapterId, String videoId, int downloadSize, String message);
}
