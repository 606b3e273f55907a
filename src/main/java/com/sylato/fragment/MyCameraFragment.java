/*
 * Shows the account's cameras in a list and keeps each entry's connection status current. On start
 * it stops and clears every camera, fetches the device list from the web server, and creates,
 * connects and queries one camera per entry. Device entries go into UbiaApplication.myDeviceList
 * and their cameras into UbiaApplication.CameraList, and the code pairs the two lists by position.
 * Camera callbacks are posted to a Handler, which updates the matching entry's Status and online
 * flag and refreshes the adapter. Menus, list clicks, bus events and activity results add, edit,
 * reconnect or remove entries in both lists together.
 */
package com.sylato.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.sylato.AddDeviceActivity;
import com.sylato.EditDeviceActivity;
import com.sylato.LiveViewActivity;
import com.sylato.MyCamera;
import com.sylato.P4PLive.R;
import com.sylato.UbiaApplication;
import com.sylato.base.BaseContentFragment;
import com.sylato.bean.DeviceInfo;
import com.sylato.bean.DeviceSearchResult;
import com.sylato.db.DatabaseManager;
import com.sylato.db.DatabaseManager1;
import com.sylato.http.HttpClient;
import com.sylato.manager.NotificationTagManager;
import com.sylato.otto.message.DeviceRemoveMessage;
import com.sylato.widget.MyProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives list-row clicks, the add button's click and camera callbacks. Every camera callback is
 * turned into a Message for the handler field, so entries are changed on the thread that
 * constructed this fragment.
 */
public class MyCameraFragment extends BaseContentFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, IRegisterIOTCListener {
	/**
	 * Filled lazily by getInstance, so later calls get the same fragment back.
	 */
	public static MyCameraFragment myCameraFragment = null;
	/**
	 * While this is nonzero, the adapter skips writing status text and colour, and rows keep
	 * whatever state they last showed.
	 */
	public static int nShowMessageCount = 0;

	public static MyCameraFragment getInstance() {
		if (myCameraFragment == null)
			myCameraFragment = new MyCameraFragment();
		return myCameraFragment;
	}

	/**
	 * Maps an event code to a localized label. Code 0 gives the "all" label when isSearch is true
	 * and the full-time recording label otherwise. Codes not listed, such as 7, give an empty
	 * string.
	 */
	public static final String getEventType(Context context, int eventType,
			boolean isSearch) {
		String result;
		switch (eventType) {
		case 0:
			result = isSearch ? context.getText(R.string.evttype_all).toString()
					: context.getText(R.string.evttype_fulltime_recording).toString();
			break;
		case 1:
			result = context.getText(R.string.evttype_motion_detection).toString();
			break;
		case 2:
			result = context.getText(R.string.evttype_video_lost).toString();
			break;
		case 3:
			result = context.getText(R.string.evttype_io_alarm).toString();
			break;
		case 4:
			result = context.getText(R.string.evttype_motion_pass).toString();
			break;
		case 5:
			result = context.getText(R.string.evttype_video_resume).toString();
			break;
		case 6:
			result = context.getText(R.string.evttype_io_alarm_pass).toString();
			break;
		case 16:
			result = context.getText(R.string.evttype_expt_reboot).toString();
			break;
		case 17:
			result = context.getText(R.string.evttype_sd_fault).toString();
			break;
		default:
			result = "";
			break;
		}
		return result;
	}

	/**
	 * Tag for the log lines written by initCameraList.
	 */
	private static String TAG = "MyCameraListFragment";
	public static boolean mCameraLoaded = false;
	/**
	 * Request codes for activity results. onActivityResult compares requestCode against
	 * LIVE_VIEW_REQUEST and CAMERA_SCAN_REQUEST, and the add screen is started with code 0.
	 */
	private static final int CAMERA_SCAN_ADD_REQUEST = 201;
	private static final int LIVE_VIEW_REQUEST = 202;
	private static final int CAMERA_SCAN_REQUEST = 203;
	/**
	 * MENU
	 */
	private static final int MENU_SETTING = 0;
	/**
	 * Options-menu id for the add item. MENU_DELETE below has the same value, 1, but it belongs to
	 * the context menu, which is handled in a different callback.
	 */
	private static final int MENU_ADD = 1;
	private static final int MENU_RECONNECT = 2;
	/**
	 * CTX MENU - OPERATION WITH CAMERA
	 */
	private static final int MENU_DELETE = 1;

	/**
	 * The views below are set in onCreateView and must exist before onActivityCreated and the HTTP
	 * callbacks use them.
	 */
	private ListView mListView;
	private CameraAdapter mAdapter;
	private View mEmptyLayout;
	private MyProgressBar mProgressBar;
	private ViewGroup mRootView;
	/**
	 * Read from the helper's config in onCreate. mAccount identifies the user in every server
	 * call.
	 */
	private String mAccount;
	private String mPassword;
	private HttpClient mHttpClient;

	/**
	 * Builds the HTTP client from the stored token and token secret. It must run before
	 * onActivityCreated starts the server load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String token = getHelper().getConfig("TOKEN");
		String tokenSecret = getHelper().getConfig("TOKEN_SECRET");
		mAccount = getHelper().getConfig("USER_NAME");
		mPassword = getHelper().getConfig("USER_PASSWORD");
		mHttpClient = new HttpClient(token, tokenSecret);
	}

	/**
	 * The adapter wraps the shared static myDeviceList itself, so any change to that list shows up
	 * after notifyDataSetChanged.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.menu_my_camera);
		mAdapter = new CameraAdapter(getActivity(),
				UbiaApplication.myDeviceList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		loadMyCameraListFromWebServer();

	}

	/**
	 * Opens the add screen only while fewer than 4 cameras exist; at 4 or more nothing happens.
	 * Request code 0 sends the returned device to the first branch of onActivityResult.
	 */
	public void add_camera() {
		Log.i("mycamera", "add_camera...................");
		if (UbiaApplication.CameraList.size() < 4) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), AddDeviceActivity.class);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Stops, disconnects and unregisters every current camera before both lists are cleared, so no
	 * camera from the old list keeps reporting to this fragment. The lists are rebuilt only when
	 * the server replies.
	 */
	private void loadMyCameraListFromWebServer() {
		for (int i = 0; i < UbiaApplication.CameraList.size(); i++) {
			MyCamera myCamera = UbiaApplication.CameraList.get(i);
			myCamera.stop(0);
			myCamera.disconnect();
			myCamera.unregisterIOTCListener(this);
		}
		UbiaApplication.myDeviceList.clear();
		UbiaApplication.CameraList.clear();
		mHttpClient.getMyDeviceList(mAccount, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				// Both lists were just cleared above, so the progress bar shows unless entries
				// were added in the meantime.
				if (UbiaApplication.myDeviceList.size() == 0) {
					mProgressBar.show();
				}
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				Log.d("mycamera", "getAntsApplication.myDeviceList:"
						+ response.toString());
				mProgressBar.dismiss();
				JSONArray jsonList;
				// A reply with no UID_list array leaves both lists empty and the adapter is not
				// notified.
				if ((jsonList = response.optJSONArray("UID_list")) != null) {
					List<DeviceInfo> deviceInfos = parseMyUidList(jsonList);
					// An exception from the merge is printed, and the adapter is still notified
					// with whatever the lists hold.
					try {
						updateMyDeviceInfos(deviceInfos);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				// On failure only the progress bar is dismissed, and the lists stay empty.
				super.onFailure(e, errorResponse);
				mProgressBar.dismiss();
			}

		});
	}

	/**
	 * For each server entry, builds a DeviceInfo and a MyCamera, then connects the camera and
	 * appends it to CameraList, in the same order as the returned list. Missing fields read as
	 * empty strings or false. If an element is not an object, the loop stops at it, and the
	 * entries before it keep their started cameras.
	 */
	protected List<DeviceInfo> parseMyUidList(JSONArray jsonList) {
		List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
		try {
			JSONObject jo = null;
			String uid, name, location;
			String acc;
			String pwd;
			boolean isPrivate;
			boolean isPublic;
			boolean isShare;
			boolean online;
			for (int i = 0; i < jsonList.length(); i++) {
				jo = jsonList.getJSONObject(i);
				uid = jo.optString("UID");
				name = jo.optString("Name");
				acc = jo.optString("LoginID");
				pwd = jo.optString("Password");
				location = jo.optString("Location");
				isPrivate = jo.optBoolean("private");
				isPublic = jo.optBoolean("public");
				isShare = jo.optBoolean("share");
				online = jo.optBoolean("online");
				Log.i("mycamera", uid);
				DeviceInfo newDevice = new DeviceInfo(uid, name, location,
						isPrivate, isPublic, isShare, online);

				// Cameras shared to this account come flagged "share", with their owner in "webaccount".
				newDevice.isMy = !isShare;
				newDevice.shareUser = jo.optString("webaccount");
				newDevice.viewAccount = acc;
				newDevice.viewPassword = pwd;
				// The camera's UUID is copied into the entry, which ties the row to its camera.
				MyCamera camera = new MyCamera(name, uid, acc, pwd);

				newDevice.UUID = camera.getUUID();

				deviceInfos.add(newDevice);
				// Registering before connect and start lets callbacks raised by those calls reach
				// the handler.
				camera.registerIOTCListener(this);
				camera.connect(uid);

				// Channel 0 is started with the view credentials. Replies to the four IO control
				// requests below come back through receiveIOCtrlData.
				camera.start(0, acc, pwd);
				camera.sendIOCtrl(0, 808,
						AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
				camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
						AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());

				camera.sendIOCtrl(0, 810,
						AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
				camera.sendIOCtrl(0, 928,
						AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
				camera.LastAudioMode = 1;
				// CameraList gets one camera per returned entry. The context-menu and delete code
				// read a device and its camera from the same position.
				UbiaApplication.CameraList.add(camera);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return deviceInfos;
	}

	/**
	 * Merges the server list into myDeviceList. New entries are saved through DatabaseManager1 and
	 * given the returned row id as DBID. Entries already present (by equals) only take the new
	 * online flag. Example: the server returns A and B while the list holds own entries A and C. B
	 * is added, A's online flag is updated, and C is removed from the database and the list.
	 */
	protected void updateMyDeviceInfos(List<DeviceInfo> deviceInfos) {
		for (DeviceInfo deviceInfo : deviceInfos) {
			if (!UbiaApplication.myDeviceList.contains(deviceInfo)) {

				DatabaseManager1 databaseManager1 = new DatabaseManager1(
						getActivity());
				long db_id = databaseManager1.addMyDevice(
						deviceInfo.nickName, deviceInfo.UID,
						deviceInfo.viewAccount, deviceInfo.viewPassword,
						deviceInfo.location, deviceInfo.EventNotification,
						deviceInfo.channelIndex, deviceInfo.isPrivate,
						deviceInfo.isPublic, deviceInfo.isShare,
						deviceInfo.isAlarm);
				deviceInfo.DBID = db_id;
				UbiaApplication.myDeviceList.add(deviceInfo);
			}

			else

				for (DeviceInfo de : UbiaApplication.myDeviceList) {
					if (de.equals(deviceInfo)) {
						de.online = deviceInfo.online;
						break;
					}
				}

		}
		// Walks backwards so a removal does not shift the entries still to be checked. Only own
		// entries (isMy) are removed, so shared ones stay even when the server omits them.
		for (int i = UbiaApplication.myDeviceList.size() - 1; i >= 0; i--) {
			DeviceInfo deviceInfo = UbiaApplication.myDeviceList.get(i);
			if ((deviceInfo.isMy)) {
				if (!deviceInfos.contains(deviceInfo)) {
					DatabaseManager dm = new DatabaseManager(getActivity());
					dm.removeDeviceByUID(deviceInfo.UID);
					UbiaApplication.myDeviceList.remove(deviceInfo);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds entries for devices shared to the account, with owner and message, from the
	 * webaccount and message fields. It creates no cameras and touches neither static list.
	 */
	protected List<DeviceInfo> parseShareUidList(JSONArray jsonList) {
		List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
		try {
			JSONObject jo = null;
			String uid, name, location;
			String shareUser;
			String shareMessage;
			boolean online;
			for (int i = 0; i < jsonList.length(); i++) {
				jo = jsonList.getJSONObject(i);
				uid = jo.optString("UID");
				name = jo.optString("Name");
				location = jo.optString("Location");
				shareUser = jo.optString("webaccount");
				shareMessage = jo.optString("message");
				online = jo.optBoolean("online");
				DeviceInfo newDevice = new DeviceInfo(uid, name, location,
						shareUser, shareMessage, online);
				deviceInfos.add(newDevice);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return deviceInfos;
	}

	/**
	 * Rebuilds myDeviceList from the local device table in _id order, and creates, connects and
	 * queries a camera for each row. Only myDeviceList is cleared while cameras are appended to
	 * CameraList, so CameraList must be empty beforehand to keep positions paired.
	 */
	private void initCameraList() {

		Log.i(TAG, "INTO METHOD >>>initCameraList");

		UbiaApplication.myDeviceList.clear();

		DatabaseManager dbHelper = new DatabaseManager(getActivity());

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// The projection's order fixes the cursor indexes read below, from 0 for _id to 13 for
		// share_msg.
		Cursor cursor = db.query("device", new String[] { "_id",
				"dev_nickname", "dev_uid", "view_acc", "view_pwd",
				"camera_channel", "public", "private", "share", "location",
				"alarm", "my", "share_user", "share_msg" }, null, null, null,
				null, "_id");

		while (cursor.moveToNext()) {

			long id = cursor.getLong(0);
			String nickname = cursor.getString(1);
			String uid = cursor.getString(2);
			String acc = cursor.getString(3);
			String pwd = cursor.getString(4);
			int channel = cursor.getInt(5);
			boolean isPublic = false;
			// Flags are stored as integers, and only the value 1 counts as true.
			if (cursor.getInt(6) == 1) {
				isPublic = true;
			}
			boolean isPrivate = false;
			if (cursor.getInt(7) == 1) {
				isPrivate = true;
			}
			boolean isShare = false;
			if (cursor.getInt(8) == 1) {
				isShare = true;
			}
			String location = cursor.getString(9);
			boolean isAlarm = false;
			if (cursor.getInt(10) == 1) {
				isAlarm = true;
			}
			boolean isMy = false;
			if (cursor.getInt(11) == 1) {
				isMy = true;
			}
			String shareUser = cursor.getString(12);
			String shareMessage = cursor.getString(13);

			Log.i(TAG, "nickname:" + nickname + " ,dev_uid:" + uid + " ,acc:"
					+ acc);

			MyCamera camera = new MyCamera(nickname, uid, acc, pwd);

			DeviceInfo deviceInfo = new DeviceInfo(id, camera.getUUID(),
					nickname, uid, location, acc, pwd, channel, isPrivate,
					isPublic, isShare, isAlarm, isMy, shareUser, shareMessage);

			UbiaApplication.myDeviceList.add(deviceInfo);

			camera.registerIOTCListener(this);

			camera.connect(uid);

			camera.start(0, acc, pwd);
			camera.sendIOCtrl(0, 808,
					AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
			camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
			camera.sendIOCtrl(0, 810,
					AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
			camera.sendIOCtrl(0, 928,
					AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
			camera.LastAudioMode = 1;
			UbiaApplication.CameraList.add(camera);

			// The alarm column decides whether the UID is added to or removed from the
			// notification tags. This keeps the tag set in step with the table on every load.
			if (isAlarm)
				NotificationTagManager.getInstance().addTag(uid);
			else
				NotificationTagManager.getInstance().removeTag(uid);

		}

		// The cursor is closed before the database it came from.
		cursor.close();
		db.close();
	}

	/**
	 * Also wires the add button to this fragment's onClick and registers the list for the context
	 * menu that onContextItemSelected handles.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		View v = View.inflate(getActivity(), R.layout.camera_list, null);
		mRootView = (ViewGroup) v;
		mProgressBar = new MyProgressBar(getActivity(), mRootView);
		mListView = (ListView) v.findViewById(R.id.list);
		v.findViewById(R.id.btnAddDevice).setOnClickListener(this);
		mEmptyLayout = v.findViewById(R.id.empty_layout);
		registerForContextMenu(mListView);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item1 = menu
				.add(Menu.NONE, MENU_ADD, Menu.NONE, "");
		item1.setIcon(R.drawable.ic_menu_add);
		// This second call replaces the icon set on the line above, so add_normal is shown.
		item1.setIcon(R.drawable.add_normal);
		item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return true;
	}

	/**
	 * The add branch applies the same limit of 4 cameras as add_camera and still returns the
	 * superclass result. Home toggles the sliding menu and returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_ADD:

			// 前端限定最多添加4个设备
			
			if (UbiaApplication.CameraList.size() < 4) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), AddDeviceActivity.class);
				startActivityForResult(intent, 0);
			}			 
			result = super.onOptionsItemSelected(item);
			break;
			
		case android.R.id.home:
			super.toggleSlidingMenu();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Offers reconnect, edit and remove for the long-pressed row.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, MENU_RECONNECT, Menu.NONE,
				getString(R.string.ctxReconnect));
		menu.add(Menu.NONE, MENU_SETTING, Menu.NONE,
				getString(R.string.ctxEditCamera));
		menu.add(Menu.NONE, MENU_DELETE, Menu.NONE,
				getString(R.string.ctxRemoveCamera));
		menu.setHeaderTitle(R.string.title_operation);
	}

	/**
	 * The row position indexes both static lists, which assumes entry and camera share that
	 * position. Every branch returns the superclass's result.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int pos = info.position;
		final DeviceInfo deviceInfo = UbiaApplication.myDeviceList.get(pos);
		final MyCamera camera = UbiaApplication.CameraList.get(pos);

		switch (item.getItemId()) {
		// Reconnects with the same steps as a fresh load: disconnect, connect, start channel 0,
		// then the four requests, here with the device-info request first.
		case MENU_RECONNECT:
			Log.i("IOTCamera", "reconnect:" + deviceInfo.UID);
			camera.disconnect();
			camera.connect(deviceInfo.UID);
			camera.start(0, deviceInfo.viewAccount, deviceInfo.viewPassword);
			camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
			camera.sendIOCtrl(0, 808,
					AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
			camera.sendIOCtrl(0, 810,
					AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
			camera.sendIOCtrl(0, 928,
					AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
			break;

		case MENU_DELETE:

			// Own devices and shared devices are removed through different server calls.
			if (deviceInfo.isMy) {
				doDeleteMyDevice(deviceInfo.UID, pos);
			} else {
				doDeleteShareDevice(deviceInfo.UID, deviceInfo.shareUser, pos);
			}
			break;
		// Passes the entry's database id, UUID, UID, credentials, nickname and channel as extras
		// to the edit screen, with request code 2.
		case MENU_SETTING:
			Bundle bundle = new Bundle();
			DeviceInfo deviceinfo = UbiaApplication.myDeviceList.get(pos);
			bundle.putLong("db_id", deviceinfo.DBID);
			bundle.putString("dev_uuid", deviceinfo.UUID);
			bundle.putString("dev_uid", deviceinfo.UID);
			bundle.putString("view_acc", deviceinfo.viewAccount);
			bundle.putString("view_pwd", deviceinfo.viewPassword);
			bundle.putString("dev_nickname", deviceinfo.nickName);
			bundle.putInt("camera_channel", deviceinfo.channelIndex);
			Intent intent = new Intent(getActivity(), EditDeviceActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 2);

			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * When ISWEB is false, the entry and camera at pos are dropped from the lists only, and no
	 * database or server call is made. Otherwise the server is asked first, and on success the
	 * database row and both list entries are removed. pos must still point at the same device when
	 * the reply arrives.
	 */
	private void doDeleteMyDevice(final String UID, final int pos) {
		String password = getHelper().getConfig("USER_PASSWORD");

		if (!UbiaApplication.ISWEB) {
			mProgressBar.dismiss();
			DeviceInfo deviceInfo = UbiaApplication.myDeviceList.get(pos);
			MyCamera camera = UbiaApplication.CameraList.get(pos);
			camera.stop(0);
			camera.disconnect();

			camera.unregisterIOTCListener(this);
			UbiaApplication.CameraList.remove(camera);
			UbiaApplication.myDeviceList.remove(deviceInfo);
			mAdapter.notifyDataSetChanged();
		}

		else
			mHttpClient.removeDevice(mAccount, "", password, UID,
					new JsonHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
							mProgressBar.show();
						}

						@Override
						public void onSuccess(int statusCode, JSONObject response) {
							super.onSuccess(statusCode, response);
							mProgressBar.dismiss();
							// The local row is deleted by UID, while the lists are updated by
							// position.
							new DatabaseManager(getActivity()).removeDeviceByUID(UID);
							DeviceInfo deviceInfo = UbiaApplication.myDeviceList
									.get(pos);
							MyCamera camera = UbiaApplication.CameraList.get(pos);
							camera.stop(0);
							camera.disconnect();

							camera.unregisterIOTCListener(MyCameraFragment.this);
							UbiaApplication.CameraList.remove(camera);
							UbiaApplication.myDeviceList.remove(deviceInfo);
							mAdapter.notifyDataSetChanged();

						}

						@Override
						public void onFailure(Throwable e, JSONObject errorResponse) {
							// On failure the lists and database are left unchanged.
							mProgressBar.dismiss();
							super.onFailure(e, errorResponse);
						}

					});

	}

	/** Removes the device and its camera at pos from both lists, stopping the camera, so the lists stay in step. */
	private void removeDeviceAt(int pos) {
		// An out-of-range pos throws from this first remove, before either list changes.
		UbiaApplication.myDeviceList.remove(pos);
		MyCamera camera = UbiaApplication.CameraList.remove(pos);
		camera.stop(0);
		camera.disconnect();
		camera.unregisterIOTCListener(this);
	}

	/**
	 * Asks the server to drop the share of UID that shareUser gave to this account. The password
	 * is read from config at call time.
	 */
	private void doDeleteShareDevice(final String UID, String shareUser,
			final int pos) {
		String password = getHelper().getConfig("USER_PASSWORD");
		mHttpClient.removeShareDevice(mAccount, password, shareUser, UID,
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						mProgressBar.show();
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						mProgressBar.dismiss();
						String result = response.toString();
						Log.d("response", result);
						// Success is judged by the text "successful" appearing anywhere in the
						// response; otherwise the raw response is shown to the user. The device
						// entry, its camera, database row and notification tag are removed.
						if (result.indexOf("successful") != -1) {
							DatabaseManager dm = new DatabaseManager(
									getActivity());
							dm.removeDeviceByUID(UID);
							removeDeviceAt(pos);
							NotificationTagManager.getInstance().removeTag(UID);
							mAdapter.notifyDataSetChanged();
						} else
							getHelper().showMessage(result);
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						// On failure the entry stays in the lists and the database.
						mProgressBar.dismiss();
						super.onFailure(e, errorResponse);
					}

				});

	}

	/**
	 * Handles three results, each only with RESULT_OK: a device returned by the add screen (code
	 * 0), a return from live view, and a scanned code. Any other result is ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("mycamera", "onActivityResult:" + requestCode + ",resultCode:"
				+ resultCode);
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Log.i("mycamera", "onActivityResult");
			// With code 0 and RESULT_OK, the intent must carry a deviceInfo extra, or the calls
			// below throw.
			Bundle bundle = data.getExtras();
			DeviceInfo device = null;
			device = (DeviceInfo) bundle.get("deviceInfo");

			MyCamera camera = new MyCamera(device.nickName, device.UID,
					device.viewAccount, device.viewPassword);
			Log.i("mycamera", "UUID:" + camera.getUUID());
			// The new entry takes the UUID of the camera created for it, just as entries loaded
			// from the server do.
			device.setUUID(camera.getUUID());

			// The entry and its camera are appended to the ends of both lists, so their positions
			// match. This branch does not write the entry to the database.
			UbiaApplication.myDeviceList.add(device);
			camera.registerIOTCListener(this);

			camera.connect(device.UID);

			camera.start(0, device.viewAccount, device.viewPassword);
			camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
					AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
			camera.sendIOCtrl(0, 808,
					AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
			camera.sendIOCtrl(0, 810,
					AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
			camera.sendIOCtrl(0, 928,
					AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
			camera.LastAudioMode = 1;
			UbiaApplication.CameraList.add(camera);
			mAdapter.notifyDataSetChanged();
			mEmptyLayout.setVisibility(View.GONE);
		} else if (requestCode == LIVE_VIEW_REQUEST
				&& resultCode == Activity.RESULT_OK) {
			mAdapter.notifyDataSetChanged();
		} else if (requestCode == CAMERA_SCAN_REQUEST
				&& resultCode == Activity.RESULT_OK) {
			// The scanned code becomes the UID of a search result, which is handed to the add
			// screen under CAMERA_SCAN_ADD_REQUEST.
			String code = data.getStringExtra("code");
			DeviceSearchResult searchResult = new DeviceSearchResult();
			searchResult.UID = code;
			Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
			intent.putExtra("searchResult", searchResult);
			startActivityForResult(intent, CAMERA_SCAN_ADD_REQUEST);
		}
	}

	/**
	 * Bus event carrying updated device data. Its fields are copied into the first entry with the
	 * same UID. A null event is ignored, and an unmatched UID only refreshes the list.
	 */
	@Subscribe
	public void onEvent(DeviceInfo de) {
		if (de != null) {
			for (DeviceInfo deviceInfo : UbiaApplication.myDeviceList) {

				if (deviceInfo.UID.equals(de.UID)) {
					deviceInfo.copyFrom(de);
					break;
				}

			}
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Only this fragment's listener is removed; the cameras stay connected in the static list.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterForContextMenu(mListView);
		// The next onActivityCreated reloads the list and registers the new cameras again.
		for (MyCamera camera : UbiaApplication.CameraList)
			camera.unregisterIOTCListener(this);
	}

	/**
	 * Passes the tapped entry and its position to live view. LIVE_VIEW_REQUEST makes the return
	 * refresh the list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
		DeviceInfo deviceinfo = UbiaApplication.myDeviceList.get(pos);

		Intent intent = new Intent(getActivity(), LiveViewActivity.class);
		intent.putExtra("deviceInfo", deviceinfo);
		intent.putExtra("pos", pos);
		startActivityForResult(intent, LIVE_VIEW_REQUEST);
	}

	/**
	 * Removes the entry whose UID matches exactly, along with its camera at the same index. The
	 * database and server are not touched here, and an unknown UID is ignored.
	 */
	@Subscribe
	public void onDeviceRemoved(DeviceRemoveMessage message) {
		String uid = message.getDeviceId();

		DeviceInfo deviceInfo = null;
		for (DeviceInfo di : UbiaApplication.myDeviceList) {
			if (di.UID.equals(uid)) {
				deviceInfo = di;
				break;
			}
		}

		if (deviceInfo != null) {
			removeDeviceAt(UbiaApplication.myDeviceList.indexOf(deviceInfo));
			mAdapter.notifyDataSetChanged();
		}
	}

	protected static final int LIVE_VIEW_RETURN_MESSAGE = -999;

	/**
	 * Looks up the entry and the camera by case-insensitive UID, each on its own, so either can be
	 * null. After the switch, every message copies the session mode and refreshes the list.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String strID = bundle.getString("requestDevice");
			// Only IO control messages carry data; for session and channel states this is null.
			byte[] data = bundle.getByteArray("data");
			DeviceInfo deviceInfoTmp = null;
			for (int i = 0; i < UbiaApplication.myDeviceList.size(); i++) {
				if (UbiaApplication.myDeviceList.get(i).UID
						.equalsIgnoreCase(strID)) {

					deviceInfoTmp = UbiaApplication.myDeviceList.get(i);
					break;
				}

			}

			MyCamera camera = null;
			for (int i = 0; i < UbiaApplication.CameraList.size(); i++) {
				if (UbiaApplication.CameraList.get(i).getUID()
						.equalsIgnoreCase(strID)) {
					camera = UbiaApplication.CameraList.get(i);
					break;
				}
			}

			// msg.what is either a session/channel state or an IO control type
			switch (msg.what) {
			case 1:
				// Sets the connecting status only while the session or channel 0 is down, so a
				// late message cannot overwrite a live connection.
				if (camera != null) {
					if (!camera.isSessionConnected()
							|| !camera.isChannelConnected(0)) {
						if (deviceInfoTmp != null) {
							deviceInfoTmp.Status = "连接中...";
							deviceInfoTmp.online = false;
						}
					}
				}
				break;
			case 2:
				// Marks the entry online only when both the session and channel 0 are up. A
				// pending ChangePassword flag is cleared here and the UID's row in the remove list
				// is deleted.
				if (camera != null) {
					if (camera.isSessionConnected()
							&& camera.isChannelConnected(0)) {
						if (deviceInfoTmp != null) {
							deviceInfoTmp.Status = "在线";
							deviceInfoTmp.online = true;
							if (deviceInfoTmp.ChangePassword) {
								deviceInfoTmp.ChangePassword = false;
								DatabaseManager dm = new DatabaseManager(
										getActivity());
								String dev_uid = deviceInfoTmp.UID;
								dm.delete_remove_list(dev_uid);
							}

						}

					}
				}

				break;
			case 3:
				if (deviceInfoTmp != null) {
					deviceInfoTmp.Status = "离线";
					deviceInfoTmp.online = false;
					// Auto-reconnect is scheduled at most three times per device for this state
					// and state 6 together, counted by connect_count.
					if (deviceInfoTmp.connect_count < 3) {
						checkWiFi(camera, deviceInfoTmp);
						deviceInfoTmp.connect_count++;
					}
				}
				// The camera is disconnected after any retry is scheduled; the retry thread
				// connects it again about 30 seconds later.
				if (camera != null)
					camera.disconnect();
				break;
			case 4:
				if (deviceInfoTmp != null) {
					deviceInfoTmp.Status = "未知设备";
					deviceInfoTmp.online = false;
				}

				break;
			case 5:
				if (deviceInfoTmp != null) {
					deviceInfoTmp.Status = "错误密码";
					deviceInfoTmp.online = false;
				}
				// A wrong-password state disconnects without scheduling a retry.
				if (camera != null)
					camera.disconnect();
				break;
			// Same status change and retry limit as state 3, but the camera is not disconnected
			// here.
			case 6:
				if (deviceInfoTmp != null) {
					deviceInfoTmp.Status = "离线";
					deviceInfoTmp.online = false;
					if (deviceInfoTmp.connect_count < 3) {
						checkWiFi(camera, deviceInfoTmp);
						deviceInfoTmp.connect_count++;
					}
				}
				break;
			case 8:
				if (deviceInfoTmp != null) {
					deviceInfoTmp.Status = "连接失败";
					deviceInfoTmp.online = false;
				}

				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
				if (Packet.byteArrayToInt_Little(data, 40) == -1)
					if (camera != null) {
						if (camera.getSDCardFormatSupported(0)) {
							if (deviceInfoTmp != null
									&& deviceInfoTmp.ShowTipsForFormatSDCard) {
							}

						}
					}
				break;
			// A zero at byte index 4 of the reply shows the format-success toast, and any other
			// value shows the failure toast.
			case 897:
				byte[] result = data;
				if (result[4] == 0)
					Toast.makeText(
							getActivity(),
							getActivity().getText(R.string.tips_format_sdcard_success).toString(),
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(
							getActivity(),
							getActivity().getText(R.string.tips_format_sdcard_failed).toString(),
							Toast.LENGTH_SHORT).show();
				break;

			case 8191: {
				byte[] timezone1 = new byte[8];
				System.arraycopy(data, 0, timezone1, 0, 8);
				AVIOCTRLDEFs.STimeDay starttime = new AVIOCTRLDEFs.STimeDay(timezone1);

				int endtime = Packet.byteArrayToInt_Little(data, 12);
				int size = Packet.byteArrayToInt_Little(data, 16);
				if (size != 4) {
				}
				break;
			}
			}
			// Only when both lookups succeeded is the displayed mode updated from the live
			// session.
			if (deviceInfoTmp != null && camera != null)
				deviceInfoTmp.Mode = camera.getSessionMode();

			mAdapter.notifyDataSetChanged();
			super.handleMessage(msg);
		};
	};

	/**
	 * Runs off the UI thread. The counter goes up once per one-second sleep, so the reconnect and
	 * the four info requests are sent once, about 30 seconds after the thread starts, and the
	 * thread ends.
	 */
	private void checkWiFi(final Camera camera, final DeviceInfo deviceInfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				int wifiCheckCount = 0;
				while (true) {
					// The counter rises only after a full sleep. If sleep throws, that pass is not
					// counted and the loop waits again.
					try {
						Thread.sleep(1000);
						wifiCheckCount++;
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// The reconnect steps run on this background thread, not on the handler's
					// thread.
					if (wifiCheckCount == 30) {
						camera.disconnect();
						camera.connect(deviceInfo.UID);
						camera.start(0, deviceInfo.viewAccount,
								deviceInfo.viewPassword);

						camera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ,
								AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());

						camera.sendIOCtrl(
								0,
								808,
								AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq
										.parseContent());
						camera.sendIOCtrl(
								0,
								810,
								AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq
										.parseContent());
						camera.sendIOCtrl(
								0,
								928,
								AVIOCTRLDEFs.SMsgAVIoctrlTimeZone
										.parseContent());
						break;
					}
				}
			}
		}).start();
	}

	/**
	 * Fades an image in over 500 ms the first time its URI is shown, and sets the bitmap directly
	 * after that. The list of shown URIs is static, so all instances share it, and a URI is added
	 * again on each load.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
				} else {
					imageView.setImageBitmap(loadedImage);
				}
				displayedImages.add(imageUri);
			}
		}
	}

	/**
	 * Adapter over the list passed in, here the shared myDeviceList. Rows are recycled through
	 * ViewHolder, and each row's id is its position.
	 */
	public class CameraAdapter extends BaseAdapter implements View.OnClickListener {

		private FragmentActivity context;
		private List<DeviceInfo> deviceInfos;

		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private DisplayImageOptions options;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public CameraAdapter(FragmentActivity context,
				List<DeviceInfo> deviceInfos) {
			super();
			this.context = context;
			this.deviceInfos = deviceInfos;
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.camera_thumbnail)
					.showImageForEmptyUri(R.drawable.camera_thumbnail)
					.showImageOnFail(R.drawable.camera_thumbnail)
					.build();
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
			return position;
		}

		/**
		 * Always sets the nickname. Status text and colour are written only while
		 * nShowMessageCount is 0: opaque 0xff000099 when online, grey 0xff666666 otherwise.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceInfo deviceInfo = deviceInfos.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.camera_list_item, null);
				holder.cameraListItemPrimary = (TextView) convertView
						.findViewById(R.id.cameraListItemPrimary);
				holder.ivCameraState = (TextView) convertView
						.findViewById(R.id.ivCameraState);
				holder.cameraListItemThumbnail = (ImageView) convertView
						.findViewById(R.id.cameraListItemThumbnail);
				// The holder is stored as the row's tag so a recycled row skips the findViewById
				// lookups.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.cameraListItemPrimary.setText(deviceInfo.nickName);
			
			if(MyCameraFragment.nShowMessageCount==0)
			{
			
	
			holder.ivCameraState.setText(deviceInfo.Status);
			if (deviceInfo.online)
				holder.ivCameraState.setTextColor(0xff000099);
			else
				holder.ivCameraState.setTextColor(0xff666666);
			}
			return convertView;
		}

		class ViewHolder {
			public TextView cameraListItemPrimary;
			public TextView ivCameraState;
			public ImageView cameraListItemThumbnail;
		}

		/**
		 * Expects the clicked view's tag to hold a DeviceInfo. It builds the same extras as the
		 * context-menu edit item and uses request code 2.
		 */
		@Override
		public void onClick(View view) {
			Bundle bundle = new Bundle();
			DeviceInfo deviceInfo = (DeviceInfo) view.getTag();
			bundle.putLong("db_id", deviceInfo.DBID);
			bundle.putString("dev_uuid", deviceInfo.UUID);
			bundle.putString("dev_uid", deviceInfo.UID);
			bundle.putString("view_acc", deviceInfo.viewAccount);
			bundle.putString("view_pwd", deviceInfo.viewPassword);
			bundle.putString("dev_nickname", deviceInfo.nickName);
			bundle.putInt("camera_channel", deviceInfo.channelIndex);
			Intent intent = new Intent(getActivity(), EditDeviceActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 2);
		}

		/**
		 * On a completed load, shows the bitmap in the row's thumbnail and keeps it as the entry's
		 * snapshot. The other callbacks do nothing.
		 */
		class MyImageLoadingListener implements ImageLoadingListener {

			private ViewHolder holder;
			private DeviceInfo deviceInfo;

			public MyImageLoadingListener(ViewHolder holder,
					DeviceInfo deviceInfo) {
				super();
				this.holder = holder;
				this.deviceInfo = deviceInfo;
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap bitmap) {
				holder.cameraListItemThumbnail.setImageBitmap(bitmap);
				deviceInfo.snapshot = bitmap;
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}

		}
	}

	/**
	 * Posts the channel result to the handler, with the result code as msg.what and the camera's
	 * UID to find the entry. The camera must be a MyCamera, or the cast throws.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel,
			int resultCode) {

		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera) camera).getUID());
		bundle.putInt("sessionChannel", sessionChannel);
		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveFrameData(Camera camera, int sessionChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int sessionChannel,
			long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {

	}

	/**
	 * The IO control type becomes msg.what, so the handler's switch mixes these types with session
	 * and channel state codes. The payload rides in the bundle.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera) camera).getUID());
		bundle.putInt("sessionChannel", sessionChannel);
		bundle.putByteArray("data", data);
		Message msg = handler.obtainMessage();
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);
		handler.sendMessage(msg);

	}

	/**
	 * Posts the session state; unlike the channel case, no channel number or data is added.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera) camera).getUID());
		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	
	
	/**
	 * Only the add button is wired to this handler; any other id is ignored.
	 */
	@Override
	public void onClick(View v) {


		switch (v.getId()) {
		case R.id.btnAddDevice:
			doAddDevice();
			break;
		}
	}

	private void doAddDevice() {
		add_camera();
	}
}
