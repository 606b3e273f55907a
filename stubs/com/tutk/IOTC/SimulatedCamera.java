/*
 * Stand-in for the camera hardware (see README, "Stand-ins"): the state of each simulated camera,
 * read from a JSON data file (system property "stubs.cameras", default stubs/cameras.json) and
 * changed by the requests that Camera.sendIOCtrl passes on.
 */
package com.tutk.IOTC;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimulatedCamera {
	public String uid, password, model, firmware, wifiInUse;
	public int sdTotal, sdFree;
	public boolean online, lan;
	public int[] alarm = new int[16];
	public JSONArray wifi = new JSONArray();
	/** Recorded events: time (ms), type, length (s). */
	public List<long[]> events = new ArrayList<long[]>();
	public volatile long rebootingUntil;

	private static Map<String, SimulatedCamera> cameras;

	public static synchronized Map<String, SimulatedCamera> all() {
		if (cameras == null)
			load(System.getProperty("stubs.cameras", "stubs/cameras.json"));
		return cameras;
	}

	public static SimulatedCamera get(String uid) {
		return uid == null ? null : all().get(uid);
	}

	public static synchronized void load(String path) {
		cameras = new LinkedHashMap<String, SimulatedCamera>();
		try {
			InputStream in = new FileInputStream(new File(path));
			byte[] buf = new byte[in.available()];
			int n = 0;
			while (n < buf.length)
				n += in.read(buf, n, buf.length - n);
			in.close();
			JSONArray list = new JSONObject(new String(buf, "UTF-8")).getJSONArray("cameras");
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				SimulatedCamera c = new SimulatedCamera();
				c.uid = o.getString("uid");
				c.password = o.getString("password");
				c.model = o.optString("model", "IPCAM");
				c.firmware = o.optString("firmware", "1.0.0");
				c.sdTotal = o.optInt("sdTotal");
				c.sdFree = o.optInt("sdFree");
				c.online = o.optBoolean("online", true);
				c.lan = o.optBoolean("lan");
				c.wifiInUse = o.optString("wifiInUse", "");
				JSONArray wifi = o.optJSONArray("wifi");
				if (wifi != null)
					c.wifi = wifi;
				JSONArray alarm = o.optJSONArray("alarm");
				for (int j = 0; alarm != null && j < 16 && j < alarm.length(); j++)
					c.alarm[j] = alarm.getInt(j);
				JSONArray events = o.optJSONArray("events");
				for (int j = 0; events != null && j < events.length(); j++) {
					JSONObject e = events.getJSONObject(j);
					c.events.add(new long[] { e.getLong("time"), e.optInt("type"), e.optInt("length", 30) });
				}
				cameras.put(c.uid, c);
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read simulated cameras from " + path, e);
		}
	}

	/** The recorded event covering the time, or null. */
	public long[] eventAt(long time) {
		for (long[] e : events)
			if (time >= e[0] && time < e[0] + e[2] * 1000)
				return e;
		return null;
	}
}
