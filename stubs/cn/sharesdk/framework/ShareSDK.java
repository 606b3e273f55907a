/* Stand-in for the share and sign-in SDK (see README, "Stand-ins"): platforms keep a bound flag; nothing leaves the machine. */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

public class ShareSDK {
	/**
	 * Does nothing here, while the real SDK initializes itself.
	 */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		if (SinaWeibo.NAME.equals(name))
			return new SinaWeibo();
		if (TencentWeibo.NAME.equals(name))
			return new TencentWeibo();
		if (QZone.NAME.equals(name))
			return new QZone();
		return null;
	}
}
