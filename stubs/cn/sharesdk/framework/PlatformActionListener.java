/* Stand-in for the share and sign-in SDK (see README, "Stand-ins"): platforms keep a bound flag; nothing leaves the machine. */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
