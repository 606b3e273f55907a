/*
 * Holds the app-wide state that screens share through static fields: the device and camera lists,
 * the event bus and the running Application. onCreate records the instance and sets up the image
 * loader before any activity runs.
 */
package com.sylato;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.otto.Bus;
import com.sylato.bean.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class UbiaApplication extends Application {
	/** The signed-in user's devices, and their cameras at the same positions. */
	public static List<DeviceInfo> myDeviceList = new ArrayList<DeviceInfo>();
	/**
	 * Kept in step with myDeviceList by index, so every add or remove must touch both lists.
	 */
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();
	/** The app works against its account and device server. */
	public static boolean ISWEB = true;
	public static final Bus bus = new Bus();
	/**
	 * Null until Application.onCreate has run.
	 */
	private static UbiaApplication instance;

	public static UbiaApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// ImageLoader has to be initialised once before any screen uses it; the default
		// configuration is used here.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
