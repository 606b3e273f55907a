/*
 * A mutable record of one recorded video's upload: what the video is, where it lives, how far the
 * upload has got and whether it failed. Completion is not a separate flag but follows from the
 * link, so isFinished turns true once setYoukuUrl has stored a non-null value.
 */
package com.sylato.bean;

/**
 * The state of one video's upload, posted on the bus as it changes.
 */
public class VideoUploadInfo {
	/**
	 * Row id in the video_info table when the record is loaded by SdCardDbManager.
	 */
	private long videoId;
	private String title, description, videoPath, videoUri;
	/**
	 * Independent of the link, so a record can be marked failed and finished at the same time.
	 */
	private boolean error;
	private String errorMsg;
	/**
	 * Records loaded by SdCardDbManager.getAllVideoInfo get 100, because only finished uploads are
	 * loaded there.
	 */
	private int progress;
	private String youkuUrl;

	public long getVideoId() {
		return videoId;
	}

	public void setVideoId(long videoId) {
		this.videoId = videoId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getVideoUri() {
		return videoUri;
	}

	public void setVideoUri(String videoUri) {
		this.videoUri = videoUri;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/** The link of the uploaded video, or null before the upload has finished. */
	public String getYoukuUrl() {
		return youkuUrl;
	}

	public void setYoukuUrl(String youkuUrl) {
		this.youkuUrl = youkuUrl;
	}

	public boolean isFinished() {
		// Passing null to setYoukuUrl turns a finished record back into an unfinished one.
		return youkuUrl != null;
	}
}
