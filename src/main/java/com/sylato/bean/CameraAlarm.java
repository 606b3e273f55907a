/*
 * Holds one alarm window with a start and end time of day, and gives it an identity that survives
 * edits. Equality and hashing use a random id made at construction, not the type or the times, so
 * a window changed through copyFrom or the setters remains the same key in a list or set.
 */
package com.sylato.bean;

import java.io.Serializable;
import java.util.UUID;

/**
 * One alarm window of a camera: workday (type 0) or weekend (type 1), from start to end. A copy
 * handed to the editor stays equal to the window it was made from.
 */
public class CameraAlarm implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Final and serialized with the object, so a serialized copy keeps it, while any new
	 * CameraAlarm gets a different one.
	 */
	private final String mId = UUID.randomUUID().toString();
	/**
	 * The setter stores any int unchanged.
	 */
	private int type;
	private AlarmTime startTime;
	private AlarmTime endTime;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public AlarmTime getStartTime() {
		return startTime;
	}

	public void setStartTime(AlarmTime startTime) {
		this.startTime = startTime;
	}

	public AlarmTime getEndTime() {
		return endTime;
	}

	public void setEndTime(AlarmTime endTime) {
		this.endTime = endTime;
	}

	/**
	 * Takes the other window's type and times but keeps mId, so this object stays equal to itself
	 * and not to other; the AlarmTime objects are shared, which cannot cause trouble because they
	 * are immutable.
	 */
	public void copyFrom(CameraAlarm other) {
		type = other.type;
		startTime = other.startTime;
		endTime = other.endTime;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CameraAlarm && mId.equals(((CameraAlarm) o).mId);
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}

	/** A time of day, as the camera counts it in minutes. */
	public static class AlarmTime implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int hour;
		private final int minute;

		public AlarmTime(int hour, int minute) {
			this.hour = hour;
			this.minute = minute;
		}

		/**
		 * Splits a count of minutes, e.g. 605 gives hour 10 and minute 5.
		 */
		public AlarmTime(int minutes) {
			this(minutes / 60, minutes % 60);
		}

		public int getHour() {
			return hour;
		}

		public int getMinute() {
			return minute;
		}

		/**
		 * Inverse of the minutes constructor: 10:05 gives 605.
		 */
		public int toMinute() {
			return hour * 60 + minute;
		}

		/** HH:mm */
		@Override
		public String toString() {
			// Zero-padded to two digits, so hour 9 and minute 5 print as 09:05.
			return String.format("%02d:%02d", hour, minute);
		}
	}
}
