/*
 * Tracks uploads of recorded videos in the SQLite file sdcard.db. addVideoInfo creates a row
 * before the upload with only uri, title and description, and setVideoUrl later stores the link by
 * row id. getAllVideoInfo returns only rows that have a link, so pending uploads stay out of it
 * until then. Each method opens and closes the database itself.
 */
package com.sylato.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sylato.bean.VideoUploadInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The uploads of the recorded videos: one row per video uri, with its link once uploaded.
 */
public class SdCardDbManager extends SQLiteOpenHelper {

	public SdCardDbManager(Context context) {
		super(context, "sdcard.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// uri is UNIQUE, so each video has at most one row.
		db.execSQL("CREATE TABLE video_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT UNIQUE,"
				+ " title TEXT, description TEXT, url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The uploaded videos by uri. */
	public Map<String, VideoUploadInfo> getAllVideoInfo() {
		Map<String, VideoUploadInfo> map = new HashMap<String, VideoUploadInfo>();
		SQLiteDatabase db = getReadableDatabase();
		// The column indexes read below follow this projection: 0 is _id and 4 is url.
		Cursor c = db.query("video_info", new String[] { "_id", "uri", "title", "description", "url" },
				"url IS NOT NULL", null, null, null, null);
		while (c.moveToNext()) {
			VideoUploadInfo info = new VideoUploadInfo();
			info.setVideoId(c.getLong(0));
			info.setVideoUri(c.getString(1));
			info.setTitle(c.getString(2));
			info.setDescription(c.getString(3));
			info.setYoukuUrl(c.getString(4));
			// Every loaded row has a link, so it is reported as fully uploaded.
			info.setProgress(100);
			// Keyed by uri, the same value the table keeps unique.
			map.put(info.getVideoUri(), info);
		}
		c.close();
		db.close();
		return map;
	}

	/** The row id of the uri, or -1. */
	public long getVideoInfoId(String uri) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("video_info", new String[] { "_id" }, "uri = ?", new String[] { uri }, null, null, null);
		// uri is unique, so the first row is the only one.
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		db.close();
		return id;
	}

	public long addVideoInfo(String uri, String title, String description) {
		ContentValues values = new ContentValues();
		values.put("uri", uri);
		values.put("title", title);
		values.put("description", description);
		SQLiteDatabase db = getWritableDatabase();
		// insert returns -1 on error, including for a uri that already has a row, so
		// getVideoInfoId is the way to reach an existing row.
		long id = db.insert("video_info", null, values);
		db.close();
		return id;
	}

	public void setVideoUrl(long id, String url) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		SQLiteDatabase db = getWritableDatabase();
		// An id with no row changes nothing and raises no error.
		db.update("video_info", values, "_id = ?", new String[] { String.valueOf(id) });
		db.close();
	}
}
