/*
 * Bundles per-screen helpers around one Activity: string and boolean keys in the shared
 * preferences file, short toasts, an OK/Cancel dialog, an external storage check and a share
 * panel. The static getPreferences fixes the file and mode. UserManager and NotificationTagManager
 * also go through it, so all of them read and write the same store.
 */
package com.sylato.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.sylato.P4PLive.R;

/**
 * The app's preferences, messages and dialogs for one screen.
 */
public class ActivityHelper {
	/**
	 * Every stored key lives in this file, so renaming it leaves existing values unread.
	 */
	public static final String PREFERENCES = "config";
	private final Activity mActivity;

	public ActivityHelper(Activity activity) {
		mActivity = activity;
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public String getConfig(String key) {
		// Null when the key is absent; getBooleanConfig gives false instead.
		return getPreferences(mActivity).getString(key, null);
	}

	public boolean getBooleanConfig(String key) {
		return getPreferences(mActivity).getBoolean(key, false);
	}

	public void saveConfig(String key, String value) {
		// commit writes synchronously on the calling thread.
		getPreferences(mActivity).edit().putString(key, value).commit();
	}

	public void showMessage(int resId) {
		Toast.makeText(mActivity, resId, Toast.LENGTH_SHORT).show();
	}

	public void showMessage(String text) {
		Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only the two buttons reach the callback; closing the dialog any other way calls it with
	 * neither value. The callback must not be null.
	 */
	public void showDialog(String title, String message, final ShowDialogCallback callback) {
		new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.callback(true);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.callback(false);
					}
				}).create().show();
	}

	public boolean isSDCardValid() {
		// A read-only mount is a different state, so it gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Shares the video link, with the picture when there is one, through the share SDK. */
	public void shareVideoUrl(String url, String imagePath, PlatformActionListener listener,
			ShareContentCustomizeCallback customizeCallback) {
		OnekeyShare share = new OnekeyShare();
		// The platform is always SinaWeibo, and the URL serves as both the text and the link.
		share.setPlatform(SinaWeibo.NAME);
		share.setText(url);
		share.setUrl(url);
		if (imagePath != null)
			share.setImagePath(imagePath);
		share.setCallback(listener);
		share.setShareContentCustomizeCallback(customizeCallback);
		share.show(mActivity);
	}
}
