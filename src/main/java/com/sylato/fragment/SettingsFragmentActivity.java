/*
 * Shows the profile settings screen: an avatar kept as a file in external storage named after the
 * part of the username before '@', buttons to replace that picture through a cropping image picker
 * or delete it, and a dialog for changing the login password. onCreate, the picture listener and
 * onActivityResult each rebuild the same avatar path from userIcon, so all three must agree on it.
 * The password flow first validates the fields locally, then updateLoginPwd sends the new password
 * with the stored token and closes the activity if the server reports success.
 */
package com.sylato.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.sylato.AboutActivity;
import com.sylato.DeviceConfigFragment;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.http.HttpClient;
import com.sylato.manager.UserManager;
import com.sylato.widget.MyProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

public class SettingsFragmentActivity extends BaseActionBarActivity implements View.OnClickListener {
	private HttpClient mHttpClient;
	private ImageView avatarImageView;
	private Button changePictureButton;
	private Button removePictureButton;
	private MyProgressBar mProgressBar;
	/**
	 * Stays null when the username is empty or has no '@'; every avatar path checks this and does
	 * nothing in that case.
	 */
	String userIcon = null;
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there; message 1
	 * resets the avatar to the default icon after its file is deleted.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==1)
			{
				avatarImageView.setImageResource(R.drawable.ic_user);
			}
		}
	};
	private View.OnClickListener pictureListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.change_picture:
				//裁剪
				Intent intent = 
							new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				//putExtra 将目标文件转为Uri参数传递进去
				if (userIcon == null) {
					// Leaving here discards the picker intent built above, so no picker opens.
					break;
				}
				// The picker writes its cropped result straight into the avatar file, so
				// onActivityResult only has to reload that file.
				intent.putExtra("output", Uri.fromFile(new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/"+userIcon+".jpg")));            			              					
				intent.putExtra("crop", "true");//显示截取框
				// A 1:1 aspect with 120 by 120 output gives a square avatar, and the scale flags
				// let a smaller pick be enlarged to that size.
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 120);//这是截取图片的宽度
				intent.putExtra("outputY", 120);//这是截取图片的高度
				intent.putExtra("scale", true);
				intent.putExtra("scaleUpIfNeeded", true); 
				// The result arrives in onActivityResult, which does not check the request code.
				startActivityForResult(intent, REQUEST_CROP_ICON);
				
				break;
			case R.id.remove_picture:
				if (userIcon == null)
					break;
				File delavatorFile = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/" + userIcon + ".jpg");
				// A missing file is skipped, but the reset message is sent anyway, so the view
				// always falls back to the default icon.
				if(delavatorFile.exists())
					delavatorFile.delete();
				handler.sendEmptyMessage(1);
				break;
			}
		}
		
	};
	/**
	 * Both codes are 0, so a result cannot tell them apart.
	 */
	protected static final int REQUEST_CROP_ICON = 0; 
	protected static final int RCODE_FROM_ALBUME = 0; 
	
     /**
      * Opens the file at the given path, decodes it and closes the stream through
      * try-with-resources; returns null when the file cannot be opened or read, and
      * BitmapFactory.decodeStream also returns null for data it cannot decode.
      */
     public static Bitmap getLoacalBitmap(String url) {  
	     try (FileInputStream fis = new FileInputStream(url)) {  
	          return BitmapFactory.decodeStream(fis);  
	     } catch (IOException e) {  
	          e.printStackTrace();  
	      return null;  
	     }  
     }  
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("img", "resultCode......" + resultCode);
		// Any successful result reloads the avatar from disk; a cancelled pick leaves the current
		// image as it is.
		if(resultCode == RESULT_OK) {
			if (userIcon == null)
				return;
			File avatorFile = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/"+userIcon+".jpg");
			if (avatorFile.exists()){
				avatarImageView.setImageBitmap(getLoacalBitmap(avatorFile.getAbsoluteFile() + ""));
			}
		}
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.setting_profile);
		setContentView(R.layout.fragment_profile_settings);
		findViewById(R.id.rlAbout).setOnClickListener(this);
		findViewById(R.id.pwd).setOnClickListener(this);
		findViewById(R.id.updatedevice).setOnClickListener(this);
		findViewById(R.id.rlCameraUpgrade).setOnClickListener(this);
		mHttpClient = new HttpClient();
		mProgressBar = new MyProgressBar(this);
		changePictureButton = (Button) findViewById(R.id.change_picture);
		removePictureButton = (Button) findViewById(R.id.remove_picture);
		avatarImageView = (ImageView) findViewById(R.id.avatar);
		
		changePictureButton.setOnClickListener(pictureListener);
		removePictureButton.setOnClickListener(pictureListener);
		
		// The icon name is the text before the first '@': the username "ab@cd" gives userIcon
		// "ab", and a name with no '@' leaves it null.
		String username = UserManager.getInstance().getUser().getUserName();
		if (username.length() != 0) {
			int userNameCount = username.indexOf('@');
			if(userNameCount != -1)
				userIcon = username.substring(0, userNameCount);
		}
		if (userIcon == null)
			return;
		File avatorFile = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/"+userIcon+".jpg");
		if (avatorFile.exists())
			avatarImageView.setImageBitmap(getLoacalBitmap(avatorFile.getAbsoluteFile() + ""));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlAbout:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.pwd:
			
			final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,com.sylato.P4PLive.R.style.HoloAlertDialog)).create();

		    dialog.setTitle(com.sylato.P4PLive.R.string.dialog_ModifySecurityCode);
		    dialog.setIcon(android.R.drawable.ic_menu_more);

		    LayoutInflater inflater = dialog.getLayoutInflater(); 
		    View dialogView = inflater.inflate(com.sylato.P4PLive.R.layout.modify_security_code, null);
		    dialog.setView(dialogView);
		    final EditText oldPassword = (EditText) dialogView.findViewById(com.sylato.P4PLive.R.id.edtOldPassword);
		    final EditText newPassword = (EditText) dialogView.findViewById(com.sylato.P4PLive.R.id.edtNewPassword);
		    final EditText confirmPassword = (EditText) dialogView.findViewById(com.sylato.P4PLive.R.id.edtConfirmPassword);
		    Button okButton = (Button) dialogView.findViewById(com.sylato.P4PLive.R.id.btnOK);
		    Button cancelButton = (Button) dialogView.findViewById(com.sylato.P4PLive.R.id.btnCancel);
		    okButton.setOnClickListener(new View.OnClickListener(){

		        @Override
		        public void onClick(View v) {
		            String oldPwd = oldPassword.getText().toString();
		            String newPwd = newPassword.getText().toString();
		            String confirmPwd = confirmPassword.getText().toString();
		            // The checks run in order: all three fields filled, the old password equal to
		            // the one UserManager holds, then the new password equal to its confirmation;
		            // the first failure shows its toast and keeps the dialog open.
		            if(oldPwd.length() == 0 || newPwd.length() == 0||confirmPwd.length() == 0)
		            {
		            	Toast.makeText(getApplicationContext(), getText(R.string.tips_all_field_can_not_empty).toString(), Toast.LENGTH_SHORT).show();
		            	return;
		            }
		            if(!oldPwd.equals(UserManager.getInstance().getUser().getUserPassword()))
		            {
		            	Toast.makeText(getApplicationContext(), getText(R.string.tips_old_password_is_wrong).toString(), Toast.LENGTH_SHORT).show();
		            	return;
		            }
		            
		            if(!newPwd.equals(confirmPwd))
		            {
		            	Toast.makeText(getApplicationContext(), getText(R.string.tips_new_passwords_do_not_match).toString(), Toast.LENGTH_SHORT).show();
		            	return;
		            }
		            
		            // The dialog closes as soon as the request is sent, before the server replies;
		            // the response handler reports the outcome later.
		            updateLoginPwd(newPwd);
		            dialog.dismiss();
		        }
		    });
		    cancelButton.setOnClickListener(new View.OnClickListener(){

		    
		        @Override
		        public void onClick(View v) {
		                dialog.dismiss();
		        }
		    });

		    
		    dialog.show();
         
			
			break;
		case R.id.updatedevice:
			Intent intentDevice = new Intent(this, DeviceConfigFragment.class);
			startActivity(intentDevice);
			break;
		}
	}
	
	/**
	 * Sets the stored token pair on the client before the call, then sends the account name from
	 * config with the trimmed password, so spaces typed at either end of the new password are
	 * dropped.
	 */
	protected void updateLoginPwd(String loginedpassword) {
		String token = getHelper().getConfig("TOKEN");
		String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
		mHttpClient.setToken(token, tokenSecret);
		final String password = loginedpassword.trim();
		String account = getHelper().getConfig("USER_NAME");
		mHttpClient.updateLoginPwd(account, password,
				new JsonHttpResponseHandler() {

					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						mProgressBar.dismiss();
						Log.d("change","return:"+response.toString());
						String result = response.toString();
						if (result != null) {
							boolean state = response.optBoolean("state");
							int reason = response.optInt("reason");
							// Success needs both state true and reason 110; anything else counts
							// as failure, including missing fields, which optBoolean and optInt
							// read as false and 0.
							if (state == true && reason == 110) {
								getHelper().showMessage(
										R.string.success_to_changepwd);
								SettingsFragmentActivity.this.finish();
							} else {
								getHelper().showMessage(
										R.string.fail_to_changepwd);
							}
						}
					}

					// Transport and HTTP errors show the same failure message as a rejected
					// change.
					public void onFailure(int statusCode, Throwable e,
							JSONObject errorResponse) {
						super.onFailure(statusCode, e, errorResponse);
						mProgressBar.dismiss();
						getHelper().showMessage(R.string.fail_to_changepwd);
					}
				});
	}
}
