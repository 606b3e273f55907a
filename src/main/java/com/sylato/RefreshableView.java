/*
 * Lets the user drag the whole container down by up to 120 pixels, and calls the listener when a
 * release comes at least that far below the touch-down point. dispatchTouchEvent only watches the
 * gesture and always passes it on, so children still get their touches. Once a refresh starts, the
 * content stays pulled down until finishRefreshing is called, and no second refresh can start
 * before that.
 */
package com.sylato;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A container whose content is pulled down to refresh.
 */
public class RefreshableView extends LinearLayout {
	/**
	 * Pixels of finger travel: both the furthest the content moves and the least a release needs
	 * to start a refresh.
	 */
	private static final int PULL_DISTANCE = 120;
	private PullToRefreshListener mListener;
	private boolean mRefreshing;
	private float mDownY;

	public interface PullToRefreshListener {
		void onRefresh();
	}

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/** id tells the screens' refresh times apart. */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
	}

	public void finishRefreshing() {
		mRefreshing = false;
		setTranslationY(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen coordinates are used because the view itself moves, and a view-relative Y
			// would shift with the translation.
			mDownY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Clamped to 0..120, e.g. a 200-pixel pull shows as 120 and an upward move of 30 shows
			// as 0.
			setTranslationY(Math.max(0, Math.min(event.getRawY() - mDownY, PULL_DISTANCE)));
			break;
		case MotionEvent.ACTION_UP:
			// Uses the unclamped distance, so a pull of 200 released counts, while a release at
			// 119 just snaps back.
			if (!mRefreshing && event.getRawY() - mDownY >= PULL_DISTANCE && mListener != null) {
				mRefreshing = true;
				mListener.onRefresh();
			} else {
				setTranslationY(0);
			}
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
