/*
 * Collects a UID, name, location and viewing account and password, and sends them to the server
 * with the signed-in user's stored credentials. Only after a reply containing "successful" are
 * they written to the local database. onCreate chooses between adding and editing through
 * getEditedDevice, which subclasses override. mDevice holds that choice, and every later step
 * branches on whether it is null. The HTTP handler shows the progress bar on start and dismisses
 * it on either outcome before saved runs.
 */
package com.sylato;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.bean.DeviceInfo;
import com.sylato.bean.DeviceSearchResult;
import com.sylato.db.DatabaseManager;
import com.sylato.http.HttpClient;
import com.sylato.widget.MyProgressBar;

import org.json.JSONObject;

/**
 * Adds a camera to the user's account (UID prefilled from a "searchResult"), or, started with a
 * "device", edits that camera. Both store on the server and in the database; an added camera is
 * returned as "deviceInfo", an edited one is posted on the bus.
 */
public class AddDeviceActivity extends BaseActionBarActivity implements View.OnClickListener {
	private EditText edtUID, edtName, edtLocation, edtViewAccount, edtViewPassword;
	private MyProgressBar mProgressBar;
	/**
	 * Null when adding. When editing, this same object is filled from the fields and passed on, so
	 * its DBID and other values carry through to the update.
	 */
	private DeviceInfo mDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device);
		mProgressBar = new MyProgressBar(this);
		edtUID = (EditText) findViewById(R.id.edtUID);
		edtName = (EditText) findViewById(R.id.edtName);
		edtLocation = (EditText) findViewById(R.id.edtLocation);
		edtViewAccount = (EditText) findViewById(R.id.edtViewAccount);
		edtViewPassword = (EditText) findViewById(R.id.edtViewPassword);
		findViewById(R.id.btnOK).setOnClickListener(this);

		mDevice = getEditedDevice();
		if (mDevice == null) {
			setTitle(R.string.add_camera);
			DeviceSearchResult searchResult = (DeviceSearchResult) getIntent().getSerializableExtra("searchResult");
			if (searchResult != null)
				edtUID.setText(searchResult.UID);
		} else {
			setTitle(R.string.ctxEditCamera);
			edtUID.setText(mDevice.UID);
			// Editing keeps the UID fixed; onClick still reads it back from this field and sends
			// it as the key for the update.
			edtUID.setEnabled(false);
			edtName.setText(mDevice.nickName);
			edtLocation.setText(mDevice.location);
			edtViewAccount.setText(mDevice.viewAccount);
			edtViewPassword.setText(mDevice.viewPassword);
		}
	}

	/** The camera to edit, or null to add one. */
	protected DeviceInfo getEditedDevice() {
		return (DeviceInfo) getIntent().getSerializableExtra("device");
	}

	@Override
	public void onClick(View v) {
		// An empty or all-space UID stops here with a message; every other field may be left
		// empty.
		final String uid = edtUID.getText().toString().trim();
		if (TextUtils.isEmpty(uid)) {
			getHelper().showMessage(R.string.tips_uid_empty);
			return;
		}
		// When adding, a new DeviceInfo is built from the UID. In both cases the trimmed field
		// values are written into the object before the request is sent, so mDevice holds the
		// typed values whatever the server replies.
		final DeviceInfo device = mDevice != null ? mDevice
				: new DeviceInfo(uid, "", "", true, false, false, false);
		device.nickName = edtName.getText().toString().trim();
		device.location = edtLocation.getText().toString().trim();
		device.viewAccount = edtViewAccount.getText().toString().trim();
		device.viewPassword = edtViewPassword.getText().toString().trim();
		device.isMy = true;

		HttpClient httpClient = new HttpClient(getHelper().getConfig("TOKEN"), getHelper().getConfig("TOKEN_SECRET"));
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				mProgressBar.show();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				mProgressBar.dismiss();
				// Success is judged by the text "successful" appearing anywhere in the JSON. Any
				// other reply is shown to the user as raw text, and nothing is stored.
				if (response.toString().indexOf("successful") == -1) {
					getHelper().showMessage(response.toString());
					return;
				}
				saved(device);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				mProgressBar.dismiss();
				getHelper().showMessage(R.string.failed_to_save_device);
			}
		};
		String account = getHelper().getConfig("USER_NAME");
		String password = getHelper().getConfig("USER_PASSWORD");
		if (mDevice == null)
			httpClient.addDevice(account, password, uid, device.nickName, device.location, device.viewAccount,
					device.viewPassword, handler);
		else
			httpClient.updateDevice(account, password, uid, device.nickName, device.location,
					device.viewAccount, device.viewPassword, handler);
	}

	/**
	 * Adding stores a new row and keeps its returned id in DBID before the device is handed back
	 * as the result. Editing updates the row by DBID and posts the object on UbiaApplication.bus
	 * for listeners. Both paths end the screen.
	 */
	private void saved(DeviceInfo device) {
		DatabaseManager db = new DatabaseManager(this);
		if (mDevice == null) {
			device.DBID = db.addMyDevice(device.nickName, device.UID, device.viewAccount, device.viewPassword,
					device.location, device.EventNotification, device.channelIndex, device.isPrivate,
					device.isPublic, device.isShare, device.isAlarm);
			setResult(RESULT_OK, new Intent().putExtra("deviceInfo", device));
		} else {
			db.updateDeviceInfoByDBID(device.DBID, device.UID, device.nickName, device.location,
					device.viewAccount, device.viewPassword, device.channelIndex, device.isPublic,
					device.isPrivate, device.isShare, device.isAlarm);
			UbiaApplication.bus.post(device);
		}
		finish();
	}
}
