/*
 * Adds one ProgressBar to a parent on show and removes it on dismiss. Whether the bar has a parent
 * is the showing state, so no separate flag can drift.
 */
package com.sylato.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A busy spinner over the activity, or over the given view group.
 */
public class MyProgressBar {
	private final ViewGroup mParent;
	private final ProgressBar mProgressBar;

	public MyProgressBar(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content));
	}

	public MyProgressBar(Activity activity, ViewGroup parent) {
		mParent = parent;
		mProgressBar = new ProgressBar(activity);
	}

	public void show() {
		// A null parent makes show do nothing. The check also avoids adding a view that already
		// has a parent, which addView rejects.
		if (!isShowing() && mParent != null) {
			if (mParent instanceof FrameLayout)
				mParent.addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			else
				mParent.addView(mProgressBar);
		}
	}

	public void dismiss() {
		if (isShowing())
			mParent.removeView(mProgressBar);
	}

	public boolean isShowing() {
		return mProgressBar.getParent() != null;
	}
}
