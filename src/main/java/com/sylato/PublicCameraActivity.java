/*
 * Shows a list of public cameras fetched from a server and keeps each row's connection status up
 * to date. setupView starts loadPublicCameras, whose success callback rebuilds the static
 * DeviceList and, through parseUidList, a static CameraList of MyCamera objects that are connected
 * and sent start-up requests. Camera callbacks arrive through the IRegisterIOTCListener methods,
 * which wrap the UID and payload in a Message. The handler matches that message to a DeviceInfo
 * and a MyCamera by UID, updates the status text and flags, and refreshes CameraAdapter. Tapping
 * an online row opens LiveViewActivity, and its result reloads that row's snapshot from external
 * storage.
 */
package com.sylato;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActivity;
import com.sylato.bean.DeviceInfo;
import com.sylato.db.DatabaseManager;
import com.sylato.fragment.MyCameraFragment;
import com.sylato.http.HttpClient;
import com.sylato.widget.MyProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicCameraActivity extends BaseActivity implements OnItemClickListener, IRegisterIOTCListener
{
	private MyProgressBar mProgressBar;
	private ViewGroup mRootView;
	private ListView mListView;

	private CameraAdapter mAdapter;

	/**
	 * Rows drawn by CameraAdapter. The list is static, so it and its entries outlive one instance
	 * of the screen, and a successful load replaces it as a whole.
	 */
	public static List<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
	private MyCamera myCamera;
	/**
	 * Holds the cameras that parseUidList started. DeviceList is sorted afterwards, so indexes
	 * don't line up and the handler matches entries by UID. Its size is compared with 6 to decide
	 * whether an add-device tap is accepted.
	 */
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();
	/**
	 * Request code for AddDeviceActivity and the activity-level onItemClick. onActivityResult
	 * ignores requestCode and branches on resultCode only.
	 */
	private static final int LIVE_VIEW_REQUEST = 0;
	public static int public_camera = 0;


	public static PublicCameraActivity publicCameraFragment;
	/**
	 * Set true once a server response succeeds. Because it is static, it stays true for later
	 * instances.
	 */
	public static boolean mDeviceListLoaded = false; 
	private boolean opensetup = false;
	private boolean online = false;
	private boolean isRegister = false;
	public String myap_ssid = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.menu_public_camera);
		
			// Called before setupView creates any MyCamera.
			MyCamera.init();
		if (isNetworkAvailable())
		{
			
			setupView();
		}
		else
		{
			// Fallback layout with a retry button that builds the list screen once
			// isNetworkAvailable reports true.
			getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.no_network_connection);

			Button btnRetry = (Button) findViewById(R.id.btnRetry);
			btnRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if(isNetworkAvailable())
					{
						setupView();
					}
				}
			});
		}

		mProgressBar = new MyProgressBar(this);
		
	}

	private void setupView()
	{
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.camera_list);
		mListView = (ListView) findViewById(R.id.list);

		// The adapter must exist before loadPublicCameras runs, because the request callbacks call
		// mAdapter.notifyDataSetChanged.
		mAdapter = new CameraAdapter(this);
		mProgressBar = new MyProgressBar(this);
		
		
		// Starts an asynchronous request. The list is attached right after with whatever
		// DeviceList already holds, possibly rows from an earlier load, and it refreshes when the
		// response arrives.
		loadPublicCameras();

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(listViewOnItemClickListener);

		verifyCameraLimit();
	}

	/**
	 * Refreshes the adapter when the footer count and the six-camera limit disagree: fewer than 6
	 * cameras with no footer, or 6 or more with a footer. It adds and removes no footer itself.
	 */
	private void verifyCameraLimit()
	{
		if (CameraList.size() < 6)
		{
			if (mListView.getFooterViewsCount() == 0)
				mAdapter.notifyDataSetChanged();
		}
		else
		{
			if (mListView.getFooterViewsCount() > 0)
				mAdapter.notifyDataSetChanged();
		}
	}

	
	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.i("IOTCamera", "main>>>>>>>>>>>>>quit");
		boolean retflag = false;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			if (mProgressBar != null)
				mProgressBar.dismiss();

			// Drops queued status messages so the handler doesn't update rows of a finishing
			// activity.
			handler.removeCallbacksAndMessages(null); 

			// Disconnects every camera and unregisters this activity as its listener on a separate
			// thread, so the disconnect calls don't block the key event.
			new Thread()
			{
				public void run()
				{
					Iterator<MyCamera> camlist = CameraList.iterator();
					while (camlist.hasNext())
					{
						MyCamera ipc = camlist.next();
						ipc.disconnect();
						ipc.unregisterIOTCListener(PublicCameraActivity.this);
					}
					
				};
			}.start();

			this.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		default:
			retflag = super.onKeyDown(keyCode, event);
		}
		return retflag;
	}

	@Override
	public void onDestroy()
	{
		Log.i("IOTCamera", "public>>>>>>>>>>>>>onDestroy");

		super.onDestroy();
	}

	/**
	 * Bound to the thread that creates the activity, so all changes to DeviceInfo and to the
	 * adapter happen there. msg.what carries either a session or channel result code or an IO
	 * control message type, so both share one switch. A value with no case falls through to the
	 * refresh at the end.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// data is null for session and channel results; only IO control messages carry a byte
			// array.
			Bundle bd = msg.getData();
			String requestDevice = bd.getString("requestDevice");
			byte[] data = bd.getByteArray("data");

			// The UID match ignores case, so "abc" and "ABC" resolve to the same entry, and the
			// first match wins.
			DeviceInfo device = null;
			for (int i = 0; i < DeviceList.size(); i++)
			{
				if (DeviceList.get(i).UID.equalsIgnoreCase(requestDevice))
				{
					device = DeviceList.get(i);
					break;
				}
			}

			MyCamera camera = null;
			for (int i = 0; i < CameraList.size(); i++)
			{
				MyCamera cam = CameraList.get(i);
				if (cam.getUID().equalsIgnoreCase(requestDevice))
				{
					camera = CameraList.get(i);
					break;
				}
			}

			switch (msg.what)
			{

			// Result code 1 marks the row as connecting only while the session or channel 0 is not
			// yet connected. A late code 1 therefore doesn't downgrade a row that is already
			// online.
			case 1:
				if (camera != null && (!camera.isSessionConnected() || !camera.isChannelConnected(0)) && device != null)
				{
					device.Status = "连接中...";

					device.online = false;
					device.offline = false;
					device.lineing = true;
				}

				break;
			// Result code 2 counts as online only when both the session and channel 0 report
			// connected. It also clears the ChangePassword flag and removes the UID through
			// delete_remove_list.
			case 2:
				if (camera != null && camera.isSessionConnected() && camera.isChannelConnected(0) && device != null)
				{
					device.Status = "在线";

					device.online = true;
					device.offline = false;
					device.lineing = false;

					if (device.ChangePassword)
					{
						device.ChangePassword = false;
						new DatabaseManager(PublicCameraActivity.this).delete_remove_list(device.UID);
					}
				}

				break;
			// Result code 3 marks the row offline and disconnects at once. While connect_count is
			// 0, 1 or 2, it also schedules a checkWiFi reconnect, which runs about 30 seconds
			// later.
			case 3:
				if (device != null)
				{
					Log.i("IOTCamera", "public3:离线");
					device.Status = "离线";

					device.offline = true;
					device.lineing = false;
					device.online = false;
					if(device.connect_count<3)
					{
						checkWiFi(camera, device);
					device.connect_count++;
					}
				}
				if (camera != null)
				{
					camera.disconnect();
				}

				break;
			// Code 4 changes only the row's status, with no disconnect and no retry.
			case 4:
				if (device != null)
				{
					device.Status = "未知设备";
					device.offline = true;
					device.lineing = false;
					device.online = false;
				}

				break;
			// Code 5 marks the row offline and disconnects without scheduling a retry.
			case 5:
				if (device != null)
				{
					device.Status = "错误密码";
					device.online = false;
					device.offline = true;
					device.lineing = false;
				}
				if (camera != null)
				{
					camera.disconnect();
				}

				break;
			// Code 6 calls no disconnect here; checkWiFi disconnects before it reconnects.
			case 6:
				if (device != null)
				{
					Log.i("IOTCamera", "public7:离线");
					device.Status = "离线";

					device.online = false;
					device.offline = true;
					device.lineing = false;
					// Counted with case 3, so at most three reconnect threads per device.
					if(device.connect_count<3)
					{
						checkWiFi(camera, device);
						device.connect_count++;
					}

				}

				break;
			// Code 8 changes the status only, with no disconnect and no retry.
			case 8:
				if (device != null)
				{
					device.Status = "连接失败";

					device.online = false;
					device.offline = true;
					device.lineing = false;
				}
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:

				// Reads a little-endian int at byte offset 40 of the reply payload.
				int cmd = Packet.byteArrayToInt_Little(data, 40);
				if (cmd == 0xffffffff)
				{
					if (camera != null && camera.getSDCardFormatSupported(0) && device != null && device.ShowTipsForFormatSDCard)
					{
					}
				}

				break;
			// Message type 897: byte 4 of the payload chooses the toast, 0 for success and any
			// other value for failure.
			case 897:
				if (data[4] == 0)
					Toast.makeText(PublicCameraActivity.this, getText(R.string.tips_format_sdcard_success).toString(), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(PublicCameraActivity.this, getText(R.string.tips_format_sdcard_failed).toString(), Toast.LENGTH_SHORT).show();
				break;
			// Type 8191: the first 8 bytes are copied into an STimeDay, and little-endian ints are
			// read at offsets 12 and 16.
			case 8191:

				byte[] bytesTime = new byte[8];
				System.arraycopy(data, 0, bytesTime, 0, 8);
				AVIOCTRLDEFs.STimeDay sTimeDay = new AVIOCTRLDEFs.STimeDay(bytesTime);
				int nTimeZone = Packet.byteArrayToInt_Little(data, 12);
				int nDayLightSaving = Packet.byteArrayToInt_Little(data, 16);

				if (nDayLightSaving != 4)
				{
				}

				break;

			}
			// Runs after every message, including types with no case, so the list is redrawn after
			// each callback.
			if (device != null)
				device.Mode = camera.getSessionMode();
			mAdapter.notifyDataSetChanged();

			super.handleMessage(msg);
		}
	};

	/**
	 * Draws one row per DeviceList entry and reads the static list directly, so any change to that
	 * list must be followed by notifyDataSetChanged.
	 */
	public class CameraAdapter extends BaseAdapter
	{
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private LayoutInflater mInflater;

		public CameraAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return DeviceList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return DeviceList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			DeviceInfo item = DeviceList.get(position);

			// Inflates a row once and caches its child views in a ViewHolder tag, which recycled
			// rows reuse. Every field below is set again, because a recycled view still shows the
			// previous row's values.
			if (convertView == null)
			{
				Log.i("url", "==========convertView == null");
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.camera_list_item, null);
				holder.cameraListItemPrimary = (TextView) convertView.findViewById(R.id.cameraListItemPrimary);

				holder.ivCameraState = ((TextView) convertView.findViewById(R.id.ivCameraState));
				holder.ivCameraSetting = ((ImageView) convertView.findViewById(R.id.ivCameraSetting));
				holder.cameraListItemThumbnail = ((ImageView) convertView.findViewById(R.id.cameraListItemThumbnail));
				holder.myplayButton = ((ImageView) convertView.findViewById(R.id.myplayButton));
				holder.tvCameraStateText = (TextView) convertView.findViewById(R.id.tvCameraStateText);
				holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.ivCameraSetting.setVisibility(View.GONE);

			// A null or empty nickName falls back to the UID.
			if (item.nickName != null && !"".equals(item.nickName))
				holder.cameraListItemPrimary.setText(item.nickName);
			else
				holder.cameraListItemPrimary.setText(item.UID);

			holder.tvCameraStateText.setVisibility(View.VISIBLE);
			holder.ivCameraState.setText(item.Status);

		
				// online is checked first, then offline, then lineing, and each handler case sets
				// exactly one of them. When none is set, the play button and progress bar keep the
				// visibility of the recycled view.
				if (item.online)
				{
					holder.mProgressBar.setVisibility(View.GONE);
					holder.myplayButton.setVisibility(View.VISIBLE);
					holder.myplayButton.setImageResource(R.drawable.play_white);
					// ARGB colours: opaque dark blue for online and opaque grey for offline. The
					// connecting branch leaves the colour unchanged.
					holder.ivCameraState.setTextColor(0xff000099);

				}
				else if (item.offline)
				{
					holder.mProgressBar.setVisibility(View.GONE);
					holder.myplayButton.setVisibility(View.VISIBLE);
					holder.myplayButton.setImageResource(R.drawable.play_grey);
					holder.ivCameraState.setTextColor(0xff666666);

				}
				else if (item.lineing)
				{
					holder.myplayButton.setVisibility(View.GONE);
					holder.mProgressBar.setVisibility(View.VISIBLE);

				}
		

			// snapshot comes from getlastsnap; when it is null, the bundled thumbnail is shown.
			if (item.snapshot != null)
				holder.cameraListItemThumbnail.setImageBitmap(item.snapshot);
			else
				holder.cameraListItemThumbnail.setImageResource(R.drawable.camera_thumbnail);

			return convertView;
		}
	}

	class ViewHolder
	{
		public ImageView cameraListItemThumbnail;
		public TextView cameraListItemPrimary;
		public TextView ivCameraState;
		public ImageView ivCameraSetting;
		public TextView tvCameraStateText;
		public ImageView myplayButton;

		public ProgressBar mProgressBar;
	}

	/**
	 * The listener the ListView uses, set in setupView. Positions below DeviceList.size() are
	 * rows, and any higher position is taken as the add-device entry.
	 */
	private OnItemClickListener listViewOnItemClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{

			if (position < DeviceList.size())
			{
				// Only a row whose Status is the online text set by handler code 2 opens; any
				// other status ignores the tap.
				if (!"在线".equals(DeviceList.get(position).Status))
					return;

				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", DeviceList.get(position).UID);
				bundle.putString("dev_uuid", DeviceList.get(position).UUID);
				bundle.putString("dev_nickname", DeviceList.get(position).nickName);
				bundle.putString("conn_status", DeviceList.get(position).Status);
				bundle.putString("view_acc", DeviceList.get(position).viewAccount);
				bundle.putString("view_pwd", DeviceList.get(position).viewPassword);
				bundle.putInt("camera_channel", DeviceList.get(position).channelIndex);

				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.putExtra("deviceInfo", DeviceList.get(position));
				intent.setClass(PublicCameraActivity.this, LiveViewActivity.class);
				// Uses request code 1 rather than LIVE_VIEW_REQUEST. onActivityResult branches on
				// resultCode only, so it handles the result the same way.
				PublicCameraActivity.this.startActivityForResult(intent, 1);
			}
			else
			{
				// Adding is allowed only while CameraList holds fewer than 6 cameras; at 6 or more
				// the tap does nothing.
				if (CameraList.size() < 6)
				{
					Intent intent = new Intent();
					intent.setClass(PublicCameraActivity.this, AddDeviceActivity.class);
					PublicCameraActivity.this.startActivityForResult(intent, LIVE_VIEW_REQUEST);
				}
			}
		}
	};

	/**
	 * Looks for LastSnapshot/<UID>/<UID>.jpg under external storage; for UID "AB12" that is
	 * .../LastSnapshot/AB12/AB12.jpg. Returns null when storage isn't mounted, the file is
	 * missing, or decoding fails.
	 */
	public Bitmap getlastsnap(DeviceInfo item)
	{
		Bitmap snapshot = null;
		if (isSDCardValid())
		{
			File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LastSnapshot/" + item.UID + "/" + item.UID + ".jpg");
			if (f.exists())
			{
				Log.i("images", "snapshot is not null");

				String path = "" + f.getAbsoluteFile();
				Log.i("images", "snapshot:" + f.getAbsoluteFile());

				snapshot = getLoacalBitmap(path);
			}
		}
		return snapshot;
	}

	private static final int MENU_REFRESH = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A result without an Intent returns early. Otherwise the extras must hold a DeviceInfo
		// under "deviceInfo", and its UID picks the row.
		if (data == null)
			return;
		Bundle extras = data.getExtras();
		String activateion_uid = ((DeviceInfo) extras.getSerializable("deviceInfo")).UID;
		switch (resultCode)
		{
		// On RESULT_OK, only the first row whose UID matches, ignoring case, rereads its snapshot
		// from disk.
		case RESULT_OK:
			Log.i("images", "result:-1");
			for (int i = 0; i < DeviceList.size(); i++)
			{

				if (DeviceList.get(i).UID.equalsIgnoreCase(activateion_uid))
				{
					DeviceInfo item = DeviceList.get(i);
					item.snapshot = getlastsnap(item);
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}

	}

	/**
	 * onStart shows the progress bar, and both onSuccess and onFailure dismiss it.
	 */
	private void loadPublicCameras()
	{
		HttpClient client = new HttpClient();

		client.getPublicDeviceList(new JsonHttpResponseHandler()
		{
			@Override
			public void onStart()
			{
				super.onStart();
				Log.d("url", "getPublicDeviceList:mProgressBar.show()");
				mProgressBar.show();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response)
			{
				super.onSuccess(statusCode, response);

				mProgressBar.dismiss();
				mDeviceListLoaded = true;

				Log.d("url", "getPublicDeviceList:" + response.toString());

				String result=response.toString();
				if (result!=null)
				{
					// DeviceList is replaced only when "state" is true and "UID_list" is present.
					// Otherwise the previous list stays on screen; state false shows the failure.
					boolean state = response.optBoolean("state");
					if (state)
					{
						JSONArray jsonList = response.optJSONArray("UID_list");
						if (jsonList != null)
						{
							DeviceList.clear();
							List<DeviceInfo> deviceInfos = parseUidList(jsonList);
							DeviceList.addAll(deviceInfos);

							// sort by online 
							Collections.sort(DeviceList, new OnLineStateComparator());

							mAdapter.notifyDataSetChanged();
						}
						// The success message appears whenever state is true, even if UID_list was
						// missing and the list was left unchanged.
						getHelper().showMessage(R.string.tips_public_camera_ok);
					}
					else
					{
						getHelper().showMessage(R.string.tips_public_camera_fail);
					}
				}

			}

			@Override
			public void onFailure(Throwable error, JSONObject errorResponse)
			{
				Log.d("url", "onFailure..........");
				mProgressBar.dismiss();
				getHelper().showMessage(R.string.tips_public_camera_fail);
				super.onFailure(error, errorResponse);
				error.printStackTrace();
			}
		});

	}

	/**
	 * Puts online entries before offline ones; compare returns -1, 0 or 1. For example, lhs online
	 * and rhs offline gives 0 - 1 = -1, so lhs comes first. Collections.sort is stable, so entries
	 * with the same flag keep their server order.
	 */
	class OnLineStateComparator implements Comparator<DeviceInfo>
	{
		@Override
		public int compare(DeviceInfo lhs, DeviceInfo rhs)
		{
			int onlineA = lhs.online ? 1 : 0;
			int onlineB = rhs.online ? 1 : 0;

			return onlineB - onlineA;
		}
	}

	/**
	 * Returns one DeviceInfo for each UID_list object whose UID is not in myDeviceList. For each
	 * of them it starts a MyCamera that reports to this activity. If an element isn't a JSON
	 * object, the JSONException ends the loop, and only the entries before it are returned, with
	 * their cameras already started.
	 */
	protected List<DeviceInfo> parseUidList(JSONArray jsonList)
	{
		// Stops the cameras of an earlier load, also one made by a previous instance of this
		// screen, and clears CameraList, so it is rebuilt in step with the new DeviceList and only
		// for the entries kept below.
		for (MyCamera earlier : CameraList)
		{
			earlier.stop(0);
			earlier.disconnect();
			earlier.unregisterIOTCListener(this);
		}
		CameraList.clear(); 
		List<DeviceInfo> infos = new ArrayList<DeviceInfo>();

		try
		{
			for (int i = 0; i < jsonList.length(); i++)
			{
				JSONObject jo = jsonList.getJSONObject(i);

				String uid = jo.optString("UID");
				
				// skip cameras that are already in the local camera list
				boolean isSameUid = false;
				// UIDs already in UbiaApplication.myDeviceList are left out. This comparison is
				// case-sensitive, unlike the UID lookups in the handler.
				for (int k = 0; k < UbiaApplication.myDeviceList.size(); k++)
				{
					DeviceInfo localcamera = UbiaApplication.myDeviceList.get(k);
					if (uid.equals(localcamera.UID))
					{
						isSameUid = true;
						break;
					}
				}
				
				if(isSameUid)
					continue;
				
				String nickName = jo.optString("Name");
				String localAddr = jo.optString("Location");

				boolean isPrivate = jo.optBoolean("private");
				boolean share = jo.optBoolean("share");
				boolean isOnline = jo.optBoolean("online");

				String viewAcc = jo.optString("LoginID");
				String viewPwd = jo.optString("Password");

				 DeviceInfo camera = new DeviceInfo(uid, nickName, localAddr, isPrivate, true, share, isOnline); 

				camera.viewAccount = viewAcc;
				camera.viewPassword = viewPwd;

				// The row takes its UUID from its MyCamera, so both share one identifier, which is
				// passed to LiveViewActivity as dev_uuid.
				MyCamera mCamera = new MyCamera(nickName, uid, viewAcc, viewPwd);
				camera.UUID = mCamera.getUUID();

				camera.snapshot = getlastsnap(camera);
				infos.add(camera);
				// The listener is registered before connect, so the first session and channel
				// results reach the handler.
				mCamera.registerIOTCListener(this);
				mCamera.connect(uid);
				mCamera.start(0, viewAcc, viewPwd);

				// Start-up requests on channel 0. Their replies come back through
				// receiveIOCtrlData as message types in the handler's switch.
				mCamera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
				mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
				mCamera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
				mCamera.sendIOCtrl(0, 928, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
				mCamera.LastAudioMode = 1;
				// Added only after its start-up calls, so CameraList holds exactly the cameras for
				// the entries in infos.
				CameraList.add(mCamera);

			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return infos;
	}

	
	private static boolean isSDCardValid()
	{
		// True only for MEDIA_MOUNTED, so a read-only mount counts as unavailable.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Decodes the image file at the given path.
	 * @param url file path of the image
	 * @return the decoded bitmap, or null if the file does not exist
	 */
	public static Bitmap getLoacalBitmap(String url)
	{
		// A file that can't be opened or read is mapped to null. If decodeStream can't decode the
		// file, it returns null too.
		try (FileInputStream fis = new FileInputStream(url))
		{
			return BitmapFactory.decodeStream(fis);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Applies the same row checks as listViewOnItemClickListener, but stores the nickname
		// under dev_nickName with a capital N and uses LIVE_VIEW_REQUEST. Positions past the list
		// are ignored.
		if (position < DeviceList.size() && "在线".equals(DeviceList.get(position).Status))
		{
			DeviceInfo item = DeviceList.get(position);

			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", item.UID);
			bundle.putString("dev_uuid", item.UUID);
			bundle.putString("dev_nickName", item.nickName);
			bundle.putString("conn_status", item.Status);
			bundle.putString("view_acc", item.viewAccount);
			bundle.putString("view_pwd", item.viewPassword);
			bundle.putInt("camera_channel", item.channelIndex);

			Intent intent = new Intent(this, LiveViewActivity.class);
			intent.putExtras(bundle);
			intent.putExtra("deviceInfo", item);
			startActivityForResult(intent, LIVE_VIEW_REQUEST);
		}
	}

	/**
	 * Frame callbacks are left empty; this screen tracks status only.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp)
	{
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount)
	{
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode)
	{
		// Listener callbacks only wrap the camera's UID and result in a Message, and all state
		// changes happen in handleMessage. The cast holds for the cameras created in parseUidList,
		// which are MyCamera objects.
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera) camera).getUID());

		Message message = handler.obtainMessage();
		message.what = resultCode;
		message.setData(bundle);

		handler.sendMessage(message);
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode)
	{
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera) camera).getUID());
		bundle.putInt("sessionChannel", avChannel);
		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
	{
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera) camera).getUID());
		bundle.putInt("sessionChannel", avChannel);
		bundle.putByteArray("data", data);

		Message message = handler.obtainMessage();
		// what is the IO control type, so these values share the handler's switch with the result
		// codes.
		message.what = avIOCtrlMsgType;
		message.setData(bundle);

		handler.sendMessage(message);
	}

	/**
	 * Sleeps in 1-second steps. When count reaches 30 (about 30 seconds), it disconnects,
	 * reconnects with the device's stored view credentials, resends the start-up requests and ends.
	 */
	private void checkWiFi(final Camera camera, final DeviceInfo device)
	{
		// Runs on its own thread because it blocks for about 30 seconds.
		new Thread(new Runnable()
		{
			public void run()
			{
				int count = 0;
				while (true)
				{
					try
					{
						Thread.sleep(1000);
						// If sleep is interrupted, count isn't advanced, so the reconnect still
						// waits for 30 completed sleeps.
						count++;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// reconnect once after 30 seconds
					if (count == 30)
					{
						camera.disconnect();
						camera.connect(device.UID);
						camera.start(0, device.viewAccount, device.viewPassword);

						camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
						camera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
						camera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
						camera.sendIOCtrl(0, 928, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
						break;
					}
				}
			}
		}).start();
	}
}
