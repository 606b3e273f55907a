package com.sylato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.sylato.P4PLive.R;
import com.sylato.bean.DeviceInfo;
import com.sylato.fragment.PublicCameraFragment;
import com.sylato.manager.CameraManager;
import com.tutk.IOTC.SimulatedCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraListStateTest extends AppHarness {

	private static DeviceInfo device(String name) {
		for (DeviceInfo d : PublicCameraFragment.DeviceList)
			if (name.equals(d.nickName))
				return d;
		return null;
	}

	@Test
	public void listedCamerasConnectAndShowTheirState() throws Exception {
		MainActivity main = MainActivityTest.start();
		waitFor(() -> PublicCameraFragment.DeviceList.size() == 3 && !device("Old camera").Status.isEmpty()
				&& !device("Street").Status.isEmpty() && "在线".equals(device("Lobby").Status));
		assertEquals("错误密码", device("Street").Status);
		assertEquals("未知设备", device("Old camera").Status);

		DeviceInfo lobby = device("Lobby");
		MyCamera camera = CameraManager.getCamera(lobby);
		assertTrue(camera.isChannelConnected(0));
		assertSame(PublicCameraFragment.CameraList.get(0), camera);
		assertEquals(camera.getUUID(), lobby.UUID);

		ListView list = (ListView) main.findViewById(R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		TextView state = (TextView) list.getChildAt(PublicCameraFragment.DeviceList.indexOf(lobby))
				.findViewById(R.id.ivCameraState);
		assertEquals("在线", state.getText().toString());
	}

	@Test
	public void cameraThatDoesNotAnswerShowsOfflineAfterTheOnlineOnes() throws Exception {
		SimulatedCamera.get("P4PL0003CDEFGHJKLMNP").online = false;
		MainActivityTest.start();
		waitFor(() -> device("Lobby") != null && "离线".equals(device("Lobby").Status));
		assertTrue(device("Lobby").offline);
		assertEquals("Street", PublicCameraFragment.DeviceList.get(0).nickName);
	}
}
