/*
 * Tests the three Wi-Fi setup screens against simulated cameras, with the phone's Wi-Fi faked
 * through Robolectric shadows. phoneSees sets the scan results and phoneJoins sets the network the
 * phone is on. The first screen sets a network on the LAN camera directly. The second waits
 * through connectivity broadcasts until the phone is on the camera's hotspot. The third finds a
 * camera by its hotspot name and sends it the chosen network.
 */
package com.sylato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.HeaderViewListAdapter;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylato.P4PLive.R;
import com.tutk.IOTC.SimulatedCamera;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

/** The phone sees the camera hotspots; the camera on the LAN is the first one in stubs/cameras.json. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest extends AppHarness {
	private static final String LAN_CAMERA = "P4PL0001ABCDEFGHJKLM", SETUP_CAMERA = "P4PL0007GHJKLMNPQRST";

	private static void phoneSees(String... ssids) {
		ScanResult[] results = new ScanResult[ssids.length];
		for (int i = 0; i < ssids.length; i++) {
			// Only SSID is filled in; every other scan field keeps its default.
			results[i] = new ScanResult();
			results[i].SSID = ssids[i];
		}
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(results));
	}

	private static void phoneJoins(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Whether the screen's busy spinner (MyProgressBar) is up. */
	private static boolean busy(Activity screen) {
		// Only direct children of the content view are checked, so the spinner counts only when it
		// is added straight into that view.
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof ProgressBar)
				return true;
		return false;
	}

	private static AlertDialog latestDialogAfter(final AlertDialog previous) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != previous);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void initSettingListsTheCameraNetworksAndSetsOne() throws Exception {
		final CameraInitSettingActivity init = Robolectric.buildActivity(CameraInitSettingActivity.class).setup().get();
		final ListView list = (ListView) init.findViewById(R.id.list);
		// Both networks the camera reports must be listed before one is chosen.
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The second row is the Office network. Its dialog shows the security type and takes the
		// password.
		list.performItemClick(null, 1, 1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("WPA2 TKIP", ((TextView) dialog.findViewById(R.id.text6)).getText().toString());
		((TextView) dialog.findViewById(R.id.text4)).setText("officepass");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> init.getString(R.string.set_wifi_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Office", SimulatedCamera.get(LAN_CAMERA).wifiInUse);
	}

	@Test
	public void wifiSettingJoinsTheHotspotFindsTheCameraAndSetsItsNetwork() throws Exception {
		phoneSees("Neighbour", "MyAP");
		phoneJoins("Office");
		final CameraWifiSettingActivity setting = Robolectric.buildActivity(CameraWifiSettingActivity.class).setup().get();
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		setting.findViewById(R.id.btnFirstConfig).performClick();
		idleFor(1500);
		ConnectivityManager cm = (ConnectivityManager) setting.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported as connected, so the broadcast below looks like a real network change.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Still on the phone's own network: no search for the camera yet.
		setting.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(3500);
		// The latest dialog is unchanged, so nothing was shown while the phone stayed on Office.
		assertSame(before, ShadowAlertDialog.getLatestDialog());
		phoneJoins("MyAP");
		setting.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AlertDialog dialog = latestDialogAfter(before);
		assertEquals(1, ((Spinner) dialog.findViewById(R.id.apname)).getSelectedItemPosition());
		((TextView) dialog.findViewById(R.id.text4)).setText("wrongpass");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first password is refused with a toast, and the busy spinner is taken down.
		waitFor(() -> setting.getString(R.string.set_wifi_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(busy(setting));

		// The retry needs no phoneJoins, since the phone is still on MyAP. This time the password
		// is accepted and the screen closes.
		setting.findViewById(R.id.btnFirstConfig).performClick();
		idleFor(1500);
		setting.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		dialog = latestDialogAfter(dialog);
		((TextView) dialog.findViewById(R.id.text4)).setText("officepass");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> setting.isFinishing());
		assertEquals(setting.getString(R.string.set_wifi_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setupFindsTheCameraByItsHotspotAndSendsTheChosenNetwork() throws Exception {
		SimulatedCamera camera = SimulatedCamera.get(SETUP_CAMERA);
		camera.wifiInUse = "";
		camera.wifi = new JSONArray("[{\"ssid\": \"\"}, {\"ssid\": \"Home\", \"password\": \"homepass\"}]");
		// The camera's hotspot name is MyAP followed by its UID. The neighbour network must not be
		// listed, which leaves one row.
		phoneSees("Neighbour", "MyAP" + SETUP_CAMERA);
		final CameraSetupActivity setup = Robolectric.buildActivity(CameraSetupActivity.class).setup().get();
		final ListView list = (ListView) setup.findViewById(R.id.lstEventList);
		waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);

		// No camera answers on the LAN: the search gives up and says so.
		for (SimulatedCamera c : SimulatedCamera.all().values())
			c.lan = false;
		// Position 1, because the list has a header at position 0.
		list.performItemClick(null, 1, 1);
		waitFor(() -> setup.getString(R.string.camera_not_found).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(busy(setup));

		camera.lan = true;
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		list.performItemClick(null, 1, 1);
		AlertDialog networks = latestDialogAfter(before);
		// The entry with an empty ssid is left out of the choices, leaving only Home.
		assertArrayEquals(new CharSequence[] { "Home" }, shadowOf(networks).getItems());
		shadowOf(networks).clickOnItem(0);
		AlertDialog password = latestDialogAfter(networks);
		((TextView) password.findViewById(R.id.edtNewPassword)).setText("homepass");
		password.findViewById(R.id.btnOK).performClick();
		waitFor(() -> "Home".equals(SimulatedCamera.get(SETUP_CAMERA).wifiInUse));
	}
}
