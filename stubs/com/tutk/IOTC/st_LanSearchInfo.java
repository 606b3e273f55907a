/* Stand-in for the camera maker's device SDK (see README, "Stand-ins"): one camera found on the LAN. */
package com.tutk.IOTC;

public class st_LanSearchInfo {
	public byte[] UID;

	public st_LanSearchInfo(String uid) {
		UID = uid.getBytes();
	}
}
