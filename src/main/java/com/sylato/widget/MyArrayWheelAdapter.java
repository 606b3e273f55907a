/*
 * ArrayWheelAdapter that keeps a fixed text size for its items.
 */
package com.sylato.widget;

import android.content.Context;
import android.widget.TextView;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/** A wheel adapter with the given text size. */
public class MyArrayWheelAdapter<T> extends ArrayWheelAdapter<T> {
	private final int mTextSize;

	public MyArrayWheelAdapter(Context context, T[] items, int textSize) {
		super(context, items);
		mTextSize = textSize;
	}

	@Override
	protected void configureTextView(TextView view) {
		// Replaces the base styling without calling it, so only the size is applied, in sp.
		view.setTextSize(mTextSize);
	}
}
