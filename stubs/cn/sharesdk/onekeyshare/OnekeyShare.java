/* Stand-in for the share and sign-in SDK (see README, "Stand-ins"): platforms keep a bound flag; nothing leaves the machine. */
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.HashMap;

/** Shares to one platform: reports onShare with the content on the caller's thread, then onComplete from another thread. */
public class OnekeyShare {
	private final Platform.ShareParams params = new Platform.ShareParams();
	private String platformName;
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;

	public void setPlatform(String name) {
		platformName = name;
	}

	public void setText(String text) {
		params.text = text;
	}

	public void setUrl(String url) {
		params.url = url;
	}

	public void setImagePath(String imagePath) {
		params.imagePath = imagePath;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	public void show(Context context) {
		// Shows no share page and never fails: the content goes only to the customize callback,
		// then onComplete always follows, unlike the SDK's share interface.
		final Platform platform = ShareSDK.getPlatform(context, platformName);
		if (customizeCallback != null)
			customizeCallback.onShare(platform, params);
		new Thread() {
			public void run() {
				if (callback != null)
					callback.onComplete(platform, Platform.SHARE, new HashMap<String, Object>());
			}
		}.start();
	}
}
