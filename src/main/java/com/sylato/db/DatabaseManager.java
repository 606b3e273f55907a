/*
 * Keeps the user's cameras in the SQLite file ubia.db, schema version 1. Every public method opens
 * the database, runs one statement and closes it again, so no connection is held between calls.
 * addMyDevice and updateDeviceInfoByDBID share deviceValues for the ten columns both write; only
 * addMyDevice sets event_notification and marks the row as the user's own.
 */
package com.sylato.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's camera database: table "device", one row per UID, and the remove list.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "ubia.db";

	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate runs only when the file does not exist yet; the UNIQUE on dev_uid is what makes
		// the REPLACE in addMyDevice overwrite the old row.
		db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT,"
				+ " dev_uid TEXT UNIQUE, view_acc TEXT, view_pwd TEXT, event_notification INTEGER,"
				+ " camera_channel INTEGER, public INTEGER, private INTEGER, share INTEGER, location TEXT,"
				+ " alarm INTEGER, my INTEGER, share_user TEXT, share_msg TEXT)");
		// uid here is not unique, so one UID can appear on several rows.
		db.execSQL("CREATE TABLE remove_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Stores one of the user's own cameras, replacing an earlier row of the same UID; returns the row id. */
	public long addMyDevice(String nickName, String uid, String viewAccount, String viewPassword,
			String location, int eventNotification, int channel, boolean isPrivate, boolean isPublic,
			boolean isShare, boolean isAlarm) {
		// Booleans are stored as 1 or 0, e.g. isAlarm true becomes alarm = 1.
		ContentValues values = deviceValues(uid, nickName, location, viewAccount, viewPassword, channel,
				isPublic, isPrivate, isShare, isAlarm);
		values.put("event_notification", eventNotification);
		values.put("my", 1);
		SQLiteDatabase db = getWritableDatabase();
		// REPLACE deletes any row with the same dev_uid and inserts a new one, so the device gets
		// a new _id and the columns not given here, share_user and share_msg, become null; -1
		// means the insert failed.
		long id = db.insertWithOnConflict("device", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
		return id;
	}

	public void updateDeviceInfoByDBID(long dbId, String uid, String nickName, String location,
			String viewAccount, String viewPassword, int channel, boolean isPublic, boolean isPrivate,
			boolean isShare, boolean isAlarm) {
		SQLiteDatabase db = getWritableDatabase();
		// Finds the row by _id, not UID, so it can change the stored UID; event_notification, my
		// and the share columns are left untouched.
		db.update("device", deviceValues(uid, nickName, location, viewAccount, viewPassword, channel, isPublic,
				isPrivate, isShare, isAlarm), "_id = ?", new String[] { String.valueOf(dbId) });
		db.close();
	}

	/**
	 * Takes isPublic before isPrivate, and both callers pass them in that order.
	 */
	private static ContentValues deviceValues(String uid, String nickName, String location, String viewAccount,
			String viewPassword, int channel, boolean isPublic, boolean isPrivate, boolean isShare,
			boolean isAlarm) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", uid);
		values.put("dev_nickname", nickName);
		values.put("location", location);
		values.put("view_acc", viewAccount);
		values.put("view_pwd", viewPassword);
		values.put("camera_channel", channel);
		values.put("public", isPublic ? 1 : 0);
		values.put("private", isPrivate ? 1 : 0);
		values.put("share", isShare ? 1 : 0);
		values.put("alarm", isAlarm ? 1 : 0);
		return values;
	}

	public void removeDeviceByUID(String uid) {
		SQLiteDatabase db = getWritableDatabase();
		// dev_uid is unique, so at most one row is deleted; a null uid cannot be bound and throws.
		db.delete("device", "dev_uid = ?", new String[] { uid });
		db.close();
	}

	public void delete_remove_list(String uid) {
		SQLiteDatabase db = getWritableDatabase();
		// Deletes every remove_list row with this uid, since that column is not unique.
		db.delete("remove_list", "uid = ?", new String[] { uid });
		db.close();
	}
}
