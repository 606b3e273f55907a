/*
 * Declares the CutTask record, a camera UID with start and end times, and two static calls that
 * take a task and keep no state.
 */
package com.sylato.service;

/**
 * The video cuts exported from a camera's recordings. Nothing reads the pending cuts, so none are kept.
 */
public class CutTaskManager {

	public static class CutTask {
		public String UID;
		/** Milliseconds since the epoch. */
		public long startTime;
		public long endTime;
	}

	public static void addTask(CutTask task) {
	}

	public static void removeTask(CutTask task) {
	}
}
