/*
 * Maps pixels to times around a fixed centre: the middle of the view is always mProgress, and the
 * full width covers getSpan() milliseconds. timeAt and xOf convert both ways for drawing and
 * touch. Touch-down records an anchor, moves update the state and redraw, and release reports once
 * to the listener that matches the mode. setProgress is ignored while a finger is down, so
 * playback updates do not pull the bar from under a drag.
 */
package com.sylato.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.List;

/**
 * A time line around the playing time: its width spans 20 s, 1 min, 5 min or 1 h by scale mode,
 * recorded events are marked on it, dragging it seeks, and in cut mode it holds a range whose ends
 * are dragged.
 */
public class VideoSeekBar<T> extends View {
	public static final int TWENTY_SECOND_MODE = 0;
	public static final int ONE_MINUTE_MODE = 1;
	public static final int FIVE_MINUTE_MODE = 2;
	public static final int HOUR_MODE = 3;
	/**
	 * Indexed by the mode constants; a mode outside 0 to 3 makes getSpan throw.
	 */
	private static final long[] SPANS = { 20000L, 60000L, 300000L, 3600000L };

	public static class Event {
		public long startTime;
		public long endTime;
	}

	public interface OnProgressChangeListener {
		void onProgressChanged(VideoSeekBar bar, long curTime);
	}

	public interface OnRangeSeekBarChangeListener {
		void onRangeSeekBarValuesChanged(VideoSeekBar bar, long startTime, long endTime, boolean isStartChanged);
	}

	private final Paint mPaint = new Paint();
	private int mScaleMode;
	private long mProgress;
	private boolean mCutMode;
	private long mCutStart, mCutEnd;
	private List<Event> mEvents;
	private OnProgressChangeListener mProgressListener;
	private OnRangeSeekBarChangeListener mRangeListener;
	private float mDownX;
	/**
	 * The time at touch-down. Moves are measured from it rather than from the last move, so
	 * rounding does not build up.
	 */
	private long mDownProgress;
	private boolean mDragging, mDraggingStart;

	public VideoSeekBar(Calendar start, int scaleMode, Context context) {
		super(context);
		mProgress = start.getTimeInMillis();
		mScaleMode = scaleMode;
		setMinimumHeight(80);
	}

	public void setScaleMode(int scaleMode) {
		mScaleMode = scaleMode;
		invalidate();
	}

	public long getSpan() {
		return SPANS[mScaleMode];
	}

	/** Cut mode starts with a range of half the span from the playing time. */
	public void setCutMode(boolean cutMode) {
		mCutMode = cutMode;
		mCutStart = mProgress;
		// Reset on every call, including when switching off. At 10 000 ms in ONE_MINUTE_MODE the
		// range becomes 10 000 to 40 000.
		mCutEnd = mProgress + getSpan() / 2;
		invalidate();
	}

	public long getRealCutStartTime() {
		return mCutStart;
	}

	public long getRealCutRangeLength() {
		return mCutEnd - mCutStart;
	}

	public long getProgress() {
		return mProgress;
	}

	/** Moves the bar to the playing time, unless the user is dragging it. */
	public void setProgress(long time) {
		if (!mDragging) {
			mProgress = time;
			invalidate();
		}
	}

	public void setEvents(List<Event> events) {
		mEvents = events;
		invalidate();
	}

	public void setOnProgressChangeListener(OnProgressChangeListener listener) {
		mProgressListener = listener;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
		mRangeListener = listener;
	}

	/** The time at x, the middle of the bar being the playing time. */
	public long timeAt(float x) {
		// With width 1000 in TWENTY_SECOND_MODE, x 750 is 250 px right of the middle, so the
		// result is progress plus 5000 ms. A zero width divides by 1.
		return mProgress + (long) ((x - getWidth() / 2f) * getSpan() / Math.max(1, getWidth()));
	}

	private float xOf(long time) {
		return getWidth() / 2f + (time - mProgress) * (float) getWidth() / getSpan();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn back to front: background, events, the translucent cut range, then the centre line
		// on top.
		canvas.drawColor(Color.rgb(30, 30, 30));
		mPaint.setColor(Color.rgb(80, 160, 80));
		for (int i = 0; mEvents != null && i < mEvents.size(); i++)
			canvas.drawRect(xOf(mEvents.get(i).startTime), 0, xOf(mEvents.get(i).endTime), getHeight(), mPaint);
		if (mCutMode) {
			mPaint.setColor(Color.argb(120, 230, 180, 40));
			canvas.drawRect(xOf(mCutStart), 0, xOf(mCutEnd), getHeight(), mPaint);
		}
		mPaint.setColor(Color.WHITE);
		canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragging = true;
			mDownX = x;
			mDownProgress = mProgress;
			// Picks the nearer cut end, with ties going to the start. With the start at x 300 and
			// the end at 500, a touch at 400 moves the start. This is set in both modes but used
			// only in cut mode.
			mDraggingStart = Math.abs(x - xOf(mCutStart)) <= Math.abs(x - xOf(mCutEnd));
			// Returning true here is what keeps later move and up events coming to this view.
			return true;
		case MotionEvent.ACTION_MOVE:
			move(x);
			return true;
		case MotionEvent.ACTION_UP:
			move(x);
			mDragging = false;
			if (mCutMode && mRangeListener != null)
				mRangeListener.onRangeSeekBarValuesChanged(this, mCutStart, mCutEnd, mDraggingStart);
			else if (!mCutMode && mProgressListener != null)
				mProgressListener.onProgressChanged(this, mProgress);
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void move(float x) {
		if (mCutMode) {
			long time = timeAt(x);
			if (mDraggingStart)
				mCutStart = Math.min(time, mCutEnd - 1000);
			else
				mCutEnd = Math.max(time, mCutStart + 1000);
		} else {
			// Dragging right moves back in time: with width 1000 in HOUR_MODE, 100 px right gives
			// progress minus 360 000 ms.
			mProgress = mDownProgress - (long) ((x - mDownX) * getSpan() / Math.max(1, getWidth()));
		}
		invalidate();
	}
}
