/*
 * Immutable bus event carrying only the removed camera's device ID, fixed at construction.
 */
package com.sylato.otto.message;

/** Posted on the bus when a camera has been removed. */
public class DeviceRemoveMessage {
	private final String mDeviceId;

	public DeviceRemoveMessage(String deviceId) {
		mDeviceId = deviceId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}
}
