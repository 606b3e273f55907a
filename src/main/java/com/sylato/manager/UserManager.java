/*
 * Singleton that writes a User's fields to nine preference keys and builds a new User from them on
 * each read. Signing out clears only the token, access and consumer keys.
 */
package com.sylato.manager;

import android.content.SharedPreferences;

import com.sylato.UbiaApplication;
import com.sylato.bean.User;
import com.sylato.util.ActivityHelper;

/**
 * The user of the app, kept in the app's preferences under the keys the screens read.
 */
public class UserManager {
	private static UserManager instance;

	public static synchronized UserManager getInstance() {
		if (instance == null)
			instance = new UserManager();
		return instance;
	}

	private static SharedPreferences preferences() {
		return ActivityHelper.getPreferences(UbiaApplication.getInstance());
	}

	/** The stored user; signed out when no token is stored. */
	public User getUser() {
		// Missing keys give an empty name, null strings and false for IS_CHECKED, so a fresh
		// install reads as a user with no token.
		SharedPreferences sp = preferences();
		User user = new User();
		user.setUserName(sp.getString("USER_NAME", ""));
		user.setUserPassword(sp.getString("USER_PASSWORD", null));
		user.setUserToken(sp.getString("TOKEN", null));
		user.setUserTokenSecret(sp.getString("TOKEN_SECRET", null));
		// IS_CHECKED is the remember-password choice that the login form restores.
		user.setSavepwd(sp.getBoolean("IS_CHECKED", false));
		user.setAccess(sp.getString("ACCESS", null));
		user.setAccess_secret(sp.getString("ACCESS_SECRET", null));
		user.setConsumer(sp.getString("CONSUMER", null));
		user.setConsumer_key(sp.getString("CONSUMER_KEY", null));
		return user;
	}

	/** Stores the user; null signs out, keeping the remembered login form. */
	public void setUser(User user) {
		SharedPreferences.Editor editor = preferences().edit();
		if (user == null) {
			// Name, password and IS_CHECKED stay, so the login form can still show them.
			editor.remove("TOKEN").remove("TOKEN_SECRET").remove("ACCESS").remove("ACCESS_SECRET")
					.remove("CONSUMER").remove("CONSUMER_KEY");
		} else {
			// A null field value goes through putString, which SharedPreferences treats as
			// removing that key.
			editor.putString("USER_NAME", user.getUserName()).putString("USER_PASSWORD", user.getUserPassword())
					.putString("TOKEN", user.getUserToken()).putString("TOKEN_SECRET", user.getUserTokenSecret())
					.putBoolean("IS_CHECKED", user.isSavepwd()).putString("ACCESS", user.getAccess())
					.putString("ACCESS_SECRET", user.getAccess_secret()).putString("CONSUMER", user.getConsumer())
					.putString("CONSUMER_KEY", user.getConsumer_key());
		}
		editor.commit();
	}
}
