/*
 * Drives the app's launch path under Robolectric and checks the signed-out main screen. start() is
 * shared with other tests. It lets the welcome screen hand over to the main activity, then builds
 * that activity from the very intent the welcome screen sent, so any extras arrive as they would
 * on a device. The test checks which fragments fill the two frames, how the sliding menu opens and
 * closes, and that back offers an exit dialog whose Cancel keeps the app running.
 */
package com.sylato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.sylato.P4PLive.R;
import com.sylato.fragment.MenuFragment;
import com.sylato.fragment.PublicCameraFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

	/** Starts the app the way the launcher does and returns the main screen it reaches. */
	public static MainActivity start() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Robolectric does not launch the next activity itself, so the recorded intent is read
		// back. The welcome screen must also be finishing, so that back cannot return to it.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	@Test
	public void signedOutStartShowsPublicCamerasWithMenuBehindAndBackAsksToExit() throws Exception {
		MainActivity main = start();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PublicCameraFragment);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MenuFragment);
		assertEquals(main.getString(R.string.menu_public_camera), main.getTitle().toString());

		assertFalse(main.getSlidingMenu().isMenuShowing());
		// The home item opens the sliding menu, and tapping one of its entries closes it again.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.findViewById(R.id.featured_frame).performClick();
		assertFalse(main.getSlidingMenu().isMenuShowing());

		// Back does not leave at once: it brings up a dialog with exit, run-in-background and
		// cancel buttons.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals(main.getString(R.string.btnExit), exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(main.getString(R.string.btnRunInBackground), exit.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals(main.getString(R.string.btnCancel), exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the dismissal run before the dialog's state is checked.
		idleFor(100);
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());
	}
}
