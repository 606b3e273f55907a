/*
 * Lists public cameras fetched from a server, connects to each one through the IOTC camera
 * library, and shows each camera's connection status in its list row. loadPublicCameras stops the
 * earlier cameras and requests the list over HTTP. On success, parseUidList builds DeviceInfo rows
 * plus started MyCamera objects, which go into the static DeviceList and CameraList; the rows are
 * sorted online-first and drawn by CameraAdapter. Camera callbacks arrive on library threads and
 * are forwarded as Messages to handler, which finds the row and camera by UID, sets the status
 * fields and redraws the list. Tapping a connected row opens LiveViewActivity, and on return the
 * saved snapshot is reloaded from external storage.
 */
package com.sylato.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.sylato.LiveViewActivity;
import com.sylato.MyCamera;
import com.sylato.P4PLive.R;
import com.sylato.UbiaApplication;
import com.sylato.base.BaseContentFragment;
import com.sylato.bean.DeviceInfo;
import com.sylato.db.DatabaseManager;
import com.sylato.http.HttpClient;
import com.sylato.widget.MyProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list click listener and as the IOTC listener that parseUidList registers on each
 * camera it starts, so all camera callbacks reach this instance's handler.
 */
public class PublicCameraFragment extends BaseContentFragment implements AdapterView.OnItemClickListener,
		IRegisterIOTCListener {

	/**
	 * Request code for the live view screen; onActivityResult does not compare it.
	 */
	private static final int LIVE_VIEW_REQUEST = 0;
	/**
	 * Item id of the refresh action, matched in onOptionsItemSelected to reload the list.
	 */
	private static final int MENU_REFRESH = 0;

	private ListView mListView;
	private CameraAdapter mAdapter;
	/**
	 * Static, so the rows outlive a single fragment instance; the adapter holds this same list
	 * object, so changes show after notifyDataSetChanged.
	 */
	public static List<DeviceInfo> DeviceList=new ArrayList<DeviceInfo>();
	/**
	 * Filled by parseUidList. handler matches these cameras to rows by UID rather than by
	 * position, because DeviceList is re-sorted after parsing.
	 */
	public static List<MyCamera> CameraList=new ArrayList<MyCamera>();
	private MyProgressBar mProgressBar;
	private ViewGroup mRootView;
	/**
	 * Counts getInstance calls after the first; it is only logged.
	 */
	public static int public_camera=0;
	public static PublicCameraFragment publicCameraFragment;
	/**
	 * Lazily creates one shared instance; each later call returns that same instance and
	 * increments public_camera.
	 */
	public static PublicCameraFragment getInstance() {
		if (publicCameraFragment == null) {
			publicCameraFragment = new PublicCameraFragment();
		} else {
			Log.i("IOTCamera1", "====into  public camera===="+public_camera);
			public_camera++;
		}
		return publicCameraFragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_public_camera);
		
		// Runs in onCreate, before onActivityCreated can start loading, so it comes before any
		// MyCamera is built in parseUidList.
		MyCamera.init();
					
	}
	@Override
	public void onDestroy() {
		Log.i("IOTCamera", "public>>>>>>>>>>>>>onDestroy");
		super.onDestroy();		
		// Drops pending status messages so handleMessage does not run after destruction; nothing
		// here disconnects the cameras.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed for onCreateOptionsMenu to be called, so the refresh item appears.
		setHasOptionsMenu(true);
		View v = View.inflate(getActivity(), R.layout.camera_list_public, null);
		mRootView = (ViewGroup) v;
		mListView = (ListView) v.findViewById(R.id.list);
		return v;
	}

	/**
	 * Set on the first successful response, so a re-created fragment reuses the static DeviceList
	 * instead of fetching again.
	 */
	public static  boolean mDeviceListLoaded =false;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter wraps the static DeviceList itself, so later edits to that list show up
		// here.
		mAdapter = new CameraAdapter(getActivity(), DeviceList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mProgressBar = new MyProgressBar(getActivity(), mRootView);
		
		if (!mDeviceListLoaded) {
			loadPublicCameras();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Icon-only action that is always shown in the action bar.
		MenuItem item = menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "");
		item.setIcon(R.drawable.ic_menu_refresh);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		// The home button toggles the sliding menu instead of navigating up.
		case android.R.id.home:
			super.toggleSlidingMenu();
			break;
		case MENU_REFRESH:
			loadPublicCameras();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}


	/**
	 * Before the asynchronous request, each earlier camera is stopped, disconnected and
	 * unregistered, and both lists are cleared, so the list shows empty while loading.
	 */
	private void loadPublicCameras() {
		Log.i("url", "加载公共摄像机.....");		
		for (int i = 0; i < DeviceList.size(); i++) {			
			MyCamera selectedCamera = CameraList.get(i);			
			selectedCamera.stop(0);
			selectedCamera.disconnect();
			selectedCamera.unregisterIOTCListener(this);
		}
		DeviceList.clear();
		CameraList.clear();
		HttpClient httpClient = new HttpClient();
		httpClient.getPublicDeviceList(new JsonHttpResponseHandler() {
			// The progress bar is shown here and dismissed in both onSuccess and onFailure.
			@Override
			public void onStart() {
				super.onStart();
				mProgressBar.show();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject timeline) {
				super.onSuccess(statusCode, timeline);
				mProgressBar.dismiss();
			
				// Set before the state check, so a response whose state is false also counts as
				// loaded.
				mDeviceListLoaded = true;
				// the response carries camera passwords, so only the status is logged
				Log.i("url", "getPublicDeviceList:" + statusCode);
				String result = timeline.toString();
				if (result != null) {
					// A missing state reads as false, which shows the failure tip.
					boolean state = timeline.optBoolean("state");
					if (state) {
						// When UID_list is missing or is not an array, nothing is parsed and the
						// list stays empty.
						JSONArray jsonList = timeline.optJSONArray("UID_list");
						if (jsonList != null) {							
							DeviceList.clear();							 
							List<DeviceInfo> infos = parseUidList(jsonList);							
							 DeviceList.addAll(infos);							
							// Online rows first. Collections.sort is stable, so the server's order
							// is kept within each group.
							Collections.sort(DeviceList, new OnLineStateComparator());							
							mAdapter.notifyDataSetChanged();
						}
					} else {
						getHelper().showMessage(R.string.tips_public_camera_fail);
					}
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				mProgressBar.dismiss();
				// Only logs. The list stays cleared and mDeviceListLoaded keeps its value, so a
				// re-created fragment fetches again when no load has succeeded yet.
				e.printStackTrace();

			}
		});

	}
	/**
	 * Builds the path from the UID, for example UID ABC gives LastSnapshot/ABC/ABC.jpg under
	 * external storage. Returns null when storage is not mounted, the file is absent, or decoding
	 * fails.
	 */
	public Bitmap getlastsnap(DeviceInfo item)
	{
		 File file=null;
		  Bitmap lastbitmap=null;
		  if(isSDCardValid()){
				 file  = new File(Environment.getExternalStorageDirectory()
					                 .getAbsolutePath()+"/LastSnapshot/"+item.UID+"/"+item.UID+".jpg");
				 if(file.exists()){
						Log.i("images", "snapshot is not null");
						 Log.i("images", "snapshot:"+file.getAbsoluteFile());
						String st=""+file.getAbsoluteFile();						
						lastbitmap=getLoacalBitmap(st);
					}
			}
		return lastbitmap;
	}
	/**
	 * Skips any UID already held by UbiaApplication.myDeviceList, using a case-sensitive match.
	 * For every other entry it adds a DeviceInfo and a started MyCamera in step. The cameras of an
	 * earlier response are stopped and CameraList cleared first, so it holds only this response's
	 * cameras. A JSONException stops the loop and returns the entries parsed so far.
	 */
	protected List<DeviceInfo> parseUidList(JSONArray jsonList) {
		for (MyCamera camera : CameraList) {
			camera.stop(0);
			camera.disconnect();
			camera.unregisterIOTCListener(this);
		}
		CameraList.clear();	 
		List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();		
		try {
			for (int i = 0; i < jsonList.length(); i++) {
				JSONObject jo = jsonList.getJSONObject(i);
				String uid =jo.optString("UID");
				boolean camera_exsit=false;
                 for(int j=0;j<UbiaApplication.myDeviceList.size();j++)
                 {
                	 DeviceInfo localcamera=UbiaApplication.myDeviceList.get(j);
                	 if(uid.equals(localcamera.UID))
                	 {
                		 camera_exsit=true;
                		 break;
                	 }
                 }
                 if(camera_exsit==false){
					String name = jo.optString("Name");
					String location = jo.optString("Location");
					// The opt getters do not throw; missing boolean fields read as false.
					boolean _private = jo.optBoolean("private");
					boolean share = jo.optBoolean("share");
					boolean online = jo.optBoolean("online");
					String acc = jo.optString("LoginID");
					String pwd = jo.optString("Password");
					 // The fifth constructor argument is passed as true for every public entry.
					 DeviceInfo deviceInfo = new DeviceInfo(uid, name, location, _private, true, share, online);
						 deviceInfo.viewAccount = acc;
						 deviceInfo.viewPassword = pwd;
			 		    MyCamera camera = new MyCamera(name, uid,acc,pwd);
			 		    // Copies the camera's UUID so the row, and the extras built from it in
			 		    // onItemClick, carry it.
			 		    deviceInfo.UUID=camera.getUUID();
			 		    deviceInfo.snapshot=getlastsnap(deviceInfo);
						
					deviceInfoList.add(deviceInfo);														
					// Registered before connect so that callbacks raised while connecting already
					// reach handler.
					camera.registerIOTCListener(this);
					camera.connect(uid);				
					camera.start(0, acc, pwd);
                    // Initial requests sent right after start; checkWiFi sends this same set again
                    // when it reconnects.
                    camera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                    camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                    camera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
                    camera.sendIOCtrl(0, 928, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
                     
					 camera.LastAudioMode = 1;
					CameraList.add(camera);	
                 }
			}
		} catch (JSONException e) {				
			e.printStackTrace();
		}
            
		return deviceInfoList;
	}	
	private static boolean isSDCardValid() {
		  /*
		   * Check SD card is ready or not
		   */
		  return Environment.getExternalStorageState()
			                 .equals(android.os.Environment.MEDIA_MOUNTED);
	 }
	/**
	 * try-with-resources closes the stream on every path. Returns null on an IO failure;
	 * BitmapFactory also returns null for data it cannot decode.
	 */
	public static Bitmap getLoacalBitmap(String url) {
	     try (FileInputStream fis = new FileInputStream(url)) {
	          return BitmapFactory.decodeStream(fis);
	     } catch (IOException e) {
	          e.printStackTrace();
	          return null;
	     }
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {	
		
			 // Only rows whose Status is the text set by handler case 2 open live view; a tap on
			 // any other row is ignored. The size check guards against a position outside the
			 // current list.
			 if(pos<DeviceList.size() && "在线".equals(DeviceList.get(pos).Status)){
				 DeviceInfo deviceInfo = DeviceList.get(pos);
					Bundle extras = new Bundle();
					extras.putString("dev_uid", deviceInfo.UID);
					extras.putString("dev_uuid", deviceInfo.UUID);
					extras.putString("dev_nickName", deviceInfo.nickName);
					extras.putString("conn_status", deviceInfo.Status);
					extras.putString("view_acc", deviceInfo.viewAccount);
					extras.putString("view_pwd", deviceInfo.viewPassword);
					extras.putInt("camera_channel", deviceInfo.channelIndex);
					 Intent intent = new Intent(getActivity(), LiveViewActivity.class);
					 intent.putExtras(extras);
					 // The whole DeviceInfo also travels as an extra, and onActivityResult reads
					 // its UID back from the returned intent.
					 intent.putExtra("deviceInfo", deviceInfo);
				     startActivityForResult(intent, LIVE_VIEW_REQUEST);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returns early when no intent was sent back, whatever the result code.
		if (data == null)
			return;
		 Bundle extras = data.getExtras();
		String uid=((DeviceInfo) extras.getSerializable("deviceInfo")).UID;
		 
		   // Only on RESULT_OK is the saved snapshot reloaded, for the row whose UID matches
		   // case-insensitively.
		   if(resultCode == Activity.RESULT_OK)
		   {
			   /*
			    * The live view page saves a snapshot, so reload it for this camera
			    */
		    Log.i("images","result:-1");
			for (int i = 0; i < DeviceList.size(); i++) {				
				if(DeviceList.get(i).UID.equalsIgnoreCase(uid))	
		        {
					DeviceInfo deviceInfo=DeviceList.get(i);
					deviceInfo.snapshot=getlastsnap(deviceInfo);
					break;
		        }
			}
			mAdapter.notifyDataSetChanged();
		   }
		}

	
	
	/**
	 * Binds each DeviceInfo to a row and caches the view lookups in a ViewHolder stored in the
	 * view's tag, so recycled rows skip findViewById.
	 */
	public class CameraAdapter extends BaseAdapter {
		private List<DeviceInfo> deviceInfos;
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private DisplayImageOptions options;
		private FragmentActivity context;
	 		
		public CameraAdapter(FragmentActivity activity, List<DeviceInfo> deviceInfos) {
			context = activity;
			this.deviceInfos = deviceInfos;
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.camera_thumbnail)
					.showImageForEmptyUri(R.drawable.camera_thumbnail)
					.showImageOnFail(R.drawable.camera_thumbnail).build();
		}

		@Override
		public int getCount() {
			return deviceInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			DeviceInfo item = this.deviceInfos.get(position);

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.camera_list_item_public, null);
				holder.cameraListItemPrimary = (TextView) convertView.findViewById(R.id.cameraListItemPrimary);
				holder.ivCameraState = (TextView) convertView.findViewById(R.id.ivCameraState);
				holder.ivCameraSetting = (ImageView) convertView.findViewById(R.id.ivCameraSetting);
				holder.cameraListItemThumbnail = (ImageView) convertView.findViewById(R.id.cameraListItemThumbnail);
				holder.playButton = (ImageView) convertView.findViewById(R.id.playButton);
				holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
				holder.tvCameraStateText = (TextView) convertView.findViewById(R.id.tvCameraStateText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The settings icon is hidden on every public row.
			holder.ivCameraSetting.setVisibility(View.GONE);
			// Falls back to the UID when nickName is null or empty.
			if (item.nickName != null && !"".equals(item.nickName)) {
				holder.cameraListItemPrimary.setText(item.nickName);
			} else {
				holder.cameraListItemPrimary.setText(item.UID);
			}

			holder.tvCameraStateText.setVisibility(View.VISIBLE);
			holder.ivCameraState.setText(item.Status);

			// Checked in this order. handler sets exactly one of the three flags per status
			// update; a row with none of them set keeps the button and spinner state of the
			// recycled view.
			if (item.online) {
				holder.mProgressBar.setVisibility(View.GONE);
				holder.playButton.setVisibility(View.VISIBLE);				  
				holder.playButton.setImageResource(R.drawable.play_white);
				holder.ivCameraState.setTextColor(0xFF000099);

			} else if (item.offline) {
				holder.mProgressBar.setVisibility(View.GONE);
				holder.playButton.setVisibility(View.VISIBLE);
				holder.playButton.setImageResource(R.drawable.play_grey);
				holder.ivCameraState.setTextColor(0xFF666666);
			} else if (item.lineing) {
				holder.playButton.setVisibility(View.GONE);
				holder.mProgressBar.setVisibility(View.VISIBLE);
			}    
			 Log.i("images", "list backplay:"+backplay);
			 // Rows without a snapshot get the default thumbnail explicitly, so a recycled view
			 // does not keep another camera's image.
			 if(item.snapshot!=null){
			 holder.cameraListItemThumbnail.setImageBitmap(item.snapshot);			 
			 }
			 else
			 {
				 holder.cameraListItemThumbnail.setImageResource(R.drawable.camera_thumbnail);
			 }    
			return convertView;
		}
	}
	/**
	 * Only logged in getView.
	 */
	public boolean backplay=true;
	/**
	 * Returns 1 when only rhs is online, -1 when only lhs is, and 0 otherwise. For example, lhs
	 * offline and rhs online gives 1 - 0 = 1, so rhs sorts first.
	 */
	class OnLineStateComparator implements Comparator<DeviceInfo> {
		@Override
		public int compare(DeviceInfo lhs, DeviceInfo rhs) {
			return (rhs.online ? 1 : 0) - (lhs.online ? 1 : 0);
		}
	}

	class ViewHolder {
		public TextView tvCameraStateText;
		public TextView cameraListItemPrimary;
		public TextView ivCameraState;
		public ImageView ivCameraSetting;
		public ImageView cameraListItemThumbnail;
		public ImageView playButton;
		public ProgressBar mProgressBar;
	}

	
	/**
	 * Called on a library thread. It packs the UID and channel into a Message so the row update
	 * runs on the handler's thread.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int channelIndex, int infoType) {
		Bundle data = new Bundle();
		data.putString("requestDevice", ((MyCamera) camera).getUID());
		data.putInt("sessionChannel", channelIndex);
		Message msg = handler.obtainMessage();
		msg.what = infoType;
		msg.setData(data);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveFrameData(Camera arg0, int arg1, Bitmap arg2) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int channelIndex, long bitRate, int frameRate, int lostFrame, int frameCount,
			int isIframe) {

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int channelIndex, int infoType, byte[] data) {
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera) camera).getUID());
		bundle.putInt("sessionChannel", channelIndex);
		bundle.putByteArray("data", data);
		Message msg = handler.obtainMessage();
		msg.what = infoType;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveSessionInfo(Camera camera, int infoType) {

		Bundle data = new Bundle();
		data.putString("requestDevice", ((MyCamera) camera).getUID());
		Message msg = handler.obtainMessage();
		msg.what = infoType;
		msg.setData(data);
		handler.sendMessage(msg);
	}
	/**
	 * Seconds that checkWiFi waits before its single reconnect, counted in one-second sleeps.
	 */
	private static final int ACCEPT_TIMEOUT = 30;
	/**
	 * For each message, finds the row and camera whose UID matches ignoring case, maps msg.what to
	 * a Status text and one of three flags, then redraws the whole list. Codes with no case fall
	 * to default and still cause the redraw.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Bundle bd = msg.getData();
			String requestDevice = bd.getString("requestDevice");
			byte[] data = bd.getByteArray("data");
			DeviceInfo device = null;
			for (int index = 0, len = DeviceList.size(); index < len; index++) {
				if (DeviceList.get(index).UID.equalsIgnoreCase(requestDevice)) {
					device = DeviceList.get(index);					
					break;
				}
			}
			MyCamera mycamera=null;
			for (int index = 0, len = CameraList.size(); index < len; index++) {
				if (CameraList.get(index).getUID().equalsIgnoreCase(requestDevice)) {
					mycamera = CameraList.get(index);					
					break;
				}
			}
			switch (msg.what) {
			case 1:
				// connecting
				if (mycamera != null && (!mycamera.isSessionConnected() || !mycamera.isChannelConnected(0))
						&& device != null) {
					device.Status = "连接中...";
					device.online=false;
					device.offline=false;
					device.lineing=true;
				}
				break;
			case 2:
				// connected
				if (mycamera != null && mycamera.isSessionConnected() && mycamera.isChannelConnected(0)
						&& device != null) {
					device.Status = "在线";
					device.online=true;
					device.offline=false;
					device.lineing=false;
					// A pending password-change flag is cleared, and the UID is removed through
					// DatabaseManager.delete_remove_list once the camera connects.
					if (device.ChangePassword) {
						device.ChangePassword = false;
						new DatabaseManager(getActivity()).delete_remove_list(device.UID);
					}
				}
				break;
			case 3:
				// disconnected
				if (device != null) {
					Log.i("IOTCamera", "public3:离线");
					device.Status = "离线";
					device.online=false;
					device.offline=true;
					device.lineing=false;
					  // Retries stop once connect_count reaches 3: values 0, 1 and 2 each start
					  // one checkWiFi thread.
					  if(device.connect_count<3){
					 checkWiFi(mycamera,device);
					  device.connect_count++;
					  }
				}
              // Disconnects whenever the camera is found, even when no row matches.
              if(mycamera!=null)
				mycamera.disconnect();
				break;
			case 4:
				// unknown device
				if (device != null) {
					device.Status = "未知设备";
					device.online=false;
					device.offline=true;
					device.lineing=false;
				}
				break;
			case 5:
				// wrong password
				if (device != null) {
					device.Status = "错误密码";
					device.online=false;
					device.offline=true;
					device.lineing=false;
				}
               if(mycamera!=null)
				mycamera.disconnect();
				break;
			case 6:
				// timeout
			if (device != null) {	
				Log.i("IOTCamera", "public7:离线");
				device.Status = "离线";
					device.online=false;
					device.offline=true;
					device.lineing=false;
					// Counted with case 3, so at most three reconnect threads per device.
					if(device.connect_count<3){
					 checkWiFi(mycamera,device);
					 device.connect_count++;
					}
				}
				break;
			case 8:
				// connect failed
				if (device != null) {
					device.Status = "连接失败";
					device.online=false;
					device.offline=true;
					device.lineing=false;
				}				 
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
				// device info response; card status -1 means the SD card is not formatted
				int cardStatus = Packet.byteArrayToInt_Little(data, 40);
				if (cardStatus == -1 && mycamera != null && mycamera.getSDCardFormatSupported(0) && device != null) {
					boolean showTips = device.ShowTipsForFormatSDCard;
				}
				break;
			case 897:
				// format external storage response
                if(data[4]==0)
                {
                	  Toast.makeText(getActivity(), getActivity().getText(R.string.tips_format_sdcard_success).toString(), 0).show();
                }
                else
                {                                        	
                	Toast.makeText(getActivity(), getActivity().getText(R.string.tips_format_sdcard_failed).toString(), 0).show();
                }
				break;
			case 8191:
				byte[] timeDay = new byte[8];
				System.arraycopy(data, 0, timeDay, 0, 8);
				new AVIOCTRLDEFs.STimeDay(timeDay);
				Packet.byteArrayToInt_Little(data, 12);
			     int type= Packet.byteArrayToInt_Little(data, 16);
			     if(type!=4){
			    	 
			     }
				break;
			default:
				break;
			}
			if (device!=null) {				
				device.Mode = mycamera.getSessionMode();
			}
			// Runs after every message, including codes with no case.
			mAdapter.notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};
     
	/**
	 * Counts up on a background thread and reconnects once with the stored view credentials when
	 * the count reaches ACCEPT_TIMEOUT. It then sends the same requests as the first connect and
	 * ends.
	 */
	private void checkWiFi(final Camera camera,final DeviceInfo device){
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// The counter rises once per second, so with ACCEPT_TIMEOUT at 30 the reconnect
				// comes after about 30 seconds. An interrupted sleep skips the increment, so that
				// tick is not counted.
				int acceptTimeout = 0;
				while (true) {

					try {
						Thread.sleep(1000);
						acceptTimeout++;
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// reconnect once after the timeout has passed
					if(acceptTimeout==ACCEPT_TIMEOUT)
					{
						  // Disconnect comes before connect and start, in the same order as the
						  // first connect in parseUidList. The listener registered there stays in
						  // place, and start uses the row's stored view credentials.
						  camera.disconnect();
						  camera.connect(device.UID);
						  camera.start(0, device.viewAccount, device.viewPassword);						

						  camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
						  camera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
				          camera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
				          camera.sendIOCtrl(0, 928, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
					  // The loop ends after this one attempt; further attempts come only from
					  // later disconnect or timeout messages.
					  break;
					}
					
				}

			}
		}).start();	
	}	
	
}
