/*
 * Gives every app activity two shared services: a bus registration that lasts from onCreate to
 * onDestroy, and one lazily built ActivityHelper. It also implements IRegisterIOTCListener with
 * empty bodies, so a screen listening to a camera overrides only the callbacks it needs and the
 * others are ignored.
 */
package com.sylato.base;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sylato.UbiaApplication;
import com.sylato.util.ActivityHelper;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

/**
 * ActionBarSherlock activity on the app's bus, with empty camera callbacks that screens override.
 */
public class BaseActivity extends SherlockFragmentActivity implements IRegisterIOTCListener {
	private ActivityHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy; subclasses that override either method must
		// call super, or the pairing breaks.
		UbiaApplication.bus.register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UbiaApplication.bus.unregister(this);
	}

	public ActivityHelper getHelper() {
		// Built on first use, then reused for the activity's lifetime.
		if (mHelper == null)
			mHelper = new ActivityHelper(this);
		return mHelper;
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
			int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}
}
