/*
 * Settings hub for one camera: it shows the camera's UID, name, location and alarm flag, opens the
 * detail screens for each setting, and deletes the device. The device arrives as a serialized
 * intent extra and is passed on to every child screen. When an updated DeviceInfo is posted on the
 * event bus, the fields are redrawn and child screens opened afterwards get the new copy. The
 * ShouldCloseCamera extra decides whether this screen owns the camera connection: if true, it
 * opens the camera on create and disconnects it on destroy. Deletion asks for confirmation and
 * calls the remote service; only on success does it remove the local record and announce the
 * removal.
 */
package com.sylato;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.otto.Subscribe;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.bean.DeviceInfo;
import com.sylato.db.DatabaseManager;
import com.sylato.http.HttpClient;
import com.sylato.manager.CameraManager;
import com.sylato.otto.message.DeviceRemoveMessage;
import com.sylato.util.ShowDialogCallback;
import com.sylato.widget.MyProgressBar;

import org.json.JSONObject;

public class CameraSettingActivity extends BaseActionBarActivity implements View.OnClickListener{

	private TextView edtName, edtLocation;
	private MyProgressBar mProgressBar;
	private DeviceInfo mDevice;
	private static final int MENU_SAVE = 0;
	/**
	 * Defaults to true when the extra is missing.
	 */
	private boolean mShouldCloseCamera;
	private TextView tvUID;
	private TextView tvAlarm;
	private MyCamera myCamera;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.camera_setting);
		setContentView(R.layout.camera_setting);
		
		mShouldCloseCamera = getIntent().getBooleanExtra("ShouldCloseCamera", true);
		
		mProgressBar = new MyProgressBar(this);
		mDevice = (DeviceInfo) getIntent().getSerializableExtra("device");
		edtName = (TextView)findViewById(R.id.edtDeviceName);
		tvUID = (TextView)findViewById(R.id.tvUID);
		edtLocation = (TextView)findViewById(R.id.edtDeviceAddress);
		tvAlarm = (TextView)findViewById(R.id.tvAlarm);
		tvUID.setText(mDevice.UID);
		edtName.setText(mDevice.nickName);
		edtLocation.setText(mDevice.location);
		if(mDevice.isAlarm){
			tvAlarm.setText(R.string.camera_alarm_opened);
		}
		else
			tvAlarm.setText(R.string.camera_alarm_closed);
	
		myCamera = CameraManager.getCamera(mDevice);
		// Opening here is paired with the disconnect in onDestroy; callers that pass false keep
		// their own connection alive.
		if(mShouldCloseCamera){
			CameraManager.OpenCamera(myCamera);
		}
		
		findViewById(R.id.rlUID).setOnClickListener(this);
		findViewById(R.id.rlName).setOnClickListener(this);
		findViewById(R.id.rlLocation).setOnClickListener(this);
		findViewById(R.id.rlAlarmSetting).setOnClickListener(this);
		findViewById(R.id.rlOtherSetting).setOnClickListener(this);
		findViewById(R.id.btnCameraRemove).setOnClickListener(this);
		findViewById(R.id.rlSDCardSetting).setOnClickListener(this);
		findViewById(R.id.rlCameraUpgrade).setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	@Subscribe
	public void onDeviceInfoUpdated(DeviceInfo deviceInfo){
		mDevice = deviceInfo;
		tvUID.setText(mDevice.UID);
		edtName.setText(mDevice.nickName);
		edtLocation.setText(mDevice.location);
		if(mDevice.isAlarm){
			tvAlarm.setText(R.string.camera_alarm_opened);
		}else
			tvAlarm.setText(R.string.camera_alarm_closed);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(myCamera!=null&&mShouldCloseCamera)
			myCamera.disconnect();
	}
	/**删除设备*/
	private void doDeleteDevice() {
		getHelper().showDialog(getString(R.string.prompt), getString(R.string.sure_to_delete_device), new ShowDialogCallback() {
			
			@Override
			public void callback(boolean sure) {
				if(sure){
					startDeleteMyDevice(mDevice.UID);
				}
			}
		});
	}
	private void startDeleteMyDevice(final String UID){
		// The stored password, token pair and user name are read from the config for the removal
		// request.
		String password = getHelper().getConfig("USER_PASSWORD");
		String token = getHelper().getConfig("TOKEN");
		String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
		String uName = getHelper().getConfig("USER_NAME");
		HttpClient httpClient = new HttpClient(token, tokenSecret);
		// The second argument is sent as an empty string.
		httpClient.removeDevice(uName, "", password, UID, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				mProgressBar.show();
			}
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				mProgressBar.dismiss();
				String resp = response.toString();
				Log.d("response",resp);
				// Success is judged by the text "successful" appearing anywhere in the JSON reply;
				// otherwise the raw reply text is shown to the user.
				if(resp.indexOf("successful")!=-1){
					DatabaseManager db = new DatabaseManager(CameraSettingActivity.this);
					// The local row is removed only after the server confirms. The bus message
					// lets other screens drop the device before this one closes.
					db.removeDeviceByUID(UID);
					UbiaApplication.bus.post(new DeviceRemoveMessage(UID));
					getHelper().showMessage(R.string.success_to_delete_device);
					finish();
				}
				else 
					getHelper().showMessage(resp);
			}
			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				// On failure only the progress bar is dismissed; no message is shown here.
				mProgressBar.dismiss();
				super.onFailure(error, errorResponse);
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rlAlarmSetting:
			Intent intent = new Intent(CameraSettingActivity.this, CameraAlarmSettingActivity.class);
			intent.putExtra("device", mDevice);
			startActivity(intent);
			break;
		case R.id.rlUID:
		// The UID, name and location rows all open the same edit screen with the whole device.
		case R.id.rlName:
		case R.id.rlLocation:
			Intent intent2 = new Intent(CameraSettingActivity.this, AddDeviceActivity.class);
			intent2.putExtra("device", mDevice);
			startActivity(intent2);
			break;
		case R.id.rlSDCardSetting:
			Intent intent3 = new Intent(CameraSettingActivity.this, CameraSDCardSettingActivity.class);
			intent3.putExtra("device", mDevice);
			startActivity(intent3);
			break;
		case R.id.rlCameraUpgrade:
			Intent intent4 = new Intent(CameraSettingActivity.this, CameraUpgradeActivity.class);
			intent4.putExtra("device", mDevice);
			startActivity(intent4);
			break;		
		case R.id.rlOtherSetting:
			Intent intent5 = new Intent(CameraSettingActivity.this, CameraAdvanceSettingActivity.class);
			intent5.putExtra("device", mDevice);
			startActivity(intent5);
			break;
		case R.id.btnCameraRemove:
			doDeleteDevice();
			break;
		}
	}

}
