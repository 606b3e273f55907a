/*
 * Signs a user in from a username and password form, prefilling the fields from saved config
 * values and sending the credentials through HttpClient. A successful login that returns a token
 * and token secret stores them with the username and password on the shared UserManager user. It
 * then requests the account's cloud info with those tokens and opens MainActivity. Both requests
 * show MyProgressBar while running, and failures are reported through getHelper().showMessage.
 */
package com.sylato;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.bean.User;
import com.sylato.fragment.MyCameraFragment;
import com.sylato.http.HttpClient;
import com.sylato.manager.UserManager;
import com.sylato.widget.MyProgressBar;

import org.json.JSONObject;

public class LoginActivity extends BaseActionBarActivity implements
		View.OnClickListener {
	private MyProgressBar mProgressBar;
	private TextView mLoginPassword;
	private TextView mLoginUserName;
	private CheckBox savepwd;
	/**
	 * Mirrors the save-password checkbox: it is set once in onCreate and then kept current by the
	 * checkbox listener, and doLogin copies it onto the user when the login response arrives.
	 */
	boolean ischecked = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setTitle(R.string.text_login);
		mProgressBar = new MyProgressBar(this);
		mLoginUserName = (TextView) findViewById(R.id.login_username);
		mLoginPassword = (TextView) findViewById(R.id.login_password);
		savepwd = (CheckBox)findViewById(R.id.savepwd);
		 UserManager.getInstance().getUser().getUserName();
		 String lastUserName = getHelper().getConfig("LAST_USER_NAME");
		 String lastUserPWD = getHelper().getConfig("USER_PASSWORD");
		 boolean isSavePWD = getHelper().getBooleanConfig("IS_CHECKED");
		 Log.i("login","isSavePWD:"+isSavePWD);
		 
		if (!TextUtils.isEmpty(lastUserName)) {
			mLoginUserName.setText(lastUserName);
			mLoginPassword.requestFocus();
		}
		
		// The saved password is restored only when a value exists and IS_CHECKED is true.
		// Otherwise the box is cleared, even if a password is stored.
		if (lastUserPWD != null&&isSavePWD) {
			mLoginPassword.setText(lastUserPWD);
			savepwd.setChecked(true);
		}else {
			savepwd.setChecked(false);
		}
		// The listener is attached below, after setChecked, so the initial state must be copied
		// here by hand or the field would keep its default of true.
		ischecked = savepwd.isChecked();
		

		findViewById(R.id.loginButton).setOnClickListener(this);
		findViewById(R.id.registerButton).setOnClickListener(this);
		
		savepwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					ischecked = true;
				}else {
					ischecked = false;
				}
				
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registerButton:
			Intent intent  = new Intent(this,RegsiterActivity.class);
			startActivity(intent);
			break;
		case R.id.loginButton:
			String userName = mLoginUserName.getText().toString().trim();
			String password = mLoginPassword.getText().toString().trim();

			// Both values are trimmed first, so input made only of spaces counts as empty and
			// shows the prompt instead of sending a request.
			if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
				MyCameraFragment.mCameraLoaded = false;
				doLogin(userName, password);

			} else {
				getHelper().showMessage(R.string.please_input_username_and_password);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a client signed with the login token pair. When the response has state true, it
	 * copies the four cloud credential fields onto the shared user and stores it back in
	 * UserManager.
	 */
	private void query_account_cloudinfo(String userName,String token,String tokenSecret){
		HttpClient httpClient = new HttpClient(token,tokenSecret);

		httpClient.query_account_cloudinfo(userName, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				mProgressBar.show();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				mProgressBar.dismiss();
				Log.d("url", "query_account_cloudinfo state:" + response.optBoolean("state"));
				String result = response.toString();

				if (result != null) {
					boolean state = response.optBoolean("state");
					if (state) {
						User user = UserManager.getInstance().getUser();
						user.setAccess(response.optString("Access"));
						user.setAccess_secret(response.optString("Access_secret"));
						user.setConsumer(response.optString("Consumer"));
						user.setConsumer_key(response.optString("Consumer_key"));
						UserManager.getInstance().setUser(user);
					}
				}

			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				mProgressBar.dismiss();
			}
		});
		
		//skip to mainactivity no mater success or fail
		finish();
		// finish and startActivity run as soon as the request is queued, not in a callback.
		// MainActivity therefore opens before the cloud info arrives and whatever the outcome, and
		// the user fields are filled in later if the request succeeds.
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Sends the credentials unsigned. Only a response with state true and a non-empty token and
	 * secret counts as a successful login and moves on to query_account_cloudinfo.
	 */
	private void doLogin(final String userName, final String password) {
		HttpClient httpClient = new HttpClient();
		httpClient.loginUser(userName, password, new JsonHttpResponseHandler() {
			
			@Override
			public void onStart() {
				super.onStart();
				mProgressBar.show();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				mProgressBar.dismiss();
				Log.d("url", "loginUser state:" + response.optBoolean("state"));
				String result = response.toString();

				if (result != null) {
					boolean state = response.optBoolean("state");

					if (state) {
						String token = response.optString("Token");
						String tokenSecret = response.optString("Token_secret");
						// A response with state true but a missing token or secret is handled like
						// a refusal, using the same reason-based messages. The early return keeps
						// the user and the saved name unchanged.
						if (TextUtils.isEmpty(token)||TextUtils.isEmpty(tokenSecret)) {
							int reason = response.optInt("reason");
							// Reason 107 has its own message, and every other reason is shown with
							// its number appended.
							if (reason == 107) {
								getHelper().showMessage("登陆失败：用户不存在"); 
							}else{
								getHelper().showMessage("登陆失败：签名错误("+reason+")");
							}
							return;
						}
						User user = UserManager.getInstance().getUser();
						user.setUserName(userName);
						user.setUserPassword(password);
						user.setUserToken(token);
						user.setUserTokenSecret(tokenSecret);
						user.setSavepwd(ischecked);
						UserManager.getInstance().setUser(user);
						// Stored so the next onCreate can prefill the username field and move
						// focus to the password.
						getHelper().saveConfig("LAST_USER_NAME", userName);
						query_account_cloudinfo(userName,token,tokenSecret);

					} else {
						int reason = response.optInt("reason");
						if (reason == 107) {
							getHelper().showMessage("登陆失败：用户不存在"); 
						}else{
							getHelper().showMessage("登陆失败：签名错误("+reason+")");
						}

					}
				}

			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				mProgressBar.dismiss();
				// This path covers transport or HTTP failures and shows the generic string
				// resource, unlike refusals reported with state false.
				getHelper().showMessage(R.string.fail_to_login);
				e.printStackTrace();
			}
		});
	}
}
