/*
 * Edits one camera alarm: a time-type wheel and two time pickers describe it, and saving hands it
 * back as the activity result. onCreate treats the screen as adding or modifying depending on
 * whether a CameraAlarm arrived in the "cameraAlarm" extra, and fills the controls either from
 * that alarm or from zero defaults. doSave copies the controls into that same alarm object and
 * rejects a range whose end is not after its start. Otherwise it returns the alarm with an "isAdd"
 * flag and finishes.
 */
package com.sylato;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.bean.CameraAlarm;
import com.sylato.widget.CustomTimePicker;
import com.sylato.widget.MyArrayWheelAdapter;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;

public class AddAlarmSettingActivity extends BaseActionBarActivity implements
		View.OnClickListener {

	private static final int MENU_SAVE = 0;

	private WheelView wvAlarmTimeType;
	private CustomTimePicker startTimePicker;
	private CustomTimePicker endTimePicker;

	private CameraAlarm mCameraAlarm;

	/**
	 * True when no alarm was passed in. It is sent back so the caller can tell a new alarm from an
	 * edited one.
	 */
	boolean isAdd = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_alarm_setting);

		String[] items = getResources().getStringArray(R.array.alarm_time_type);

		wvAlarmTimeType = (WheelView) findViewById(R.id.wvAlarmTimeType);
		wvAlarmTimeType.setWheelBackground(R.drawable.wheel_bg_holo);
		wvAlarmTimeType.setWheelForeground(R.drawable.wheel_val_holo);
		wvAlarmTimeType.setShadowColor(0, 0, 0);

		// Labels come from the alarm_time_type array. Three rows stay visible, and tapping a row
		// scrolls to it with animation.
		wvAlarmTimeType.setViewAdapter(new MyArrayWheelAdapter<String>(this,
				items,16));
		wvAlarmTimeType.setVisibleItems(3);
		wvAlarmTimeType.addClickingListener(new OnWheelClickedListener() {

			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
			}
		});

		startTimePicker = (CustomTimePicker) findViewById(R.id.startTimePicker);
		endTimePicker = (CustomTimePicker) findViewById(R.id.endTimePicker);

		mCameraAlarm = (CameraAlarm) getIntent().getSerializableExtra(
				"cameraAlarm");
		// With no alarm given, a new one is made with type 0 and both pickers at 00:00. Saving
		// without changes therefore hits the equal-times check.
		if (mCameraAlarm == null) {
			setTitle(R.string.add_alarm_setting);

			mCameraAlarm = new CameraAlarm();
			mCameraAlarm.setType(0);
			startTimePicker.setCurrentHour(0);
			startTimePicker.setCurrentMinute(0);
			endTimePicker.setCurrentHour(0);
			endTimePicker.setCurrentMinute(0);
			isAdd = true;
		} else {
			isAdd = false;
			setTitle(R.string.modify_alarm_setting);

			// Type 0 selects the first wheel row, and any other stored type shows the second row.
			if (mCameraAlarm.getType() == 0) {
				wvAlarmTimeType.setCurrentItem(0);
			} else {
				wvAlarmTimeType.setCurrentItem(1);
			}

			startTimePicker.setCurrentHour(mCameraAlarm.getStartTime()
					.getHour());
			startTimePicker.setCurrentMinute(mCameraAlarm.getStartTime()
					.getMinute());

			endTimePicker.setCurrentHour(mCameraAlarm.getEndTime().getHour());
			endTimePicker
					.setCurrentMinute(mCameraAlarm.getEndTime().getMinute());
		}

		findViewById(R.id.btnOK).setOnClickListener(this);
	}

	private void doSave() {
		// Only indexes 0 and 1 change the type. Any other index keeps the previous type.
		int alarmTypeIndex = wvAlarmTimeType.getCurrentItem();
		if (alarmTypeIndex == 0) {
			mCameraAlarm.setType(0);
		} else if (alarmTypeIndex == 1) {
			mCameraAlarm.setType(1);
		}

		CameraAlarm.AlarmTime startTime = new CameraAlarm.AlarmTime(
				startTimePicker.getCurrentHour(),
				startTimePicker.getCurrentMinute());
		CameraAlarm.AlarmTime endTime = new CameraAlarm.AlarmTime(
				endTimePicker.getCurrentHour(),
				endTimePicker.getCurrentMinute());

		mCameraAlarm.setStartTime(startTime);
		mCameraAlarm.setEndTime(endTime);

		// The times are stored on mCameraAlarm before these checks run, so a rejected save still
		// leaves the new times on the object while the screen stays open.
		if (mCameraAlarm.getEndTime().toMinute() < mCameraAlarm.getStartTime()
				.toMinute()) {
			getHelper().showMessage(R.string.endtime_cant_less_than_starttime);
		} else if (mCameraAlarm.getEndTime().toMinute() == mCameraAlarm
				.getStartTime().toMinute()) {
			getHelper().showMessage(R.string.starttime_cant_equals_endtime);
		} else {
			// Only a strictly later end reaches here. The edited alarm and the add flag go back
			// with RESULT_OK.
			Intent intent = new Intent();
			intent.putExtra("cameraAlarm", mCameraAlarm);
			intent.putExtra("isAdd", isAdd);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOK:
			doSave();
			break;
		}
	}

}
