/*
 * Turns on the up arrow in onCreate and treats a tap on it as finish, so these screens close back
 * to whatever started them rather than to a fixed parent.
 */
package com.sylato.base;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

/**
 * A BaseActivity whose action bar home button goes back.
 */
public class BaseActionBarActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
