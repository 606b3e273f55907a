/*
 * Extends the IOTC Camera with the identifiers the app keeps for one device, and hands every new
 * instance to CameraManager as it is built.
 */
package com.sylato;

import com.sylato.manager.CameraManager;
import com.tutk.IOTC.Camera;

import java.util.UUID;

/**
 * One camera of the app: its UID and view account, and a UUID of its own.
 */
public class MyCamera extends Camera {
	public int LastAudioMode;
	private final String mUID;
	/**
	 * Made per object, so a second instance for the same UID still gets a different value.
	 */
	private final String mUUID = UUID.randomUUID().toString();
	private final String mViewAccount;
	private final String mViewPassword;

	public MyCamera(String name, String uid, String viewAccount, String viewPassword) {
		mUID = uid;
		mViewAccount = viewAccount;
		mViewPassword = viewPassword;
		// Runs after the fields are set, including mUUID from its initializer, so the manager
		// receives a complete object.
		CameraManager.addCamera(this);
	}

	public String getUID() {
		return mUID;
	}

	public String getUUID() {
		return mUUID;
	}

	public String getViewAccount() {
		return mViewAccount;
	}

	public String getViewPassword() {
		return mViewPassword;
	}
}
