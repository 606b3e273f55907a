/*
 * Runs an account sign-up screen. On open, and whenever the captcha image is tapped, it fetches a
 * captcha URL and an authid, then loads the image. Tapping register runs the local field checks,
 * then requests a temporary token for the trimmed username. Only a 200 response passes that token
 * on to registerUser, which sends the form together with the stored authid. The progress dialog
 * opens when the token request starts and is dismissed in the token-failure and registration
 * callbacks; a failed or rejected registration fetches a new captcha.
 */
package com.sylato;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.http.HttpClient;
import com.sylato.widget.MyProgressBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegsiterActivity extends BaseActionBarActivity implements
		View.OnClickListener {

	private EditText mEdtRegUserName;
	private EditText mEdtRegPassword;
	private EditText mEdtRegRePassword;
	private EditText mEdtValidCode;// 验证码
	private ImageView mImgValidCode;
	private HttpClient mHttpClient;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	/**
	 * Overwritten by each captcha fetch and sent with the next registration, so it always belongs
	 * to the most recently requested image.
	 */
	protected String mAuthid;
	private ProgressBar mImgProgressBar;
	private MyProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regisiter);
		setTitle(R.string.text_register);

		Button mBtnRegister = (Button) findViewById(R.id.regButton);
		mBtnRegister.setOnClickListener(this);

		mImageLoader = ImageLoader.getInstance();
		// Keeps loaded captcha bitmaps in memory.
		mOptions = new DisplayImageOptions.Builder().cacheInMemory().build();

		mImgValidCode = (ImageView) findViewById(R.id.imgValidCode);
		mImgValidCode.setOnClickListener(this);
		mImgProgressBar = (ProgressBar) findViewById(R.id.imgProgressBar);

		mEdtRegUserName = (EditText) findViewById(R.id.reg_username);
		mEdtRegPassword = (EditText) findViewById(R.id.reg_password);
		mEdtRegRePassword = (EditText) findViewById(R.id.reg_repassword);
		mEdtValidCode = (EditText) findViewById(R.id.edtValidCode);
		mProgressBar = new MyProgressBar(this);
		mHttpClient = new HttpClient();
		// The first captcha is requested at creation so an image is on screen before the user
		// fills in the form.
		getVerificationURL();
	}

	@Override
	public void onClick(View v) {

		// The register button and the captcha image share this listener, so the view id chooses
		// the action.
		switch (v.getId()) {

		case R.id.regButton:
			startDoRegister();
			break;
		case R.id.imgValidCode:
			getVerificationURL();
			break;
		default:
			break;
		}
	}

	private void startDoRegister() {
		if (passVaildCheck()) {
			requestTemporaryTokenAndRegister();
		}
	}

	/**
	 * Checks run in a fixed order and only the first failing rule shows a message. The account is
	 * measured untrimmed; the passwords are checked trimmed, as they are registered.
	 */
	private boolean passVaildCheck() {
		boolean vaild = false;
		String accountString = mEdtRegUserName.getText().toString();
		String passString = mEdtRegPassword.getText().toString().trim();
		String rePassString = mEdtRegRePassword.getText().toString().trim();
		String verification_code = mEdtValidCode.getText().toString();

		if (accountString == null || accountString.equals("")) {
			getHelper().showMessage(R.string.account_null);
		} else if (accountString.length() > 20) {
			getHelper().showMessage(R.string.account_length_err);
		} else if (!validateEmail(accountString)) {
			getHelper().showMessage(R.string.account_format_err);
		} else if (passString == null || passString.equals("")) {
			getHelper().showMessage(R.string.pass_null);
		} else if (passString.length() < 6 || passString.length() > 24) {
			getHelper().showMessage(R.string.password_format_err);
		} else if (rePassString == null || rePassString.equals("")) {
			getHelper().showMessage(R.string.repass_null);
		} else if (!passString.equals(rePassString)) {
			getHelper().showMessage(R.string.repasserr);
		} else if (verification_code == null || verification_code.length() <= 0) {
			getHelper().showMessage(R.string.ver_code_null);
		} else {
			vaild = true;
		}
		return vaild;
	}

	private void requestTemporaryTokenAndRegister() {
		// A separate client makes the token request; mHttpClient only receives the token later, in
		// registerUser.
		HttpClient httpClient = new HttpClient();
		String username = mEdtRegUserName.getText().toString().trim();
		httpClient.requestTemporaryToken(username, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				mProgressBar.show();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				// Only status 200 continues to registration; optString gives an empty string for a
				// missing field.
				if (statusCode == 200) {
					String token = response.optString("Token");
					String tokenSecret = response.optString("Token_secret");
					registerUser(token, tokenSecret);
				}

			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				// Closes the dialog opened in onStart and shows a generic failure message; the
				// captcha is left as it is.
				e.printStackTrace();
				mProgressBar.dismiss();
				getHelper().showMessage(R.string.fail_to_register);
			}

		});
	}

	private void getVerificationURL() {
		// The spinner replaces the image until loading ends; both the failure and the complete
		// callbacks swap them back.
		mImgProgressBar.setVisibility(View.VISIBLE);
		mImgValidCode.setVisibility(View.GONE);
		mHttpClient.getVerificationURL(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				String url = response.optString("url");
				// The authid is stored before the image loads, so a registration sent now already
				// uses the new id.
				mAuthid = response.optString("authid");
				Log.d("url", url);
				mImageLoader.displayImage(url, mImgValidCode, mOptions,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								mImgProgressBar.setVisibility(View.GONE);
								mImgValidCode.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								mImgProgressBar.setVisibility(View.GONE);
								mImgValidCode.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {

							}

						});
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				// Shows the image again, so a tap can ask for a new captcha.
				mImgProgressBar.setVisibility(View.GONE);
				mImgValidCode.setVisibility(View.VISIBLE);
			}

		});
	}

	protected void registerUser(String token, String tokenSecret) {
		// The token is set on the shared client before the registration call is made with it.
		mHttpClient.setToken(token, tokenSecret);
		String username = mEdtRegUserName.getText().toString().trim();
		String password = mEdtRegPassword.getText().toString().trim();
		String verCode = mEdtValidCode.getText().toString().trim();
		mHttpClient.regsiterUser(username, password, verCode, mAuthid,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						mProgressBar.dismiss();
						Log.d("url", "return:" + response.toString());
						String result = response.toString();
						if (result != null) {
							boolean state = response.optBoolean("state");
							// Success needs both state true and reason 112; for example, state
							// true with reason 0 takes the else branch.
							if (state && response.optInt("reason") == 112) {
								getHelper().showMessage(R.string.success_to_register);
								finish();
							} else {
								// The raw JSON text is shown as the message, a new captcha is
								// fetched and the old code is cleared, so the user must type the
								// code for the new image.
								getHelper().showMessage(result);
								getVerificationURL();
								mEdtValidCode.setText("");
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Throwable e,
							JSONObject errorResponse) {
						super.onFailure(statusCode, e, errorResponse);
						mProgressBar.dismiss();
						// A transport or server failure also fetches a new captcha, so the next
						// attempt sends a new authid.
						getVerificationURL();
						getHelper().showMessage(R.string.fail_to_register);
					}

				});

	}

	private boolean validateEmail(String mail) {
		boolean valid = false;
		Pattern p = null;
		Matcher m = null;
		if (TextUtils.isEmpty(mail))
			valid = false;
		else {
			if (p == null) {
				p = Pattern
						.compile("^[_a-zA-Z0-9]+(\\.[_a-zA-Z0-9]+)*@[a-zA-Z0-9_-]+(\\.[a-z0-9A-Z-_]+)+$");
			}
			m = p.matcher(mail);
			valid = m.matches();
		}
		return valid;
	}

}
