/* Stand-in for the share and sign-in SDK (see README, "Stand-ins"): platforms keep a bound flag; nothing leaves the machine. */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
