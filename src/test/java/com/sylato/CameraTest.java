/*
 * Tests of the public and personal camera lists and of device management. They also hold static
 * helpers the other test classes reuse: mine finds a DeviceInfo in UbiaApplication.myDeviceList,
 * camera finds a MyCamera by UID, and myCameras signs in and waits for both owned cameras.
 * contextItem drives the long-press menu of the personal list, and confirm accepts the latest
 * dialog. Each test goes from a UI action to its effect on the simulated server, the local device
 * table and the static lists, polling with waitFor since replies arrive asynchronously.
 */
package com.sylato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.sylato.P4PLive.R;
import com.sylato.bean.DeviceInfo;
import com.sylato.db.DatabaseManager;
import com.sylato.fragment.MyCameraFragment;
import com.sylato.fragment.PublicCameraFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraTest extends AppHarness {
	static final String FRONT = "P4PL0001ABCDEFGHJKLM", GARDEN = "P4PL0002BCDEFGHJKLMN", PORCH = "P4PL0006FGHJKLMNPQRS",
			LOBBY = "P4PL0003CDEFGHJKLMNP";

	/**
	 * Returns null until the list holds the UID, which is why callers poll on it.
	 */
	static DeviceInfo mine(String uid) {
		for (DeviceInfo d : UbiaApplication.myDeviceList)
			if (d.UID.equals(uid))
				return d;
		return null;
	}

	/** Signs in and waits until the user's two cameras are online. */
	static MainActivity myCameras() throws Exception {
		MainActivity main = signedInStart("user@example.com", "secret1");
		// FRONT is tested for null first because the list stays empty until the server's reply is
		// handled.
		waitFor(() -> mine(FRONT) != null && "在线".equals(mine(FRONT).Status) && "在线".equals(mine(GARDEN).Status));
		return main;
	}

	static MyCamera camera(List<MyCamera> cameras, String uid) {
		for (MyCamera c : cameras)
			if (c.getUID().equals(uid))
				return c;
		return null;
	}

	/**
	 * Fakes a long-press selection: pos is passed as both position and id of the menu info, from
	 * which the fragment picks the row.
	 */
	static void contextItem(final int id, final int pos) {
		MyCameraFragment.myCameraFragment.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
			}
		});
	}

	/**
	 * Presses OK on the newest dialog, then idles 100 ms so work posted by the click runs.
	 */
	static void confirm() throws Exception {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
	}

	/**
	 * Counts the device-table rows for the UID through a separate DatabaseManager, closing cursor
	 * and database afterwards.
	 */
	private static int rowsInDatabase(String uid) {
		DatabaseManager db = new DatabaseManager(UbiaApplication.getInstance());
		Cursor c = db.getReadableDatabase().rawQuery("SELECT dev_nickname FROM device WHERE dev_uid = ?", new String[] { uid });
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	/** Waits for the public list, taps the online camera (listed first) and comes back from its live view. */
	private static void openLobbyAndComeBack(Activity host, final List<DeviceInfo> devices) throws Exception {
		// The online Lobby camera is listed first, so row 0 is tapped once its status is set.
		waitFor(() -> devices.size() == 3 && "在线".equals(devices.get(0).Status));
		((ListView) host.findViewById(R.id.list)).performItemClick(null, 0, 0);
		// peek leaves the intent queued for follow to consume, and keeps it to pair the results
		// sent below.
		Intent open = shadowOf(host).peekNextStartedActivity();
		LiveViewActivity live = follow(host, LiveViewActivity.class);
		assertEquals("Lobby", live.getTitle().toString());
		live.onBackPressed();
		// Sends both an OK with the returned device and a cancel; the list must still hold exactly
		// three devices afterwards.
		shadowOf(host).receiveResult(open, Activity.RESULT_OK, shadowOf(live).getResultIntent());
		shadowOf(host).receiveResult(open, Activity.RESULT_CANCELED, null);
		assertEquals(3, devices.size());
	}

	@Test
	public void publicCameraOpensItsLiveViewAndComesBack() throws Exception {
		MainActivity main = MainActivityTest.start();
		openLobbyAndComeBack(main, PublicCameraFragment.DeviceList);
		PublicCameraFragment fragment = PublicCameraFragment.publicCameraFragment;
		// A position one past the end starts nothing.
		fragment.onItemClick(null, null, PublicCameraFragment.DeviceList.size(), 0);
		assertNull(shadowOf(main).getNextStartedActivity());

		// Once GARDEN is public on the server, refreshing with menu item 0 lists a fourth public
		// camera.
		server.device(GARDEN).put("public", true);
		fragment.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(0)));
		waitFor(() -> PublicCameraFragment.DeviceList.size() == 4);
	}

	@Test
	public void myCamerasReconnectEditAndDeleteFromTheLongPressMenu() throws Exception {
		MainActivity main = myCameras();
		// Item 2 on row 1 reconnects GARDEN.
		contextItem(2, 1);
		waitFor(() -> "在线".equals(mine(GARDEN).Status));

		contextItem(0, 0);
		// Item 0 opens the edit screen; the new name must reach both the local list and the
		// server's Name field.
		EditDeviceActivity edit = follow(main, EditDeviceActivity.class);
		((TextView) edit.findViewById(R.id.edtName)).setText("Front gate");
		edit.findViewById(R.id.btnOK).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals("Front gate", mine(FRONT).nickName);
		assertEquals("Front gate", server.device(FRONT).getString("Name"));

		// Item 1 on row 1 deletes GARDEN from the list, the server and the database.
		contextItem(1, 1);
		waitFor(() -> UbiaApplication.myDeviceList.size() == 1);
		assertFalse(server.hasDevice(GARDEN));
		assertEquals(0, rowsInDatabase(GARDEN));

		// Leaving the tab and coming back reloads the list, and the edited name survives.
		main.findViewById(R.id.featured_frame).performClick();
		main.findViewById(R.id.my_stories_frame).performClick();
		waitFor(() -> mine(FRONT) != null && UbiaApplication.myDeviceList.size() == 1);
		assertEquals("Front gate", mine(FRONT).nickName);
	}

	@Test
	public void publicCameraScreenListsOpensAndComesBack() throws Exception {
		PublicCameraActivity screen = Robolectric.buildActivity(PublicCameraActivity.class).setup().get();
		openLobbyAndComeBack(screen, PublicCameraActivity.DeviceList);
		screen.onItemClick(null, null, PublicCameraActivity.DeviceList.size(), 0);
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Made again (as on rotation), the screen stops the cameras of the first one.
		final MyCamera first = camera(PublicCameraActivity.CameraList, LOBBY);
		// A second instance, as on rotation, replaces the static lists; the first instance's Lobby
		// camera leaves CameraList and disconnects.
		Robolectric.buildActivity(PublicCameraActivity.class).setup();
		waitFor(() -> !PublicCameraActivity.CameraList.contains(first) && PublicCameraActivity.DeviceList.size() == 3);
		waitFor(() -> !first.isSessionConnected());
	}

	@Test
	public void addedCameraIsListedConnectedAndStaysAfterAReload() throws Exception {
		MainActivity main = myCameras();
		// Menu item 1 and the add button both start AddDeviceActivity; add_story is followed into
		// a live screen.
		MyCameraFragment.myCameraFragment.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(1)));
		assertEquals(AddDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btnAddDevice).performClick();
		assertEquals(AddDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.add_story).performClick();
		Intent open = shadowOf(main).peekNextStartedActivity();
		AddDeviceActivity add = follow(main, AddDeviceActivity.class);
		// OK with an empty UID is refused with a toast.
		add.findViewById(R.id.btnOK).performClick();
		assertEquals(add.getString(R.string.tips_uid_empty), ShadowToast.getTextOfLatestToast());
		((TextView) add.findViewById(R.id.edtUID)).setText(PORCH);
		((TextView) add.findViewById(R.id.edtName)).setText("Porch");
		((TextView) add.findViewById(R.id.edtViewAccount)).setText("admin");
		((TextView) add.findViewById(R.id.edtViewPassword)).setText("porch1");
		add.findViewById(R.id.btnOK).performClick();
		waitFor(() -> add.isFinishing());
		assertEquals(1, rowsInDatabase(PORCH));
		// Forwarding the result makes the main screen list and connect the new camera.
		shadowOf(main).receiveResult(open, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		waitFor(() -> mine(PORCH) != null && "在线".equals(mine(PORCH).Status));

		main.findViewById(R.id.featured_frame).performClick();
		main.findViewById(R.id.my_stories_frame).performClick();
		// After a reload the list holds three cameras, Porch included.
		waitFor(() -> UbiaApplication.myDeviceList.size() == 3 && mine(PORCH) != null);
	}

	@Test
	public void cameraSettingsEditAndRemoveReachTheList() throws Exception {
		myCameras();
		Intent intent = new Intent().putExtra("device", mine(FRONT)).putExtra("ShouldCloseCamera", false);
		CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class, intent).setup().get();
		settings.findViewById(R.id.rlName).performClick();
		AddDeviceActivity edit = follow(settings, AddDeviceActivity.class);
		((TextView) edit.findViewById(R.id.edtName)).setText("Door");
		((TextView) edit.findViewById(R.id.edtLocation)).setText("Porch");
		edit.findViewById(R.id.btnOK).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals("Door", ((TextView) settings.findViewById(R.id.edtDeviceName)).getText().toString());
		assertEquals("Porch", ((TextView) settings.findViewById(R.id.edtDeviceAddress)).getText().toString());
		assertEquals("Door", mine(FRONT).nickName);

		settings.findViewById(R.id.btnCameraRemove).performClick();
		confirm();
		waitFor(() -> settings.isFinishing());
		assertNull(mine(FRONT));
		// Only GARDEN's camera is left in CameraList.
		assertEquals(1, UbiaApplication.CameraList.size());
		assertFalse(server.hasDevice(FRONT));
		assertEquals(0, rowsInDatabase(FRONT));
	}

	@Test
	public void sharedCameraIsListedAndItsDeleteRemovesOnlyTheShare() throws Exception {
		signedInStart("friend@example.com", "secret2");
		waitFor(() -> mine(FRONT) != null && "在线".equals(mine(FRONT).Status));
		// The friend sees FRONT as not owned, at the same index in myDeviceList and CameraList.
		assertFalse(mine(FRONT).isMy);
		int pos = UbiaApplication.myDeviceList.indexOf(mine(FRONT));
		assertEquals(FRONT, UbiaApplication.CameraList.get(pos).getUID());

		// Deleting a shared camera only ends the share: the device stays on the server.
		contextItem(1, pos);
		waitFor(() -> mine(FRONT) == null);
		assertFalse(server.isShared(FRONT, "friend@example.com"));
		assertTrue(server.hasDevice(FRONT));
		assertEquals(0, rowsInDatabase(FRONT));
		// Device and camera lists stay the same length after the delete.
		assertEquals(UbiaApplication.myDeviceList.size(), UbiaApplication.CameraList.size());
	}

	@Test
	public void sharingRefusesEmptyFieldsThenSharesListsRemovesAndTogglesPublic() throws Exception {
		myCameras();
		Intent intent = new Intent().putExtra("device", mine(GARDEN));
		CameraAdvanceSettingActivity advance = Robolectric.buildActivity(CameraAdvanceSettingActivity.class, intent).setup().get();
		advance.findViewById(R.id.rlShareToFriend).performClick();
		AlertDialog share = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// An empty account, then an empty message, are refused with the matching toast in refusals
		// while the dialog stays open; the third case shares.
		String[][] cases = { { "", "hi" }, { "friend@example.com", "" }, { "friend@example.com", "hi" } };
		int[] refusals = { R.string.hint_share_friend_account, R.string.hint_share_message };
		for (int i = 0; i < cases.length; i++) {
			((TextView) share.findViewById(R.id.edtShareFriendAccount)).setText(cases[i][0]);
			((TextView) share.findViewById(R.id.edtShareMessage)).setText(cases[i][1]);
			share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idleFor(200);
			if (i < refusals.length) {
				assertEquals(advance.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
				assertTrue(share.isShowing());
			}
		}
		waitFor(() -> server.isShared(GARDEN, "friend@example.com"));

		advance.findViewById(R.id.rlShareUserManage).performClick();
		// Waits until the share-users dialog replaces the share dialog.
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != share);
		AlertDialog users = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(1, users.getListView().getCount());
		// Selecting the only user and pressing OK ends the share.
		shadowOf(users).clickOnItem(0);
		users.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !server.isShared(GARDEN, "friend@example.com"));

		TextView toAll = (TextView) advance.findViewById(R.id.btnShareToAll);
		toAll.performClick();
		// Making the camera public asks for confirmation and turns the label to cancel; the second
		// tap reverts without a dialog.
		confirm();
		waitFor(() -> advance.getString(R.string.cancel_public_to_all).equals(toAll.getText().toString()));
		assertTrue(server.device(GARDEN).optBoolean("public"));
		toAll.performClick();
		waitFor(() -> advance.getString(R.string.public_to_all).equals(toAll.getText().toString()));
		assertFalse(server.device(GARDEN).optBoolean("public"));
	}
}
