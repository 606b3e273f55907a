/*
 * Keeps one user's credentials and tokens in memory, and derives sign-in state from the token
 * alone. logout drops only the token pair; the name, password, save-password flag and the access
 * and consumer values remain.
 */
package com.sylato.bean;

import android.text.TextUtils;

public class User {
	/**
	 * Starts empty, and setUserName turns null into empty, so getUserName never returns null.
	 */
	private String userName = "";
	private String userPassword;
	private String userToken;
	private String userTokenSecret;
	private boolean savepwd;
	private String access, access_secret, consumer, consumer_key;

	/** Signed in while the user holds a token. */
	public boolean isLogin() {
		// Both a null and an empty token count as signed out; the secret and the password play no
		// part.
		return !TextUtils.isEmpty(userToken);
	}

	public void logout() {
		userToken = null;
		userTokenSecret = null;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName == null ? "" : userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserToken() {
		return userToken;
	}

	/**
	 * Storing a non-empty token is what makes isLogin true.
	 */
	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getUserTokenSecret() {
		return userTokenSecret;
	}

	public void setUserTokenSecret(String userTokenSecret) {
		this.userTokenSecret = userTokenSecret;
	}

	public boolean isSavepwd() {
		return savepwd;
	}

	public void setSavepwd(boolean savepwd) {
		this.savepwd = savepwd;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public String getAccess_secret() {
		return access_secret;
	}

	public void setAccess_secret(String access_secret) {
		this.access_secret = access_secret;
	}

	public String getConsumer() {
		return consumer;
	}

	public void setConsumer(String consumer) {
		this.consumer = consumer;
	}

	public String getConsumer_key() {
		return consumer_key;
	}

	public void setConsumer_key(String consumer_key) {
		this.consumer_key = consumer_key;
	}
}
