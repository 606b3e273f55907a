/*
 * Shows a camera's SD card status and lets the user format the card over the camera's IO-control
 * channel. onCreate registers as the camera's listener and sends a device-info request. Replies
 * arrive on a camera callback, are wrapped into Messages and handed to the handler, which updates
 * the views on the main thread. mSDCardState records the outcome of the last load: a failure is
 * only marked as an error while a load is pending, and the next load reopens the camera if that
 * error was recorded. A format request ends with a delayed reload so the new card state is shown.
 */
package com.sylato;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.bean.DeviceInfo;
import com.sylato.manager.CameraManager;
import com.sylato.util.ShowDialogCallback;
import com.sylato.widget.MyProgressBar;

public class CameraSDCardSettingActivity extends BaseActionBarActivity implements
		View.OnClickListener {

	/**
	 * Private message code that the handler receives when a session or channel callback reports a
	 * negative code.
	 */
	private static final int FAILED_TO_GET_INFO_MESSAGE = -999;
	private TextView tvSDCardState;
	private TextView tvSDCardTotalSize;
	private TextView tvSDCardFreeSize;
	private Button btnSDCardFormat;
	private MyCamera myCamera;
	private MyProgressBar mProgressBar;
	private DeviceInfo mDevice;
	private static final int MENU_REFRESH = 0;

	protected static final int STATE_NO_FOUND = -1;
	protected static final int STATE_INIT = 0;
	protected static final int STATE_FOUND = 1;
	protected static final int STATE_ERROR = -2;
	/**
	 * Set back to INIT on each load, then moved to FOUND, NO_FOUND or ERROR depending on the
	 * reply.
	 */
	private int mSDCardState = STATE_INIT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.txtSdCard);
		setContentView(R.layout.device_sdcard);

		tvSDCardState = (TextView) findViewById(R.id.tvSDCardState);
		tvSDCardTotalSize = (TextView) findViewById(R.id.tvSDCardTotalSize);
		tvSDCardFreeSize = (TextView) findViewById(R.id.tvSDCardFreeSize);
		btnSDCardFormat = (Button) findViewById(R.id.btnSDCardFormat);
		btnSDCardFormat.setOnClickListener(this);
		// Kept disabled until a device-info reply reports a free-space value other than -1.
		btnSDCardFormat.setEnabled(false);

		mProgressBar = new MyProgressBar(this);
		mDevice = (DeviceInfo) getIntent().getSerializableExtra("device");
		myCamera = CameraManager.getCamera(mDevice);
		// Registering before the request is sent lets the reply be delivered to receiveIOCtrlData.
		myCamera.registerIOTCListener(this);
		startLoadingSDCardInfo();
	}

	private void startLoadingSDCardInfo() {
		// The camera is reopened only after a recorded connection failure; otherwise the existing
		// session is reused.
		if(mSDCardState == STATE_ERROR){
			CameraManager.OpenCamera(myCamera);
		}
		// Resetting to INIT lets a later connection failure be reported as a load error again.
		mSDCardState = STATE_INIT;
		mProgressBar.show();
		myCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.add(0, MENU_REFRESH, 0, "");
		refreshItem.setIcon(R.drawable.ic_menu_refresh);
		refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case MENU_REFRESH:
			// Ignored while a load or format is in progress, so requests are not stacked.
			if (!mProgressBar.isShowing())
				startLoadingSDCardInfo();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Null for FAILED_TO_GET_INFO_MESSAGE, which is sent empty; only the reply branches
			// read it.
			byte[] data = msg.getData().getByteArray("data");
			switch (msg.what) {
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP: // SD card status reply
				mProgressBar.dismiss();
				// Total and free size are little-endian ints at byte offsets 40 and 44 of the
				// reply, shown as MB.
				int iTotalMicroSDSpace = Packet
						.byteArrayToInt_Little(data, 40);
				int iRestMicroSDSpace = Packet
						.byteArrayToInt_Little(data, 44);

				// The free-space value selects the display: -1 and 0 each get their own state text
				// with zero free size. Any other value, e.g. 512 with a total of 7600, shows "512
				// MB" free and "7600 MB" total.
				switch (iRestMicroSDSpace) {
				case -1:
					mSDCardState = STATE_NO_FOUND;
					tvSDCardState.setText(R.string.sdcard_state_error);
					tvSDCardFreeSize.setText("0" + " MB");
					tvSDCardTotalSize.setText(iTotalMicroSDSpace + " MB");
					break;
				case 0:
					btnSDCardFormat.setEnabled(true);
					mSDCardState = STATE_FOUND;
					tvSDCardState.setText(R.string.sdcard_state_nofound);
					tvSDCardFreeSize.setText("0" + " MB");
					tvSDCardTotalSize.setText("0" + " MB");
					break;
				default:
					btnSDCardFormat.setEnabled(true);
					mSDCardState = STATE_FOUND;
					tvSDCardState.setText(R.string.sdcard_state_normal);
					tvSDCardFreeSize.setText(iRestMicroSDSpace + " MB");
					tvSDCardTotalSize.setText(iTotalMicroSDSpace + " MB");
					break;
				}
				break;
			case FAILED_TO_GET_INFO_MESSAGE:
				// A failure that arrives after a reply has already been shown leaves the displayed
				// data and state alone; only the message appears.
				if(mSDCardState == STATE_INIT){
					mProgressBar.dismiss();
					mSDCardState = STATE_ERROR;
					tvSDCardState.setText(R.string.data_load_failed);
					tvSDCardFreeSize.setText(R.string.data_load_failed);
					tvSDCardTotalSize.setText(R.string.data_load_failed);
				}
				getHelper().showMessage(R.string.failed_to_connect_camera);
				break;
			case 897: // SD card format reply: reload the status after a delay
				// The status is requested again two seconds later rather than immediately.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						startLoadingSDCardInfo();
					}
				}, 2000);
				break;
			default:
				super.handleMessage(msg);
			}
		}

	};

	@Override
	public void receiveChannelInfo(Camera camera, int channel, int code) {
		// Negative codes from the session or channel callbacks are forwarded to the handler as a
		// load failure.
		if (code < 0) {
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
		// Replies for other cameras are dropped; the reply type becomes msg.what so the handler
		// dispatches by type.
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
		// Unregistering stops callbacks from reaching this finished activity.
		myCamera.unregisterIOTCListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSDCardFormat:
			doFormatSDCard();
			break;
		}
	}
	private void doFormatSDCard() {
		getHelper().showDialog(getString(R.string.prompt), getString(R.string.sure_to_format_sdcard), new ShowDialogCallback() {
			
			@Override
			public void callback(boolean sure) {
				if (sure) {
					mProgressBar.show();
					// The device's channel index is sent as a little-endian int; the progress bar
					// stays up until the reload triggered by the reply returns.
					myCamera.sendIOCtrl(0, 896, Packet.intToByteArray_Little(mDevice.channelIndex));
				}
			}
		});
	}

}
