/*
 * Builds the edited camera from separate intent extras, then overwrites it with copyFrom from each
 * myDeviceList entry whose UID matches exactly.
 */
package com.sylato;

import android.os.Bundle;

import com.sylato.bean.DeviceInfo;

/**
 * The camera editor that the camera list opens with the camera's values as separate extras.
 */
public class EditDeviceActivity extends AddDeviceActivity {

	@Override
	protected DeviceInfo getEditedDevice() {
		Bundle extras = getIntent().getExtras();
		String uid = extras.getString("dev_uid");
		DeviceInfo device = new DeviceInfo(extras.getLong("db_id"), extras.getString("dev_uuid"),
				extras.getString("dev_nickname"), uid, "", extras.getString("view_acc"), extras.getString("view_pwd"),
				extras.getInt("camera_channel"), true, false, false, false, true, null, null);
		// With no match, the extras alone are used; with several matches, the last one is copied
		// last.
		for (DeviceInfo known : UbiaApplication.myDeviceList)
			if (known.UID.equals(uid))
				device.copyFrom(known);
		return device;
	}
}
