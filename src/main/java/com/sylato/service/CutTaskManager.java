package com.sylato.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The video cuts waiting to be exported from a camera's recordings.
 */
public class CutTaskManager {
	private static final List<CutTask> tasks = new ArrayList<CutTask>();

	public static class CutTask {
		public String UID;
		/** Milliseconds since the epoch. */
		public long startTime;
		public long endTime;
	}

	public static synchronized void addTask(CutTask task) {
		tasks.add(task);
	}

	public static synchronized void removeTask(CutTask task) {
		tasks.remove(task);
	}
}
