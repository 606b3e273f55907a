/*
 * Opens the system chooser to send one local video as a file stream, then closes itself at once,
 * so it never shows a screen of its own.
 */
package com.sylato;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;

import java.io.File;

/** Hands the file given as "filePath" to the apps that share videos. */
public class ShareActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("video/*");
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getIntent().getStringExtra("filePath"))));
		startActivity(Intent.createChooser(send, getString(R.string.share)));
		finish();
	}
}
