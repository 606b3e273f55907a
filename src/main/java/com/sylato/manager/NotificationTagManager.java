/*
 * Singleton over one string-set key in the shared preferences; every change reads the whole set,
 * edits a copy and commits it back.
 */
package com.sylato.manager;

import android.content.SharedPreferences;

import com.sylato.UbiaApplication;
import com.sylato.util.ActivityHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * The UIDs whose alarms are pushed to this phone, kept in the app's preferences.
 */
public class NotificationTagManager {
	private static final String KEY = "NOTIFICATION_TAGS";
	private static NotificationTagManager instance;

	public static synchronized NotificationTagManager getInstance() {
		if (instance == null)
			instance = new NotificationTagManager();
		return instance;
	}

	private SharedPreferences preferences() {
		return ActivityHelper.getPreferences(UbiaApplication.getInstance());
	}

	public Set<String> getTags() {
		// Copied because the set returned by getStringSet must not be modified; gives an empty set
		// when nothing is stored.
		return new HashSet<String>(preferences().getStringSet(KEY, new HashSet<String>()));
	}

	public void addTag(String uid) {
		Set<String> tags = getTags();
		tags.add(uid);
		// Commits synchronously even when the UID was already present, as removeTag does when it
		// was absent, and ignores the result.
		preferences().edit().putStringSet(KEY, tags).commit();
	}

	public void removeTag(String uid) {
		Set<String> tags = getTags();
		tags.remove(uid);
		preferences().edit().putStringSet(KEY, tags).commit();
	}
}
