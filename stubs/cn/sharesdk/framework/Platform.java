/* Stand-in for the share and sign-in SDK (see README, "Stand-ins"): platforms keep a bound flag; nothing leaves the machine. */
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int SHARE = 9;
	private static final Set<String> bound = new HashSet<String>();
	private PlatformActionListener listener;

	public static class ShareParams {
		public String text, imagePath, url;
	}

	public abstract int getId();

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public boolean isValid() {
		synchronized (bound) {
			return bound.contains(getName());
		}
	}

	public void removeAccount() {
		synchronized (bound) {
			bound.remove(getName());
		}
	}

	/** Binds the account and reports onComplete from another thread, as the SDK does. */
	public void authorize() {
		// Binds at once with no sign-in page and never reports onError or onCancel, unlike the
		// real SDK's authorization.
		new Thread() {
			public void run() {
				synchronized (bound) {
					bound.add(Platform.this.getName());
				}
				if (listener != null)
					listener.onComplete(Platform.this, ACTION_AUTHORIZING, new HashMap<String, Object>());
			}
		}.start();
	}
}
