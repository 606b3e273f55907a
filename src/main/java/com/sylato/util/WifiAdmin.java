/*
 * Wraps the system WifiManager to toggle Wi-Fi, scan and read results, read the current SSID, and
 * add and join an open network.
 */
package com.sylato.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi, through Android's WifiManager.
 */
public class WifiAdmin {
	private final WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		// Taken from the application context so the manager does not hold the calling activity.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void openWifi() {
		// Changes the radio only when it is in the other state.
		if (!mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(true);
	}

	public void closeWifi() {
		if (mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(false);
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	public List<ScanResult> getWifiList() {
		return mWifiManager.getScanResults();
	}

	public List<WifiConfiguration> getConfiguration() {
		return mWifiManager.getConfiguredNetworks();
	}

	/** The SSID of the current connection, as Android reports it (in quotes), or null. */
	public String getSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null ? null : info.getSSID();
	}

	/** An open network with this SSID, as the camera's hotspot is. */
	public WifiConfiguration createWifiInfo(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		// Android expects a quoted SSID here: a network named Cam is stored as "Cam", quotes
		// included.
		config.SSID = "\"" + ssid + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return config;
	}

	public boolean addAndEnableNetwork(WifiConfiguration config) {
		int id = mWifiManager.addNetwork(config);
		// The id from addNetwork is passed on unchecked. Passing true disables the other
		// configured networks so the phone joins this one, and the result says only that the
		// request was accepted.
		return mWifiManager.enableNetwork(id, true);
	}
}
