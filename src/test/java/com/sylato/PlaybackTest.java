/*
 * Exercises event playback against simulated cameras. The first test goes from the main screen's
 * device list to the event list and into the playback screen, then cuts and exports a clip and
 * seeks. A second test calls the private time conversion by reflection. A third opens playback
 * straight from an intent while the camera is offline, to check the connection error and the tap
 * that retries.
 */
package com.sylato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sylato.P4PLive.R;
import com.sylato.bean.EventInfo;
import com.sylato.widget.VideoSeekBar;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppHarness {
	/**
	 * Start of the first event in milliseconds. Playback counts as begun once the seek bar's
	 * position passes it.
	 */
	private static final long FIRST_EVENT = 1765800000000L;

	private static VideoSeekBar<?> seekBar(PlaybackActivity1 play) {
		// The seek bar is the first child of the progressView container, not a view found by its
		// own id.
		return (VideoSeekBar<?>) ((ViewGroup) play.findViewById(R.id.progressView)).getChildAt(0);
	}

	private static void drag(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// Only DOWN and UP are sent, 10 ms apart with no MOVE between, so the bar has to act on
		// the up position alone.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, to, 10, 0));
	}

	@Test
	public void eventsPlayBackSeekAndExportACut() throws Exception {
		MainActivityTest.start().findViewById(R.id.cloud_photo_frame).performClick();
		MainActivity main = CameraTest.myCameras();
		// Each of these three menu entries must show a two-row list. The last one stays open for
		// the device tap below.
		for (int entry : new int[] { R.id.my_stories_frame, R.id.notifications_frame, R.id.cloud_photo_frame }) {
			main.findViewById(entry).performClick();
			idleFor(100);
			assertEquals(2, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
		}
		ListView devices = (ListView) main.findViewById(R.id.list);
		// The row position is taken from the app's device list, so the rows must follow that
		// list's order.
		devices.performItemClick(null, UbiaApplication.myDeviceList.indexOf(CameraTest.mine(CameraTest.FRONT)), 0);
		EventListActivity1 events = follow(main, EventListActivity1.class);
		final ListView list = (ListView) events.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertTrue(((String) list.getAdapter().getItem(0)).endsWith(events.getString(R.string.evttype_motion_detection)));
		assertTrue(((String) list.getAdapter().getItem(1)).endsWith(events.getString(R.string.evttype_io_alarm)));

		list.performItemClick(null, 0, 0);
		final PlaybackActivity1 play = follow(events, PlaybackActivity1.class);
		View root = play.getWindow().getDecorView();
		// Lays the screen out at 480 by 800 so the seek bar gets a width; the drag below starts
		// from half of it.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		final VideoSeekBar<?> bar = seekBar(play);
		waitFor(() -> bar.getProgress() > FIRST_EVENT && loading(play).getVisibility() == View.GONE);

		play.findViewById(R.id.five_minutes).performClick();
		// Five minutes is 5 × 60 × 1000 = 300000 ms.
		assertEquals(300000L, bar.getSpan());

		play.findViewById(R.id.btnCut).performClick();
		assertEquals(View.VISIBLE, play.findViewById(R.id.cutLayout).getVisibility());
		play.findViewById(R.id.btnSave).performClick();
		final TextView tip = (TextView) play.findViewById(R.id.cameraRecTextView);
		assertEquals(play.getString(R.string.tips_export_video), tip.getText().toString());
		waitFor(() -> tip.getVisibility() == View.GONE);
		// Exporting must write exactly one non-empty file into the front camera's video folder.
		File[] cuts = LiveViewTest.dir("video", CameraTest.FRONT).listFiles();
		assertEquals(1, cuts.length);
		assertTrue(cuts[0].length() > 0);

		long before = bar.getProgress();
		// Dragging from the middle to the left edge must move the position forward. Playing on
		// from there then reaches the end-of-record message.
		drag(bar, bar.getWidth() / 2f, 0);
		assertTrue(bar.getProgress() > before);
		waitFor(() -> play.getString(R.string.tips_play_record_end).equals(loadingMessage(play)));
	}

	@Test
	public void timesAreSentAsGmtCalendarFields() throws Exception {
		// The activity is only built, not created, so no screen or connection starts and the
		// conversion method is all that runs.
		PlaybackActivity1 play = Robolectric.buildActivity(PlaybackActivity1.class, new Intent().putExtra("x", 0)).get();
		Method convert = PlaybackActivity1.class.getDeclaredMethod("covertToSTimeDay", long.class);
		convert.setAccessible(true);
		AVIOCTRLDEFs.STimeDay t = (AVIOCTRLDEFs.STimeDay) convert.invoke(play, 0L);
		// Epoch 0 must come out as 1970-1-1 at 0:0:0 whatever the machine's time zone. Months
		// count from 1, and Thursday is weekday 5, as in java.util.Calendar where Sunday is 1.
		assertEquals("1970-1-1 5 0:0:0", t.year + "-" + t.month + "-" + t.day + " " + t.wday + " " + t.hour + ":" + t.minute + ":" + t.second);
	}

	@Test
	public void unreachableCameraRetriesThenShowsTheErrorAndATapPlays() throws Exception {
		SimulatedCamera.get(CameraTest.FRONT).online = false;
		signedInStart("user@example.com", "secret1");
		// The camera was set offline before sign-in, so the test waits until the app shows the
		// offline status for it.
		waitFor(() -> CameraTest.mine(CameraTest.FRONT) != null && "离线".equals(CameraTest.mine(CameraTest.FRONT).Status));
		EventInfo event = new EventInfo(AVIOCTRLDEFs.STimeDay.fromMillis(FIRST_EVENT), 30, 1);
		Intent intent = new Intent().putExtra("deviceInfo", CameraTest.mine(CameraTest.FRONT)).putExtra("eventInfo", event);
		// Playback opens straight from an intent carrying the device and the event, skipping the
		// event list.
		final PlaybackActivity1 play = Robolectric.buildActivity(PlaybackActivity1.class, intent).setup().get();
		waitFor(() -> play.getString(R.string.failed_to_connecting).equals(loadingMessage(play)));
		// Once the camera is back, a tap on the loading view retries, and the view goes away when
		// playback connects.
		SimulatedCamera.get(CameraTest.FRONT).online = true;
		loading(play).performClick();
		waitFor(() -> loading(play).getVisibility() == View.GONE);
	}
}
