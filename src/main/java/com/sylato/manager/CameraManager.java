/*
 * Keeps one static map from device UID to MyCamera, so every screen that looks up a device works
 * with the same camera object.
 */
package com.sylato.manager;

import com.sylato.MyCamera;
import com.sylato.bean.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 摄像机管理器
 */
public class CameraManager {
	
	
	private static boolean networkConnectionbChannged = false;
	
	private static Map<String, MyCamera> cameraMap = new HashMap<String, MyCamera>();
	
	public static MyCamera getCamera(DeviceInfo deviceInfo) {
		if (deviceInfo == null) {
			return null;
		}
		// The lookup also copies the camera's UUID back into the passed DeviceInfo.
		MyCamera c = cameraMap.get(deviceInfo.UID);
		if (c != null) {
			deviceInfo.UUID = c.getUUID();
		}
		return c;
	}
	
	public static void OpenCamera(MyCamera caemra) {
		// Connects before starting channel 0 with the camera's view credentials.
		caemra.connect(caemra.getUID());
		caemra.start(0, caemra.getViewAccount(), caemra.getViewPassword());
	}

	/** Every camera the app creates is the one later screens get for its UID. */
	public static void addCamera(MyCamera camera) {
		cameraMap.put(camera.getUID(), camera);
	}
	
	public static void closeAllCamera()
	{
		// Disconnects every camera but keeps them in the map, so getCamera still returns them
		// later.
		for (MyCamera c : cameraMap.values()) {
			c.disconnect();
		}
	}

	public static void setNetworkConnectionbChannged(
			boolean networkConnectionbChannged) {
		CameraManager.networkConnectionbChannged = networkConnectionbChannged;
	}
}
