/* Stand-in for the share and sign-in SDK (see README, "Stand-ins"): platforms keep a bound flag; nothing leaves the machine. */
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
	public static final String NAME = "QZone";

	public int getId() {
		return 3;
	}

	public String getName() {
		return NAME;
	}
}
