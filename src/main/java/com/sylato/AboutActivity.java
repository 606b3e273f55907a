/*
 * Shows the app name followed by the installed package's versionName. If the package lookup throws
 * NameNotFoundException, the version stays empty, so only the name and a trailing space appear.
 */
package com.sylato;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;

/** The app's name and version. */
public class AboutActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle(R.string.about);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.tvVersion)).setText(getString(R.string.app_name) + " " + version);
	}
}
