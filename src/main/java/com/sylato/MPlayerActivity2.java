/*
 * Plays one local video full screen, with a VideoView built in code, the file name as title and
 * standard media controls.
 */
package com.sylato;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.sylato.base.BaseActionBarActivity;

/** Plays the video file given as "filePath". */
public class MPlayerActivity2 extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		// A missing extra makes path null, and new File(null) then throws, so callers must pass
		// "filePath".
		String path = getIntent().getStringExtra("filePath");
		setTitle(new java.io.File(path).getName());
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(path);
		videoView.start();
	}
}
