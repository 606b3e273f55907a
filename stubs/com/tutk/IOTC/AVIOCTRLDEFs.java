/*
 * Stand-in for the camera maker's device SDK (see README, "Stand-ins"): the IO control types and
 * payload layouts that the app and the simulated cameras (SimulatedCamera) exchange; the types that
 * the app writes as literals are named here only where code uses the name.
 */
package com.tutk.IOTC;

import java.util.Calendar;
import java.util.TimeZone;

public class AVIOCTRLDEFs {
	public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_TIME_REQ = 784;
	public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_TIME_REQ = 786;
	public static final int IOTYPE_USER_IPCAM_LISTEVENT_REQ = 792;
	public static final int IOTYPE_USER_IPCAM_LISTEVENT_RESP = 793;
	public static final int IOTYPE_USER_IPCAM_PLAY_RECORD_REQ = 794;
	public static final int IOTYPE_USER_IPCAM_PLAY_RECORD_RESP = 795;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 816;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 817;
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_REQ = 832;
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_RESP = 833;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 834;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_RESP = 835;
	public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ = 896;
	public static final int IOTYPE_USER_IPCAM_REBOOT_REQ = 944;
	public static final int IOTYPE_USER_IPCAM_REBOOT_RESP = 945;
	public static final int IOTYPE_USER_IPCAM_UPGRADE_REQ = 946;
	public static final int IOTYPE_USER_IPCAM_UPGRADE_RESP = 947;

	/** Commands of a PLAY_RECORD request and reply (int at 4 of the request, at 0 of the reply). */
	public static final int AVIOCTRL_RECORD_PLAY_STOP = 1;
	public static final int AVIOCTRL_RECORD_PLAY_SEEKTIME = 6;
	public static final int AVIOCTRL_RECORD_PLAY_END = 7;
	public static final int AVIOCTRL_RECORD_PLAY_PROGRESS = 8;
	public static final int AVIOCTRL_RECORD_PLAY_START = 16;

	public static final int AVIOTC_WIFIAPENC_INVALID = 0;
	public static final int AVIOTC_WIFIAPENC_NONE = 1;
	public static final int AVIOTC_WIFIAPENC_WEP = 2;
	public static final int AVIOTC_WIFIAPENC_WPA_TKIP = 3;
	public static final int AVIOTC_WIFIAPENC_WPA_AES = 4;
	public static final int AVIOTC_WIFIAPENC_WPA2_TKIP = 5;
	public static final int AVIOTC_WIFIAPENC_WPA2_AES = 6;

	static byte[] fourBytes() {
		return new byte[4];
	}

	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return fourBytes();
		}
	}

	public static class SMsgAVIoctrlTimeZone {
		public static byte[] parseContent() {
			return new byte[12];
		}
	}

	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent() {
			return fourBytes();
		}
	}

	public static class SMsgAVIoctrlGetAudioOutFormatReq {
		public static byte[] parseContent() {
			return fourBytes();
		}
	}

	public static class SMsgAVIoctrlListWifiApReq {
		public static byte[] parseContent() {
			return fourBytes();
		}
	}

	/** ssid (32 bytes), password (32 bytes), mode, enctype. */
	public static class SMsgAVIoctrlSetWifiReq {
		public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
			byte[] result = new byte[68];
			System.arraycopy(ssid, 0, result, 0, Math.min(ssid.length, 32));
			System.arraycopy(password, 0, result, 32, Math.min(password.length, 32));
			result[64] = mode;
			result[65] = enctype;
			return result;
		}
	}

	/** channel, command, param (ints), then the 8-byte STimeDay to play from. */
	public static class SMsgAVIoctrlPlayRecord {
		public static byte[] parseContent(int channel, int command, int param, byte[] time) {
			byte[] result = new byte[24];
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
			System.arraycopy(Packet.intToByteArray_Little(command), 0, result, 4, 4);
			System.arraycopy(Packet.intToByteArray_Little(param), 0, result, 8, 4);
			System.arraycopy(time, 0, result, 12, 8);
			return result;
		}
	}

	/** channel, then the STimeDay range to search: start at 4, end at 12. */
	public static class SMsgAVIoctrlListEventReq {
		public static byte[] parseContent(int channel, byte[] startTime, byte[] endTime) {
			byte[] result = new byte[20];
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
			System.arraycopy(startTime, 0, result, 4, 8);
			System.arraycopy(endTime, 0, result, 12, 8);
			return result;
		}
	}

	/** The firmware address as text. */
	public static class SMsgAVIoctrlUpgradeReq {
		public static byte[] parseContent(String url) {
			return url.getBytes();
		}
	}

	/** A Wi-Fi network as the camera sees it: 32-byte SSID, then mode, enctype, signal and status. */
	public static class SWifiAp {
		public byte[] ssid;
		public byte mode;
		public byte enctype;
		public byte signal;
		public byte status;

		public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
			this.ssid = ssid.clone();
			this.mode = mode;
			this.enctype = enctype;
			this.signal = signal;
			this.status = status;
		}

		public static int getTotalSize() {
			return 36;
		}

		@Override
		public String toString() {
			return new String(ssid).trim();
		}
	}

	/** A calendar time in 8 bytes: year (2, little-endian), month, day, weekday, hour, minute, second; read in GMT. */
	public static class STimeDay implements java.io.Serializable {
		private final byte[] content;
		public int year, month, day, wday, hour, minute, second;

		public STimeDay(byte[] data) {
			content = data.clone();
			year = (data[0] & 0xff) | (data[1] & 0xff) << 8;
			month = data[2];
			day = data[3];
			wday = data[4];
			hour = data[5];
			minute = data[6];
			second = data[7];
		}

		public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second) {
			return new byte[] { (byte) year, (byte) (year >>> 8), (byte) month, (byte) day, (byte) wday, (byte) hour,
					(byte) minute, (byte) second };
		}

		public static STimeDay fromMillis(long millis) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			cal.setTimeInMillis(millis);
			return new STimeDay(parseContent(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
		}

		public long getTimeInMillis() {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			cal.clear();
			cal.set(year, month - 1, day, hour, minute, second);
			return cal.getTimeInMillis();
		}

		public byte[] toByteArray() {
			return content.clone();
		}
	}
}
