/*
 * Shows and edits a camera's alarm (defence) time windows and its alarm-notification switch.
 * onCreate takes the DeviceInfo from the "device" extra, registers as listener on the camera from
 * CameraManager and sends a request. receiveIOCtrlData forwards each reply from that camera to
 * handler, which fills alarmList and refreshes AlarmAdapter. Rows are added or edited through
 * AddAlarmSettingActivity and merged back in onActivityResult. Saving stores the switch in the
 * database, the notification tags and the event bus, then packs alarmList into a 76-byte buffer
 * and sends it; the screen closes when the set response arrives.
 */
package com.sylato;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.bean.CameraAlarm;
import com.sylato.bean.DeviceInfo;
import com.sylato.db.DatabaseManager1;
import com.sylato.manager.CameraManager;
import com.sylato.manager.NotificationTagManager;
import com.sylato.widget.MyProgressBar;
import com.sylato.widget.MySwitch;

import java.util.ArrayList;
import java.util.List;

public class CameraAlarmSettingActivity extends BaseActionBarActivity implements
		View.OnClickListener,AdapterView.OnItemClickListener {

	/**
	 * Request code shared by the new-alarm button and by row taps, so onActivityResult tells add
	 * from edit by the "isAdd" extra rather than by this code.
	 */
	private static final int NEW_ALARM_SETTING_REQUEST = 101;
	private MyProgressBar mProgressBar;
	private DeviceInfo mDevice;
	private MyCamera myCamera;
	private MySwitch swhAlarm;
	private AlarmAdapter mAlarmAdapter;
	private ListView mListView;
	/**
	 * Shared by AlarmAdapter, the reply handler, onActivityResult and saveAlarmTimeSetting; each
	 * change must be followed by notifyDataSetChanged so the list view matches it.
	 */
	private List<CameraAlarm> alarmList = new ArrayList<CameraAlarm>();
	private Button btnNewAlarm;

	
	/**
	 * Local message type for connection failures, sent through the same handler as camera replies;
	 * being negative, it differs from the positive reply types handled below.
	 */
	private static final int FAILED_TO_GET_INFO_MESSAGE = -1999;
	private static final int MENU_SAVE = 0;
	/**
	 * Runs on the thread that created the activity, so view updates for camera replies happen here
	 * and not in the listener callbacks.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			// Null for FAILED_TO_GET_INFO_MESSAGE, which is sent empty; only the reply branches
			// read it.
			byte[] data = bd.getByteArray("data");
			switch (msg.what) {
			case FAILED_TO_GET_INFO_MESSAGE:
				mProgressBar.dismiss();
				getHelper().showMessage(R.string.failed_to_connect_camera);
				break;
			case 787: // defence time get response
				mProgressBar.dismiss();
				btnNewAlarm.setVisibility(View.VISIBLE);
				// The reply must hold at least 19 four-byte ints (76 bytes); a shorter one leaves
				// the list empty while the new-alarm button is still shown.
				if(data.length/4<19){
					break;
				}else{
					// eight start/end pairs: the first four are workday, the rest weekend
					for(int i=0;i<16;i+=2){
						// Pair k = i/2 starts at byte 12+8k with its end 4 bytes later; for i=2
						// the start is read at byte 20 and the end at byte 24.
						int start = Packet.byteArrayToInt_Little(data, 12+i*4);
						int end = Packet.byteArrayToInt_Little(data, 12+(i+1)*4);
						// A zero start or end marks an unused slot and adds no row.
						if(start==0||end==0){
							continue;
						}
						CameraAlarm alarm = new CameraAlarm();
						alarm.setStartTime(new CameraAlarm.AlarmTime(start));
						alarm.setEndTime(new CameraAlarm.AlarmTime(end));
						
						// i takes 0, 2, 4, 6 for the first four pairs, so those become type 0 and
						// the pairs at i=8 to 14 become type 1.
						if(i<8){
							alarm.setType(0);
						}else{
							alarm.setType(1);
						}
							
						alarmList.add(alarm);
					}
					mAlarmAdapter.notifyDataSetChanged();
				}
				break;
				
			case 785: // defence time set response
				mProgressBar.dismiss();
				getHelper().showMessage(R.string.op_success);
				// Closing here rather than in doSaveAlarm keeps the screen and progress bar up
				// until the camera acknowledges the save.
				finish();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.device_alarm_setting);
		setContentView(R.layout.camera_alarm_setting);
		mProgressBar = new MyProgressBar(this);

		// The "device" extra is required; its alarm flag, channel index and UID are read
		// throughout the screen.
		mDevice = (DeviceInfo) getIntent().getSerializableExtra("device");
		myCamera = CameraManager.getCamera(mDevice);
		// Registration must come before sendIOCtrl below so the reply reaches receiveIOCtrlData;
		// onDestroy undoes it.
		myCamera.registerIOTCListener(this);

		swhAlarm = (MySwitch) findViewById(R.id.swhAlarm);
		swhAlarm.setChecked(mDevice.isAlarm);

		btnNewAlarm = (Button) findViewById(R.id.btnNewAlarm);
		btnNewAlarm.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.list);
		mAlarmAdapter = new AlarmAdapter();
		mListView.setAdapter(mAlarmAdapter);
		
		mListView.setOnItemClickListener(this);
		mProgressBar.show();
		// Asks for the stored time windows of this channel, with the channel index as a
		// little-endian int; the progress bar stays until a reply or a failure message dismisses
		// it.
		myCamera.sendIOCtrl(0, 786, Packet.intToByteArray_Little(mDevice.channelIndex));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The save item has an icon and an empty title; tapping it reaches doSaveAlarm through
		// onOptionsItemSelected.
		MenuItem item = menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "");
		item.setIcon(R.drawable.ic_menu_save);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case MENU_SAVE:
			doSaveAlarm();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	/**
	 * Order: switch value into mDevice, push-tag update, database row, bus event, then the camera
	 * request; only the last step waits for a reply.
	 */
	private void doSaveAlarm() {
		mDevice.isAlarm = swhAlarm.isChecked();
		if (mDevice.isAlarm) {
			NotificationTagManager.getInstance().addTag(mDevice.UID);
		} else {
			NotificationTagManager.getInstance().removeTag(mDevice.UID);
		}
		updateDevice(mDevice);
		UbiaApplication.bus.post(mDevice);

		mProgressBar.show();
		saveAlarmTimeSetting();
	}
	/**
	 * Only types 0 and 1 are kept. Each row has four slots, so only the first four alarms of each
	 * type are sent.
	 */
	private void saveAlarmTimeSetting(){
		ArrayList<CameraAlarm> workdayList= new ArrayList<CameraAlarm>();
		ArrayList<CameraAlarm> weekendsList= new ArrayList<CameraAlarm>();
		for(CameraAlarm alarm : alarmList){
			if(alarm.getType()==0){
				workdayList.add(alarm);
			}else if(alarm.getType()==1){
				weekendsList.add(alarm);
			}
		}
		// Slots not filled below stay null and are written as zeros by alarmDataToByte; with five
		// workday alarms the fifth is dropped.
		AlarmData[][] data = new AlarmData[2][4];
		for(int i=0;i<workdayList.size()&&i<4;i++){
			CameraAlarm alarm = workdayList.get(i);
			// Times are sent as the minute counts from CameraAlarm.AlarmTime.toMinute.
			data[0][i] = new AlarmData(alarm.getStartTime().toMinute(), alarm.getEndTime().toMinute());
		}
		for(int i=0;i<weekendsList.size()&&i<4;i++){
			CameraAlarm alarm = weekendsList.get(i);
			data[1][i] = new AlarmData(alarm.getStartTime().toMinute(), alarm.getEndTime().toMinute());
		}
		myCamera.sendIOCtrl(0, 784, alarmDataToByte(data));
		}

	/**
	 * Puts row i, slot j at byte i*32+j*8, start then end, little-endian; row 1, slot 2 gives the
	 * start at byte 48 and the end at byte 52, and bytes 64 to 67 stay zero.
	 */
	private byte[] alarmDataToByte(AlarmData[][] alarmData) {
		byte[] result = new byte[76];
		for(int i=0;i<2;i++){
			for(int j=0;j<4;j++){
				int startTime=0,endTime=0;
				AlarmData data = alarmData[i][j];
				if(data!=null){
					startTime = data.start;
					endTime = data.end;
				}
				byte[] t1 = Packet.intToByteArray_Little(startTime);
				byte[] t2 = Packet.intToByteArray_Little(endTime);
				System.arraycopy(t1, 0, result, i*32+j*8, 4);
				System.arraycopy(t2, 0, result, i*32+j*8+4, 4);
			}
		}
		// These two ints fill bytes 68 to 75, completing the 76-byte (19 int) buffer.
		byte[] weekdayMask = Packet.intToByteArray_Little(2);
		byte[] weekcount = Packet.intToByteArray_Little(0);
		System.arraycopy(weekdayMask, 0, result, 68, 4);
		System.arraycopy(weekcount, 0, result, 72, 4);
		return result;
	}
	/**
	 * Rewrites the full device row keyed by DBID, so every listed field of mDevice is stored with
	 * its current value, not only isAlarm.
	 */
	private void updateDevice(DeviceInfo deviceInfo) {
		DatabaseManager1 dm = new DatabaseManager1(this);
		dm.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.nickName,
				mDevice.location, mDevice.viewAccount, mDevice.viewPassword,
				mDevice.channelIndex, mDevice.isPublic, mDevice.isPrivate,
				mDevice.isShare, mDevice.isAlarm);
	}

	@Override
	public void receiveChannelInfo(Camera camera, int channel, int code) {
		// Any negative code ends the wait with a failure message; other codes are ignored here.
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
	public void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data) {
		// Only replies from this screen's camera are forwarded, with the IO control type as the
		// message type and the payload under "data".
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
	 * Shows one CameraAlarm per row, read straight from alarmList, with the position as the id.
	 */
	private class AlarmAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return alarmList.size();
		}

		@Override
		public Object getItem(int position) {
			return alarmList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row brings its ViewHolder, so the two TextViews are looked up only once
			// per inflated row.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(CameraAlarmSettingActivity.this).inflate(R.layout.alarm_list_item, null);
				holder.tvTime= (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvType= (TextView) convertView.findViewById(R.id.tvType);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			final CameraAlarm cameraAlarm = alarmList.get(position);
			// Uses the string forms of the two AlarmTime values, joined by a hyphen.
			holder.tvTime.setText(cameraAlarm.getStartTime()+"-"+cameraAlarm.getEndTime());
			// Any type other than 0 is labelled as weekends.
			if(cameraAlarm.getType()==0){
				holder.tvType.setText(R.string.type_workday);
			}else{
				holder.tvType.setText(R.string.type_weekends);
			}
			return convertView;
		}
		class ViewHolder{
			public TextView tvTime;
			public TextView tvType;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnNewAlarm:
			doNewAlarm();
			break;
		}		
	}

	private void doNewAlarm() {
		
		Intent intent= new Intent(this,AddAlarmSettingActivity.class);
		startActivityForResult(intent, NEW_ALARM_SETTING_REQUEST);
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==NEW_ALARM_SETTING_REQUEST){
			if(resultCode==Activity.RESULT_OK){
				// Extras: "cameraAlarm" holds the edited alarm and "isAdd" defaults to true when
				// absent.
				CameraAlarm cameraAlarm= (CameraAlarm) data.getSerializableExtra("cameraAlarm");
				boolean isAdd = data.getBooleanExtra("isAdd", true);
				if(!isAdd){
					// Edit case: the first row equal to the result by CameraAlarm.equals takes its
					// values; with no match nothing changes.
					for(CameraAlarm alarm : alarmList){
						if(alarm.equals(cameraAlarm)){
							alarm.copyFrom(cameraAlarm);
							break;
						}
					}
				}else{
					alarmList.add(cameraAlarm);
				}
				mAlarmAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * One start/end pair in minutes, the unit that alarmDataToByte packs.
	 */
	private static class AlarmData{
		int start,end;

		public AlarmData(int start, int end) {
			super();
			this.start = start;
			this.end = end;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The chosen alarm is sent as "cameraAlarm" so the same editor opens on it; its result
		// comes back through onActivityResult.
		CameraAlarm cameraAlarm=alarmList.get(pos);
		Intent intent= new Intent(this,AddAlarmSettingActivity.class);
		intent.putExtra("cameraAlarm", cameraAlarm);
		startActivityForResult(intent, NEW_ALARM_SETTING_REQUEST);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops camera replies from reaching this destroyed activity's handler.
		myCamera.unregisterIOTCListener(this);
	}
	
}
