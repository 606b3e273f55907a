/*
 * Runs the app's first screens against a local server and reports what the user ends up seeing.
 * The server's base URL goes into a system property before any activity starts. Each started
 * activity is then built in turn until one starts nothing. Only after the main looper has idled is
 * the last screen measured, printed and drawn.
 */
package com.sylato.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylato.WelcomeActivity;
import com.sylato.http.HttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The app's start (see README): starts the stand-in servers on this machine, launches
 * WelcomeActivity under Robolectric, follows it to the screen it opens, prints that screen's title
 * and visible texts and saves a screenshot as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The port comes from the start.port system property, or 8090 if that is unset.
		StandInServer server = new StandInServer(Integer.getInteger("start.port", 8090), "stubs/server.json");
		System.setProperty(HttpClient.SERVER_SETTING, server.getBaseUrl());
		Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		while (next != null) {
			// Each screen is built with the intent that started it, so its extras arrive.
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			next = shadowOf(activity).getNextStartedActivity();
		}
		// Sixty rounds of idling with 50 ms sleeps, about three seconds, give background work time
		// to post its results.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// A window that was never laid out has zero size, so the root is measured and laid out at
		// 480 by 800 before printing and drawing.
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		System.out.println("Title: " + activity.getTitle());
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream fails.
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start-screen.png");
		server.stop();
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped together with everything inside it.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
