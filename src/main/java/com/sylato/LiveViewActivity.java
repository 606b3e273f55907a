/*
 * Opens the camera named by the "deviceInfo" extra, shows its selected channel in a Monitor and
 * lays the live_view controls over it. The camera reports connection state through
 * receiveChannelInfo and receiveSessionInfo, which post CONNECT_FAILED to handler. handler then
 * either reconnects through retryConnectingToCamera or switches the progress bar to an error that
 * a tap retries; mRetryConnectTime and mStopShowLoading are shared between these paths.
 * receiveFrameData hides the loading bar. onPause stops the display and onResume attaches it again
 * after a delay. Every exit goes through quit, which saves a snapshot and returns the device, and
 * onDestroy unregisters and disconnects.
 */
package com.sylato;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActivity;
import com.sylato.bean.DeviceInfo;
import com.sylato.manager.CameraManager;
import com.sylato.util.AntsUtil;
import com.sylato.widget.CameraMyProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Live view of one device channel. A control overlay sits above the Monitor, and the activity
 * handles connection retry, snapshots, recording and orientation layout.
 */
public class LiveViewActivity extends BaseActivity implements ViewSwitcher.ViewFactory,IRegisterIOTCListener,View.OnClickListener {
	
	private static final String TAG = "LiveViewActivity";
	private int mVideoWidth;
	private int mVideoHeight;
	private String mDevUID;
	private String mDevUUID;
	private int mSelectedChannel;
	private long mVideoBPS;
	private int mVideoFPS;
	private int mFrameCount;
	private int mIncompleteFrameCount;
	/**
	 * Set once by quit; any later call to quit then does nothing, even before finishing has
	 * completed.
	 */
	private boolean mQuitCalled;
	/**
	 * True from the record tap that starts recording until the tap that stops it; quit refuses to
	 * leave while it is set.
	 */
	private boolean isRecording=false;
	/**
	 * Path chosen by startRecord, read by stopRecord to show and scan the finished file.
	 */
	private String mVidePath;
	private int mStartTryTime;
	private int mConnectTryTime;
	/**
	 * 系统相册
	 */
	private static final int OPT_MENU_ITEM_ALBUM = 1;
	private static final int OPT_MENU_ITEM_SNAPSHOT = 2;
	private static final int OPT_MENU_ITEM_SUBSTREAM = 3;
	private static final int OPT_MENU_ITEM_AUDIOCTRL = 4;
	private static final int OPT_MENU_ITEM_AUDIO_IN = 5;
	private static final int OPT_MENU_ITEM_AUDIO_OUT = 6;
	private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
	private static final int STS_SNAPSHOT_SCANED = 98;

	/**
	 * Loading indicator inside the overlay. It is shown while connecting, dismissed by the first
	 * frame and switched to error text by showConnectError, and it is checked before recording
	 * starts.
	 */
	private CameraMyProgressBar mCameraMyProgressBar;
	private int mOnlineNm;
	/**
	 * Posted by receiveChannelInfo and receiveSessionInfo when they report a negative value.
	 */
	private static final int CONNECT_FAILED = 2001;
	private static final int MaxReConnectTime = 1;
	
	/**
	 * Connection callbacks post CONNECT_FAILED here so the retry and error UI run on the thread
	 * that created this handler, the one constructing the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case CONNECT_FAILED:
				// MaxReConnectTime is 1, so a failure triggers one automatic reconnect and the
				// next failure shows the error. showConnectError resets the counter, so a manual
				// retry gets one automatic retry again.
				if ( mRetryConnectTime < MaxReConnectTime ) {
					retryConnectingToCamera();
				} else {
					showConnectError();
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Automatic reconnects since the last shown error: retryConnectingToCamera raises it, and
	 * showConnectError sets it back to zero.
	 */
	private int mRetryConnectTime;
	private ImageView mRecordVideoButton;
	private RelativeLayout mCameraView;
	private TextView mCameraTimeTextView;
	private TextView mCameraLiveTextView;
	private TextView mCameraRecTextView;
	private View mLeftButton;
	private ImageView mSettingsButton;
	/**
	 * Stays null when the activity starts without a deviceInfo extra, which is why onPause, quit,
	 * the retry paths, doCapturePicture and onDestroy check it.
	 */
	private MyCamera mCamera = null;
	/**
	 * The activity's content view. It draws the channel attached by attachCamera and takes the
	 * taps that toggle the overlay.
	 */
	private Monitor monitor = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs before the Monitor or any camera object is created in this method.
		MyCamera.init();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		monitor = new Monitor(this);
		monitor.setMaxZoom(4.0f);
		setContentView(monitor);
		
		// Inflated without a parent and wired below in every case, but attached by addContentView
		// only when a device is given.
		mCameraView = (RelativeLayout) View.inflate(this, R.layout.live_view, null);
		mCameraMyProgressBar = new CameraMyProgressBar(this, mCameraView);
		mCameraUiOverlay = mCameraView.findViewById(R.id.cameraUiOverlay);
		mCameraTimeTextView =  (TextView) mCameraView.findViewById(R.id.cameraTimeTextView);
		mCameraLiveTextView = (TextView) mCameraView.findViewById(R.id.cameraLiveTextView);
		mCameraRecTextView = (TextView) mCameraView.findViewById(R.id.cameraRecTextView);
		
		mCameraView.findViewById(R.id.capturePictureButton).setOnClickListener(this);
		mLeftButton= mCameraView.findViewById(R.id.left_button);
		mLeftButton.setOnClickListener(this);
		
		mRecordVideoButton = (ImageView) mCameraView.findViewById(R.id.recordVideoButton);
		mRecordVideoButton.setOnClickListener(this);
		
		mSettingsButton = (ImageView) mCameraView.findViewById(R.id.settingsButton);
		mSettingsButton.setOnClickListener(this);
		
		// Runs after mCameraMyProgressBar is built, since it sets a click listener on it as well
		// as on monitor.
		setListeners();
		
		// Without a deviceInfo extra nothing below runs: no camera is opened and no overlay is
		// added.
		mDevice = (DeviceInfo) getIntent().getExtras().getSerializable("deviceInfo"); 
		if (mDevice != null) {
			// Only the user's own cameras get the settings button.
			if(mDevice.isMy){
				mSettingsButton.setVisibility(View.VISIBLE);
			}else{
				mSettingsButton.setVisibility(View.GONE);
			}
			// These copies of the UID and channel name the snapshot and video folders, and select
			// the channel for attaching, snapshots and recording.
			mDevUID = mDevice.UID;
			mSelectedChannel = mDevice.channelIndex;
			
			setTitle(mDevice.nickName);
			// Swaps the deserialized copy for the matching shared entry in myDeviceList, matching
			// the UID case-insensitively. With no match the copy is kept. Title, channel and
			// settings visibility were already taken from the copy.
			for(DeviceInfo info: UbiaApplication.myDeviceList)
				if(mDevUID.equalsIgnoreCase(info.UID))
				{
					mDevice = info;
					break;
				}
			
			// Runs after the swap, so the snapshot path comes from the shared entry when one
			// matched.
			loadLastSnap();
			// Registering before OpenCamera means the connection callbacks that follow reach this
			// activity.
			mCamera = CameraManager.getCamera(mDevice);
			mCamera.registerIOTCListener(this);
			CameraManager.OpenCamera(mCamera);
			Log.i(TAG, "设备："+mCamera.getUID() + " 流类型"+ mSelectedChannel + " 预览");
			
			// The overlay is added over the monitor view set as content above, so controls draw on
			// top of the video.
			addContentView(mCameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			// While this bar is showing, before the first frame, the record button refuses to
			// start.
			mCameraMyProgressBar.show();
			
			Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息  
			int ori = mConfiguration.orientation; //获取屏幕方向   
			// Applies the starting orientation; onConfigurationChanged is not called for it.
			if (ori == Configuration.ORIENTATION_LANDSCAPE){
				Log.i(TAG, "选择横屏");
				setupViewInLandscapeLayout();
			}else{
				Log.i(TAG, "选择竖屏");
				setupViewInPortraitLayout();
			}
		}
	}
	private boolean mStopShowLoading;
	private void setListeners() {
		monitor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the video toggles the control overlay.
				if(mCameraUiOverlay.getVisibility() == View.VISIBLE){
					mCameraUiOverlay.setVisibility(View.GONE);
				}else{
					mCameraUiOverlay.setVisibility(View.VISIBLE);
				}
				mCameraView.invalidate();
			}
		});
		
		mCameraMyProgressBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mStopShowLoading is set only by showConnectError. Taps during loading are
				// ignored, and after an error a tap disconnects and opens the camera again.
				if ( mStopShowLoading ) {
					mStopShowLoading = false;
					mCameraMyProgressBar.show();
					if(mCamera!=null){
						mCamera.disconnect();
						CameraManager.OpenCamera(mCamera);
						// The monitor is reattached to the selected channel after every reopen, as
						// in retryConnectingToCamera.
						monitor.attachCamera(mCamera, mSelectedChannel);
					}
				}
			}
		});
		
	}
	/**
	 * Same disconnect, open and attach sequence as the tap-to-retry handler, but counted against
	 * MaxReConnectTime. With the limit at 1, the first failure comes here and raises the counter
	 * to 1; the second failure finds 1 not below 1 and shows the error.
	 */
	private void retryConnectingToCamera() {
		// The counter goes up before reconnecting, so the next failure reaches showConnectError.
		mRetryConnectTime++;
		mCameraMyProgressBar.show();
		if(mCamera!=null){
			mCamera.disconnect();
			CameraManager.OpenCamera(mCamera);
			monitor.attachCamera(mCamera, mSelectedChannel);
		}
	}
	
	private void loadLastSnap(){
		String filePath = mDevice.getLastDeviceSnapPath();
		File lastFile = new File(filePath);
		String imageUrl = "drawable://2130837654";
		// Uses the device's last saved snapshot when that file exists, otherwise a bundled
		// drawable.
		if ( lastFile.exists() ) {
			imageUrl = "file://" + filePath;
		}
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.loadImage(imageUrl, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}
	
	
	/**
	 * The home-up item goes through quit like the back key and the left button, so the recording
	 * check and the returned result apply to every way out.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean retValue = true;
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			quit();
			break;
		default:
			retValue = super.onOptionsItemSelected(menuItem);
			break;
		}

		return retValue;
	}
	/**
	 * The part of the overlay that a tap on the video shows or hides.
	 */
	private View mCameraUiOverlay;
	/**
	 * quit reads this flag and mIsSpeaking to set the camera's LastAudioMode.
	 */
	private boolean mIsListening = false;
	private boolean mIsSpeaking = false;
	/**
	 * Only a negative videoWidth counts as a failure here; other values are just logged.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int videoHeight, int videoWidth) {
		Log.i(TAG,"receiveChannelInfo,channel:"+videoHeight+",ret:"+videoWidth); 
		if(videoWidth < 0)//通道未连接
			handler.sendEmptyMessage(CONNECT_FAILED);
	}
	@Override
	public void receiveFrameData(Camera camera, int channel, Bitmap bmp) {
		// A frame has come, so the video has loaded.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// After an error, mStopShowLoading keeps the error text up even if frames arrive,
				// until the user taps to retry.
				if (!mStopShowLoading)
					mCameraMyProgressBar.dismiss();
			}
		});
	}
	private void showConnectError() {
		mCameraMyProgressBar.showText(getString(R.string.failed_to_connecting));
		// Enables tap-to-retry on the progress bar.
		mStopShowLoading = true;
		mRetryConnectTime = 0;
	}
	/**
	 * Same failure rule as receiveChannelInfo, applied to this callback's videoHeight.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int videoHeight) {
		Log.d("receiveSessionInfo",videoHeight+"");
		if(videoHeight < 0)//通道未连接
			handler.sendEmptyMessage(CONNECT_FAILED);
	
	}
	
	@Override
	public View makeView() {
		return null;
	}

	private void addImageGallery(File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/**
	 * Builds IMG_yyyyMMdd_HHmmss.jpg with two-digit fields, for example month 3 becomes "03".
	 * Milliseconds are read but not appended, so captures within the same second get the same
	 * name.
	 */
	private static String getImageFileNameWithTime() {
		Calendar c = Calendar.getInstance();         
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based.
		int month = c.get(Calendar.MONTH) + 1;        
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);  
		int millisecond = c.get(Calendar.MILLISECOND);          
		StringBuffer sb = new StringBuffer();
		sb.append("IMG_");
		sb.append(year);
		if (month < 10){
			sb.append('0');
		}
		sb.append(month);
		if (day < 10){
			sb.append('0');
		}
		sb.append(day);
		sb.append('_');
		// For example, hour 9, minute 5 and second 7 give the suffix _090507.jpg.
		if (hour < 10){
			sb.append('0');
		}
		sb.append(hour);
		if (minute < 10){
			sb.append('0');
		}
		sb.append(minute);
		if (second < 10){
			sb.append('0');
		}
		sb.append(second);
		sb.append(".jpg");
		
		return sb.toString();
	}
	
	/**
	 * The single way out of the activity: the back key, the left button and the home-up item all
	 * call it, and it is the only place that sets a result.
	 */
	private void quit() {
		// Quitting is refused while recording; recording must be stopped first.
		if(isRecording){
			getHelper().showMessage(R.string.in_recording);
		}else{
			// Guards against a second quit, such as a repeated back press, detaching and finishing
			// twice.
			if ( !mQuitCalled ) {
				mQuitCalled = true;
				if( monitor != null ) {
					monitor.deattachCamera();
				}
				if (mCamera != null) {
					// LastAudioMode is kept on the camera object: 1 when listening, 2 when
					// speaking and 0 otherwise, with listening winning if both flags are set.
					if ( mIsListening ) {
						mCamera.LastAudioMode = 1;
					} else if ( mIsSpeaking ) {
						mCamera.LastAudioMode=2;
					} else {
						mCamera.LastAudioMode=0;
					}
				}
				
				// A negative selected channel skips both snapshots, so the result then carries the
				// device without a new snapshot.
				if ( mCamera != null && mSelectedChannel >= 0 ) {
					// The thread takes its own snapshot and writes it to disk, while this thread
					// takes another snapshot to hand back in the result.
					saveSnapshotInQuitThread.start();
					Bitmap bitmap = mCamera.Snapshot(mSelectedChannel);
					if ( bitmap != null ) {
						// A null snapshot leaves any earlier snapshot on mDevice in place.
						mDevice.snapshot = bitmap;
					}
				}
				
				// The caller receives mDevice, with the snapshot taken above when one was
				// available.
				Bundle bundle = new Bundle();
				bundle.putSerializable("deviceInfo", mDevice);
				Intent mIntent = new Intent();  
				mIntent.putExtras(bundle);      
				this.setResult(RESULT_OK, mIntent);  
					                
				finish();
			}
		}
	}
	
	/**
	 * Created once with the activity. A Thread can be started only once, and mQuitCalled keeps
	 * quit from starting it a second time.
	 */
	private Thread saveSnapshotInQuitThread= new Thread() {
		@Override
		public void run() {
			// Nothing is written without valid external storage, and a SecurityException is
			// dropped silently.
			if( getHelper().isSDCardValid() ) {
				File saveDir = new File(new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/.ubia/home/device_last_snapshot/").toString());
				if(!saveDir.exists())
				{
					// 注意这里使用的是mkdirs（）而不是mkdir()，创建路径
					saveDir.mkdirs();
				}
				
				try{
					// One file per device UID, overwritten on every quit, so only the latest
					// snapshot is kept.
					String tmpPath = saveDir.getAbsoluteFile() + "/" + mDevUID + JPEG_FILE_SUFFIX;
					Bitmap bitmap = mCamera.Snapshot(mSelectedChannel);
					if ( bitmap != null ) {
						saveImage(tmpPath,bitmap);
					}
				} catch( SecurityException ex ) {
				}
			} 
		}
	};

	/**
	 * Writes the bitmap as JPEG at quality 100 and returns what compress returned. A file that
	 * cannot be opened gives false, while flush and close errors are only printed and leave the
	 * result unchanged.
	 */
	private boolean saveImage(String path, Bitmap bitmap) {
		File file = new File(path);
		try {
			// A failed createNewFile is ignored; FileOutputStream creates or truncates the file
			// itself.
			file.createNewFile();
		} catch (IOException e) {
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saved;
	}
	
	/**
	 * Landscape is fullscreen with the action bar hidden, so the left button is shown as the way
	 * out. The screen stays on in both orientations.
	 */
	private void setupViewInLandscapeLayout() {
		// setFlags with the same flag as its mask sets only FLAG_KEEP_SCREEN_ON and leaves the
		// other window flags alone.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getSupportActionBar().hide();
		mLeftButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Portrait shows the action bar with its home-up item, so the left button is hidden.
	 */
	private void setupViewInPortraitLayout() {
		// Clearing FLAG_FULLSCREEN undoes the landscape setup when the device turns back.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getSupportActionBar().show();
		mLeftButton.setVisibility(View.GONE);
		
	}
	
	/**
	 * Reapplies the same orientation choice that onCreate makes at start, reading the orientation
	 * from the resources rather than from newConfig.
	 */
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {    
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged");
		Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息  
		int ori = mConfiguration.orientation; //获取屏幕方向   
		if (ori == Configuration.ORIENTATION_LANDSCAPE){
			Log.i(TAG, "选择横屏");
			setupViewInLandscapeLayout();
		}else{
			Log.i(TAG, "选择竖屏");
			setupViewInPortraitLayout();
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the back key finishes only through quit and never
		// while recording.
		quit();
	}
	
	

	/**
	 * Only stopShow runs here; the connection stays open until onDestroy closes it.
	 */
	@Override
	protected void onPause() {
		Log.i(TAG, ">>>>>>>>>>>>>>>>>>>onPause");
		super.onPause();
		if(mCamera!=null){
			Log.i(TAG, ">>>>>>>>>>>>>>>>>>>onPause...........");
			mCamera.stopShow(mSelectedChannel);
		}
	}

	/**
	 * onResume also follows onCreate, so this delayed attach is what first puts the stream on the
	 * monitor.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// onPause stops the channel with stopShow, so the display is re-attached here, 500 ms
		// after onResume.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (monitor != null) {	
					monitor.attachCamera(mCamera, mSelectedChannel);
				}
			}
		},500);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.left_button:
				quit();
				break;
			case R.id.capturePictureButton:
				doCapturePicture();
				break;
			case R.id.recordVideoButton:
				// The first tap starts recording and the next stops it, with the record icon and
				// the REC and LIVE labels swapped to match.
				if(!isRecording){
					// Recording cannot start while the progress bar is showing, that is, before
					// the stream has loaded.
					if(mCameraMyProgressBar.isShowing()){
						getHelper().showMessage(R.string.video_is_loading_wait_record);
						break;
					}
					// isRecording is set before startRecord, so quit is blocked from this point
					// on.
					isRecording = true;
					mVidePath=startRecord();
					mRecordVideoButton.setImageResource(R.drawable.recording_on);
					mCameraRecTextView.setVisibility(View.VISIBLE);
					mCameraLiveTextView.setVisibility(View.GONE);
				}else{
					isRecording = false;
					stopRecord();
					mRecordVideoButton.setImageResource(R.drawable.recording_off);
					mCameraRecTextView.setVisibility(View.GONE);
					mCameraLiveTextView.setVisibility(View.VISIBLE);
					
				}
				break;
			case R.id.settingsButton:
				Intent intent = new Intent(this,CameraSettingActivity.class);
				intent.putExtra("device", mDevice);//传递device
				intent.putExtra("ShouldCloseCamera", false);
				startActivity(intent);
		}
		
	}
	private Intent getShareIntent(String imagePath)
	{		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		Uri uri = Uri.parse(imagePath);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		return intent;
	}
	/**
	 * Videos go to /.ubia/home/video/<UID>/ on external storage under a name from AntsUtil. The
	 * path is returned so stopRecord can report and scan it.
	 */
	private String startRecord(){
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ubia/home/video/" + mDevUID);
		dir.mkdirs();
		String path = dir.getAbsolutePath() + "/" + AntsUtil.getVedioFileNameWithTime();
		mCamera.startRecording(mSelectedChannel, path);
		return path;
	}
	/**
	 * Uses mVidePath from the matching startRecord; the message shows the file's path to the user.
	 */
	private void stopRecord() {
		mCamera.stopRecording();
		Uri uri = Uri.parse("file://" + mVidePath );
		getHelper().showMessage(uri.getPath());
		// The media scan broadcast makes the file visible to gallery apps.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
	}
	
	/**
	 * Nothing happens unless the selected channel is connected. Pictures are saved as
	 * /.ubia/home/snapshot/<UID>/IMG_...jpg. The success message and media scan happen only when
	 * saveImage returns true, and a null snapshot ends silently.
	 */
	private void doCapturePicture() {
		if (mCamera!=null && mCamera.isChannelConnected(mSelectedChannel) ) {
			if( getHelper().isSDCardValid() ) {
				File saveDir = new File(new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/.ubia/home/snapshot/").toString());
				// Snapshots go into a subfolder named by the device UID.
				File personDir= new File(new StringBuilder(saveDir.getAbsolutePath()).append("/").append(mDevUID).toString());
				if(!saveDir.exists()) {
					// 注意这里使用的是mkdirs（）而不是mkdir()，创建路径
					saveDir.mkdirs();
				}
				if (!personDir.exists()) {  
			         personDir.mkdirs();  
			     } 
				try {
					// Pictures taken in the same second get the same name, and the later one
					// overwrites the earlier.
					String tmpPath = personDir.getAbsoluteFile() + "/" + getImageFileNameWithTime();
					if (mCamera!=null) {
						Bitmap bitmap = mCamera.Snapshot(mSelectedChannel);
						if ( bitmap != null ) {
							if( saveImage(tmpPath,bitmap) ) {
							      Uri uri = Uri.parse("file://" + tmpPath ); 
							      // The media scan broadcast makes the new picture visible to
							      // gallery apps.
							      sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
								  getHelper().showMessage(R.string.tips_snapshot_ok);
							}
						}
					}
				} catch( SecurityException ex ) {
					getHelper().showMessage(R.string.tips_snapshot_failed);
				}
						
			} else {
				getHelper().showMessage(R.string.tips_no_sdcard);
			}
		}
	}
	
	/**
	 * Suffix for the per-device last-snapshot file written on quit.
	 */
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	/**
	 * After onCreate, the shared myDeviceList entry when the UID matched, otherwise the
	 * deserialized copy; quit stores a snapshot on it and returns it.
	 */
	private DeviceInfo mDevice;
	
	private static final int REQUEST_CODE_ALBUM = 99;
	private String mConnStatus = "";

	@Override
	protected void onDestroy() {
		// Unregistering first keeps callbacks caused by disconnect from posting CONNECT_FAILED to
		// a finishing activity.
		if(mCamera != null){
			mCamera.unregisterIOTCListener(this);
			mCamera.disconnect();
		}
		
		super.onDestroy();
	}
	
	

}
