/*
 * Plays back a camera's recording from a chosen event, lets the user seek along a timeline and
 * exports a chosen range to a file. onCreate reads the device and event, builds the video view
 * with its overlay, and sends a play request. The camera's replies reach the IOTC listener
 * methods, which post them to the handler; the handler parses them, attaches the monitor to the
 * playback channel, moves the seek bar and retries failed connections. Seeks, retries and the stop
 * request all use the shared position in mCurrentPlaySTimeDay. An export runs from save, to the
 * first play response, to finishCut.
 */
package com.sylato;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.bean.DeviceInfo;
import com.sylato.bean.EventInfo;
import com.sylato.manager.CameraManager;
import com.sylato.service.CutTaskManager;
import com.sylato.util.AntsUtil;
import com.sylato.util.DateUtil;
import com.sylato.widget.CameraMyProgressBar;
import com.sylato.widget.VideoSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class PlaybackActivity1 extends BaseActionBarActivity implements IRegisterIOTCListener {

private final static String TAG = "PlaybackActivity";

    /**
     * Time of the most recent play-record reply, in milliseconds. The handler writes it for every
     * reply and reads it to move the seek bar and to end an export.
     */
    private long mLastPlayTime;
    
    /** 更新播放时间 */
    private static final int PLAY_TIME_CHANGED = 201301;
    
    private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
    
    private static final int MENU_CUT = 99;
    
    private static final int CONNECT_FAILED = 2001;
    
    /**
     * The handler treats CONNECT_RETRY exactly like CONNECT_FAILED.
     */
    private static final int CONNECT_RETRY = 2002;
    
    /**
     * Number of automatic restarts before the error is shown. With 2, failures one and two each
     * restart playback, and failure three resets the count to 0 and shows the error.
     */
    private static final int MaxReConnectTime = 2;
    
    /** 视频实际宽度 */
    private int mVideoWidth;
    /** 视频实际高度 */
    private int mVideoHeight;

    /** 进度条容器 */
    private LinearLayout mProgressView;

    /** 进度条 */
    private VideoSeekBar mVideoSeekBar;

    /**
     * Supplies both the seek bar's starting day and the first playback position.
     */
    private EventInfo mEventInfo;
    
    /**
     * Stays null when EventListActivity1.Events is null, and is then passed to the seek bar as
     * null.
     */
    private ArrayList<VideoSeekBar.Event> mSeekBarEvents;

    /** 截取进度条部分 */
    private View mCutLayout;
    
    /**
     * True from save until finishCut. While it is set, tapping the video cannot bring back the
     * bottom bar.
     */
    protected boolean mIsRecordingProgress;
    
    /** 裁切时的保存按钮 */
    private View mBtnSave;
    
    private View mBtnCut;

    /**
     * Counts consecutive automatic restarts. The handler sets it back to 0 only when it gives up
     * and shows the error.
     */
    private int mConnectTryTime;
    
    private int mStartTryTime;
    
    /**
     * One listener serves both bars. The ids ending in 2, plus twenty_second, belong to the cut
     * bar, and the scale buttons only change the seek bar's time scale.
     */
    private View.OnClickListener mCutBarOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.one_minute:
                mVideoSeekBar.setScaleMode(VideoSeekBar.ONE_MINUTE_MODE);
                break;
            case R.id.five_minutes:
                mVideoSeekBar.setScaleMode(VideoSeekBar.FIVE_MINUTE_MODE);
                break;
            case R.id.one_hour:
                mVideoSeekBar.setScaleMode(VideoSeekBar.HOUR_MODE);
                break;
            case R.id.one_minute2:
                mVideoSeekBar.setScaleMode(VideoSeekBar.ONE_MINUTE_MODE);
                break;
            case R.id.five_minutes2:
                mVideoSeekBar.setScaleMode(VideoSeekBar.FIVE_MINUTE_MODE);
                break;
            case R.id.twenty_second:
                mVideoSeekBar.setScaleMode(VideoSeekBar.TWENTY_SECOND_MODE);
                break;
            case R.id.btnCut:
                dostartCut();
                break;
            case R.id.btnSave:
                doSaveCutVideo();
                break;
            case R.id.btnCancel:
                doCancelCut();
                break;
            default:
                break;
            }
        }
    };

    protected long mLastTime;

    private CutTaskManager.CutTask mCutTask;

    /**
     * The position most recently requested from the device. Retries, the tap-to-retry and the stop
     * request in close all resend this value.
     */
    private AVIOCTRLDEFs.STimeDay mCurrentPlaySTimeDay;
    
    private DeviceInfo mDeviceInfo;
    private long mCurPlayTime;
    
    private RelativeLayout mPlaybackView;
    private CameraMyProgressBar mCameraMyProgressBar;
    /**
     * True while the connect error is shown. The next tap on the loading view or drag of the seek
     * bar then does a full reconnect instead of a seek.
     */
    private boolean mStopShowLoading;
    private String mViewAcc;
    private String mViewPwd;
    
    private TextView mCameraRecTextView;
    private View mCameraButtomLayout;
    
    private int mCameraChannel;
    /**
     * Stays -1 until a PLAY_START reply carries the playback channel in its result field. stopShow
     * and the monitor use this channel.
     */
    private int mPlaybackChannel = -1;
    /**
     * Set when the device reports the end of the recording. After that, changePlayPosition
     * reconnects instead of seeking on the open session.
     */
    private boolean mIsPlaybackStoped;
    
    
    /**
     * Leaves cut mode without queueing any task.
     */
    protected void doCancelCut() {
        mVideoSeekBar.setCutMode(false);
        mCutLayout.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.VISIBLE);        
    }

    /**
     * Queues a CutTask with end = start + range length, both in the seek bar's millisecond time. A
     * start of T with a 20000 range gives T+20000, which the handler later compares with reported
     * play times.
     */
    protected void doSaveCutVideo() {
        mCutLayout.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.VISIBLE);
        CutTaskManager.CutTask task = new CutTaskManager.CutTask();
        task.UID = mCamera.getUID();
        task.startTime = mVideoSeekBar.getRealCutStartTime();
        task.endTime = mVideoSeekBar.getRealCutStartTime()
                + mVideoSeekBar.getRealCutRangeLength();

        CutTaskManager.addTask(task);

        mVideoSeekBar.setCutMode(false);
        mCameraButtomLayout.setVisibility(View.GONE);
        mCameraRecTextView.setText(R.string.tips_export_video);
        mCameraRecTextView.setVisibility(View.VISIBLE);
        
        Log.d(TAG, "startTime=" + DateUtil.formatToNormalStyle(task.startTime));
        Log.d(TAG, "cutRangeLength=" + mVideoSeekBar.getRealCutRangeLength());
        // Seeks to the cut start. Recording begins only when the reply to this seek arrives, so
        // the file starts at the cut's first frame.
        changePlayPosition(task.startTime);
        mCutTask = task;
        
        mIsRecordingProgress = true;
        
    }
    
    /**
     * Playback jumps to whichever edge of the range the user moved, so the video shows the frame
     * at that edge.
     */
    private VideoSeekBar.OnRangeSeekBarChangeListener mOnRangeSeekBarChangeListener = new VideoSeekBar.OnRangeSeekBarChangeListener() {

        @Override
        public void onRangeSeekBarValuesChanged(VideoSeekBar bar,
                long startTime, long endTime, boolean isStartChanged) {
            Log.d(TAG, "startTime=" + DateUtil.formatToNormalStyle(startTime));
            Log.d(TAG, "startTime=" + DateUtil.formatToNormalStyle(endTime));
            if (isStartChanged) {
                changePlayPosition(startTime);
            } else {
                changePlayPosition(endTime);
            }

        }
    };

    private View mProgressLayout;

    /**
     * After a connection error, a drag restarts playback from scratch at the dragged time instead
     * of sending a seek.
     */
    private VideoSeekBar.OnProgressChangeListener mOnProgressChangeListener = new VideoSeekBar.OnProgressChangeListener() {

        @Override
        public void onProgressChanged(VideoSeekBar bar, long curTime) {
            Log.d(TAG, "curTime=" + DateUtil.formatToNormalStyle(curTime));
            if(mStopShowLoading){
                mStopShowLoading = false;
                mCameraMyProgressBar.show();
                restartPlayBack(curTime);
                return;
            }
            changePlayPosition(curTime);
        }
    };


    /**
     * Stays null when onCreate returns early; close and restartPlayBack check for this.
     */
    private MyCamera mCamera = null;

    /** 媒体流状态: 正在打开 */
    private final int MEDIA_STATE_OPENING = 3;

    /** 媒体流状态: 已暂停 */
    private final int MEDIA_STATE_PAUSED = 2;

    /** 媒体流状态: 正在播放 */
    private final int MEDIA_STATE_PLAYING = 1;

    /** 媒体流状态: 已停止 */
    private final int MEDIA_STATE_STOPPED = 0;

    /** 媒体流状态 */
    private int mMediaState;


    private final int OPT_MENU_ITEM_PLAY = 0;

    private Monitor monitor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_event);

        Bundle data = getIntent().getExtras();
        mDeviceInfo = (DeviceInfo)data.getSerializable("deviceInfo");
        mEventInfo = (EventInfo)data.getSerializable("eventInfo");
        // Without both extras the activity shows nothing and registers no listener. close then
        // does nothing, because mCamera is null.
        if(mDeviceInfo == null || mEventInfo == null){
            return;
        }
        mCamera = CameraManager.getCamera(mDeviceInfo);
        // Matched by unregisterIOTCListener in close; without that call the camera would keep
        // calling back into a finished activity.
        mCamera.registerIOTCListener(this);
        mCameraChannel = mDeviceInfo.channelIndex;
        
        // Order matters here. The events must exist before setUpProgressBar hands them to the seek
        // bar, the overlay must be inflated before the bars look up their views, and startPlay
        // needs the loading view.
        initEvents();
        
        initPlayBackView();
        
        setUpProgressBar();

        setUpCutBar();
        
        startPlay();
    }

    private void initEvents() {
        if(EventListActivity1.Events != null){
            mSeekBarEvents = new ArrayList<VideoSeekBar.Event>();
            for (EventInfo event : EventListActivity1.Events) {
                VideoSeekBar.Event e = new VideoSeekBar.Event();
                // Event length is in seconds, so it is scaled to milliseconds: a length of 30
                // gives an end 30000 ms after the start.
                e.startTime = event.sTimeDay.getTimeInMillis();
                e.endTime = e.startTime + event.length * 1000;
                mSeekBarEvents.add(e);
            }
        }
    }

    private void initPlayBackView() {
        // The monitor becomes the content view and the overlay is added afterwards with
        // addContentView, so the controls draw above the video.
        mPlaybackView = (RelativeLayout)View.inflate(this, R.layout.playback, null);
        mCameraRecTextView = (TextView)mPlaybackView
                .findViewById(R.id.cameraRecTextView);
        mCameraButtomLayout = mPlaybackView.findViewById(R.id.CameraButtomLayout);
        monitor = new Monitor(this);
        monitor.setMaxZoom(4.0f);
        setContentView(monitor);
        mCameraMyProgressBar = new CameraMyProgressBar(this,mPlaybackView);

        addContentView(mPlaybackView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        monitor.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Tapping the video toggles the bottom bar, but it stays hidden while an export
                // runs.
                if(mCameraButtomLayout.getVisibility() == View.VISIBLE){
                    mCameraButtomLayout.setVisibility(View.GONE);
                    mCameraRecTextView.setVisibility(View.GONE);
                    
                }else if(!mIsRecordingProgress){
                    mCameraButtomLayout.setVisibility(View.VISIBLE);
                }
                mPlaybackView.invalidate();
            }
            
        });
        mCameraMyProgressBar.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Acts only while the connect error is shown. It reconnects and replays from the
                // last requested position.
                if(mStopShowLoading){
                    mStopShowLoading = false;
                    mCameraMyProgressBar.show();
                    if (mCamera != null) {
                        mCamera.disconnect();
                        CameraManager.OpenCamera(mCamera);
                        mCamera.sendIOCtrl(
                                Camera.DEFAULT_AV_CHANNEL,
                                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PLAY_RECORD_REQ,
                                AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(
                                        mCameraChannel,AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0,mCurrentPlaySTimeDay.toByteArray()));
                    }
                }
            }
            
        });
    }

    private void setUpProgressBar() {
        mProgressLayout = mPlaybackView.findViewById(R.id.progressLayout);
        mProgressView = (LinearLayout) mPlaybackView.findViewById(R.id.progressView);
        // The seek bar's calendar uses the default time zone, while covertToSTimeDay builds device
        // times in GMT.
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(mEventInfo.sTimeDay.getTimeInMillis());
        mVideoSeekBar = new VideoSeekBar<>(cal, VideoSeekBar.ONE_MINUTE_MODE, this);
        mProgressView.addView(mVideoSeekBar);
        
        mProgressLayout.findViewById(R.id.five_minutes).setOnClickListener(mCutBarOnClickListener);
        mProgressLayout.findViewById(R.id.one_hour).setOnClickListener(mCutBarOnClickListener);
        mProgressLayout.findViewById(R.id.one_minute).setOnClickListener(mCutBarOnClickListener);
        mBtnCut = mProgressLayout.findViewById(R.id.btnCut);
        mBtnCut.setOnClickListener(mCutBarOnClickListener);
        mVideoSeekBar.setOnProgressChangeListener(mOnProgressChangeListener);
        mVideoSeekBar.setOnRangeSeekBarChangeListener(mOnRangeSeekBarChangeListener);
        // The seek bar starts in one-minute scale and shows the event list built by initEvents.
        mVideoSeekBar.setEvents(mSeekBarEvents);
    }

    private void setUpCutBar() {

        // The cut bar stays hidden until dostartCut shows it in place of the progress bar.
        mCutLayout = mPlaybackView.findViewById(R.id.cutLayout);

        mBtnSave = mCutLayout.findViewById(R.id.btnSave);
        mBtnSave.setOnClickListener(mCutBarOnClickListener);

        mCutLayout.findViewById(R.id.btnCancel).setOnClickListener(mCutBarOnClickListener);
        mCutLayout.findViewById(R.id.one_minute2).setOnClickListener(mCutBarOnClickListener);
        mCutLayout.findViewById(R.id.five_minutes2).setOnClickListener(mCutBarOnClickListener);
        mCutLayout.findViewById(R.id.twenty_second).setOnClickListener(mCutBarOnClickListener);
    }

    /** Asks the camera to play its recording from the event's time. */
    private void startPlay(){
        mCameraMyProgressBar.show();
        mMediaState = MEDIA_STATE_OPENING;
        mCurrentPlaySTimeDay = mEventInfo.sTimeDay;
        // Opens the camera only when the default AV channel is not yet connected. The reply
        // arrives later through the handler.
        if (!mCamera.isChannelConnected(Camera.DEFAULT_AV_CHANNEL)) {
            CameraManager.OpenCamera(mCamera);
        }
        mCamera.sendIOCtrl(
                Camera.DEFAULT_AV_CHANNEL,
                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PLAY_RECORD_REQ,
                AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(
                        mCameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0, mCurrentPlaySTimeDay.toByteArray()));
    }

    private void dostartCut() {
        // Cutting is refused while the loading view shows. Otherwise it switches to the
        // twenty-second scale, swaps the bars and stops showing video until the next seek.
        if(mCameraMyProgressBar.isShowing()){
            getHelper().showMessage(R.string.video_is_loading_wait_cut);
        }else {
            mVideoSeekBar.setScaleMode(VideoSeekBar.TWENTY_SECOND_MODE);
            mVideoSeekBar.setCutMode(true);
            mCutLayout.setVisibility(View.VISIBLE);
            mProgressLayout.setVisibility(View.GONE);
            mCameraRecTextView.setVisibility(View.GONE);
            mCamera.stopShow(mPlaybackChannel);
        }
    }

    /**
     * Builds a path in external storage, in a folder named by the device UID, with a time-based
     * file name. It returns null when the SD card is not valid or when naming throws.
     */
    private String getFilePath(){
        StringBuilder filePath = null;
        if (getHelper().isSDCardValid()) {
            File pathFile = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/.ubia/home/video/");
            File cFielPath = new File(pathFile.getAbsolutePath() + "/"
                    + mDeviceInfo.UID);
            if (!pathFile.exists()) {
                // mkdirs creates the missing parents as well, and the second check covers an
                // existing base folder that has no UID subfolder yet.
                pathFile.mkdirs(); 
            }
            if (!cFielPath.exists()) {
                cFielPath.mkdirs(); 
            }
            String dVideoCaptureFilePath = cFielPath.getAbsoluteFile() + "/";
            
            
            try {
                filePath = new StringBuilder(dVideoCaptureFilePath).append(AntsUtil.getVedioFileNameWithTime());
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
            
        return filePath==null? null: filePath.toString();
    }
    
    /**
     * Stops the display, converts the time, and then either reconnects with a fresh request, when
     * playback has ended, or sends a request on the open session. Both paths mark the state as
     * opening and show loading until the reply.
     */
    private void changePlayPosition(long curTime) {
        mCamera.stopShow(mPlaybackChannel);
        mCurrentPlaySTimeDay = covertToSTimeDay(curTime);
        Log.d(TAG, "curTime=" + DateUtil.formatToNormalStyle(curTime));
        Log.d(TAG, "mEvtTime2="
                + DateUtil.formatToNormalStyle(mCurrentPlaySTimeDay.getTimeInMillis()));
        if(mIsPlaybackStoped){
            mCamera.disconnect();
            CameraManager.OpenCamera(mCamera);
            mCamera.sendIOCtrl(
                    Camera.DEFAULT_AV_CHANNEL,
                    AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PLAY_RECORD_REQ,
                    AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(
                            mCameraChannel,16, 0, mCurrentPlaySTimeDay.toByteArray()));
        }else {
            // 播放中直接跳转到指定时间
            mCamera.sendIOCtrl(
                    mCameraChannel,
                    AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PLAY_RECORD_REQ,
                    AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(
                            mCameraChannel, 6, 0, mCurrentPlaySTimeDay.toByteArray()));
        }
        mMediaState = MEDIA_STATE_OPENING;
        mCameraMyProgressBar.show();
    }
    
    /**
     * Does a full reconnect and starts from curTime. Used by the automatic retries and by a drag
     * after an error; callers show the loading view themselves.
     */
    private void restartPlayBack(long curTime){
        if (mCamera != null) {
            mCamera.disconnect();
            CameraManager.OpenCamera(mCamera);
            mCurrentPlaySTimeDay = covertToSTimeDay(curTime);
            mCamera.sendIOCtrl(
                    Camera.DEFAULT_AV_CHANNEL,
                    AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PLAY_RECORD_REQ,
                    AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(
                            mCameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START, 0,mCurrentPlaySTimeDay.toByteArray()));
        }
    }

    /** Stops the playback, and an export that is still running. */
    private void close() {
        // quit runs close and finish, and onDestroy runs close again. mClosed makes the stop
        // request and the unregistering happen once.
        if (mCamera != null && !mClosed) {
            mClosed = true;
            // The export is ended before the stream is stopped, so recording does not outlive its
            // source.
            finishCut();
            mCamera.stopShow(mPlaybackChannel);
            mCamera.sendIOCtrl(
                    Camera.DEFAULT_AV_CHANNEL,
                    AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PLAY_RECORD_REQ,
                    AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(
                            mCameraChannel, AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP, 0, mCurrentPlaySTimeDay.toByteArray()));
            mCamera.unregisterIOTCListener(this);
            monitor.deattachCamera();
        }
    }

    private void quit(){
        close();
        finish();
    }

    /** Ends the export of the cut, if one is being written. */
    private void finishCut() {
        // Acts only once recording has begun. A task still waiting for playback to start has no
        // path, and is left as it is.
        if (mCutPath != null) {
            mCamera.stopRecording();
            // Removes the task from CutTaskManager and clears both fields, so the next save starts
            // a fresh export.
            CutTaskManager.removeTask(mCutTask);
            mCutTask = null;
            mCutPath = null;
            mIsRecordingProgress = false;
            mCameraRecTextView.setVisibility(View.GONE);
            mCameraButtomLayout.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // The home button closes playback the same way as Back.
        case android.R.id.home:
            quit();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
    /**
     * 设置横屏视图
     */
    private void setupViewInLandscapeLayout() {
        // The screen is kept on in both orientations. Landscape adds full screen and hides the
        // action bar, and portrait reverses both.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 不锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 去掉状态栏
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);  // 取消强制非全屏
        getSupportActionBar().hide();
    }

    /**
     * 设置竖屏视图
     */
    private void setupViewInPortraitLayout() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 不锁屏
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);  // 取消强制非全屏
        getSupportActionBar().show();
    }

    /**
     * 屏幕方向改变后重写Layout
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only for configuration changes the activity declares it handles. The
        // branch reads the orientation from the current resources.
        super.onConfigurationChanged(newConfig);

        Configuration config = getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        	Log.i(TAG, "选择竖屏");

        	// 改变显示参数
        	setupViewInLandscapeLayout();

        } else {
        	Log.i(TAG, "选择横屏");

        	// 竖屏模式显示
        	setupViewInPortraitLayout();

        }

        return;
    }

    
    private void showConnectError() {
        // Setting mStopShowLoading makes the next tap or drag restart playback instead of seeking.
        mCameraMyProgressBar.showText(getString(R.string.failed_to_connecting));
        mStopShowLoading = true;
    }

    private void showPlayEndMessage() {
        mCameraMyProgressBar.showText(getString(R.string.tips_play_record_end));
        // Setting mIsPlaybackStoped makes the next seek reconnect before requesting playback.
        mIsPlaybackStoped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    	// Stops playback if Back or home has not already done so.
    	close();
    }

    @Override
    protected void onPause() {
        Log.i("onPause", "onPause===================================");
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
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
    public void onBackPressed() {
        // Goes through quit so the stop request and the export end happen before the activity
        // finishes.
        quit();
    }

    private boolean mClosed;

    /** The file the running cut is exported to, or null. */
    private String mCutPath;

    /**
     * Created on the thread that builds the activity. Camera callbacks are posted here so that
     * parsing and all view changes run on that thread, whatever thread the callbacks arrive on.
     */
    private Handler handler = new Handler() {
            private int mTotalTime;

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case CONNECT_FAILED:
                case CONNECT_RETRY:
                    // Two more tries from the requested position, then the error, which a tap or a
                    // drag retries.
                    if (mConnectTryTime < MaxReConnectTime) {
                        mConnectTryTime++;
                        restartPlayBack(mCurrentPlaySTimeDay.getTimeInMillis());
                    } else {
                        mConnectTryTime = 0;
                        showConnectError();
                    }
                    break;
                case PLAY_TIME_CHANGED:
                    mVideoSeekBar.setProgress(mLastPlayTime);
                    // Ends the export once reported playback reaches or passes the cut's end time.
                    if (mCutTask != null && mLastPlayTime >= mCutTask.endTime) {
                        finishCut();
                    }
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PLAY_RECORD_RESP:
                    // The reply layout is a little-endian int command at byte 0, an int result at
                    // byte 4 and an 8-byte STimeDay at byte 8, so data must hold at least 16
                    // bytes.
                    byte[] data = msg.getData().getByteArray("data");
                    int command = Packet.byteArrayToInt_Little(data, 0);
                    int result = Packet.byteArrayToInt_Little(data, 4);
                    byte[] time = new byte[8];
                    System.arraycopy(data, 8, time, 0, 8);
                    mLastPlayTime = new AVIOCTRLDEFs.STimeDay(time).getTimeInMillis();
                    if (command == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PROGRESS) {
                        // Progress moves the seek bar through a second message instead of
                        // directly.
                        sendEmptyMessage(PLAY_TIME_CHANGED);
                    } else if (command == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END) {
                        finishCut();
                        showPlayEndMessage();
                    } else if (result < 0) {
                        showConnectError();
                    } else if (command == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START
                            || command == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_SEEKTIME) {
                        if (command == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START) {
                            // Only a start reply carries a new channel; a seek keeps the current
                            // one.
                            mPlaybackChannel = result;
                        }
                        mIsPlaybackStoped = false;
                        mMediaState = MEDIA_STATE_PLAYING;
                        monitor.attachCamera(mCamera, mPlaybackChannel);
                        mCameraMyProgressBar.dismiss();
                        // A cut waits for playback to reach its start, then records until its end.
                        if (mCutTask != null && mCutPath == null) {
                            mCutPath = getFilePath();
                            mCamera.startRecording(mPlaybackChannel, mCutPath);
                        }
                    }
                    break;
                }
            }
        };

    /**
     * Calendar months are zero-based, hence the +1. Time 0 becomes 1970, month 1, day 1, weekday 5
     * (Thursday), 00:00:00 GMT.
     */
    private AVIOCTRLDEFs.STimeDay covertToSTimeDay(long curTime) {
        GregorianCalendar startCal = new GregorianCalendar(
                TimeZone.getTimeZone("gmt"));
        startCal.setTimeInMillis(curTime);
        AVIOCTRLDEFs.STimeDay sTimeDay = new AVIOCTRLDEFs.STimeDay(
                AVIOCTRLDEFs.STimeDay.parseContent(
                        startCal.get(Calendar.YEAR),
                        startCal.get(Calendar.MONTH) + 1,
                        startCal.get(Calendar.DAY_OF_MONTH),
                        startCal.get(Calendar.DAY_OF_WEEK),
                        startCal.get(Calendar.HOUR_OF_DAY),
                        startCal.get(Calendar.MINUTE),
                        startCal.get(Calendar.SECOND)));
        return sTimeDay;
    }

    @Override
    public void receiveChannelInfo(Camera camera, int channelIndex, int res) {
        Log.i(TAG, "receiveChannelInfo,channel:" + channelIndex + ",ret:" + res);
        // Reacts only to this camera and to the device's own channel, and only a negative result
        // counts as a failure.
        if (mCamera == camera && channelIndex == mDeviceInfo.channelIndex) {
            if (res < 0)
                handler.sendEmptyMessage(CONNECT_FAILED);

        }
    }

    @Override
    public void receiveSessionInfo(Camera _camera, int resultCode) {
        Log.d("receiveSessionInfo", resultCode+"");
        if (_camera == mCamera) {
            // -42 posts CONNECT_RETRY, and any other negative code posts CONNECT_FAILED; the
            // handler treats the two the same way.
            if (resultCode == -42) {
                handler.sendEmptyMessage(CONNECT_RETRY);
            } else if (resultCode < 0) {
                handler.sendEmptyMessage(CONNECT_FAILED);
            }
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
            byte[] data) {
        if (mCamera == camera) {
            // Wraps the raw payload with its IOCTRL type as msg.what. All parsing is left to the
            // handler.
            Bundle bundle = new Bundle();
            bundle.putInt("sessionChannel", avChannel);
            bundle.putByteArray("data", data);
            Message msg = new Message();
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }
}
