/*
 * Walks the phone through moving a camera from its own hotspot onto a chosen Wi-Fi network. A
 * click runs scanWIFI, which finds and joins the "MyAP" network. ConnectionChangeReceiver waits
 * for that link and then starts doWifiSearch, whose first LAN result gives the UID that
 * startGetCameraWifiList connects to and asks for its access-point list. Camera replies pass
 * through receiveIOCtrlData into the main-thread handler, which parses the list into mWifiList and
 * opens the dialog; its OK button sends the set-Wi-Fi request. One progress bar stays shown across
 * these asynchronous steps and is dismissed only at the end or on an error.
 */
package com.sylato;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SWifiAp;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.st_LanSearchInfo;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.util.AntsUtil;
import com.sylato.util.WifiAdmin;
import com.sylato.widget.MyProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 提供无线模块以AP模式连接时，进行WIFI设置的界面
 * 
 */

public class CameraWifiSettingActivity extends BaseActionBarActivity implements
		View.OnClickListener {
	/**
	 * Filled only by the list-response branch of handler, then read by showWifiSetDialog and the
	 * dialog's spinner.
	 */
	private List<SWifiAp> mWifiList = new ArrayList<AVIOCTRLDEFs.SWifiAp>();
	/**
	 * Tracks whether mRecevier is registered, so it is registered once and unregistered at most
	 * once, since unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private boolean isRegister;
	private ConnectionChangeReceiver mRecevier;
	/**
	 * Taken in onCreate, before the phone is moved to the camera's hotspot, so the dialog can
	 * preselect the network the phone was on.
	 */
	private String mLastWifiSsid;
	private MyCamera myCamera;
	private AVIOCTRLDEFs.SWifiAp mSelectedAp;
	private WifiAdmin wifiAdmin;

	private MyProgressBar mProgressBar;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_config);
		findViewById(R.id.btnFirstConfig).setOnClickListener(this);
		wifiAdmin = new WifiAdmin(this);
		mLastWifiSsid = wifiAdmin.getSSID();
		mRecevier = new ConnectionChangeReceiver();
		mProgressBar = new MyProgressBar(this);
	};

	/**
	 * 打开wifi，扫描
	 */
	private void scanWIFI() {
		// The progress bar shown here is left showing when MyAP is found, and covers the wait for
		// the connection and the later search.
		new AsyncTask<Void, Void, Void>() {
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressBar.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					wifiAdmin.openWifi();// 开始WIFI
					wifiAdmin.startScan();// 扫描
					// Gives the scan a second to return results before onPostExecute reads them;
					// an interrupt only skips the rest of the wait.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void response) {
				// 搜索到的wifi为myap
				String deviceSSID = null;
				List<ScanResult> wifiList = wifiAdmin.getWifiList();
				for (int i = 0; i < wifiList.size(); i++) {
					ScanResult sr = wifiList.get(i);
					Log.d("result", sr.SSID);
					// Only an exact, case-sensitive SSID match counts; the first match ends the
					// loop.
					if (sr.SSID.equals("MyAP")) {
						deviceSSID = sr.SSID;
						break;
					}
				}
				if (deviceSSID == null) {
					getHelper().showMessage(R.string.my_ap_not_found);
					mProgressBar.dismiss();
				} else {
					// Registered before joining the network so the connectivity broadcast for the
					// new link is not missed.
					if (!isRegister) {
						IntentFilter intentFilter = new IntentFilter();
						intentFilter
								.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
						registerReceiver(mRecevier, intentFilter);
						isRegister = true;
					}
					wifiAdmin.addAndEnableNetwork(wifiAdmin
							.createWifiInfo(deviceSSID));
				}
			}

		}.execute();
	}

	private int tryTime = 0;

	private void doWifiSearch() {
		// Counts attempts: the count is reset to 0 in the receiver, so a failed search is retried
		// until three searches have returned nothing, then the camera-not-found message is shown.
		tryTime++;
		new AsyncTask<Void, Void, st_LanSearchInfo[]>() {
			protected void onPreExecute() {
				mProgressBar.show();
			}

			protected st_LanSearchInfo[] doInBackground(Void... params) {
				return Camera.SearchLAN();
			}

			protected void onPostExecute(st_LanSearchInfo[] result) {
				if (result != null && result.length > 0) {
					// Only the first device found is used; its UID bytes become the String passed
					// on.
					String uid = new String(result[0].UID);
					startGetCameraWifiList(uid);// 获取wifi列表
				} else {
					// Dismissed before the retry because the retried task's onPreExecute shows the
					// bar again.
					mProgressBar.dismiss();
					if (tryTime < 3) {
						doWifiSearch();
					} else {
						getHelper().showMessage(R.string.camera_not_found);
					}
				}

			}

		}.execute();
	}

	/**
	 * 连接摄像机，发送获取wifi列表命令
	 */
	protected void startGetCameraWifiList(String uid) {
		// The password is every other character of the UID: indices 0, 2, ..., 18, so a UID such
		// as "ABCDEFGHIJKLMNOPQRST" gives "ACEGIKMOQS". The UID must have at least 19 characters
		// or charAt throws.
		String pwd = "";
		for (int i = 0; i < 10; i++) {
			pwd = pwd + uid.charAt(i * 2);
		}
		myCamera = new MyCamera("", uid, "admin", pwd);
		myCamera.registerIOTCListener(this);
		myCamera.connect(uid);
		myCamera.start(0, "admin", pwd);
		// The list request is sent right after connect and start; its reply arrives later through
		// receiveIOCtrlData.
		myCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ,
				SMsgAVIoctrlListWifiApReq.parseContent());

	}

	/**
	 * 接收到返回命令
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {

		// Callbacks from any other Camera instance are ignored.
		if (myCamera != camera) {
			return;
		}
		Bundle bd = new Bundle();
		bd.putInt("sessionChannel", sessionChannel);
		bd.putByteArray("data", data);
		Message msg = new Message();
		msg.what = avIOCtrlMsgType;
		msg.setData(bd);
		// Called off the UI thread, so the message type and payload are posted to handler, which
		// was created with the activity and so handles them on the main thread.
		handler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		// Only btnFirstConfig is given this listener, so any click starts the whole setup from the
		// scan.
		scanWIFI();
	}

	protected void showWifiSetDialog() {
		if (mWifiList.size() > 0) {

			int position = 0;
			// Falls back to the first entry when no camera-reported network matches the phone's
			// previous one.
			if (mLastWifiSsid != null) {
				for (int i = 0; i < mWifiList.size(); i++) {
					SWifiAp wifiAp = mWifiList.get(i);
					// The camera SSID is trimmed and wrapped in double quotes to match the quoted
					// form held in mLastWifiSsid, the same quoted form the receiver checks for
					// MyAP.
					if (mLastWifiSsid.equals("\"" + new String(wifiAp.ssid).trim() + "\"")) {
						position = i;
						break;
					}
				}
			}

			showWifiDialog(position);
		} else {
			getHelper().showMessage(R.string.camera_cant_found_wifi);
		}

	}

	/**
	 * Returns an empty string for any encryption code not listed here.
	 */
	private String getEnctype(int ENCTYPE) {
		String s = "";
		switch (ENCTYPE) {
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_INVALID:
			s = "INVALID";
			break;
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_NONE:
			s = "NONE";
			break;
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_WEP:
			s = "WEP";
			break;
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_WPA_TKIP:
			s = "WPA TKIP";
			break;
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_WPA_AES:
			s = "WPA AES";
			break;
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_WPA2_TKIP:
			s = "WPA2 TKIP";
			break;
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_WPA2_AES:
			s = "WPA2 AES";
			break;
		}
		return s;
	}

	private void showWifiDialog(int pos) {

		// Caller guarantees pos is a valid index; showWifiSetDialog only calls this when the list
		// is non-empty.
		SWifiAp wifiAp = mWifiList.get(pos);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.setwifidialog2, null);
		final EditText tvPassword = (EditText) layout.findViewById(R.id.text4);
		final TextView tvSignal = (TextView) layout.findViewById(R.id.text5);
		final TextView tvEnctype = (TextView) layout.findViewById(R.id.text6);
		ArrayAdapter<AVIOCTRLDEFs.SWifiAp> adapter = new ArrayAdapter<AVIOCTRLDEFs.SWifiAp>(
				this, android.R.layout.simple_spinner_item, mWifiList);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner nameSpinner = (Spinner) layout.findViewById(R.id.apname);
		nameSpinner.setAdapter(adapter);
		nameSpinner.setSelection(pos);
		// Keeps the signal and encryption labels in step with the spinner choice; the lines after
		// this set them for the initial selection as well.
		nameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SWifiAp wifiAp = (SWifiAp) nameSpinner.getSelectedItem();
				tvSignal.setText(wifiAp.signal + "%");
				tvEnctype.setText(getEnctype(wifiAp.enctype));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		tvSignal.setText(wifiAp.signal + "%");
		tvEnctype.setText(getEnctype(wifiAp.enctype));
		tvPassword
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
		CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBox1);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					tvPassword
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					tvPassword
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
			}
		});
		new AlertDialog.Builder(this)
				.setView(layout)
				.setTitle(R.string.ap_wifi_settting)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The selected entry's SSID, mode and encryption type are sent
								// back as-is; only the password comes from the user. The progress
								// bar then waits for the set-Wi-Fi response in handler.
								SWifiAp wifiAp = (SWifiAp) nameSpinner
										.getSelectedItem();
								String password = tvPassword.getText()
										.toString();
								myCamera
										.sendIOCtrl(
												0,
												AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
												SMsgAVIoctrlSetWifiReq
														.parseContent(
																wifiAp.ssid,
																password
																		.getBytes(),
																wifiAp.mode,
																wifiAp.enctype));
								mProgressBar.show();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					    // Cancelling ends the camera session, so a new attempt must start again
					    // from the scan.
					    myCamera.disconnect();
						dialog.dismiss();
					}
				}).setCancelable(true).create().show();

	}

	public class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Only a connection to the camera's hotspot counts, not the phone's own network.
			if (wifiNetInfo != null && wifiNetInfo.isConnected()
					&& wifiNetInfo.isAvailable() && "\"MyAP\"".equals(wifiAdmin.getSSID())) {
				// wifiNetInfo.getExtraInfo() 是ssid
				wifiNetInfo.getExtraInfo();
				// Unregistered on the first matching broadcast so later connectivity changes do
				// not start further searches.
				isRegister = false;
				unregisterReceiver(mRecevier);
				// 取消广播接受者，发送AP搜索命令
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// Waits three seconds before searching the LAN, then starts with a fresh
						// attempt count.
						tryTime = 0;
						doWifiSearch();

					}
				}, 3000);
			}
		}
	}

	@Override
	public void receiveChannelInfo(Camera camera, int channel, int code) {
		super.receiveChannelInfo(camera, channel, code);
		// Any negative result code is reported to handler as ERR_CONNECT, which ends the wait with
		// a connect-failure message.
		if (code<0) {
		    handler.sendEmptyMessage(ERR_CONNECT);
        }
	}
	
	@Override
	public void receiveSessionInfo(Camera camera, int code) {
		super.receiveSessionInfo(camera, code);
		if (code<0) {
		    handler.sendEmptyMessage(ERR_CONNECT);
        }
	}
	
	/**
	 * Its value, -1, shares handler's switch with the IOCtrl message types.
	 */
	private static final int ERR_CONNECT = -1;
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			final int what = msg.what;
			switch (what) {
			case ERR_CONNECT:{
			    mProgressBar.dismiss();
			    getHelper().showMessage(R.string.fail_to_connect_camera);
			}
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:
				mProgressBar.dismiss();
				Bundle bd = msg.getData();
				byte[] data = bd.getByteArray("data");
				mWifiList.clear();
				byte[] arraySsid = new byte[32];
				int index = 0;
				// The first four bytes hold the entry count in little-endian order; a missing or
				// shorter payload gives a count of 0, so the loop below never reads data.
				int wifiCount = (data != null && data.length >= 4) ? Packet
						.byteArrayToInt_Little(data, index) : 0;

				index = 4;

				int tongSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
				// Entry i starts at 4 + i * tongSize and 36 bytes of it are read: a 32-byte SSID,
				// then mode, enctype, signal and status. The long arithmetic keeps the bounds
				// check from overflowing, and the loop stops early if the payload is shorter than
				// the count claims.
				for (int i = 0; i < wifiCount
						&& (long) index + (long) i * tongSize + 36 <= data.length; i++) {
					System.arraycopy(data, index + i * tongSize, arraySsid, 0,
							32);

					byte mode = data[index + i * tongSize + 32];
					byte enctype = data[index + i * tongSize + 33];
					byte signal = data[index + i * tongSize + 34];
					byte status = data[index + i * tongSize + 35];

					SWifiAp net = new SWifiAp(arraySsid, mode, enctype, signal,
							status);
					mWifiList.add(net);
				}
				// Runs even when no entries were parsed, in which case the can't-find-Wi-Fi
				// message is shown instead of the dialog.
				showWifiSetDialog();
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP:
				Bundle bd1 = msg.getData();
				byte[] data1 = bd1.getByteArray("data");
				// A state of 0 means the camera accepted the settings; any other value shows the
				// failure message.
				int state = AntsUtil.bytes2int(data1);
				if (state == 0) {
					// The phone's Wi-Fi is turned off, turned back on after 500 ms, and 2000 ms
					// after that the success message is shown and the activity closes.
					wifiAdmin.closeWifi();
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							wifiAdmin.openWifi();
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									mProgressBar.dismiss();
									getHelper().showMessage(
											R.string.set_wifi_success);
									finish();
								}
							}, 2000);
						}
					}, 500);

				} else {
					mProgressBar.dismiss();
					getHelper().showMessage(R.string.set_wifi_fail);
				}
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only if the receiver never saw the hotspot connection, since the receiver
		// unregisters itself once it does.
		if (isRegister) {
			unregisterReceiver(mRecevier);
		}
		if (myCamera != null) {
			myCamera.unregisterIOTCListener(this);
			myCamera.disconnect();
		}
	}
}
