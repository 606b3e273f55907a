/*
 * Sends every account, device and sharing request as an asynchronous form POST to the server base
 * plus a path, and hands the reply to the caller's handler. All public methods go through post,
 * which pairs up keys with values, drops fields whose value is null and adds the token fields once
 * a token is stored. The token can be given at construction or later through setToken; requests
 * sent before that carry no token. Nothing is returned: each method returns at once, and the
 * outcome arrives only through the handler.
 */
package com.sylato.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * The app's calls to its account and device server. The server's address is the setting
 * "ubia.server" (a system property); its default is this machine.
 */
public class HttpClient {
	/**
	 * Read on every request by getBaseUrl, so changing the property redirects later calls without
	 * a new HttpClient.
	 */
	public static final String SERVER_SETTING = "ubia.server";
	/**
	 * One client per HttpClient, reused for all of its requests.
	 */
	private final AsyncHttpClient mClient = new ReplyKeepingHttpClient();
	private String mToken;
	private String mTokenSecret;

	public HttpClient() {
	}

	public HttpClient(String token, String tokenSecret) {
		setToken(token, tokenSecret);
	}

	public static String getBaseUrl() {
		// The path is appended directly after this value, so a configured base must end with a
		// slash; a base ending in / plus user/login gives …/user/login.
		return System.getProperty(SERVER_SETTING, "http://127.0.0.1:8090/");
	}

	public void setToken(String token, String tokenSecret) {
		mToken = token;
		mTokenSecret = tokenSecret;
	}

	private void post(String path, AsyncHttpResponseHandler handler, String... keysAndValues) {
		RequestParams params = new RequestParams();
		// Reads arguments two at a time, and with an odd count the last key has no value and is
		// dropped; a null value leaves its field out, e.g. (account, a, password, null) sends only
		// account.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			if (keysAndValues[i + 1] != null)
				params.put(keysAndValues[i], keysAndValues[i + 1]);
		// Only mToken is checked; the secret is sent beside it, whatever it holds.
		if (mToken != null) {
			params.put("Token", mToken);
			params.put("Token_secret", mTokenSecret);
		}
		// Returns at once, and AsyncHttpClient calls the handler when the reply or a failure
		// arrives.
		mClient.post(getBaseUrl() + path, params, handler);
	}

	public void loginUser(String account, String password, AsyncHttpResponseHandler handler) {
		post("user/login", handler, "account", account, "password", password);
	}

	public void requestTemporaryToken(String account, AsyncHttpResponseHandler handler) {
		post("user/temporary_token", handler, "account", account);
	}

	public void getVerificationURL(AsyncHttpResponseHandler handler) {
		// Sends no fields of its own, only the token fields when a token is set.
		post("captcha", handler);
	}

	public void regsiterUser(String account, String password, String verificationCode, String authid,
			AsyncHttpResponseHandler handler) {
		// verificationCode is sent as code, and authid goes under its own name.
		post("user/register", handler, "account", account, "password", password, "code", verificationCode,
				"authid", authid);
	}

	public void query_account_cloudinfo(String account, AsyncHttpResponseHandler handler) {
		post("user/cloudinfo", handler, "account", account);
	}

	public void renewToken(String account, AsyncHttpResponseHandler handler) {
		post("user/renew_token", handler, "account", account);
	}

	public void updateLoginPwd(String account, String password, AsyncHttpResponseHandler handler) {
		// Sends only account and password; no earlier password goes with them.
		post("user/password", handler, "account", account, "password", password);
	}

	public void getMyDeviceList(String account, AsyncHttpResponseHandler handler) {
		post("device/mine", handler, "account", account);
	}

	public void getPublicDeviceList(AsyncHttpResponseHandler handler) {
		// Like getVerificationURL, it posts only the token fields, if there are any.
		post("device/public", handler);
	}

	public void addDevice(String account, String password, String uid, String name, String location,
			String viewAccount, String viewPassword, AsyncHttpResponseHandler handler) {
		// The view credentials go as view_acc and view_pwd, the same names the device table uses
		// for its columns.
		post("device/add", handler, "account", account, "password", password, "uid", uid, "name", name,
				"location", location, "view_acc", viewAccount, "view_pwd", viewPassword);
	}

	public void updateDevice(String account, String password, String uid, String name, String location,
			String viewAccount, String viewPassword, AsyncHttpResponseHandler handler) {
		// Sends exactly the fields of addDevice; only the path differs.
		post("device/update", handler, "account", account, "password", password, "uid", uid, "name", name,
				"location", location, "view_acc", viewAccount, "view_pwd", viewPassword);
	}

	public void removeDevice(String account, String email, String password, String uid,
			AsyncHttpResponseHandler handler) {
		// The only call here that sends an email field.
		post("device/remove", handler, "account", account, "email", email, "password", password, "uid", uid);
	}

	public void removeShareDevice(String account, String password, String shareUser, String uid,
			AsyncHttpResponseHandler handler) {
		// shareUser is sent as owner here, whereas removeShareDeviceByOwner sends it as friend.
		post("share/remove", handler, "account", account, "password", password, "owner", shareUser, "uid", uid);
	}

	public void addPublicDevice(String account, String password, String uid, AsyncHttpResponseHandler handler) {
		post("device/public/add", handler, "account", account, "password", password, "uid", uid);
	}

	public void removePublicDevice(String account, String password, String uid, AsyncHttpResponseHandler handler) {
		post("device/public/remove", handler, "account", account, "password", password, "uid", uid);
	}

	public void shareToDeviceToFriend(String account, String password, String uid, String shareUser,
			String message, AsyncHttpResponseHandler handler) {
		// The recipient is sent as friend and the note as message.
		post("share/add", handler, "account", account, "password", password, "uid", uid, "friend", shareUser,
				"message", message);
	}

	public void getShareUserFromDevice(String account, String password, String uid,
			AsyncHttpResponseHandler handler) {
		post("share/list", handler, "account", account, "password", password, "uid", uid);
	}

	public void removeShareDeviceByOwner(String account, String password, String shareUser, String uid,
			AsyncHttpResponseHandler handler) {
		// shareUser goes as friend here, the same name shareToDeviceToFriend uses.
		post("share/remove_by_owner", handler, "account", account, "password", password, "friend", shareUser,
				"uid", uid);
	}
}
