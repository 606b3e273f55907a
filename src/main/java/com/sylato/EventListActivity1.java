/*
 * Asks a camera for its event list over IOCtrl and fills the list when the reply arrives. onCreate
 * registers this activity as a listener and opens the connection if channel 0 is down, then sends
 * the request. receiveIOCtrlData passes the raw reply to handler, which parses it and refills both
 * the adapter and the static Events list in the same order. onDestroy unregisters the listener.
 */
package com.sylato;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.bean.DeviceInfo;
import com.sylato.bean.EventInfo;
import com.sylato.fragment.MyCameraFragment;
import com.sylato.manager.CameraManager;
import com.sylato.util.DateUtil;
import com.sylato.widget.MyProgressBar;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * The events a camera has recorded, with their time and type; tapping one plays it back.
 */
public class EventListActivity1 extends BaseActionBarActivity implements AdapterView.OnItemClickListener {
	/** The listed events, which the playback screen marks on its seek bar. */
	public static List<EventInfo> Events = new ArrayList<EventInfo>();
	private DeviceInfo mDevice;
	private MyCamera mCamera;
	private MyProgressBar mProgressBar;
	private ArrayAdapter<String> mAdapter;

	/**
	 * Created while the activity is constructed, so parsing and adapter changes run on that thread
	 * instead of the camera callback's thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			mProgressBar.dismiss();
			// Each reply replaces the previous list rather than adding to it.
			Events.clear();
			mAdapter.clear();
			// The reply holds a little-endian count at byte 4, followed by 16-byte records
			// starting at byte 12. Each record has 8 time bytes, a single byte at offset 8 and a
			// little-endian int at offset 12. For i = 2 the record starts at 44, so the time is
			// bytes 44 to 51, the byte is at 52 and the int at 56.
			int count = Packet.byteArrayToInt_Little(data, 4);
			for (int i = 0; i < count; i++) {
				byte[] time = new byte[8];
				System.arraycopy(data, 12 + i * 16, time, 0, 8);
				EventInfo event = new EventInfo(new AVIOCTRLDEFs.STimeDay(time),
						Packet.byteArrayToInt_Little(data, 12 + i * 16 + 12), data[12 + i * 16 + 8]);
				Events.add(event);
				mAdapter.add(DateUtil.formatToNormalStyle(event.sTimeDay.getTimeInMillis()) + "  "
						+ MyCameraFragment.getEventType(EventListActivity1.this, event.eventType, false));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		setTitle(R.string.menu_event);
		mProgressBar = new MyProgressBar(this);
		mDevice = (DeviceInfo) getIntent().getSerializableExtra("deviceInfo");
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		mCamera = CameraManager.getCamera(mDevice);
		mCamera.registerIOTCListener(this);
		if (!mCamera.isChannelConnected(0))
			CameraManager.OpenCamera(mCamera);
		mProgressBar.show();
		// every event recorded up to now
		mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ,
				AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseContent(mDevice.channelIndex,
						AVIOCTRLDEFs.STimeDay.parseContent(2000, 1, 1, 0, 0, 0, 0),
						AVIOCTRLDEFs.STimeDay.fromMillis(System.currentTimeMillis()).toByteArray()));
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data) {
		if (camera == mCamera && type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP) {
			Message msg = handler.obtainMessage(type);
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent intent = new Intent(this, PlaybackActivity1.class);
		intent.putExtra("deviceInfo", mDevice);
		// Events and the adapter were filled in one loop, so list position pos names the same
		// event in both.
		intent.putExtra("eventInfo", Events.get(pos));
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCamera.unregisterIOTCListener(this);
	}
}
