/*
 * Before each test, starts a StandInServer from stubs/server.json and points the app's server,
 * update and video URLs at it through system properties. It also loads the simulated cameras,
 * reports external storage as mounted, and resets static lists and fragment references. After each
 * test it stops the server. Static helpers follow started activities, sign in through the UI, find
 * a video screen's loading view, and run the main looper until a condition holds.
 */
package com.sylato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylato.P4PLive.R;

import com.sylato.fragment.MyCameraFragment;
import com.sylato.fragment.PublicCameraFragment;
import com.sylato.http.HttpClient;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * Starts the stand-in servers and cameras of stubs/ for each test and clears the app's static state.
 */
public abstract class AppHarness {
	protected StandInServer server;

	@Before
	public void startStandIns() throws Exception {
		server = new StandInServer(0, "stubs/server.json");
		// Set before any screen is started.
		System.setProperty(HttpClient.SERVER_SETTING, server.getBaseUrl());
		System.setProperty("ubia.update", server.getBaseUrl() + "upload/UpdateServlet");
		System.setProperty("ubia.video", server.getBaseUrl() + "video/upload");
		SimulatedCamera.load("stubs/cameras.json");
		// Mounted, so ActivityHelper.isSDCardValid returns true.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Static fields outlive a test, so device lists and fragment singletons are reset;
		// otherwise tests would see each other's cameras.
		UbiaApplication.myDeviceList.clear();
		UbiaApplication.CameraList.clear();
		PublicCameraFragment.DeviceList.clear();
		PublicCameraFragment.CameraList.clear();
		PublicCameraActivity.DeviceList.clear();
		PublicCameraActivity.CameraList.clear();
		MyCameraFragment.myCameraFragment = null;
		PublicCameraFragment.publicCameraFragment = null;
		PublicCameraFragment.mDeviceListLoaded = false;
	}

	@After
	public void stopStandIns() {
		// Stops the server so the next test starts its own.
		server.stop();
	}

	/** Builds the activity that the given one started last, checking its class. */
	public static <T extends Activity> T follow(Activity from, Class<T> activityClass) {
		// Takes the next started intent off the queue, so a second call sees the one after. With
		// nothing started it is null, and the next line throws.
		Intent next = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(activityClass.getName(), next.getComponent().getClassName());
		// Built from the same intent, so extras reach the new screen; setup runs it through
		// create, start and resume.
		return Robolectric.buildActivity(activityClass, next).setup().get();
	}

	/** Starts the app, opens "my camera" in the menu and logs in there; returns the main screen. */
	public static MainActivity signedInStart(String account, String password) throws Exception {
		MainActivity main = MainActivityTest.start();
		main.findViewById(R.id.my_stories_frame).performClick();
		LoginActivity login = follow(main, LoginActivity.class);
		((TextView) login.findViewById(R.id.login_username)).setText(account);
		((TextView) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		waitFor(() -> login.isFinishing());
		return follow(login, MainActivity.class);
	}

	/** The loading view of a video screen (CameraMyProgressBar): the spinner's parent. */
	public static ViewGroup loading(Activity screen) {
		return loading(screen.getWindow().getDecorView());
	}

	private static ViewGroup loading(View v) {
		// Matches the shape CameraMyProgressBar builds; the search is depth first and the first
		// match wins.
		if (v instanceof ProgressBar && v.getParent() instanceof LinearLayout)
			return (ViewGroup) v.getParent();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ViewGroup found = loading(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** The message the loading view shows instead of its spinner, or null. */
	public static String loadingMessage(Activity screen) {
		ViewGroup l = loading(screen);
		// Child 1 is the text; a screen without a loading view gives null above and throws here.
		TextView text = (TextView) l.getChildAt(1);
		return l.getVisibility() == View.VISIBLE && text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			// Each round advances the looper clock 50 ms, then sleeps 50 ms of real time so HTTP
			// threads can answer.
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			// Checked after idling, so replies already posted are delivered first.
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("condition not reached");
	}

	/** Runs the main looper for the given time. */
	public static void idleFor(long ms) throws Exception {
		// Rounds up to 50 ms steps: 100 runs two steps, 120 runs three.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}
}
