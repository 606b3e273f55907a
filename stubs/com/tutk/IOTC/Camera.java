/*
 * Stand-in for the camera maker's device SDK (see README, "Stand-ins"). A Camera talks to the
 * simulated camera (SimulatedCamera) with the same UID: connect/start report state codes through
 * the listeners (1 connecting, 2 connected, 4 unknown device, 5 wrong password, 6 timeout, and a
 * negative channel code for any failure), sendIOCtrl answers from and into that camera's state, a
 * shown channel produces generated frames, and recording writes the frames (JPEG after JPEG).
 * Calls are answered in order on one background thread per Camera, as the real SDK's threads do.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Camera {
	public static final int DEFAULT_AV_CHANNEL = 0;
	/** Channel code reported when the AV channel cannot be started. */
	public static final int AV_ER_FAILED = -20009;
	private static final int PLAYBACK_CHANNEL = 1;

	private final List<IRegisterIOTCListener> listeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "camera");
			t.setDaemon(true);
			return t;
		}
	});
	private volatile String mUid;
	private volatile boolean sessionConnected;
	private final Set<Integer> channels = ConcurrentHashMap.newKeySet();
	private final Set<Integer> shown = ConcurrentHashMap.newKeySet();
	private final Map<Integer, Bitmap> lastFrames = new ConcurrentHashMap<Integer, Bitmap>();
	private OutputStream recording;
	private int recordingChannel;
	private long playTime, playEnd;
	private boolean playing;

	public Camera() {
		worker.scheduleAtFixedRate(new Runnable() {
			public void run() {
				tick();
			}
		}, 200, 200, TimeUnit.MILLISECONDS);
	}

	public static void init() {
	}

	public static void uninit() {
	}

	public static st_LanSearchInfo[] SearchLAN() {
		List<st_LanSearchInfo> found = new ArrayList<st_LanSearchInfo>();
		for (SimulatedCamera c : SimulatedCamera.all().values())
			if (c.lan && c.online)
				found.add(new st_LanSearchInfo(c.uid));
		return found.toArray(new st_LanSearchInfo[found.size()]);
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		listeners.remove(listener);
	}

	public void connect(final String uid) {
		mUid = uid;
		worker.execute(new Runnable() {
			public void run() {
				sessionConnected = false;
				sessionInfo(1);
				SimulatedCamera sim = SimulatedCamera.get(uid);
				if (sim == null) {
					sessionInfo(4);
					return;
				}
				while (System.currentTimeMillis() < sim.rebootingUntil)
					sleep(100);
				if (!sim.online) {
					sessionInfo(6);
					return;
				}
				sessionConnected = true;
				sessionInfo(2);
			}
		});
	}

	public void start(final int channel, String viewAccount, final String viewPassword) {
		worker.execute(new Runnable() {
			public void run() {
				SimulatedCamera sim = SimulatedCamera.get(mUid);
				if (sessionConnected && !sim.password.equals(viewPassword)) {
					sessionConnected = false;
					sessionInfo(5);
				}
				if (!sessionConnected) {
					channelInfo(channel, AV_ER_FAILED);
					return;
				}
				channels.add(channel);
				channelInfo(channel, 2);
			}
		});
	}

	public void stop(final int channel) {
		worker.execute(new Runnable() {
			public void run() {
				channels.remove(channel);
				shown.remove(channel);
			}
		});
	}

	public void disconnect() {
		worker.execute(new Runnable() {
			public void run() {
				sessionConnected = false;
				channels.clear();
				shown.clear();
				playing = false;
			}
		});
	}

	public boolean isSessionConnected() {
		return sessionConnected;
	}

	public boolean isChannelConnected(int channel) {
		return sessionConnected && channels.contains(channel);
	}

	public int getSessionMode() {
		SimulatedCamera sim = SimulatedCamera.get(mUid);
		return sim != null && sim.lan ? 0 : 1;
	}

	/** A camera with a card can format it. */
	public boolean getSDCardFormatSupported(int channel) {
		SimulatedCamera sim = SimulatedCamera.get(mUid);
		return sim != null && sim.sdTotal > 0;
	}

	/** Takes effect in order with the connect, start and disconnect calls made before it. */
	public void startShow(final int channel) {
		worker.execute(new Runnable() {
			public void run() {
				shown.add(channel);
			}
		});
	}

	public void stopShow(final int channel) {
		worker.execute(new Runnable() {
			public void run() {
				shown.remove(channel);
			}
		});
	}

	/** The last frame of the channel, or null before the first one. */
	public Bitmap Snapshot(int channel) {
		Bitmap frame = lastFrames.get(channel);
		return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
	}

	public synchronized boolean startRecording(int channel, String path) {
		try {
			recording = new FileOutputStream(path);
			recordingChannel = channel;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public synchronized void stopRecording() {
		try {
			if (recording != null)
				recording.close();
		} catch (IOException e) {
		}
		recording = null;
	}

	public void sendIOCtrl(final int channel, final int type, final byte[] data) {
		worker.execute(new Runnable() {
			public void run() {
				SimulatedCamera sim = SimulatedCamera.get(mUid);
				if (!sessionConnected || sim == null)
					return;
				answer(sim, channel, type, data);
			}
		});
	}

	private void answer(SimulatedCamera sim, int channel, int type, byte[] data) {
		byte[] reply;
		switch (type) {
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ:
			reply = new byte[48];
			put(reply, 0, sim.model.getBytes(), 16);
			put(reply, 16, sim.firmware.getBytes(), 16);
			put(reply, 40, Packet.intToByteArray_Little(sim.sdTotal), 4);
			put(reply, 44, Packet.intToByteArray_Little(sim.sdFree), 4);
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTWIFIAP_REQ:
			reply = new byte[4 + sim.wifi.length() * 36];
			put(reply, 0, Packet.intToByteArray_Little(sim.wifi.length()), 4);
			for (int i = 0; i < sim.wifi.length(); i++) {
				JSONObject ap = sim.wifi.optJSONObject(i);
				int at = 4 + i * 36;
				put(reply, at, ap.optString("ssid").getBytes(), 32);
				reply[at + 32] = 1;
				reply[at + 33] = (byte) ap.optInt("enctype", AVIOCTRLDEFs.AVIOTC_WIFIAPENC_WPA2_AES);
				reply[at + 34] = (byte) ap.optInt("signal", 80);
				reply[at + 35] = (byte) (ap.optString("ssid").equals(sim.wifiInUse) ? 1 : 0);
			}
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ: {
			String ssid = text(data, 0, 32), pwd = text(data, 32, 32);
			int result = -1;
			for (int i = 0; i < sim.wifi.length(); i++) {
				JSONObject ap = sim.wifi.optJSONObject(i);
				if (ap.optString("ssid").equals(ssid) && ap.optString("password", pwd).equals(pwd)) {
					sim.wifiInUse = ssid;
					result = 0;
				}
			}
			reply = Packet.intToByteArray_Little(result);
			break;
		}
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_TIME_REQ:
			reply = new byte[76];
			for (int i = 0; i < 16; i++)
				put(reply, 12 + i * 4, Packet.intToByteArray_Little(sim.alarm[i]), 4);
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_TIME_REQ:
			// rows of four start/end pairs at 0 and 32
			for (int row = 0; row < 2; row++)
				for (int i = 0; i < 8; i++)
					sim.alarm[row * 8 + i] = Packet.byteArrayToInt_Little(data, row * 32 + i * 4);
			reply = Packet.intToByteArray_Little(0);
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ:
			reply = new byte[8];
			reply[4] = (byte) (sim.sdTotal > 0 ? 0 : 1);
			if (sim.sdTotal > 0)
				sim.sdFree = sim.sdTotal;
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ: {
			long from = new AVIOCTRLDEFs.STimeDay(slice(data, 4)).getTimeInMillis();
			long to = new AVIOCTRLDEFs.STimeDay(slice(data, 12)).getTimeInMillis();
			List<long[]> found = new ArrayList<long[]>();
			for (long[] e : sim.events)
				if (e[0] >= from && e[0] <= to)
					found.add(e);
			reply = new byte[12 + found.size() * 16];
			put(reply, 4, Packet.intToByteArray_Little(found.size()), 4);
			for (int i = 0; i < found.size(); i++) {
				long[] e = found.get(i);
				put(reply, 12 + i * 16, AVIOCTRLDEFs.STimeDay.fromMillis(e[0]).toByteArray(), 8);
				reply[12 + i * 16 + 8] = (byte) e[1];
				put(reply, 12 + i * 16 + 12, Packet.intToByteArray_Little((int) e[2]), 4);
			}
			break;
		}
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PLAY_RECORD_REQ: {
			int command = Packet.byteArrayToInt_Little(data, 4);
			long time = new AVIOCTRLDEFs.STimeDay(slice(data, 12)).getTimeInMillis();
			long[] event = sim.eventAt(time);
			int result = 0;
			if (command == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_STOP) {
				playing = false;
			} else if (event == null) {
				result = -1;
			} else {
				playTime = time;
				playEnd = event[0] + event[2] * 1000;
				playing = true;
				channels.add(PLAYBACK_CHANNEL);
				if (command == AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_START)
					result = PLAYBACK_CHANNEL;
			}
			reply = playReply(command, result);
			break;
		}
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_REBOOT_REQ:
			reply = Packet.intToByteArray_Little(0);
			sim.rebootingUntil = System.currentTimeMillis() + 1500;
			sessionConnected = false;
			channels.clear();
			break;
		case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_UPGRADE_REQ:
			reply = Packet.intToByteArray_Little(upgrade(sim, new String(data)));
			break;
		default:
			return;
		}
		for (IRegisterIOTCListener l : listeners)
			l.receiveIOCtrlData(this, channel, type + 1, reply);
	}

	/** Fetches the firmware at the address; its content is the new version. */
	private static int upgrade(SimulatedCamera sim, String address) {
		try {
			InputStream in = new URL(address).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			sim.firmware = out.toString("UTF-8").trim();
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	private byte[] playReply(int command, int result) {
		byte[] reply = new byte[16];
		put(reply, 0, Packet.intToByteArray_Little(command), 4);
		put(reply, 4, Packet.intToByteArray_Little(result), 4);
		put(reply, 8, AVIOCTRLDEFs.STimeDay.fromMillis(playTime).toByteArray(), 8);
		return reply;
	}

	private void tick() {
		if (!sessionConnected)
			return;
		for (int channel : shown) {
			if (!channels.contains(channel) || (channel == PLAYBACK_CHANNEL && !playing))
				continue;
			long time = channel == PLAYBACK_CHANNEL ? playTime : System.currentTimeMillis();
			Bitmap frame = frame(time);
			lastFrames.put(channel, frame);
			record(channel, frame);
			for (IRegisterIOTCListener l : listeners)
				l.receiveFrameData(this, channel, frame);
			if (channel == PLAYBACK_CHANNEL) {
				playTime += 1000;
				boolean end = playTime >= playEnd;
				playing = !end;
				byte[] reply = playReply(end ? AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_END
						: AVIOCTRLDEFs.AVIOCTRL_RECORD_PLAY_PROGRESS, 0);
				for (IRegisterIOTCListener l : listeners)
					l.receiveIOCtrlData(this, channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PLAY_RECORD_RESP, reply);
			}
		}
	}

	private synchronized void record(int channel, Bitmap frame) {
		if (recording != null && recordingChannel == channel)
			frame.compress(Bitmap.CompressFormat.JPEG, 80, recording);
	}

	private Bitmap frame(long time) {
		Bitmap bmp = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.rgb(40, 60, 90));
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(18);
		canvas.drawText(mUid, 12, 40, paint);
		canvas.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)), 12, 70, paint);
		return bmp;
	}

	private void sessionInfo(int code) {
		for (IRegisterIOTCListener l : listeners)
			l.receiveSessionInfo(this, code);
	}

	private void channelInfo(int channel, int code) {
		for (IRegisterIOTCListener l : listeners)
			l.receiveChannelInfo(this, channel, code);
	}

	private static void put(byte[] to, int at, byte[] from, int max) {
		System.arraycopy(from, 0, to, at, Math.min(from.length, max));
	}

	private static byte[] slice(byte[] data, int at) {
		byte[] part = new byte[8];
		System.arraycopy(data, at, part, 0, 8);
		return part;
	}

	private static String text(byte[] data, int at, int len) {
		return new String(data, at, len).trim();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
