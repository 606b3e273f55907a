/*
 * Covers the recorded-video list, the settings screens and social account binding. Helpers write
 * video files with a chosen modification time, open the video list from the main menu, force the
 * list to lay out so row views can be reached, and walk the two dialogs an upload needs. Dialogs
 * are told apart by identity: each step waits until the latest dialog differs from the one before
 * it.
 */
package com.sylato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylato.P4PLive.R;
import com.sylato.fragment.SettingsFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoAndSettingsTest extends AppHarness {

	private static File video(String name, long modified) throws Exception {
		// Files go in the front camera's video folder, which is created if missing. The 20000 zero
		// bytes only give the file a size; the modification time decides its place in the list.
		File file = new File(LiveViewTest.dir("video", CameraTest.FRONT), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[20000]);
		out.close();
		file.setLastModified(modified);
		return file;
	}

	private static ListView videos(MainActivity main) throws Exception {
		main.findViewById(R.id.cloud_video_frame).performClick();
		idleFor(100);
		final ListView list = (ListView) main.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	private static View row(ListView list, int pos, int id) {
		// A ListView only makes child views once laid out. At 2000 pixels high all test rows fit,
		// and since the first visible row is row 0, the child index equals the list position.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(pos).findViewById(id);
	}

	private static AlertDialog newDialog(AlertDialog previous) throws Exception {
		// The previous dialog may be null when none has been shown yet, since only identity is
		// compared.
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != previous);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void upload(ListView list, String title) throws Exception {
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Always uploads the first row: a confirmation dialog comes first, then a form whose title
		// is filled in before it is confirmed.
		row(list, 0, R.id.button_upload).performClick();
		AlertDialog ask = newDialog(before);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog form = newDialog(ask);
		((TextView) form.findViewById(R.id.edtUploadTitle)).setText(title);
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
	}

	@Test
	public void videosListNewestFirstPlayDeleteUploadAndShare() throws Exception {
		// A modification time of 1000000 ms is far older than the clip recorded below, so this
		// file must sort last.
		File old = video("VID_20250101_000000.mp4", 1000000L);
		MainActivity main = CameraTest.myCameras();
		final LiveViewActivity live = LiveViewTest.open(main, CameraTest.FRONT);
		waitFor(() -> loading(live).getVisibility() == View.GONE);
		// Two taps about a second apart start and stop a recording, adding a second file to the
		// same folder.
		live.findViewById(R.id.recordVideoButton).performClick();
		idleFor(1000);
		live.findViewById(R.id.recordVideoButton).performClick();
		File newest = old.getParentFile().listFiles((dir, name) -> !name.equals(old.getName()))[0];
		ListView list = videos(main);
		assertEquals(2, list.getAdapter().getCount());

		// Row 0 must open the newest file, which proves the list is newest first. The player gets
		// its path and shows the file name as its title.
		row(list, 0, R.id.cameraListItemThumbnail).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(MPlayerActivity2.class.getName(), play.getComponent().getClassName());
		assertEquals(newest.getAbsolutePath(), play.getStringExtra("filePath"));
		assertEquals(newest.getName(), Robolectric.buildActivity(MPlayerActivity2.class, play).setup().get().getTitle().toString());

		// Row 1 is the old file; deleting it removes both the row and the file on disk.
		row(list, 1, R.id.button_delete).performClick();
		CameraTest.confirm();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, newest.getParentFile().listFiles().length);

		// An empty title is refused with a toast. A real title marks the row uploaded and disables
		// its upload button.
		upload(list, "");
		assertEquals(main.getString(R.string.upload_title_cant_be_empty), ShadowToast.getTextOfLatestToast());
		upload(list, "Trip");
		final ListView l = list;
		waitFor(() -> row(l, 0, R.id.imageview_hasupload).getVisibility() == View.VISIBLE);
		assertFalse(row(list, 0, R.id.button_upload).isEnabled());

		row(list, 0, R.id.button_share).performClick();
		waitFor(() -> main.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void failedUploadShowsItsErrorAndATapRetries() throws Exception {
		video("VID_20260101_000000.mp4", 2000000L);
		// Points uploads at an address that cannot be reached, and puts the saved one back before
		// the retry. The property must already be set, since System.setProperty rejects a null
		// value.
		String address = System.getProperty("ubia.video");
		System.setProperty("ubia.video", "http://127.0.0.1:1/video/upload");
		MainActivity main = MainActivityTest.start();
		final ListView list = videos(main);
		upload(list, "Trip");
		waitFor(() -> main.getString(R.string.failed_to_upload).equals(((TextView) row(list, 0, R.id.tvProgress)).getText().toString()));
		System.setProperty("ubia.video", address);
		row(list, 0, R.id.layoutProgress).performClick();
		waitFor(() -> row(list, 0, R.id.imageview_hasupload).getVisibility() == View.VISIBLE);
	}

	@Test
	public void settingsChangeAndRemoveTheAvatarOpenAboutAndDeviceConfig() throws Exception {
		CameraTest.myCameras();
		SettingsFragmentActivity settings = Robolectric.buildActivity(SettingsFragmentActivity.class).setup().get();
		settings.findViewById(R.id.change_picture).performClick();
		Intent pick = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		Uri output = pick.getParcelableExtra("output");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "user.jpg").getAbsolutePath(), output.getPath());
		// The test writes the 120 by 120 JPEG to the output path itself and returns RESULT_OK (-1)
		// with an empty intent. The screen therefore has to read the picture from the file, not
		// from the result data.
		FileOutputStream out = new FileOutputStream(output.getPath());
		Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(settings).receiveResult(pick, -1, new Intent());
		ImageView avatar = (ImageView) settings.findViewById(R.id.avatar);
		assertTrue(avatar.getDrawable() instanceof BitmapDrawable);
		assertEquals(120, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		// Removing the picture deletes the file and puts back the default ic_user image.
		settings.findViewById(R.id.remove_picture).performClick();
		idleFor(100);
		assertFalse(new File(output.getPath()).exists());
		assertEquals(R.drawable.ic_user, shadowOf(avatar.getDrawable()).getCreatedFromResId());

		settings.findViewById(R.id.rlAbout).performClick();
		AboutActivity about = follow(settings, AboutActivity.class);
		assertEquals("P4PLive 1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());

		settings.findViewById(R.id.updatedevice).performClick();
		// DeviceConfigFragment is followed like any started screen. It lists both cameras, and its
		// first row must be the front camera.
		DeviceConfigFragment config = follow(settings, DeviceConfigFragment.class);
		ListView cameras = (ListView) config.findViewById(R.id.list);
		assertEquals(2, cameras.getAdapter().getCount());
		cameras.performItemClick(null, 0, 0);
		CameraSettingActivity cameraSettings = follow(config, CameraSettingActivity.class);
		assertEquals(CameraTest.FRONT, ((TextView) cameraSettings.findViewById(R.id.tvUID)).getText().toString());
	}

	@Test
	public void accountSettingsOpenWithTheirTitle() {
		AccountSettingActivity account = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
		assertEquals(account.getString(R.string.account_settting), account.getTitle().toString());
	}

	@Test
	public void eachSocialAccountBindsAndUnbinds() throws Exception {
		// The first pass binds each platform and has to wait, because authorize reports from
		// another thread.
		final SnsBindActivity sns = Robolectric.buildActivity(SnsBindActivity.class).setup().get();
		int[] buttons = { R.id.button_bindsinaweibo, R.id.button_bindtencentweibo, R.id.button_bindqzone };
		for (int id : buttons) {
			final Button button = (Button) sns.findViewById(id);
			assertEquals(sns.getString(R.string.bind), button.getText().toString());
			button.performClick();
			waitFor(() -> sns.getString(R.string.cancel_bind).equals(button.getText().toString()));
			assertEquals(sns.getString(R.string.bind_success), ShadowToast.getTextOfLatestToast());
		}
		// Unbinding happens on the calling thread, so after the confirmation the label is back at
		// once.
		for (int id : buttons) {
			Button button = (Button) sns.findViewById(id);
			button.performClick();
			CameraTest.confirm();
			assertEquals(sns.getString(R.string.bind), button.getText().toString());
		}
	}
}
