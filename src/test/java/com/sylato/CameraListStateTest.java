/*
 * Robolectric tests that start the app, wait on the static device and camera lists held by
 * PublicCameraFragment, and check what each listed public camera shows, given how its simulated
 * camera answers. They also check the order of the list when one camera does not answer, and how
 * many reconnect threads the three camera lists start on repeated session timeouts. All state sits
 * in static lists and SimulatedCamera entries, so each test sets camera state before starting the
 * app. Each test then polls with waitFor instead of asserting at once.
 */
package com.sylato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.sylato.P4PLive.R;
import com.sylato.bean.DeviceInfo;
import com.sylato.fragment.MyCameraFragment;
import com.sylato.fragment.PublicCameraFragment;
import com.sylato.manager.CameraManager;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CameraListStateTest extends AppHarness {

	/**
	 * Finds a public device by nickname; returns null until the list holds it, so wait conditions
	 * test for null before reading Status.
	 */
	private static DeviceInfo device(String name) {
		for (DeviceInfo d : PublicCameraFragment.DeviceList)
			if (name.equals(d.nickName))
				return d;
		return null;
	}

	@Test
	public void listedCamerasConnectAndShowTheirState() throws Exception {
		MainActivity main = MainActivityTest.start();
		// The list counts as loaded only once all three devices are present and each Status is
		// non-empty; reading earlier would see the empty initial status.
		waitFor(() -> PublicCameraFragment.DeviceList.size() == 3 && !device("Old camera").Status.isEmpty()
				&& !device("Street").Status.isEmpty() && "在线".equals(device("Lobby").Status));
		assertEquals("错误密码", device("Street").Status);
		assertEquals("未知设备", device("Old camera").Status);

		DeviceInfo lobby = device("Lobby");
		MyCamera camera = CameraManager.getCamera(lobby);
		assertTrue(camera.isChannelConnected(0));
		// The camera the manager returns for Lobby is the very object at index 0 of CameraList,
		// not a second connection.
		assertSame(PublicCameraFragment.CameraList.get(0), camera);
		assertEquals(camera.getUUID(), lobby.UUID);

		ListView list = (ListView) main.findViewById(R.id.list);
		// Robolectric does not lay views out on its own; measuring and laying out at 480x800
		// creates the child rows so getChildAt finds the device's row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		TextView state = (TextView) list.getChildAt(PublicCameraFragment.DeviceList.indexOf(lobby))
				.findViewById(R.id.ivCameraState);
		assertEquals("在线", state.getText().toString());
	}

	@Test
	public void cameraThatDoesNotAnswerShowsOfflineAfterTheOnlineOnes() throws Exception {
		// Set before start so Lobby's connection fails from the first attempt.
		SimulatedCamera.get("P4PL0003CDEFGHJKLMNP").online = false;
		MainActivityTest.start();
		waitFor(() -> device("Lobby") != null && "离线".equals(device("Lobby").Status));
		assertTrue(device("Lobby").offline);
		// The unanswering camera drops behind the others, so Street, which answers, is first.
		assertEquals("Street", PublicCameraFragment.DeviceList.get(0).nickName);
	}

	/** The live reconnect threads (checkWiFi) of each list that were not running before. */
	private static Map<Class<?>, Set<Thread>> newReconnectThreads(Map<Class<?>, Set<Thread>> before) {
		// Scans every live thread's stack for a run frame inside an inner class of each list
		// class. With before null all such threads are recorded; otherwise a thread already in
		// before is skipped, so only newly started ones count.
		Map<Class<?>, Set<Thread>> found = new HashMap<Class<?>, Set<Thread>>();
		for (Class<?> list : new Class<?>[] { PublicCameraFragment.class, PublicCameraActivity.class, MyCameraFragment.class }) {
			found.put(list, new HashSet<Thread>());
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement f : t.getValue())
					if (f.getClassName().startsWith(list.getName() + "$") && f.getMethodName().equals("run")
							&& (before == null || !before.get(list).contains(t.getKey())))
						found.get(list).add(t.getKey());
		}
		return found;
	}

	@Test
	public void timeoutsStartAtMostThreeReconnectThreadsThatEndAfterTheirReconnect() throws Exception {
		// Snapshot of reconnect threads left by earlier work, so the counts below see only this
		// test's threads.
		final Map<Class<?>, Set<Thread>> before = newReconnectThreads(null);
		SimulatedCamera.get(CameraTest.LOBBY).online = false;
		SimulatedCamera.get(CameraTest.GARDEN).online = false;
		signedInStart("user@example.com", "secret1");
		PublicCameraActivity screen = Robolectric.buildActivity(PublicCameraActivity.class).setup().get();
		waitFor(() -> CameraTest.mine(CameraTest.GARDEN) != null && "离线".equals(CameraTest.mine(CameraTest.GARDEN).Status)
				&& PublicCameraActivity.DeviceList.size() == 3 && device("Lobby") != null
				&& newReconnectThreads(before).values().stream().allMatch(t -> t.size() == 1));
		// Four timeout reports (session info 6) per list on top of the first thread leave three
		// threads per list, not five, so extra timeouts must not start more.
		for (int i = 0; i < 4; i++) {
			PublicCameraFragment.publicCameraFragment.receiveSessionInfo(CameraTest.camera(PublicCameraFragment.CameraList, CameraTest.LOBBY), 6);
			screen.receiveSessionInfo(CameraTest.camera(PublicCameraActivity.CameraList, CameraTest.LOBBY), 6);
			MyCameraFragment.myCameraFragment.receiveSessionInfo(CameraTest.camera(UbiaApplication.CameraList, CameraTest.GARDEN), 6);
		}
		idleFor(200);
		for (Set<Thread> threads : newReconnectThreads(before).values())
			assertEquals(3, threads.size());
		// Advancing 30 s of idle time lets each reconnect finish; then every new thread must have
		// ended.
		idleFor(30000);
		waitFor(() -> newReconnectThreads(before).values().stream().allMatch(Set::isEmpty));
	}
}
