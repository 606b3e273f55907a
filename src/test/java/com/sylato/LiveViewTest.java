/*
 * Tests of the live view and the photo list against simulated cameras. Frames must reach the
 * Monitor, and the overlay must toggle on tap. Snapshots and recordings must land under
 * ".ubia/home/<kind>/<uid>" on external storage, and going back must return the device with its
 * last snapshot. They also cover photo order by age and recovery when the camera cannot be
 * reached.
 */
package com.sylato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sylato.P4PLive.R;
import com.sylato.bean.DeviceInfo;
import com.sylato.fragment.PhotoManageFragment;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends AppHarness {

	/**
	 * kind is "snapshot" or "video"; the folder is per camera UID.
	 */
	static File dir(String kind, String uid) {
		return new File(Environment.getExternalStorageDirectory(), ".ubia/home/" + kind + "/" + uid);
	}

	/** Taps the camera's row in my cameras and returns its live view. */
	static LiveViewActivity open(MainActivity main, String uid) {
		ListView list = (ListView) main.findViewById(R.id.list);
		// The row to tap is the camera's index in myDeviceList.
		list.performItemClick(null, UbiaApplication.myDeviceList.indexOf(CameraTest.mine(uid)), 0);
		return follow(main, LiveViewActivity.class);
	}

	@Test
	public void liveViewShowsFramesTakesSnapshotsRecordsAndReturnsTheDevice() throws Exception {
		MainActivity main = CameraTest.myCameras();
		final LiveViewActivity live = open(main, CameraTest.FRONT);
		// The Monitor is the first child of the content view.
		final Monitor monitor = (Monitor) ((ViewGroup) live.findViewById(android.R.id.content)).getChildAt(0);
		// Video is ready once a frame exists and the loading view is gone.
		waitFor(() -> monitor.getFrame() != null && loading(live).getVisibility() == View.GONE);

		View overlay = live.findViewById(R.id.cameraUiOverlay);
		monitor.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		monitor.performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());

		// A file where the snapshot folder should be: nothing can be saved, and nothing says so.
		File blocked = dir("snapshot", CameraTest.FRONT);
		blocked.getParentFile().mkdirs();
		blocked.createNewFile();
		// With a file blocking the folder, the snapshot shows no toast at all, so the toast count
		// must stay the same.
		int toasts = ShadowToast.shownToastCount();
		live.findViewById(R.id.capturePictureButton).performClick();
		assertEquals(toasts, ShadowToast.shownToastCount());
		blocked.delete();
		live.findViewById(R.id.capturePictureButton).performClick();
		assertEquals(live.getString(R.string.tips_snapshot_ok), ShadowToast.getTextOfLatestToast());
		// Exactly one snapshot file exists: the blocked attempt wrote nothing.
		assertEquals(1, dir("snapshot", CameraTest.FRONT).listFiles().length);

		live.findViewById(R.id.recordVideoButton).performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.cameraRecTextView).getVisibility());
		// One second of idle time between start and stop gives a non-empty video file.
		idleFor(1000);
		live.findViewById(R.id.recordVideoButton).performClick();
		File[] videos = dir("video", CameraTest.FRONT).listFiles();
		assertEquals(1, videos.length);
		assertTrue(videos[0].length() > 0);

		live.findViewById(R.id.settingsButton).performClick();
		follow(live, CameraSettingActivity.class);

		live.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(live).getResultCode());
		DeviceInfo back = (DeviceInfo) shadowOf(live).getResultIntent().getSerializableExtra("deviceInfo");
		assertEquals(CameraTest.FRONT, back.UID);
		// The last snapshot file is written asynchronously after leaving the live view.
		waitFor(() -> new File(back.getLastDeviceSnapPath()).length() > 0);

		main.findViewById(R.id.timeline_frame).performClick();
		idleFor(100);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PhotoManageFragment);
		ListView photos = (ListView) main.findViewById(R.id.list);
		// The one snapshot taken above is listed on the photos tab.
		assertEquals(1, photos.getAdapter().getCount());
	}

	@Test
	public void photosAreListedNewestFirst() throws Exception {
		File old = new File(dir("snapshot", "OTHER"), "IMG_20200101_000000.jpg");
		old.getParentFile().mkdirs();
		old.createNewFile();
		// The other camera's photo gets a 1000 ms timestamp, so FRONT's photo, stamped now, is
		// listed first.
		old.setLastModified(1000L);
		File recent = new File(dir("snapshot", CameraTest.FRONT), "IMG_20260101_000000.jpg");
		recent.getParentFile().mkdirs();
		recent.createNewFile();
		MainActivity main = MainActivityTest.start();
		main.findViewById(R.id.timeline_frame).performClick();
		idleFor(100);
		ListView photos = (ListView) main.findViewById(R.id.list);
		// Layout is needed before getChildAt can return a row.
		photos.measure(0, 0);
		photos.layout(0, 0, 480, 800);
		assertEquals(2, photos.getAdapter().getCount());
		// Rows show the camera UID and file name joined by a slash.
		assertEquals(CameraTest.FRONT + "/" + recent.getName(),
				((TextView) photos.getChildAt(0).findViewById(R.id.photo_name)).getText().toString());
	}

	@Test
	public void unreachableCameraRetriesOnceThenShowsTheErrorAndATapRetries() throws Exception {
		MainActivity main = CameraTest.myCameras();
		SimulatedCamera.get(CameraTest.GARDEN).online = false;
		final LiveViewActivity live = open(main, CameraTest.GARDEN);
		// Recording before video arrives is refused with a toast asking to wait.
		live.findViewById(R.id.recordVideoButton).performClick();
		assertEquals(live.getString(R.string.video_is_loading_wait_record), ShadowToast.getTextOfLatestToast());

		waitFor(() -> live.getString(R.string.failed_to_connecting).equals(loadingMessage(live)));
		idleFor(600);
		SimulatedCamera.get(CameraTest.GARDEN).online = true;
		// With the camera back online, tapping the error view reconnects and frames arrive.
		loading(live).performClick();
		final Monitor monitor = (Monitor) ((ViewGroup) live.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> monitor.getFrame() != null && loading(live).getVisibility() == View.GONE);
	}

}
