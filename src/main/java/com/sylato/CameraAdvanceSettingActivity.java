/*
 * Offers advanced actions for the camera passed in the "device" extra: sharing it with a named
 * friend, listing and removing the people it is shared with, making it public or private, and
 * rebooting it. Each web call builds an HttpClient from the stored token, token secret, user name
 * and password, and shows a progress bar while the request runs. Public status lives in
 * mDevice.isPublic, sets the button label and is saved locally after a successful change. Reboot
 * uses the camera link instead: receiveIOCtrlData passes replies to the handler, which tracks the
 * reboot through mRebootState.
 */
package com.sylato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.bean.DeviceInfo;
import com.sylato.db.DatabaseManager1;
import com.sylato.http.HttpClient;
import com.sylato.manager.CameraManager;
import com.sylato.util.ShowDialogCallback;
import com.sylato.widget.MyProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraAdvanceSettingActivity extends BaseActionBarActivity implements View.OnClickListener {
	
	private View rlShareToFriend;
	private View rlShareUserManage;
	   
	private Button btnShareToAll;
	
	private MyProgressBar mProgressBar;
	
	private DeviceInfo mDevice;
	
	/**
	 * Built on the first tap of the share row, reused afterwards, and dismissed in onDestroy.
	 */
	private AlertDialog mShareToFriendDialog;
	
	/**
	 * Reboot progress runs from INIT to REBOOTING when the reboot reply arrives, then to REBOOTED
	 * on the next device-info reply. Only in REBOOTING does a device-info reply close the progress
	 * bar.
	 */
	private final int INIT = 0;
	
	private final int REBOOTING = 1; //正在重启
	
	private final int REBOOTED = 2; //重启完毕
	
	private int mRebootState = INIT;
	
	/**
	 * Camera link for mDevice, taken from CameraManager. It is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private MyCamera myCamera;
	
	/**
	 * Receives the messages built in receiveIOCtrlData. what holds the IO control type, and the
	 * bundle holds the channel and payload.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			message.getData().getByteArray("data");
			int what = message.what;
			if (what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_REBOOT_RESP) {
				// The camera restarts: connect again and ask it something to know it is back.
				mRebootState = REBOOTING;
				getHelper().showMessage(R.string.camera_rebooting);
				CameraManager.OpenCamera(myCamera);
				myCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
						AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
			} else if (what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP && mRebootState == REBOOTING) {
				mRebootState = REBOOTED;
				mProgressBar.dismiss();
				getHelper().showMessage(R.string.camera_rebooted);
			}

			super.handleMessage(message);
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_other_setting);
		setTitle(R.string.camera_other_setting);
		mProgressBar = new MyProgressBar(this);
		
		// The device extra is read straight away. Its isPublic flag picks the share button's label
		// below.
		mDevice = (DeviceInfo)getIntent().getSerializableExtra("device");
		
		rlShareToFriend = findViewById(R.id.rlShareToFriend);
		
		btnShareToAll = (Button)findViewById(R.id.btnShareToAll);
		btnShareToAll.setOnClickListener(this);
		
		rlShareUserManage = findViewById(R.id.rlShareUserManage);
		
		rlShareToFriend.setOnClickListener(this);
		rlShareUserManage.setOnClickListener(this);
		
		if(mDevice.isPublic){
			btnShareToAll.setText(R.string.cancel_public_to_all);
		} else {
			btnShareToAll.setText(R.string.public_to_all);
		}
		
		findViewById(R.id.btnReboot).setOnClickListener(this);
		
		
		// Registers this activity with the camera. receiveIOCtrlData below forwards that camera's
		// replies to the handler.
		myCamera = CameraManager.getCamera(mDevice);
		myCamera.registerIOTCListener(this);
	}
	
	/**
	 * The OK handler reads the friend account and message from the view the dialog was built with
	 * and passes them to ShareDeviceToFriend. Cancel just closes the dialog.
	 */
	private void createShareToFriendDialog() {
		final View shareToFriendView = LayoutInflater.from(this).inflate(
				R.layout.share_to_friend, null);

		if (mShareToFriendDialog == null) {
			mShareToFriendDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.share_to_friend)
					.setView(shareToFriendView)
					.setPositiveButton(R.string.ok,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

									EditText edtShareFriendAccount = (EditText) shareToFriendView
											.findViewById(R.id.edtShareFriendAccount);

									EditText edtShareMessage = (EditText) shareToFriendView
											.findViewById(R.id.edtShareMessage);

									ShareDeviceToFriend(edtShareFriendAccount
											.getText().toString(),
											edtShareMessage.getText()
													.toString());
								}
							})
					.setNegativeButton(R.string.cancel,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}	
	}
	
	/**
	 * Reopens the share dialog 100 ms after ShareDeviceToFriend shows a validation hint, so the
	 * user can fill in the missing field.
	 */
	private void showShareDialogDelay() {
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mShareToFriendDialog.show();
			}
		}, 100);
	}
	
	/**
	 * Both fields must be non-empty; an empty field shows a hint and reopens the dialog instead of
	 * sending. The reply counts as success only when its body contains "successful", so a body
	 * such as {"status":"failed"} shows the failure message.
	 */
	private void ShareDeviceToFriend(String shareUser, String shareMessage) {
		if (TextUtils.isEmpty(shareUser)) {
			getHelper().showMessage(R.string.hint_share_friend_account);
			showShareDialogDelay();
			return;
		}
		
		if (TextUtils.isEmpty(shareMessage)) {
			getHelper().showMessage(R.string.hint_share_message);
			showShareDialogDelay();
			return;
		}
		
		// These four stored values go with every request. The same block repeats in each web call
		// of this class.
		String token = getHelper().getConfig("TOKEN");
		String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
		String account = getHelper().getConfig("USER_NAME");
		String password = getHelper().getConfig("USER_PASSWORD");
		HttpClient httpClient = new HttpClient(token, tokenSecret);

		httpClient.shareToDeviceToFriend(account, password, mDevice.UID,
				shareUser, shareMessage, new AsyncHttpResponseHandler() {

					public void onStart() {
						super.onStart();

						mProgressBar.show();
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						mProgressBar.dismiss();
						Log.d("response", content);

						if (content != null && content.indexOf("successful") != -1) {
							getHelper().showMessage(
									R.string.success_to_share_device);
						} else {
							getHelper().showMessage(
									R.string.failed_to_share_device);
						}

					}

					@Override
					public void onFailure(int statusCode, Throwable error,
							String content) {
						mProgressBar.dismiss();
						getHelper().showMessage(R.string.failed_to_share_device);
						error.printStackTrace();
					}

				});
	}
	
	/**
	 * Called after the user confirms in onClick. On a reply containing "successful", the flag
	 * becomes true, the row is saved through updateDevice and the button switches to offering
	 * cancel.
	 */
	protected void addPublicDevice() {
		String token = getHelper().getConfig("TOKEN");
		String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
		String account = getHelper().getConfig("USER_NAME");
		String password = getHelper().getConfig("USER_PASSWORD");
		HttpClient httpClient = new HttpClient(token, tokenSecret);
		
		httpClient.addPublicDevice(account, password, mDevice.UID,
				new AsyncHttpResponseHandler() {

					public void onStart() {
						super.onStart();

						mProgressBar.show();
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						mProgressBar.dismiss();
						Log.d("response", content);
						
						 if(content != null && content.indexOf("successful") != -1) {
							 mDevice.isPublic = true;
							 updateDevice(mDevice);
							 btnShareToAll.setText(R.string.cancel_public_to_all);
							 getHelper().showMessage(R.string.success_to_add_public_device);
						 } else {
							 getHelper().showMessage(R.string.failed_to_add_public_device);
						 }
						
					}

					@Override
					public void onFailure(int statusCode, Throwable error,
							String content) {
						mProgressBar.dismiss();
						getHelper().showMessage(R.string.failed_to_add_public_device);
						error.printStackTrace();
					}
					
				});
	}
	
	/**
	 * No confirmation is asked in this direction. On success the flag is cleared and saved, and
	 * the button offers publishing again.
	 */
	protected void removePublicDevice() {
		String token = getHelper().getConfig("TOKEN");
		String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
		String account = getHelper().getConfig("USER_NAME");
		String password = getHelper().getConfig("USER_PASSWORD");
		HttpClient httpClient = new HttpClient(token, tokenSecret);
		
		httpClient.removePublicDevice(account, password, mDevice.UID,
				new AsyncHttpResponseHandler() {

			public void onStart() {
				super.onStart();
				
				mProgressBar.show();
			}
			
			@Override
			public void onSuccess(int statusCode, String content) {
				mProgressBar.dismiss();
				Log.d("response", content);
				
				 if(content != null && content.indexOf("successful") != -1) {
					 mDevice.isPublic = false;
					 updateDevice(mDevice);
					 btnShareToAll.setText(R.string.public_to_all);
					 getHelper().showMessage(R.string.success_to_remove_public_device);
				 } else {
					 getHelper().showMessage(R.string.failed_to_remove_public_device);
				 }
				
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error,
					String content) {
				mProgressBar.dismiss();
				getHelper().showMessage(R.string.failed_to_remove_public_device);
				error.printStackTrace();
			}
			
		});
	}
	
	/**
	 * Fetches the users the device is shared with. A count of zero shows a notice; otherwise the
	 * names open the removal dialog. A network failure only dismisses the progress bar and shows
	 * no message.
	 */
	private void loadShareUser() {
		String token = getHelper().getConfig("TOKEN");
		String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
		String account = getHelper().getConfig("USER_NAME");
		String password = getHelper().getConfig("USER_PASSWORD");
		HttpClient httpClient = new HttpClient(token, tokenSecret);
		
		httpClient.getShareUserFromDevice(account,
				password, mDevice.UID, new AsyncHttpResponseHandler() {
					
					public void onStart() {
						super.onStart();
						
						mProgressBar.show();
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						mProgressBar.dismiss();
						Log.d("response", content);
						
						try {
							JSONObject jo = new JSONObject(content);
							// optInt yields 0 when "shareCount" is absent, so a missing count is
							// treated as no share users. A reply that is not JSON is shown as it is.
							int shareCount = jo.optInt("shareCount");
							if(shareCount == 0) {
								getHelper().showMessage(R.string.no_share_user);
							} else {
								List<String> shareUsers = parseShareUsers(jo);
								showShareUserManageDialog(shareUsers);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							getHelper().showMessage(content);
						}
					}
					
					@Override
					public void onFailure(int statusCode, Throwable error,
							String content) {
						mProgressBar.dismiss();
						error.printStackTrace();
					}
					
				});
	}
	
	/**
	 * 删除分享用户对话框
	 */
	protected void showShareUserManageDialog(final List<String> shareUsers) {
		// Names and dialog rows keep the same order, so the position from a checkbox click indexes
		// shareUsers directly.
		String[] datas = new String[shareUsers.size()];
		shareUsers.toArray(datas);
		
		// Holds the ticked names. Unticking calls remove(Object), which drops the first equal
		// entry.
		final List<String> checkedUser = new ArrayList<String>();
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.cancel_share_to_friend)
				.setMultiChoiceItems(datas, null, 
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int pos,
									boolean isChecked) {
								if (isChecked) {
									checkedUser.add(shareUsers.get(pos));
								} else {
									checkedUser.remove(shareUsers.get(pos));
								}
							}
						})
				.setPositiveButton(R.string.ok,
						new android.content.DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								// Confirming with nothing ticked sends no request.
								if (checkedUser.size() != 0) {
									removeShareUserByOwner(checkedUser);
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();

		dialog.show();
	}
	
	/**
	 * 删除分享用户
	 * @param checkedUser 被分享的用户
	 */
	protected void removeShareUserByOwner(List<String> checkedUser) {
		String token = getHelper().getConfig("TOKEN");
		String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
		String account = getHelper().getConfig("USER_NAME");
		String password = getHelper().getConfig("USER_PASSWORD");
		HttpClient httpClient = new HttpClient(token, tokenSecret);
		
		// Starts one request per ticked user without waiting for the previous one. Each reply is
		// only logged, and the list is not reloaded.
		for(String shareUser: checkedUser) {
			
			httpClient.removeShareDeviceByOwner(account, password, shareUser,
					mDevice.UID, new AsyncHttpResponseHandler() {
				
				public void onStart() {
					super.onStart();
					
					mProgressBar.show();
				}

				@Override
				public void onSuccess(int statusCode, String content) {
					mProgressBar.dismiss();
					Log.d("response", content);
				}
				
				@Override
				public void onFailure(int statusCode, Throwable error,
						String content) {
					mProgressBar.dismiss();
					error.printStackTrace();
				}
				
			});
		}
	}
	
	/**
	 * 从请求的json对象解析分享用户
	 */
	protected List<String> parseShareUsers(JSONObject jo) {
		// Reads each entry's "webaccount" from the "shareaccount_list" array. An entry without
		// that key adds an empty string, because optString defaults to one.
		List<String> shareUser = new ArrayList<String>();
		JSONArray ja = jo.optJSONArray("shareaccount_list");
		
		for(int i = 0; i < ja.length(); i++) { 
			shareUser.add(ja.optJSONObject(i).optString("webaccount"));
		}
		
		return shareUser;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The dialog is built only on the first tap.
		case R.id.rlShareToFriend:
			if (mShareToFriendDialog == null) {
				createShareToFriendDialog();
			}
			mShareToFriendDialog.show();

			break;

		case R.id.rlShareUserManage:
			loadShareUser();
			break;
			
		case R.id.btnShareToAll:
			// Publishing asks for confirmation first, and a declined prompt does nothing. Making
			// the device private again runs at once.
			if(!mDevice.isPublic) {
				getHelper().showDialog(getString(R.string.prompt), getString(R.string.sure_to_share_to_all), new ShowDialogCallback() {
					@Override
					public void callback(boolean state) {
						if(state) {
							addPublicDevice();
						}
					}
				});
			} else{
				removePublicDevice();
			}
			break;
			
		case R.id.btnReboot:
			doReboot();
			break;
		}

	}
	
	/**
	 * The progress bar stays up until handleMessage sees a device-info reply after the reboot
	 * reply. The request carries a four-byte zero payload.
	 */
	private void doReboot(){
		mProgressBar.show();
		myCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_REBOOT_REQ, new byte[4]);
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data) {
		// Replies from any other camera are dropped. The type becomes message.what so
		// handleMessage can branch on it.
		if (myCamera == camera) {
			Bundle localBundle = new Bundle();
			localBundle.putInt("sessionChannel", channel);
			localBundle.putByteArray("data", data);
			Message localMessage = new Message();
			localMessage.what = type;
			localMessage.setData(localBundle);
			handler.sendMessage(localMessage);
		}
	}
	/**
	 * Rewrites every column of the row matched by mDevice.DBID from mDevice's fields, so the
	 * stored isPublic follows the screen.
	 */
	private void updateDevice(DeviceInfo deviceInfo) {
		DatabaseManager1 dbManager = new DatabaseManager1(this);
		dbManager.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.nickName, mDevice.location, mDevice.viewAccount, 
				mDevice.viewPassword, mDevice.channelIndex, mDevice.isPublic, mDevice.isPrivate, mDevice.isShare, mDevice.isAlarm);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the share dialog if it was built, and removes the listener so no more camera
		// replies reach this screen.
		if(mShareToFriendDialog != null) {
			mShareToFriendDialog.dismiss();
		}
		myCamera.unregisterIOTCListener(this);
	}

}
