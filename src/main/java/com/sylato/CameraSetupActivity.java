/*
 * Finds a camera's "MyAP" hotspot and sends the camera the home Wi-Fi it should join. loadWifiList
 * scans for SSIDs containing "MyAP" into the shared list, which EventListAdapter shows. A tap goes
 * to connectToMyAp, which joins that hotspot, LAN-searches for a matching UID on a worker thread,
 * connects myCamera and asks for the Wi-Fi networks the camera can see. SDK callbacks post
 * messages to handler, which shows the networks, sends the chosen SSID and password, and restarts
 * the search once the camera replies. mRunning stops the worker thread, and mIsSearchingEvent ties
 * the list footers to the three-minute timeout.
 */
package com.sylato;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.IOTC.UBICAPIs;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.st_LanSearchInfo;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActivity;
import com.sylato.bean.DeviceInfo;
import com.sylato.http.HttpClient;
import com.sylato.util.WifiAdmin;
import com.sylato.widget.MyProgressBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/*开发加密wifi用到的类*/
@SuppressLint("NewApi") 
public class CameraSetupActivity extends BaseActivity  implements IRegisterIOTCListener {
	/**
	 * Request codes that onActivityResult compares against to choose how a returned Intent is
	 * handled.
	 */
	private final static int REQUEST_CODE_EVENT_DETAIL = 0;
	private final static int REQUEST_CODE_EVENT_SEARCH = 1;
	private final static int OPT_MENU_ITEM_SEARCH = 0;
	private DeviceInfo mDevice; // 设备信息

	private int mCameraChannel = 0;
	private MyProgressBar mProgressBar;//wifi加密要用进度条
	private String mUserSelectedWifiSsid;
	private String mViewPwd;
	private String mViewAcc;
	private String mDevUUID;
	private String mDevNickName;
	private String mDevUID;
	private MyCamera mCamera;
	/**
	 * The camera that connectToMyAp creates or reuses; the handler and the Wi-Fi dialogs send
	 * through and disconnect this instance.
	 */
	private MyCamera myCamera;
	private HttpClient mHttpClient;
	private EventListAdapter adapter;
	private ListView eventListView = null;
	/**
	 * Set true by the handler only when myCamera reports both its session and channel 0 connected.
	 */
	protected boolean online = false;
	/**
	 * Cleared and refilled from each Wi-Fi list reply the camera sends.
	 */
	private ArrayList<AVIOCTRLDEFs.SWifiAp> mWifiList = null;//wifi加密要用的wifi列表
	/**
	 * 处理设备回调消息及查找MyAp列表时的超时处理
	 */
	private Handler handler = new Handler() {
		// Runs on the main thread; msg.what carries either a session or channel state from the
		// state callbacks or an IO control type from receiveIOCtrlData, so both kinds share one
		// switch.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:/*connect device is success*/
				Log.i("wifi", "connect............................ok");
				// A state message alone is not trusted; online is set only after checking the live
				// session and channel 0.
				if(myCamera!=null 
						&&myCamera.isSessionConnected() 
						&&myCamera.isChannelConnected(0)){
					Log.i("wifi", "connect............................1111");
					online = true;				
				}
		
				break;
			// Reply to the Wi-Fi list request sent in connectToMyAp.
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_RESP://搜索可用列表的回调消息				
				if(mProgressBar != null && mProgressBar.isShowing()){
					mProgressBar.dismiss();
				}
				Log.i("wifi", "IOTYPE_USER_IPCAM_LISTWIFIAP_RESP......."+System.currentTimeMillis());
				byte[] data = msg.getData().getByteArray("data");
				mWifiList.clear();
				// The reply begins with a little-endian entry count; missing or
				// shorter-than-4-byte data yields 0, so the loop below runs only when data is
				// non-null.
				int num = (data != null && data.length >= 4) ? Packet.byteArrayToInt_Little(data, 0) : 0;
				Log.i("wifi", "IOTYPE_USER_IPCAM_LISTWIFIAP_RESP.......count:"+num);
				int allSize = AVIOCTRLDEFs.SWifiAp.getTotalSize();
				byte[] tmp = new byte[32];
				// Each record sits allSize bytes apart after the 4-byte count: 32 SSID bytes, then
				// mode, enctype, signal and status. For i = 2 the check needs 2*allSize + 40
				// bytes, so a truncated reply stops early. The long cast keeps the product from
				// overflowing.
				for (int i = 0; i < num && (long) i * allSize + 4 + 32 + 4 <= data.length; i++) {
					System.arraycopy(data, (i * allSize + 4), tmp, 0, 32);
					byte mode = data[i * allSize + 4 + 32];
					byte enctype = data[i * allSize + 4 + 32 + 1];
					byte signal = data[i * allSize + 4 + 32 + 2];
					byte status = data[i * allSize + 4 + 32 + 3];					
					mWifiList.add(new AVIOCTRLDEFs.SWifiAp(tmp,mode,enctype,signal,status));
				}
				// From here num counts the records actually parsed, which can be fewer than the
				// count the camera claimed.
				num = mWifiList.size();
				
				// At most 7 SSIDs are offered and blank ones are skipped. index keeps stringBuffer
				// and foundedAp aligned, so a dialog position picks the matching AP; both are cut
				// to the index entries filled.
				int showCount = num >= 7 ? 7 : num;
				AVIOCTRLDEFs.SWifiAp []foundedAp = new AVIOCTRLDEFs.SWifiAp[showCount];
				String[] stringBuffer = new String[showCount];
				int index = 0;
				for (AVIOCTRLDEFs.SWifiAp ap : mWifiList) {
					// trim drops NUL padding and spaces, so an all-padding SSID becomes empty and
					// is skipped.
					String ssid = new String(ap.ssid).trim();
					if(!ssid.isEmpty()){
						stringBuffer[index]= ssid;
						foundedAp[index] = ap;
						index ++;
					}
					if(index>=7)
						break;
				}
				showListDialog(Arrays.copyOf(stringBuffer, index),Arrays.copyOf(foundedAp, index));
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_RESP:
				// On the set-Wi-Fi reply the camera session is dropped and the phone's Wi-Fi is
				// turned off and back on 500 ms later, then a fresh hotspot search starts.
				if(myCamera != null){
					myCamera.disconnect();
				}
				wifiAdmin.closeWifi();
				new Handler().postDelayed(new Runnable() {					
					@Override
					public void run() {
						wifiAdmin.openWifi();						
					}
				},500);
				if(myCamera != null){
					myCamera.disconnect();
				}
				searchMyCameraList();
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * listItems and foundedAp are index-aligned arrays of equal length, so the tapped position
	 * selects both the SSID text and the AP whose mode and enctype are sent.
	 */
	private void showListDialog(String[] listItems, final AVIOCTRLDEFs.SWifiAp[] foundedAp) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
				this, R.style.AlertDialogCustom));
		builder.setTitle("请选择WIFI");

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {

				if (foundedAp != null) {
					final AlertDialog  wifiselectDlg = new AlertDialog.Builder(
							new ContextThemeWrapper(CameraSetupActivity.this,
									R.style.HoloAlertDialog)).create();
					wifiselectDlg.setTitle(R.string.dialog_setwifi);
					wifiselectDlg.setIcon(android.R.drawable.ic_menu_more);
					View layout = wifiselectDlg.getLayoutInflater().inflate(R.layout.wifi_security_code, null);
					wifiselectDlg.setView(layout);
					final EditText edtPassword = (EditText) layout.findViewById(R.id.edtNewPassword);
					// The hint shows the chosen SSID, so the password box names the network it
					// belongs to.
					edtPassword.setHint(listItems[which]);
					Button btnOK = (Button) layout.findViewById(R.id.btnOK);
					Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
					btnOK.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String pwd = edtPassword.getText().toString();
							Log.i("wifi", "ssid:"+listItems[which]);
							// An empty password sends nothing and leaves the dialog open; the
							// progress bar is dismissed either way.
							if(pwd.length()!=0){
								myCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(listItems[which].getBytes(), pwd.getBytes(), foundedAp[which].mode, foundedAp[which].enctype));
								wifiselectDlg.dismiss();
							}
							
							
							if(mProgressBar != null){
								mProgressBar.dismiss();
							}
						
							
						}
					});
					
					// Cancel also drops the camera connection, so choosing again starts from a new
					// hotspot selection.
					btnCancel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							wifiselectDlg.dismiss();
							if(myCamera != null){
								myCamera.disconnect();
							}
							if(mProgressBar != null){
								mProgressBar.dismiss();
							}
							
						}
					});
					wifiselectDlg.show();
				}
				

			}
		};
		builder.setItems(listItems, listener);

		AlertDialog alert = builder.create();
		alert.show();
	}
	WifiAdmin wifiAdmin;
	/**
	 * Called by the SDK off the main thread; the channel state becomes msg.what so the handler can
	 * act on the UI thread.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel,
			int channelState) {

		Log.i("wifi", " first receiveChannelInfo:" + channelState);

		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", sessionChannel);

		Message msg = handler.obtainMessage();

		msg.what = channelState;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveFrameData(Camera camera, int channel,
			Bitmap bitmap) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int channel,
			long bitRate, int frameRate, int onlineCount, int frameCount,
			int incompleteFrameCount) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int ioCtrlType, byte[] data) {
Log.i("wifi", "receiveIOCtrlData:"+ioCtrlType );
		Bundle localBundle = new Bundle();
		localBundle.putInt("sessionChannel", sessionChannel);
		localBundle.putByteArray("data", data);

		Message localMessage = new Message();
		localMessage.what = ioCtrlType;
		localMessage.setData(localBundle);
		handler.sendMessage(localMessage);
	}

	@Override
	public void receiveSessionInfo(Camera camera, int sessionState) {
		Log.i("wifi", "first receiveSessionInfo:" + sessionState);
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			Message msg = handler.obtainMessage();
			msg.what = sessionState;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}

	}

	/**
	 * One row of the hotspot list: the scanned SSID plus a fixed label shown in the row's second
	 * text view.
	 */
	public class SoftMyAPXXXXInfo {
		public String ssid;

		public String myap;

		public SoftMyAPXXXXInfo(String ssid) {
			super();
			this.ssid = ssid;
			this.myap = "摄像机";
		}

		
	}

	/**
	 * Shared between the adapter, the scan result handler and the click listener; it is cleared
	 * only by searchMyCameraList.
	 */
	private List list = Collections
			.synchronizedList(new ArrayList());
	private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		/* 选择摄像机热点并连接 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (list.size() == 0)
				return;
			// The list view counts its header as position 0, so the header count is subtracted to
			// index list; tapping the header gives a negative value and is ignored.
			int selectSoftMyap = position
					- eventListView.getHeaderViewsCount();
			if (selectSoftMyap < 0) {
				Log.i("wifi", "!!!! selectSoftMyap >= 0");
				return;
			} else {
				mProgressBar.show();
				Log.i("wifi", "selectSoftMyap >= 0");
				SoftMyAPXXXXInfo info = (SoftMyAPXXXXInfo) list.get(selectSoftMyap);
				
				connectToMyAp(info.ssid);
			}

		}
	};
	
	/**
	 * Joins the chosen hotspot, initialises the SDK, then searches the LAN on a worker thread,
	 * since each search blocks for up to 3000 ms.
	 */
	private void connectToMyAp(String ssid){
		wifiAdmin.addAndEnableNetwork(wifiAdmin.createWifiInfo(ssid));
		MyCamera.init();
		new Thread(){

			@Override
			public void run() {
				String mUid = null;
				Log.i("wifi", "搜索UID");
				 int count = 0;
				 mRunning = true;
				 // count grows only on empty searches, so at most 20 empty searches of about 3 s
				 // each (about 60 s) pass before giving up. Non-matching results keep the loop
				 // going, and quit or onDestroy end it by clearing mRunning.
				 while (mRunning && count < 20) {
			            boolean exit = false;
			           
			            int[] port = new int[1];
			            st_LanSearchInfo[] info = UBICAPIs.IOTC_Lan_Search(
			                    port, 3000);
			            if (info != null && info.length > 0) {
			            	Log.i("wifi", "IOTC_Lan_Search is NOT null");
			                for (st_LanSearchInfo st_lanSearchInfo : info) {
			                	 // Matches when "MyAP" plus the device UID contains the hotspot
			                	 // SSID, e.g. UID "X1Y2" gives "MyAPX1Y2", which contains SSID
			                	 // "MyAPX1".
			                	 if(("MyAP"+new String(st_lanSearchInfo.UID)).indexOf(ssid)!=-1){//若搜到该AP对应的UID 则开始连接设备
			                		 mUid = new String(st_lanSearchInfo.UID);
			                		 Log.i("wifi", "IOTC_Lan_Search is "+mUid);
			                		exit = true;
			                		break;
			                	 }
			                }
			                if(exit)
			                	break;
			            }else{
			            	Log.i("wifi", "IOTC_Lan_Search is  null");
			            	count++;
			            }
			        }
				 
				 if(mUid!=null){
					 Log.i("wifi", "开始连接设备。。。"+mUid);
					// An existing camera object is disconnected and reused for the newly found UID
					// instead of being replaced.
					if(myCamera!=null){
						Log.i("wifi", "开始连接设备。。。1:"+mUid);
						myCamera.disconnect();
						myCamera.registerIOTCListener(CameraSetupActivity.this);
					}else{
						Log.i("wifi", "开始连接设备。。。2:"+mUid);
						myCamera = new MyCamera("", mUid, "admin", "admin");
					}
					myCamera.registerIOTCListener(CameraSetupActivity.this);
					myCamera.connect(mUid);
					// Channel 0 is started before the Wi-Fi list request because the request is
					// sent on that channel.
					myCamera.start(0, "admin",
							"admin");
					Log.i("wifi", "IOTYPE_USER_IPCAM_LISTWIFIAP_RESP....start..." + System.currentTimeMillis());
					// The AP list reply comes back through receiveIOCtrlData as IOTYPE_USER_IPCAM_LISTWIFIAP_RESP.
					myCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
					
				 }else if(mRunning){
					// The tries are used up without finding the camera.
					runOnUiThread(new Runnable() {
						public void run() {
							mProgressBar.dismiss();
							getHelper().showMessage(R.string.camera_not_found);
						}
					});
				 }
			}
			
		}.start();
	}

	private View loadingView = null;
	private Boolean mIsSearchingEvent = false;
	private View noResultView = null;
	private View offlineView = null;
	private View searchTimeView = null;
	RefreshableView refreshableView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.search_camera);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.event_view);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			BitmapDrawable actionBarBackgroundDrawable = (BitmapDrawable) getResources()
					.getDrawable(R.drawable.bg_striped);
			actionBarBackgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT,
					Shader.TileMode.REPEAT);
			getSupportActionBar().setBackgroundDrawable(
					actionBarBackgroundDrawable);		
		}
		mWifiList = new ArrayList<AVIOCTRLDEFs.SWifiAp>();
		mProgressBar = new MyProgressBar(this);
		//初始化界面元素
		adapter = new EventListAdapter(this);
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			
			@Override
			public void onRefresh() {
				refreshableView.finishRefreshing();
				// A pull during a running search is ignored; otherwise the footers are removed
				// before a new search or the cloud list.
				if (!mIsSearchingEvent) {
					eventListView.removeFooterView(loadingView);
					eventListView.removeFooterView(noResultView);
					if (mCamera == null || !mCamera.isChannelConnected(0)) {
						searchMyCameraList();
						eventListView.setAdapter(adapter);
					} else {
						initCloudVideoList();
					}
				}
			}
		},1);
		eventListView = (ListView) findViewById(R.id.lstEventList);
		eventListView.setOnItemClickListener(listViewOnItemClickListener);
		searchTimeView = getLayoutInflater().inflate(
				R.layout.search_softmyap_result, null);
		loadingView = getLayoutInflater().inflate(R.layout.loading_setup_camera,
				null);
		offlineView = getLayoutInflater().inflate(R.layout.camera_is_offline,
				null);
		noResultView = getLayoutInflater().inflate(R.layout.no_result, null);
		
		wifiAdmin = new WifiAdmin(this);
		mUserSelectedWifiSsid = wifiAdmin.getSSID();
		wifiAdmin.getConfiguration();
		// The reported SSID may be wrapped in quotes, e.g. "\"Home\"" becomes "Home"; a value of
		// just two quotes is left as is.
		if(mUserSelectedWifiSsid !=null && mUserSelectedWifiSsid.startsWith("\"") && mUserSelectedWifiSsid.length()>2){
			 mUserSelectedWifiSsid = mUserSelectedWifiSsid.substring(1, mUserSelectedWifiSsid.length() - 1);
		}
		searchMyCameraList();
	}

	/**
	 * second is the wait in milliseconds between starting a scan and reading its results;
	 * doInBackground only waits, and the results are read and listed in onPostExecute on the main
	 * thread.
	 */
	private void loadWifiList(final int second) {
		new AsyncTask<Void, Void, Void>() {
			private String[] wifiListItems;
			private String myap_ssid;

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Void doInBackground(Void... arg0) {
				wifiAdmin.openWifi();
				wifiAdmin.startScan();
				try {
					Thread.sleep(second);// 停顿N毫秒
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// A null scan result ends the search without adding rows, and a toast appears only
				// if the list is still empty.
				List<ScanResult> list = wifiAdmin.getWifiList();
				if(list == null){
					adapter.notifyDataSetChanged();
					mIsSearchingEvent = false;
					CameraSetupActivity.this.eventListView
							.removeFooterView(loadingView);					
					CameraSetupActivity.this.eventListView
							.removeFooterView(noResultView);
					if (CameraSetupActivity.this.list.size() == 0) {
						Toast.makeText(CameraSetupActivity.this,
								CameraSetupActivity.this.getText(R.string.findnodevice),
								Toast.LENGTH_SHORT).show();
					}
				}else{
					if (list.size() != 0) {
						wifiListItems = new String[list.size()];
						for (int i = 0; i < list.size(); i++) {
							ScanResult scanRst = list.get(i);
							wifiListItems[i] = scanRst.SSID;
							Log.i("wifi", "ssid:" + scanRst.SSID);
							// Only SSIDs containing "MyAP" become rows; wifiListItems keeps every
							// scanned name.
							if (scanRst.SSID.indexOf("MyAP") != -1) {

								myap_ssid = scanRst.SSID;
								CameraSetupActivity.this.list.add(
										new SoftMyAPXXXXInfo(scanRst.SSID));
							}

						}

						adapter.notifyDataSetChanged();
						mIsSearchingEvent = false;
						CameraSetupActivity.this.eventListView
								.removeFooterView(loadingView);					
						CameraSetupActivity.this.eventListView
								.removeFooterView(noResultView);
						if (CameraSetupActivity.this.list.size() == 0) {
							Toast.makeText(CameraSetupActivity.this,
									CameraSetupActivity.this.getText(R.string.findnodevice),
									Toast.LENGTH_SHORT).show();
						}

					} else {
						// An empty scan schedules another one with a 1000 ms wait, repeating until
						// the scan returns something.
						loadWifiList(1000);
					}
				}
			}

		}.execute();
	}

	/**
	 * Formats an instant with the default pattern in the device's time zone. monthback moves the
	 * instant back one calendar month, which Calendar clamps, so March 31 becomes the last day of
	 * February.
	 */
	private static String getLocalTime(long timeInMillis, boolean monthback) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));

		calendar.setTimeInMillis(timeInMillis);

		SimpleDateFormat dateFormat = new SimpleDateFormat();

		TimeZone zone = TimeZone.getDefault();

		dateFormat.setTimeZone(zone);

		 if (monthback) {
			 calendar.add(Calendar.MONTH, -1);
		 }

		String date = dateFormat.format(calendar.getTime());

		return date;
	}

	// 计算30天前的日期
	private void initCloudVideoList() {
		Calendar c = Calendar.getInstance();
		Date date = new Date();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, -30);
	}

	/**
	 * While a search is showing progress, only the search thread is stopped. Otherwise mCamera is
	 * torn down and the SDK released.
	 */
	private void quit() {
		Log.i("wifi", "退出窗口");
		
		if (mProgressBar != null && mProgressBar.isShowing()){
			mRunning = false;
			mProgressBar.dismiss();
		}else{
			if (mCamera != null) {
				mCamera.disconnect();
				mCamera.unregisterIOTCListener(this);
				mCamera = null;
			}
			MyCamera.uninit();
		}
	}

	/**
	 * Returns null for a null string or unparseable text. A null format falls back to a pattern
	 * whose "hh" is the 12-hour field.
	 */
	public Date parseDate(String format, String dateString) {
		if (dateString == null)
			return null;

		if (format == null)
			format = "yyyy-MM-dd hh:mm:ss";

		SimpleDateFormat df = new SimpleDateFormat(format);

		Date date = null;
		try {
			date = df.parse(dateString);
		} catch (ParseException e) {

		}
		return date;
	}

	/**
	 * Restarts discovery: clears the rows, starts an immediate scan and shows the loading footer.
	 * The header is added only once, and footers go in before setAdapter, as older ListView
	 * versions require.
	 */
	private void searchMyCameraList(){
		list.clear();
		adapter.notifyDataSetChanged();
		loadWifiList(0);
		eventListView.removeFooterView(noResultView);
		eventListView.addFooterView(loadingView);
		if (eventListView.getHeaderViewsCount() == 0)
			eventListView.addHeaderView(searchTimeView);
		eventListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		mIsSearchingEvent = true;
		// After 180000 ms (3 minutes) a search that is still flagged is ended by swapping the
		// loading footer for the no-result footer and removing the header.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mIsSearchingEvent) {
					mIsSearchingEvent = false;					
					CameraSetupActivity.this.eventListView
							.removeHeaderView(searchTimeView);
					CameraSetupActivity.this.eventListView
							.removeFooterView(loadingView);
					CameraSetupActivity.this.eventListView
							.addFooterView(noResultView);
					adapter.notifyDataSetChanged();
				}
			}
		}, 180000L);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_EVENT_DETAIL) {
			String eventuuid  = data.getExtras().getString("event_uuid");

			for (Object obj : list) {
				EventInfo info = (EventInfo) obj;

				if(info.getUUID().equalsIgnoreCase(eventuuid)) {
					info.EventStatus = EventInfo.EVENT_READED;

					adapter.notifyDataSetChanged();

					return;
				}
			}
		}
		else if(requestCode == REQUEST_CODE_EVENT_SEARCH) {
			if (resultCode == RESULT_OK) {
				data.getExtras();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int ori = getResources().getConfiguration().orientation; //获取屏幕方向
	}

	@Override
	protected void onDestroy() {
		Log.i("wifi", "退出窗口1");
		if (myCamera != null) {
			myCamera.unregisterIOTCListener(this);
			myCamera.disconnect();
			myCamera = null;
		}
		mRunning = false;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Read by the LAN-search thread and cleared from the main thread to stop it.
	 */
	boolean mRunning = false;
	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Each instance gets a random UUID, which is how onActivityResult finds the entry a detail
	 * screen reported on.
	 */
	public class EventInfo {
		public final static int EVENT_READED = 1;
		public final static int EVENT_NORECORD = 2;

		public int EventType;
		public int EventStatus;
		public long Time;
		public AVIOCTRLDEFs.STimeDay EventTime;
		private UUID m_uuid;

		public EventInfo(int type, long time, int status) {
			m_uuid = UUID.randomUUID();

			EventType= type;
			Time = time;
			EventStatus = status;
		}

		public EventInfo(int type, AVIOCTRLDEFs.STimeDay datetime, int status) {
			m_uuid = UUID.randomUUID();

			EventType= type;
			EventTime = datetime;
			EventStatus = status;
		}

		public String getUUID() {
			return m_uuid.toString();
		}
	}

	private final class ViewHolder {
		public TextView time;
		public TextView event;
		public FrameLayout indicator;
	}

	/**
	 * Reads the shared list directly, so callers must call notifyDataSetChanged after changing it.
	 * Recycled rows reuse their ViewHolder through the view tag.
	 */
	public class EventListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public EventListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			SoftMyAPXXXXInfo evtInfo = (SoftMyAPXXXXInfo) getItem(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.event_list, null);
				viewHolder = new ViewHolder();

				viewHolder.event = (TextView) convertView.findViewById(R.id.event);
				viewHolder.time = (TextView) convertView.findViewById(R.id.time);
				viewHolder.indicator = (FrameLayout) convertView.findViewById(R.id.eventLayout);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.event.setText(evtInfo.ssid);
			viewHolder.time.setText(evtInfo.myap);

			if (viewHolder.indicator != null)
				viewHolder.indicator.setVisibility(View.VISIBLE);
			
			viewHolder.event.setTypeface(null, Typeface.BOLD);
			viewHolder.event.setTextColor(Color.BLACK);

			return convertView;
		}
		
		@Override
		public boolean isEnabled(int position) {
			if(list.size() == 0)
				return false;
			
			return super.isEnabled(position);
		}

	}
}
