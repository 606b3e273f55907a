/*
 * Carries what the app knows about one camera: stored values (row id, names, view credentials,
 * flags) and live state (status text, online flags, connection count, snapshot). Three
 * constructors fill it from a list entry, a shared device or a database row, and copyFrom applies
 * an editor's changes without touching identity. Equality and hashing use only UID, so devices
 * from these different sources match in lists and sets.
 */
package com.sylato.bean;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.Serializable;

/**
 * One camera as the lists, screens and database see it; two are equal when their UIDs are.
 */
public class DeviceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Row id in the device table; stays 0 unless the database-row constructor sets it.
	 */
	public long DBID;
	public String UUID;
	public String UID;
	public String nickName;
	public String location;
	public String viewAccount;
	public String viewPassword;
	public int channelIndex;
	public int EventNotification;
	public boolean isPrivate, isPublic, isShare, isAlarm, isMy;
	public String shareUser, shareMessage;
	/**
	 * Empty rather than null at first, so it can be shown or compared before any status is set.
	 */
	public String Status = "";
	public boolean online, offline, lineing;
	public int Mode;
	public int connect_count;
	public boolean ChangePassword;
	public boolean ShowTipsForFormatSDCard;
	/**
	 * Transient, so it is not serialized and a copy passed through an Intent arrives with snapshot
	 * null.
	 */
	public transient Bitmap snapshot;

	public DeviceInfo(String uid, String name, String location, boolean isPrivate, boolean isPublic,
			boolean isShare, boolean online) {
		this.UID = uid;
		this.nickName = name;
		this.location = location;
		this.isPrivate = isPrivate;
		this.isPublic = isPublic;
		this.isShare = isShare;
		this.online = online;
	}

	/**
	 * Builds a device shared with this user: isShare is true, isPrivate and isPublic are false,
	 * and it records who shared it and their message.
	 */
	public DeviceInfo(String uid, String name, String location, String shareUser, String shareMessage,
			boolean online) {
		this(uid, name, location, false, false, true, online);
		this.shareUser = shareUser;
		this.shareMessage = shareMessage;
	}

	public DeviceInfo(long id, String uuid, String nickName, String uid, String location, String viewAccount,
			String viewPassword, int channel, boolean isPrivate, boolean isPublic, boolean isShare,
			boolean isAlarm, boolean isMy, String shareUser, String shareMessage) {
		// A device built from a database row always starts with online false.
		this(uid, nickName, location, isPrivate, isPublic, isShare, false);
		this.DBID = id;
		this.UUID = uuid;
		this.viewAccount = viewAccount;
		this.viewPassword = viewPassword;
		this.channelIndex = channel;
		this.isAlarm = isAlarm;
		this.isMy = isMy;
		this.shareUser = shareUser;
		this.shareMessage = shareMessage;
	}

	public void setUUID(String uuid) {
		this.UUID = uuid;
	}

	/** Takes over the values an editor changed. */
	public void copyFrom(DeviceInfo other) {
		// UID, DBID, UUID, share user and message, EventNotification, isMy and all live state stay
		// as they were, so the device keeps its identity and connection state.
		nickName = other.nickName;
		location = other.location;
		viewAccount = other.viewAccount;
		viewPassword = other.viewPassword;
		channelIndex = other.channelIndex;
		isPrivate = other.isPrivate;
		isPublic = other.isPublic;
		isShare = other.isShare;
		isAlarm = other.isAlarm;
	}

	/** Where the live view keeps the last picture of this camera. */
	public String getLastDeviceSnapPath() {
		// e.g. UID ABC gives <external storage>/.ubia/home/device_last_snapshot/ABC.jpg.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ubia/home/device_last_snapshot/"
				+ UID + ".jpg";
	}

	@Override
	public boolean equals(Object o) {
		// Compares UIDs only; nickname, DBID and every other field are ignored.
		return o instanceof DeviceInfo && UID != null && UID.equals(((DeviceInfo) o).UID);
	}

	@Override
	public int hashCode() {
		// Gives 0 for a null UID, which keeps hashCode consistent with equals.
		return UID == null ? 0 : UID.hashCode();
	}
}
