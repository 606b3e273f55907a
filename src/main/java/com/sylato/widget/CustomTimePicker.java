/*
 * A TimePicker built from layout XML that turns on 24-hour display as soon as it is constructed.
 */
package com.sylato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/** A 24-hour time picker. */
public class CustomTimePicker extends TimePicker {
	public CustomTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIs24HourView(true);
	}
}
