/*
 * Checks a camera's firmware against an update server and starts an upgrade on request.
 * getVersions sends a device-info request to the camera; the reply handler reads the current
 * version from it and then queries the HTTP update service with that version, so the two lookups
 * always run in this order. A reply reporting a new version stores its download URL and reveals
 * the upgrade button, which, after confirmation, sends that URL to the camera. The camera's
 * upgrade reply hides the button and restarts the whole check. Camera replies are routed through
 * receiveIOCtrlData into the handler, so view changes happen on the main thread.
 */
package com.sylato;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.bean.DeviceInfo;
import com.sylato.http.ReplyKeepingHttpClient;
import com.sylato.manager.CameraManager;
import com.sylato.util.ShowDialogCallback;
import com.sylato.widget.MyProgressBar;

import org.apache.http.Header;
import org.json.JSONObject;

public class CameraUpgradeActivity extends BaseActionBarActivity implements
		View.OnClickListener {

	/**
	 * Private message code used when a session or channel callback reports failure.
	 */
	protected static final int FAILED_TO_GET_INFO_MESSAGE = -1999;
	private MyCamera myCamera;
	private MyProgressBar mProgressBar;
	private DeviceInfo mDevice;
	private TextView tvCurrentVersionNo;
	private TextView tvNewVersionNo;
	private TextView tvCameraUpgradeMemo;
	private Button btnUpgrade;
	private boolean currentVersionLoaded = false;
	private boolean newestVersionLoaded = false;
	/**
	 * Filled only when the server reports a new version; doUpgrade sends whatever it holds.
	 */
	private String updateUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.camera_upgrade);
		setContentView(R.layout.camera_upgrade);

		mProgressBar = new MyProgressBar(this);
		mDevice = (DeviceInfo) getIntent().getSerializableExtra("device");
		myCamera = CameraManager.getCamera(mDevice);
		myCamera.registerIOTCListener(this);
		tvCurrentVersionNo = (TextView) findViewById(R.id.tvCurrentVersionNo);
		tvNewVersionNo = (TextView) findViewById(R.id.tvNewVersionNo);
		tvCameraUpgradeMemo = (TextView) findViewById(R.id.tvCameraUpgradeMemo);
		btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
		// Hidden until the server reports a newer version.
		btnUpgrade.setVisibility(View.GONE);
		btnUpgrade.setOnClickListener(this);
		getVersions();
	}

	private void getVersions() {
		// The progress bar stays up across both lookups and is dismissed by the HTTP callbacks or
		// by the upgrade reply.
		mProgressBar.show();
		getCurrentVersion();
	}

	private void getNewestVersion(String curVer) {
		// The endpoint comes from a system property, with a fixed fallback when the property is
		// unset.
		String url = System.getProperty("ubia.update", "http://127.0.0.1:8090/upload/UpdateServlet");
		AsyncHttpClient client = new ReplyKeepingHttpClient();
		RequestParams params = new RequestParams();
		params.put("method", "update");
		params.put("projectName", "ipc_h10");
		params.put("version", curVer);
		client.get(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				mProgressBar.dismiss();
				super.onSuccess(statusCode, headers, response);
				// code=-1为查询错误,code=0为查询成功但无新版本,code=1为查询成功且有新版本。
				int code = response.optInt("code");
				if(code == 1){
					updateUrl = response.optString("url");
					String version = response.optString("version");
					String desc = response.optString("desc");
					tvNewVersionNo.setText(version);
					tvCameraUpgradeMemo.setText(desc);
					btnUpgrade.setVisibility(View.VISIBLE);
				}else if(code == -1){
					getHelper().showMessage(R.string.fail_to_get_newest_version);
				}else if(code == 0){
					getHelper().showMessage(R.string.current_is_the_newest_version);
					// With no newer version, the current version is shown in the newest-version
					// field and the server's msg text is shown as the memo.
					tvNewVersionNo.setText(curVer);
					String msg = response.optString("msg");
					tvCameraUpgradeMemo.setText(msg);
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error,
					JSONObject errorResponse) {
				super.onFailure(statusCode, error, errorResponse);
				mProgressBar.dismiss();
				error.printStackTrace();
				// Network or parse failures leave the upgrade button hidden.
				getHelper().showMessage(R.string.fail_to_get_newest_version);
			}
		});
	}

	private void getCurrentVersion() {
		myCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
				AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnUpgrade:
			doUpgrade();
			break;
		}
	}

	private void doUpgrade() {
		getHelper().showDialog(getString(R.string.prompt),
				getString(R.string.sure_to_camera_upgrade), new ShowDialogCallback() {

					@Override
					public void callback(boolean sure) {
						if (sure) {
							mProgressBar.show();
							// The stored update URL is packed into the request payload.
							myCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_UPGRADE_REQ,
									AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(updateUrl));
						}
					}
				});
	}

	/**
	 * Maps each byte to the char of the same value, so ASCII text passes through unchanged; NUL
	 * padding survives here and is removed by the caller's trim.
	 */
	private static String byteArrayToString(byte[] bb) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bb.length; i++) {
			sb.append((char) (bb[i]));
		}
		return sb.toString();
	}
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			switch (msg.what) {

			case FAILED_TO_GET_INFO_MESSAGE:
				getHelper().showMessage(R.string.failed_to_connect_camera);
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP: // the firmware version is bytes 16..31
				byte[] version = new byte[16];
				// Copies the 16 bytes starting at offset 16, so the reply must be at least 32
				// bytes long or arraycopy throws.
				System.arraycopy(data, 16, version, 0, 16);
				// trim drops leading and trailing chars up to space, including NUL padding, e.g.
				// "1.2.3" followed by eleven zero bytes becomes "1.2.3".
				String curVer = byteArrayToString(version).trim();
				tvCurrentVersionNo.setText(curVer);
				// The server lookup starts only once the current version is known.
				getNewestVersion(curVer);
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_UPGRADE_RESP:
				mProgressBar.dismiss();
				btnUpgrade.setVisibility(View.GONE);
				// A little-endian int of 0 at offset 0 means success; any other value is reported
				// as failure.
				getHelper().showMessage(Packet.byteArrayToInt_Little(data, 0) == 0 ? R.string.upgrade_success
						: R.string.upgrade_failed);
				// Rechecking the versions shows the camera's version after the upgrade attempt.
				getVersions();
				break;
			default:
				super.handleMessage(msg);
			}
		}

	};

	@Override
	public void receiveChannelInfo(Camera camera, int channel, int code) {
		if (code < 0) {
			// Negative codes from the session or channel callbacks become a connection-failure
			// message.
			handler.sendEmptyMessage(FAILED_TO_GET_INFO_MESSAGE);
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int code) {
		if (code < 0) {
			handler.sendEmptyMessage(FAILED_TO_GET_INFO_MESSAGE);
		}
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int channel, int type,
			byte[] data) {
		// Replies from other cameras are ignored; the reply type is passed as msg.what.
		if (myCamera == camera) {
			Bundle bd = new Bundle();
			bd.putInt("sessionChannel", channel);
			bd.putByteArray("data", data);
			Message msg = new Message();
			msg.what = type;
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering ends callbacks to this destroyed activity.
		if (myCamera != null)
			myCamera.unregisterIOTCListener(this);
	}

}
