/* Stand-in for the camera maker's device SDK (see README, "Stand-ins"): a view that shows the frames of the attached camera channel. */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class Monitor extends View implements IRegisterIOTCListener {
	private Camera mCamera;
	private int mChannel;
	private volatile Bitmap mFrame;

	public Monitor(Context context) {
		super(context);
	}

	/** Pinch zoom is not simulated; the frame always fills the view. */
	public void setMaxZoom(float maxZoom) {
	}

	public void attachCamera(Camera camera, int channel) {
		mCamera = camera;
		mChannel = channel;
		camera.registerIOTCListener(this);
		camera.startShow(channel);
	}

	public void deattachCamera() {
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
		mCamera = null;
	}

	public Bitmap getFrame() {
		return mFrame;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap frame = mFrame;
		if (frame != null)
			canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}

	public void receiveFrameData(Camera camera, int channel, Bitmap bmp) {
		if (channel == mChannel) {
			mFrame = bmp;
			postInvalidate();
		}
	}

	public void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate, int onlineNm,
			int frameCount, int incompleteFrameCount) {
	}

	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	public void receiveChannelInfo(Camera camera, int channel, int resultCode) {
	}

	public void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data) {
	}
}
