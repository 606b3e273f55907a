/*
 * Robolectric tests of the camera settings screens, run after CameraTest.myCameras has signed in.
 * They cover the summary screen and the screens it opens, alarm windows read from and written back
 * to the camera, SD card state and format, firmware upgrade and reboot. Screens are built through
 * open, which passes the signed-in user's DeviceInfo as the "device" extra. Robolectric only
 * records started activities, so child screens are built by hand and their results are fed back
 * with receiveResult. Camera replies arrive asynchronously, so waitFor polls the views. End state
 * is checked on the simulated camera, the device table and the notification tags.
 */
package com.sylato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.sylato.P4PLive.R;
import com.sylato.db.DatabaseManager;
import com.sylato.manager.NotificationTagManager;
import com.sylato.widget.CustomTimePicker;
import com.sylato.widget.MySwitch;
import com.tutk.IOTC.SimulatedCamera;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest extends AppHarness {

	/**
	 * Takes the DeviceInfo from the signed-in user's list, so myCameras must have run or the extra
	 * is null.
	 */
	static <T extends android.app.Activity> T open(Class<T> screen, String uid) {
		Intent intent = new Intent().putExtra("device", CameraTest.mine(uid));
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Reads the text of a view by id; the view must be a TextView or the cast fails.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void cameraSettingsShowTheCameraAndOpenEachScreen() throws Exception {
		CameraTest.myCameras();
		CameraSettingActivity settings = open(CameraSettingActivity.class, CameraTest.FRONT);
		assertEquals(CameraTest.FRONT, text(settings, R.id.tvUID));
		assertEquals("Front door", text(settings, R.id.edtDeviceName));
		assertEquals("Hall", text(settings, R.id.edtDeviceAddress));
		assertEquals(settings.getString(R.string.camera_alarm_closed), text(settings, R.id.tvAlarm));
		// rows and screens are parallel: clicking rows[i] must start screens[i].
		int[] rows = { R.id.rlAlarmSetting, R.id.rlSDCardSetting, R.id.rlCameraUpgrade, R.id.rlOtherSetting, R.id.rlUID };
		Class<?>[] screens = { CameraAlarmSettingActivity.class, CameraSDCardSettingActivity.class,
				CameraUpgradeActivity.class, CameraAdvanceSettingActivity.class, AddDeviceActivity.class };
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			// getNextStartedActivity consumes the intent, so each pass sees only what its own
			// click started.
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/**
	 * Builds the add-alarm screen from the given intent, sets window type and start and end hours,
	 * and presses OK; the screen is returned so the caller can check its toast or its result.
	 */
	private static AddAlarmSettingActivity editWindow(CameraAlarmSettingActivity alarms, Intent start, int type,
			int startHour, int endHour) {
		AddAlarmSettingActivity add = Robolectric.buildActivity(AddAlarmSettingActivity.class, start).setup().get();
		((WheelView) add.findViewById(R.id.wvAlarmTimeType)).setCurrentItem(type);
		((CustomTimePicker) add.findViewById(R.id.startTimePicker)).setCurrentHour(startHour);
		((CustomTimePicker) add.findViewById(R.id.endTimePicker)).setCurrentHour(endHour);
		add.findViewById(R.id.btnOK).performClick();
		return add;
	}

	@Test
	public void alarmWindowsAreReadEditedAndWrittenBackToTheCamera() throws Exception {
		CameraTest.myCameras();
		CameraSettingActivity settings = open(CameraSettingActivity.class, CameraTest.FRONT);
		final CameraAlarmSettingActivity alarms = open(CameraAlarmSettingActivity.class, CameraTest.FRONT);
		final ListView list = (ListView) alarms.findViewById(R.id.list);
		// The simulated front camera starts with two alarm windows.
		waitFor(() -> list.getAdapter().getCount() == 2);

		alarms.findViewById(R.id.btnNewAlarm).performClick();
		Intent newWindow = shadowOf(alarms).getNextStartedActivity();
		// End hour 13 before start 14 is refused, as is an equal end hour; 14 to 16 is accepted
		// and the screen finishes.
		AddAlarmSettingActivity add = editWindow(alarms, newWindow, 1, 14, 13);
		assertEquals(add.getString(R.string.endtime_cant_less_than_starttime), ShadowToast.getTextOfLatestToast());
		add = editWindow(alarms, newWindow, 1, 14, 14);
		assertEquals(add.getString(R.string.starttime_cant_equals_endtime), ShadowToast.getTextOfLatestToast());
		add = editWindow(alarms, newWindow, 1, 14, 16);
		assertTrue(add.isFinishing());
		// Passes the new window back to the list as the finished screen's result.
		shadowOf(alarms).receiveResult(newWindow, add.RESULT_OK, shadowOf(add).getResultIntent());

		// Editing row 0 to type 0, 8 to 20, replaces a window, so the count is 2 + 1 new = 3.
		list.performItemClick(null, 0, 0);
		Intent edit = shadowOf(alarms).getNextStartedActivity();
		add = editWindow(alarms, edit, 0, 8, 20);
		shadowOf(alarms).receiveResult(edit, add.RESULT_OK, shadowOf(add).getResultIntent());
		assertEquals(3, list.getAdapter().getCount());

		((MySwitch) alarms.findViewById(R.id.swhAlarm)).setChecked(true);
		// Menu item 0 saves the schedule to the camera and closes the screen.
		alarms.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(0)));
		waitFor(() -> alarms.isFinishing());
		assertEquals(settings.getString(R.string.camera_alarm_opened), text(settings, R.id.tvAlarm));
		assertTrue(CameraTest.mine(CameraTest.FRONT).isAlarm);
		// Times are minutes of the day in two rows of four start/end pairs: row 0 holds 480-1200
		// (08:00-20:00); row 1 holds 600-720, then 840-960, the 14:00-16:00 window added above.
		assertArrayEquals(new int[] { 480, 1200, 0, 0, 0, 0, 0, 0, 600, 720, 840, 960, 0, 0, 0, 0 },
				SimulatedCamera.get(CameraTest.FRONT).alarm);
		// Turning alarms on also registers the UID as a notification tag and stores 1 in the
		// device row's alarm column.
		assertTrue(NotificationTagManager.getInstance().getTags().contains(CameraTest.FRONT));
		DatabaseManager db = new DatabaseManager(alarms);
		Cursor c = db.getReadableDatabase().rawQuery("SELECT alarm FROM device WHERE dev_uid = ?", new String[] { CameraTest.FRONT });
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();
		db.close();

		// A fresh screen reads the windows back from the camera, so the saved three must reappear.
		final CameraAlarmSettingActivity again = open(CameraAlarmSettingActivity.class, CameraTest.FRONT);
		waitFor(() -> ((ListView) again.findViewById(R.id.list)).getAdapter().getCount() == 3);
		assertEquals("08:00-20:00", ((com.sylato.bean.CameraAlarm) ((ListView) again.findViewById(R.id.list))
				.getAdapter().getItem(0)).getStartTime() + "-" + ((com.sylato.bean.CameraAlarm) ((ListView) again
				.findViewById(R.id.list)).getAdapter().getItem(0)).getEndTime());

		// Five workday windows: the camera holds four a row, so the first four are written.
		for (int hour = 1; hour < 8; hour += 2) {
			again.findViewById(R.id.btnNewAlarm).performClick();
			Intent more = shadowOf(again).getNextStartedActivity();
			add = editWindow(again, more, 0, hour, hour + 1);
			shadowOf(again).receiveResult(more, add.RESULT_OK, shadowOf(add).getResultIntent());
		}
		again.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(0)));
		waitFor(() -> again.isFinishing());
		// Row 0 now holds 08:00-20:00 plus 1-2, 3-4 and 5-6 o'clock (60..360); the 7-8 window,
		// fifth in the row, is not stored.
		assertArrayEquals(new int[] { 480, 1200, 60, 120, 180, 240, 300, 360, 600, 720, 840, 960, 0, 0, 0, 0 },
				SimulatedCamera.get(CameraTest.FRONT).alarm);
	}

	@Test
	public void sdCardStateIsReadAndFormatReloadsIt() throws Exception {
		CameraTest.myCameras();
		// Free space is shown in MB: 100 becomes "100 MB", and the total reads 7600 MB.
		SimulatedCamera.get(CameraTest.FRONT).sdFree = 100;
		final CameraSDCardSettingActivity sd = open(CameraSDCardSettingActivity.class, CameraTest.FRONT);
		waitFor(() -> "100 MB".equals(text(sd, R.id.tvSDCardFreeSize)));
		assertEquals(sd.getString(R.string.sdcard_state_normal), text(sd, R.id.tvSDCardState));
		assertEquals("7600 MB", text(sd, R.id.tvSDCardTotalSize));
		sd.findViewById(R.id.btnSDCardFormat).performClick();
		// After formatting, the screen reloads and free space equals the total.
		CameraTest.confirm();
		waitFor(() -> "7600 MB".equals(text(sd, R.id.tvSDCardFreeSize)));
	}

	@Test
	public void sdCardWithoutCardAndWithErrorShowTheirStates() throws Exception {
		CameraTest.myCameras();
		final CameraSDCardSettingActivity sd = open(CameraSDCardSettingActivity.class, CameraTest.GARDEN);
		waitFor(() -> sd.getString(R.string.sdcard_state_nofound).equals(text(sd, R.id.tvSDCardState)));
		// The format button stays enabled when no card is found.
		assertTrue(sd.findViewById(R.id.btnSDCardFormat).isEnabled());
		SimulatedCamera.get(CameraTest.GARDEN).sdTotal = 2000;
		// A free size of -1 with a 2000 MB card shows the error state once menu item 0 reloads.
		SimulatedCamera.get(CameraTest.GARDEN).sdFree = -1;
		sd.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(0)));
		waitFor(() -> sd.getString(R.string.sdcard_state_error).equals(text(sd, R.id.tvSDCardState)));
		assertEquals("2000 MB", text(sd, R.id.tvSDCardTotalSize));
	}

	@Test
	public void newerFirmwareIsOfferedAndInstalled() throws Exception {
		CameraTest.myCameras();
		final CameraUpgradeActivity upgrade = open(CameraUpgradeActivity.class, CameraTest.FRONT);
		final Button button = (Button) upgrade.findViewById(R.id.btnUpgrade);
		waitFor(() -> button.getVisibility() == View.VISIBLE);
		// The camera reports 1.0.2 and 1.1.0 is offered with its notes.
		assertEquals("1.0.2", text(upgrade, R.id.tvCurrentVersionNo));
		assertEquals("1.1.0", text(upgrade, R.id.tvNewVersionNo));
		assertEquals("Faster connection, fixed night mode", text(upgrade, R.id.tvCameraUpgradeMemo));
		button.performClick();
		CameraTest.confirm();
		waitFor(() -> "1.1.0".equals(text(upgrade, R.id.tvCurrentVersionNo)));
		assertEquals("1.1.0", SimulatedCamera.get(CameraTest.FRONT).firmware);
		// After installing, the check runs again, reports the newest version and hides the button.
		waitFor(() -> upgrade.getString(R.string.current_is_the_newest_version).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void updateServerErrorIsShown() throws Exception {
		CameraTest.myCameras();
		SimulatedCamera.get(CameraTest.GARDEN).firmware = "";
		final CameraUpgradeActivity upgrade = open(CameraUpgradeActivity.class, CameraTest.GARDEN);
		waitFor(() -> upgrade.getString(R.string.fail_to_get_newest_version).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, upgrade.findViewById(R.id.btnUpgrade).getVisibility());
	}

	@Test
	public void rebootSaysWhenTheCameraIsBack() throws Exception {
		CameraTest.myCameras();
		final CameraAdvanceSettingActivity advance = open(CameraAdvanceSettingActivity.class, CameraTest.FRONT);
		advance.findViewById(R.id.btnReboot).performClick();
		// Both toasts must appear in order: first rebooting, then rebooted once the camera answers
		// again.
		waitFor(() -> advance.getString(R.string.camera_rebooting).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> advance.getString(R.string.camera_rebooted).equals(ShadowToast.getTextOfLatestToast()));
	}
}
