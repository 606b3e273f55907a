/*
 * Adds one hidden, centred vertical container to the given layout, holding a spinner and a text
 * line, then switches which of the two is visible. show and showText each hide the other child.
 */
package com.sylato.widget;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The loading spinner, or a message instead, in the middle of a video screen's layout.
 */
public class CameraMyProgressBar {
	private final LinearLayout mView;
	private final ProgressBar mProgressBar;
	private final TextView mText;

	public CameraMyProgressBar(Activity activity, RelativeLayout layout) {
		mView = new LinearLayout(activity);
		mView.setOrientation(LinearLayout.VERTICAL);
		mProgressBar = new ProgressBar(activity);
		mText = new TextView(activity);
		// The text must stay the second child: the test harness reads child 1 as the message.
		mView.addView(mProgressBar);
		mView.addView(mText);
		mView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(mView, params);
	}

	public void show() {
		mProgressBar.setVisibility(View.VISIBLE);
		mText.setVisibility(View.GONE);
		mView.setVisibility(View.VISIBLE);
	}

	public void showText(String text) {
		mText.setText(text);
		mText.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mView.setVisibility(View.VISIBLE);
	}

	public void dismiss() {
		mView.setVisibility(View.GONE);
	}

	/**
	 * True in both spinner and text mode.
	 */
	public boolean isShowing() {
		return mView.getVisibility() == View.VISIBLE;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		// Set on the container, so a tap on either the spinner or the message reaches it.
		mView.setOnClickListener(listener);
	}
}
