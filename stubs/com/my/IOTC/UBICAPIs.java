/* Stand-in for the camera maker's device SDK (see README, "Stand-ins"): LAN search over the simulated cameras. */
package com.my.IOTC;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo;

public class UBICAPIs {
	public static st_LanSearchInfo[] IOTC_Lan_Search(int[] port, int timeoutMs) {
		st_LanSearchInfo[] found = Camera.SearchLAN();
		if (found.length == 0) {
			try {
				Thread.sleep(Math.min(timeoutMs, 200));
			} catch (InterruptedException e) {
			}
		}
		return found;
	}
}
