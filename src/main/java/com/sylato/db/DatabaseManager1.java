/*
 * Adds nothing, so it opens the same ubia.db file and tables as DatabaseManager.
 */
package com.sylato.db;

import android.content.Context;

/** The same camera database under the name some screens use. */
public class DatabaseManager1 extends DatabaseManager {
	public DatabaseManager1(Context context) {
		super(context);
	}
}
