/*
 * Finds a camera on the local network and sets the Wi-Fi network it joins. onCreate starts a
 * background LAN search; the first camera found is connected with a password derived from its UID
 * and asked for the access points it sees. receiveIOCtrlData forwards replies to handler, which
 * either parses the access point list into mWifiList for ApAdapter or reports the result of a set
 * request. Tapping a row stores it in mSelectedAp and opens a dialog whose OK button sends the
 * SSID, entered password, mode and encryption type to the camera.
 */
package com.sylato;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.st_LanSearchInfo;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.util.AntsUtil;
import com.sylato.widget.MyProgressBar;

import java.util.ArrayList;
import java.util.List;

public class CameraInitSettingActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener{

	/**
	 * Local message type for session or channel failures, sent through the same handler as camera
	 * replies.
	 */
	private static final int ERR_CONNECT = -1;
	
	private MyProgressBar mProgressBar;
	private MyCamera myCamera;
	private WifiManager mWifi;
	private ListView mListView;
	/**
	 * The same list object is given to ApAdapter, so the handler's clear and add calls show up
	 * after notifyDataSetChanged.
	 */
	private List<AVIOCTRLDEFs.SWifiAp> mWifiList = new ArrayList<AVIOCTRLDEFs.SWifiAp>();
	private ApAdapter mApAdapter;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

				Bundle localBundle = msg.getData();
				// Null for ERR_CONNECT, which is sent empty; only the reply branches read it.
				byte[] b = localBundle.getByteArray("data");
				switch (msg.what) {
				case ERR_CONNECT:
					mProgressBar.dismiss();
					getHelper().showMessage(R.string.fail_to_connect_camera);
					break;
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP:

					mProgressBar.dismiss();
					mWifiList.clear();

					// The first four bytes hold the entry count; a reply shorter than four bytes
					// yields an empty list.
					int sum = b.length >= 4 ? Packet.byteArrayToInt_Little(b, 0) : 0;

					int AP_SIZE = AVIOCTRLDEFs.SWifiAp.getTotalSize();

					byte[] arraySSID = new byte[32];

					// Entry i starts at i*AP_SIZE+4; the loop stops at the count or when the
					// entry's first 36 bytes would run past the reply, so a truncated reply keeps
					// the entries that fit.
					for (int i = 0; i < sum && i * AP_SIZE + 4 + 36 <= b.length; i++) {
						System.arraycopy(b, i * AP_SIZE + 4, arraySSID, 0, 32);
						// After the 32-byte SSID come mode, encryption type, signal and status at
						// offsets 32 to 35 of the entry.
						byte mode = b[i * AP_SIZE + 4 + 32];
						byte enctype = b[i * AP_SIZE + 4 + 33];
						byte signal = b[i * AP_SIZE + 4 + 34];
						byte status = b[i * AP_SIZE + 4 + 35];
						
						AVIOCTRLDEFs.SWifiAp mAP = new AVIOCTRLDEFs.SWifiAp(arraySSID, mode, enctype,
								signal, status);

						mWifiList.add(mAP);
					}
					
					mApAdapter.notifyDataSetChanged();
					break;
				case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP:
					mProgressBar.dismiss();
					int result = AntsUtil.bytes2int(msg
							.getData().getByteArray("data"));

					 // Zero means the camera accepted the network; only mSelectedAp is marked
					 // connected and other rows keep their status.
					 if (result == 0) {
						getHelper().showMessage(R.string.set_wifi_success);
						mSelectedAp.status=1;
						mApAdapter.notifyDataSetChanged();
					}else 
					{
						getHelper().showMessage(R.string.set_wifi_fail);
					}
						
				
					break;
				}
			}
	};
	/**
	 * Set by onItemClick before the dialog opens, so the set-Wi-Fi reply knows which row to
	 * update.
	 */
	private AVIOCTRLDEFs.SWifiAp mSelectedAp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		setTitle(R.string.camera_init_settting);
		mProgressBar = new MyProgressBar(this);
		mListView = (ListView) findViewById(R.id.list);
		mApAdapter = new ApAdapter(this, mWifiList);
		mListView.setAdapter(mApAdapter);
		mListView.setOnItemClickListener(this);
		doWifiSearch();
	}
	private void doWifiSearch() {
		new AsyncTask<Void, Void, st_LanSearchInfo[]>() {

			@Override
			protected void onPreExecute() {
				mProgressBar.show();
			}

			@Override
			protected st_LanSearchInfo[] doInBackground(Void... params) {
				try {
					// Waits one second before Camera.SearchLAN; an interrupt is only logged and
					// the search still runs.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				st_LanSearchInfo[] lanSearchInfo = Camera.SearchLAN();

				return lanSearchInfo;
			}

			@Override
			protected void onPostExecute(st_LanSearchInfo[] lanSearchInfo) {
				// Only the first search result is used; finding none ends the wait with a message.
				if (lanSearchInfo != null && lanSearchInfo.length > 0) {
					String uid = new String(lanSearchInfo[0].UID);
					startGetDeviceApList(uid);
				} else {
					mProgressBar.dismiss();
					getHelper().showMessage(R.string.camera_not_found);
				}
			}

		}.execute();
	}
	
	/**
	 * Needs a UID of at least 19 characters, since the password takes characters 0, 2, ..., 18; a
	 * UID "ABCDEFGHIJKLMNOPQRST" gives "ACEGIKMOQS".
	 */
	protected void startGetDeviceApList(String uid) {
		String viewPwd = "";
		for (int i = 0; i < 10; i++) {
			viewPwd += uid.charAt(i * 2);
		}
		myCamera = new MyCamera("", uid, "admin", viewPwd);
		// The listener is registered before connecting so session and channel failures reach this
		// activity; channel 0 is started before the list request is sent on it.
		myCamera.registerIOTCListener(this);
		myCamera.connect(uid);
		myCamera.start(0, "admin", viewPwd);
		myCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ,
				AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
	}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int channel, int type,
			byte[] data) {
		// Replies are tagged with their IO control type and queued to handler, so parsing and view
		// updates run on the handler's thread.
		if (this.myCamera == camera) {
			Bundle localBundle = new Bundle();
			localBundle.putInt("sessionChannel", channel);
			localBundle.putByteArray("data", data);
			Message localMessage = new Message();
			localMessage.what = type;
			localMessage.setData(localBundle);
			this.handler.sendMessage(localMessage);
		}
	}
	
	public class ApAdapter extends BaseAdapter {
		private Context context;
		private List<AVIOCTRLDEFs.SWifiAp> mWifiList;

		public ApAdapter(Context activity, List<AVIOCTRLDEFs.SWifiAp> mWifiList) {
			context = activity;
			this.mWifiList = mWifiList;
		}

		@Override
		public int getCount() {
			return mWifiList.size();
		}

		@Override
		public Object getItem(int position) {
			return mWifiList.get(position);
		}


		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows skip inflation, but the two TextViews are still looked up on every
			// call.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.ap_list_item, null);
			}
			AVIOCTRLDEFs.SWifiAp item = mWifiList.get(position);
			TextView tvSSID = (TextView) convertView.findViewById(R.id.tvSSID);
			TextView tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
			
			// String.trim also removes NUL characters, so trailing NUL bytes in the 32-byte SSID
			// field are dropped.
			tvSSID.setText(new String(item.ssid).trim());
			// status 1 means the access point is connected
			if(item.status==1){
				tvStatus.setText(R.string.tips_wifi_connected);
			}else{
				tvStatus.setText(R.string.tips_wifi_disconnect);
			}

			return convertView;
		}

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// myCamera stays null when the search found no camera, leaving nothing to release.
		if(myCamera!=null){
			myCamera.unregisterIOTCListener(this);
			myCamera.disconnect();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		AVIOCTRLDEFs.SWifiAp wifiAp = mWifiList.get(pos);
		mSelectedAp= wifiAp;
		showWifiDialog(wifiAp);
	}
	
	private void showWifiDialog(final AVIOCTRLDEFs.SWifiAp ap) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialoglayout = inflater.inflate(R.layout.setwifidialog, null);
		final TextView nameText = (TextView) dialoglayout.findViewById(R.id.apname);
		nameText.setText(new String(ap.ssid));
		TextView Text1 = (TextView) dialoglayout.findViewById(R.id.text5);
		// The signal byte is shown directly as a percentage.
		Text1.setText(ap.signal + "%");
		TextView Text2 = (TextView) dialoglayout.findViewById(R.id.text6);
		int ENCTYPE = ap.enctype;
		// An encryption value not listed here leaves the layout's default text.
		switch (ENCTYPE) {
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_INVALID:
			Text2.setText("INVALID");
			break;
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_NONE:
			Text2.setText("NONE");
			break;
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_WEP:
			Text2.setText("WEP");
			break;
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_WPA_TKIP:
			Text2.setText("WPA TKIP");
			break;
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_WPA_AES:
			Text2.setText("WPA AES");
			break;
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_WPA2_TKIP:
			Text2.setText("WPA2 TKIP");
			break;
		case AVIOCTRLDEFs.AVIOTC_WIFIAPENC_WPA2_AES:
			Text2.setText("WPA2 AES");
			break;
		}
		
		final EditText passText = (EditText) dialoglayout.findViewById(R.id.text4);
		passText.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		final CheckBox checkBox = (CheckBox) dialoglayout.findViewById(R.id.checkBox1);
		// Checked shows the password as plain text; unchecked masks it again.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean bChecked) {
						if (bChecked) {
							passText.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						} else {

							passText.setTransformationMethod(PasswordTransformationMethod.getInstance());
						}
					}
				});
		
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setView(dialoglayout).setTitle(R.string.ap_wifi_settting)
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {

								String passWord = passText.getText().toString();
								// The password is encoded with the platform default charset; the
								// progress bar stays until a set-Wi-Fi reply or ERR_CONNECT
								// dismisses it.
								myCamera.sendIOCtrl(0,AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ,
										  AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ap.ssid, passWord.getBytes(), ap.mode, ap.enctype));
								mProgressBar.show();
							}
						}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						}).setCancelable(true).create().show();
	}

	@Override
	public void receiveChannelInfo(Camera camera, int channel, int code) {
		// The base handling runs first; any negative code then reports a failed connection.
		super.receiveChannelInfo(camera, channel, code);
		if (code < 0) {
			this.handler.sendEmptyMessage(ERR_CONNECT);
		}

	}
	@Override
	public void receiveSessionInfo(Camera camera, int code){
		super.receiveSessionInfo(camera, code);
		// A negative session code reports the same failure as a channel error.
		if (code < 0) {
			this.handler.sendEmptyMessage(ERR_CONNECT);
		}
	}
}
