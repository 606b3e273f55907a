package com.sylato;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.sylato.P4PLive.R;
import com.sylato.base.BaseContentFragment;
import com.sylato.bean.DeviceInfo;
import com.sylato.bean.VideoUploadInfo;
import com.sylato.db.SdCardDbManager;
import com.sylato.util.ShowDialogCallback;
import com.sylato.widget.MyProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class VideoFragment extends BaseContentFragment implements PlatformActionListener, ShareContentCustomizeCallback{
	private final static int MENU_SHARE = 0;
	private final static int MENU_DELETE = 1;
	private SdCardDbManager dbManager;

	/**
	 * File name of the shared-video thumbnail under .ubia/home/temp; every share overwrites the
	 * same file.
	 */
	protected static final String TEMP_FILE_NAME = "tmep.jpg";

	/**
	 * Backing list of the rows. The adapter holds this same instance, so the list is only changed
	 * in place (clear, addAll, remove), each time followed by notifyDataSetChanged.
	 */
	private List<VideoInfo> mVideoInfos = new ArrayList<VideoInfo>();
	/**
	 * Maps a device UID to its DeviceInfo. It is filled from the app's device list at each scan so
	 * that folder names can be matched to devices.
	 */
	private Map<String, DeviceInfo> deviceMap = new HashMap<String, DeviceInfo>();
	/**
	 * Upload records keyed by video uri. The load task replaces the whole map, bus messages update
	 * it and getView reads it on every bind, so this map decides what each row shows.
	 */
	private Map<String, VideoUploadInfo> videoUploadInfoMap = new HashMap<String, VideoUploadInfo>();
	/**
	 * Maps a database id to the row that is uploading, so that bus messages can be routed back to
	 * a VideoInfo; doUploadToYouku adds the entries.
	 */
	private Map<Long, VideoInfo> uploadVideoMap = new HashMap<Long, VideoInfo>();
	/**
	 * Running upload tasks by database id. An entry is removed when its task finishes, or when the
	 * user closes the upload, which also cancels the task.
	 */
	private Map<Long, UploadTask> uploadTasks = new HashMap<Long, UploadTask>();

	private ListView mListView;
	private VideoAdapter mAdapter;
	private ViewGroup mRootView;

	/**
	 * Single AsyncTask instance. An AsyncTask can be executed only once, which is why
	 * onActivityCreated guards the call with mDataLoaded. Its own progress bar shadows the field
	 * of the same name.
	 */
	private AsyncTask<Void, Void, ArrayList<VideoInfo>> loadDataTask = new AsyncTask<Void, Void, ArrayList<VideoInfo>>() {
		MyProgressBar mProgressBar = null;

		@Override
		protected void onPreExecute() {
			mProgressBar = new MyProgressBar(getActivity(), mRootView);
			mProgressBar.show();
		}

		@Override
		protected ArrayList<VideoInfo> doInBackground(Void... params) {
			// The folder scan and the database read run off the UI thread. Only the sorted list is
			// returned; the upload map is assigned directly.
			ArrayList<VideoInfo> vedios = getAllVideos();
			sortVideos(vedios);
			videoUploadInfoMap = dbManager.getAllVideoInfo();
			return vedios;
		}

		@Override
		protected void onPostExecute(ArrayList<VideoInfo> videos) {
			mProgressBar.dismiss();
			// Copies into the existing list rather than replacing it, so the reference the adapter
			// holds stays valid.
			if (videos != null) {
				mVideoInfos.clear();
				mVideoInfos.addAll(videos);
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Progress bar used for sharing: shareVideo and onShare show it, and the share callbacks
	 * dismiss it.
	 */
	private MyProgressBar mProgressBar;

	/**
	 * Set before the first execute, so a second onActivityCreated does not try to restart the
	 * one-shot load task.
	 */
	private boolean mDataLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_cloud_video);
		dbManager = new SdCardDbManager(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), R.layout.list, null);
		mRootView = (ViewGroup) v;
		mProgressBar = new MyProgressBar(getActivity(), mRootView);
		mListView = (ListView) v.findViewById(R.id.list);
		mAdapter = new VideoAdapter(getActivity(), mVideoInfos);
		mListView.setAdapter(mAdapter);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A missing card only shows a message. Loading still runs, and getAllVideos then returns
		// an empty list.
		if (!getHelper().isSDCardValid()) {
			getHelper().showMessage(R.string.sdcard_not_mounted);
		}
		if (!mDataLoaded) {
			mDataLoaded = true;
			loadDataTask.execute();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_DELETE, 1, getString(R.string.menu_delete));
		menu.setHeaderTitle(R.string.title_operation);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The clicked row's position indexes mVideoInfos directly, which relies on the list and
		// the adapter having the same order.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos = menuInfo.position;
		VideoInfo imageInfo = mVideoInfos.get(pos);
		switch (item.getItemId()) {
		case MENU_SHARE: {
			VideoInfo videoInfo = mVideoInfos.get(pos);
			Intent intent = new Intent(getActivity(), ShareActivity.class);
			intent.putExtra("filePath", videoInfo.path);
			startActivity(intent);
		}
			break;
		// Removes the row whatever File.delete returns, unlike removeVideo, which keeps the row
		// when deletion fails.
		case MENU_DELETE:
			File file = new File(imageInfo.path);
			file.delete();
			mVideoInfos.remove(pos);
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	protected void sortVideos(List<VideoInfo> vedios) {
		Collections.sort(vedios, new ImageInfoComparator());
	}

	/**
	 * Each subfolder of .ubia/home/video is taken as a device UID, and its files become that
	 * device's videos. A UID that is not in the device list gives a null device.
	 */
	private ArrayList<VideoInfo> getAllVideos() {
		ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();

		// deviceMap is only ever added to, so UIDs from earlier scans stay in it.
		for (DeviceInfo deviceInfo : UbiaApplication.myDeviceList) {
			deviceMap.put(deviceInfo.UID, deviceInfo);
		}

		if (getHelper().isSDCardValid()) {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ubia/home/video/");
			if (dir.exists()) {
				String[] list = dir.list();
				for (String deviceUid : list) {
					DeviceInfo deviceInfo = deviceMap.get(deviceUid);
					videos.addAll(getDeviceVideos(dir, deviceUid, deviceInfo));
				}
			}
		}

		return videos;
	}

	private ArrayList<VideoInfo> getDeviceVideos(File dir, String deviceUid, DeviceInfo deviceInfo) {
		ArrayList<VideoInfo> devVideos = new ArrayList<VideoInfo>();
		File deviceDir = new File(dir.getAbsolutePath() + "/" + deviceUid);
		if (deviceDir.exists()) {
			File[] list = deviceDir.listFiles();
			if (list != null) {
				for (File file : list) {
					VideoInfo fileInfo = new VideoInfo();
					fileInfo.name = file.getName();
					fileInfo.path = file.getAbsolutePath();
					fileInfo.uri = "video://" + fileInfo.path;
					fileInfo.lastModifed = file.lastModified();
					fileInfo.device = deviceInfo;
					devVideos.add(fileInfo);
				}
			}
		}
		return devVideos;
	}

	// Newest first
	private class ImageInfoComparator implements Comparator<VideoInfo> {
		@Override
		public int compare(VideoInfo lhs, VideoInfo rhs) {
			// Null items go last. With lastModifed 200 on lhs and 100 on rhs, Long.compare(100,
			// 200) returns -1, so the newer lhs sorts first.
			return rhs == null ? -1 : lhs == null ? 1 : Long.compare(rhs.lastModifed, lhs.lastModifed);
		}
	}

	/**
	 * Row model for one file. id is the database row id and stays zero until an upload starts.
	 * videoUploadInfo and hasUploaded are reset from videoUploadInfoMap each time the row is
	 * bound.
	 */
	private class VideoInfo {
		public DeviceInfo device;
		public String path;
		public String name;
		public long lastModifed;
		public String uri;
		public VideoUploadInfo videoUploadInfo;
		public long id;
		public boolean hasUploaded;
	}

	/**
	 * On Wi-Fi the upload dialog opens at once. On any other connection the user must first
	 * confirm in the helper dialog.
	 */
	public void checkAndUploadVideo(final VideoInfo video) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == NetworkInfo.State.CONNECTED) {
			uploadVideo(video);
		} else {
			getHelper().showDialog(getString(R.string.prompt), getString(R.string.upload_not_in_wifi_env), new ShowDialogCallback() {
				@Override
				public void callback(boolean sure) {
					if (sure) {
						uploadVideo(video);
					}
				}
			});
		}
	}

	/**
	 * Asks for a title and a description. The positive button closes the dialog, so an empty title
	 * only shows a message and the user must tap upload again.
	 */
	public void uploadVideo(final VideoInfo video) {
		final View shareToFriendView = LayoutInflater.from(getActivity()).inflate(R.layout.upload_to_youku, null);
		AlertDialog uploadDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.upload_to_youku).setView(shareToFriendView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText edtUploadTitle = (EditText) shareToFriendView.findViewById(R.id.edtUploadTitle);
						EditText edtUploadDescription = (EditText) shareToFriendView.findViewById(R.id.edtUploadDescription);
						String title = edtUploadTitle.getText().toString();
						if (TextUtils.isEmpty(title)) {
							getHelper().showMessage(R.string.upload_title_cant_be_empty);
						} else {
							doUploadToYouku(video, title, edtUploadDescription.getText().toString());
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		uploadDialog.show();
	}

	public void doShowVideo(VideoInfo video) {
		Intent intent = new Intent(getActivity(), MPlayerActivity2.class);
		intent.putExtra("filePath", video.path);
		startActivity(intent);
	}

	/**
	 * Cancels the running task, if any, and drops the record from videoUploadInfoMap. Clearing the
	 * map entry is what hides the progress row, because getView reloads videoUploadInfo from the
	 * map.
	 */
	public void doCloseUpload(VideoInfo video) {
		UploadTask task = uploadTasks.remove(video.id);
		if (task != null) {
			task.cancel(true);
		}
		video.videoUploadInfo = null;
		videoUploadInfoMap.remove(video.uri);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Retries only a failed upload and reuses its title and description. The existing database row
	 * is found by uri, so no new row is added.
	 */
	public void doReUpload(VideoInfo video) {
		if (video.videoUploadInfo != null && video.videoUploadInfo.isError()) {
			doUploadToYouku(video, video.videoUploadInfo.getTitle(), video.videoUploadInfo.getDescription());
		}
	}

	/**
	 * Sharing needs a link stored for this uri; without one a hint is shown and nothing else runs.
	 */
	public void shareVideo(final VideoInfo video) {
		String youkuUrl = null;
		final VideoUploadInfo videoUploadInfo = videoUploadInfoMap.get(video.uri);
		if (videoUploadInfo != null) {
			youkuUrl = videoUploadInfo.getYoukuUrl();
		}

		if (youkuUrl == null) {
			getHelper().showMessage(R.string.hint_video_unpublish);
		} else {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected void onPreExecute() {
					mProgressBar.show();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					boolean ok;
					// If no thumbnail can be made, the resulting exception is caught below, the
					// file is closed and the share goes ahead without an image.
					Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(video.path, Thumbnails.MINI_KIND);
					// The temp folder is created on demand before the thumbnail is written.
					File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ubia/home/temp/");
					if (!dir.exists()) {
						dir.mkdirs();
					}

					// Writes a JPEG at quality 100; any failure, including a null bitmap, sets ok
					// to false.
					try (FileOutputStream os = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ubia/home/temp/" + TEMP_FILE_NAME)) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
						ok = true;
					} catch (Exception e) {
						e.printStackTrace();
						ok = false;
					}
					return ok;
				}

				@Override
				protected void onPostExecute(Boolean ok) {
					mProgressBar.dismiss();
					String imagePath = null;
					if (ok) {
						imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ubia/home/temp/" + TEMP_FILE_NAME;
					}

					// Passes the link together with the thumbnail path, or null when no thumbnail
					// was written. This fragment acts as both the share listener and the content
					// customizer.
					getHelper().shareVideoUrl(videoUploadInfo.getYoukuUrl(), imagePath, VideoFragment.this, VideoFragment.this);
				}
			}.execute();
		}
	}

	/**
	 * Event bus handler for the VideoUploadInfo posts from UploadTask. The id lookup ties each
	 * post to the row that started the upload, and the list is refreshed even when no row matches.
	 */
	@Subscribe
	public void onVideoUploadMessage(VideoUploadInfo videoUploadInfo) {
		VideoInfo video = uploadVideoMap.get(videoUploadInfo.getVideoId());
		if (video != null) {
			video.videoUploadInfo = videoUploadInfo;
			video.hasUploaded = videoUploadInfo.isFinished();
			// Storing the record under the uri lets getView pick it up on the next bind.
			videoUploadInfoMap.put(video.uri, videoUploadInfo);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Reuses the database row for this uri when getVideoInfoId finds one (-1 means none) and
	 * otherwise adds a row. That id links the task, the bus posts and the stored link.
	 */
	protected void doUploadToYouku(VideoInfo video, String title, String description) {
		long id = dbManager.getVideoInfoId(video.uri);
		if (id == -1) {
			id = dbManager.addVideoInfo(video.uri, title, description);
		}

		video.id = id;

		// A new record is built for each attempt, so a retry does not carry over the failed
		// record.
		final VideoUploadInfo videoUploadInfo = new VideoUploadInfo();
		videoUploadInfo.setVideoId(video.id);
		videoUploadInfo.setTitle(title);
		videoUploadInfo.setDescription(description);
		videoUploadInfo.setVideoPath(video.path);
		videoUploadInfo.setVideoUri(video.uri);
		videoUploadInfo.setError(false);

		// The row shows no progress until the first bus post puts the record into
		// videoUploadInfoMap.
		uploadVideoMap.put(id, video);
		UploadTask task = new UploadTask(videoUploadInfo);
		uploadTasks.put(id, task);
		task.execute();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends the video file to the video hosting (the "ubia.video" setting, by default on this
	 * machine), posting its progress, error or link on the bus; the link is kept in the database.
	 */
	private class UploadTask extends AsyncTask<Void, Integer, JSONObject> {
		private final VideoUploadInfo info;

		UploadTask(VideoUploadInfo info) {
			this.info = info;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				File file = new File(info.getVideoPath());
				// The endpoint comes from the ubia.video system property, with a local default.
				// The title and description go URL-encoded in the query, and the file bytes form
				// the raw request body.
				URL url = new URL(System.getProperty("ubia.video", "http://127.0.0.1:8090/video/upload") + "?title="
						+ URLEncoder.encode(info.getTitle(), "UTF-8") + "&description="
						+ URLEncoder.encode(info.getDescription(), "UTF-8"));
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				// Fixed-length mode sends a Content-Length and streams the body without buffering
				// the whole file; the file length is cast to int for it.
				connection.setFixedLengthStreamingMode((int) file.length());
				OutputStream out = connection.getOutputStream();
				InputStream in = new FileInputStream(file);
				byte[] buffer = new byte[8192];
				long sent = 0;
				// Copies the file in 8 KB chunks and stops early when the task is cancelled.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled();) {
					out.write(buffer, 0, n);
					sent += n;
					// Progress is scaled to 99, so 100 is reached only on success in
					// onPostExecute. For a 1,000,000-byte file after 500,000 bytes,
					// 500000*99/1000000 gives 49. Math.max keeps an empty file from dividing by
					// zero.
					publishProgress((int) (sent * 99 / Math.max(1, file.length())));
				}
				in.close();
				out.close();
				InputStream reply = connection.getInputStream();
				// With the \A delimiter the Scanner returns the whole reply as one token, which is
				// parsed as a JSON object.
				JSONObject result = new JSONObject(new Scanner(reply, "UTF-8").useDelimiter("\\A").next());
				reply.close();
				return result;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Every progress step posts the same info object, so onVideoUploadMessage sees the
			// updated state each time.
			info.setProgress(values[0]);
			UbiaApplication.bus.post(info);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// AsyncTask calls this only for a task that was not cancelled, so a cancelled upload
			// ends without this final post.
			uploadTasks.remove(info.getVideoId());
			// Success means the reply has a link field. Without one the upload is marked failed,
			// with the reply's msg field as the message if present.
			String link = result == null ? null : result.optString("link", null);
			if (link == null) {
				info.setError(true);
				info.setErrorMsg(result == null ? null : result.optString("msg", null));
			} else {
				info.setProgress(100);
				info.setYoukuUrl(link);
				// The link is saved in the database, so a later load finds the video as uploaded.
				dbManager.setVideoUrl(info.getVideoId(), link);
			}
			UbiaApplication.bus.post(info);
		}
	}

	/**
	 * Asks before deleting, and removes the row only when the file was actually deleted.
	 */
	private void removeVideo(final VideoInfo video) {
		getHelper().showDialog(getString(R.string.prompt), getString(R.string.sure_to_delete_video), new ShowDialogCallback() {
			@Override
			public void callback(boolean sure) {
				if (sure) {
					File file = new File(video.path);
					if (file.delete()) {
						mVideoInfos.remove(video);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * Binds rows for the list it shares with the fragment, and dispatches every row click through
	 * one listener.
	 */
	private class VideoAdapter extends BaseAdapter implements View.OnClickListener {
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private List<VideoInfo> videoInfos;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private Context context;
		private DisplayImageOptions options;

		public VideoAdapter(Context context, List<VideoInfo> videoInfos) {
			this.context = context;
			this.videoInfos = videoInfos;
			// The camera thumbnail is shown while loading, for an empty uri and on failure; images
			// are cached in memory.
			options = new DisplayImageOptions.Builder().showStubImage(R.drawable.camera_thumbnail).showImageForEmptyUri(R.drawable.camera_thumbnail)
					.showImageOnFail(R.drawable.camera_thumbnail).cacheInMemory()
					.build();
		}

		@Override
		public int getCount() {
			return videoInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return videoInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, so ids shift when rows are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VideoInfo videoInfo = videoInfos.get(position);

			ViewHolder holder;
			// Views are inflated once per recycled row, and their lookups are kept in a ViewHolder
			// set as the row's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.video_list_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.cameraListItemThumbnail);
				holder.buttonUpload = (ImageView) convertView.findViewById(R.id.button_upload);
				holder.buttonDelete = (ImageView) convertView.findViewById(R.id.button_delete);
				holder.buttonShare = (ImageView) convertView.findViewById(R.id.button_share);
				holder.buttonEdit = (ImageView) convertView.findViewById(R.id.button_edit);
				holder.ivHasupload = (ImageView) convertView.findViewById(R.id.imageview_hasupload);

				holder.tvProgress = (TextView) convertView.findViewById(R.id.tvProgress);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				holder.layoutProgress = (LinearLayout) convertView.findViewById(R.id.layoutProgress);
				holder.ivUploadClose = (ImageView) convertView.findViewById(R.id.ivUploadClose);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Tags and listeners are set on every bind, because a recycled row may now show
			// another video; onClick reads the video from the tag.
			holder.buttonEdit.setTag(videoInfo);
			holder.buttonDelete.setTag(videoInfo);
			holder.buttonUpload.setTag(videoInfo);
			holder.buttonShare.setTag(videoInfo);
			holder.ivUploadClose.setTag(videoInfo);
			holder.imageView.setTag(videoInfo);
			
			holder.buttonUpload.setOnClickListener(this);
			holder.buttonShare.setOnClickListener(this);
			holder.buttonDelete.setOnClickListener(this);
			holder.buttonEdit.setOnClickListener(this);
			
			holder.ivUploadClose.setOnClickListener(this);
			holder.imageView.setOnClickListener(this);

			String youkuUrl = null;
			// Upload state is reread from the map on every bind, overwriting any value set
			// elsewhere.
			if (videoUploadInfoMap != null) {
				videoInfo.videoUploadInfo = videoUploadInfoMap.get(videoInfo.uri);
				if (videoInfo.videoUploadInfo != null) {
					youkuUrl = videoInfo.videoUploadInfo.getYoukuUrl();
				}
			}

			// A row counts as uploaded only when its record carries a link; in that case the
			// upload button is disabled.
			videoInfo.hasUploaded = (youkuUrl != null);
			if (videoInfo.hasUploaded) {
				holder.ivHasupload.setVisibility(View.VISIBLE);
				holder.buttonUpload.setEnabled(false);
			} else {
				holder.ivHasupload.setVisibility(View.INVISIBLE);
				holder.buttonUpload.setEnabled(true);
			}

			if (videoInfo.videoUploadInfo != null) {
				holder.layoutProgress.setVisibility(View.VISIBLE);
				final int progress = videoInfo.videoUploadInfo.getProgress();
				holder.ivUploadClose.setVisibility(View.VISIBLE);

				holder.progressBar.setVisibility(View.VISIBLE);
				// Failed upload: red text with the server message or a default one, no bar and no
				// close icon, and the progress area becomes a retry button.
				if (videoInfo.videoUploadInfo.isError()) {
					holder.tvProgress.setTextColor(getResources().getColor(R.color.upload_failed_text_color));
					if (videoInfo.videoUploadInfo.getErrorMsg() != null) {
						holder.tvProgress.setText(videoInfo.videoUploadInfo.getErrorMsg());
					} else {
						holder.tvProgress.setText(R.string.failed_to_upload);
					}
					holder.progressBar.setVisibility(View.GONE);
					holder.layoutProgress.setTag(videoInfo);
					holder.layoutProgress.setOnClickListener(this);
					holder.ivUploadClose.setVisibility(View.GONE);
				} else {
					// The listener is cleared because a recycled row may have shown a failed
					// upload.
					holder.layoutProgress.setOnClickListener(null);
					// Below 100 the row shows the percentage text and the bar; at 100 the whole
					// progress area is hidden.
					if (progress < 100) {
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.tvProgress.setTextColor(getResources().getColor(android.R.color.white));
						holder.tvProgress.setText(getString(R.string.text_uploading) + progress + "%");
						holder.progressBar.setProgress(progress);
					} else {
						holder.progressBar.setProgress(100);
						holder.progressBar.setVisibility(View.GONE);
						holder.layoutProgress.setVisibility(View.GONE);
						holder.tvProgress.setText(R.string.text_upload_finished);
						holder.ivUploadClose.setVisibility(View.GONE);
					}
				}
			} else {
				holder.layoutProgress.setVisibility(View.GONE);
			}

			// Requests the thumbnail by the video uri, with the options above and the
			// first-display fade listener.
			imageLoader.displayImage(videoInfo.uri, holder.imageView, options, animateFirstListener);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Every clickable view carries its row's VideoInfo as its tag, and the view id picks
			// the action.
			VideoInfo video = (VideoInfo) v.getTag();
			switch (v.getId()) {
			case R.id.cameraListItemThumbnail:
				doShowVideo(video);
				break;
			case R.id.layoutProgress:
				doReUpload(video);
				break;
			case R.id.ivUploadClose:
				doCloseUpload(video);
				break;
			case R.id.button_upload:
				checkAndUploadVideo(video);
				break;
			case R.id.button_delete:
				removeVideo(video);
				break;
			case R.id.button_share:
				shareVideo(video);
				break;
			default:
				break;
			}
		}

		class ViewHolder {
			public ImageView imageView;
			public ImageView buttonUpload;
			public ImageView buttonDelete;
			public ImageView buttonShare;
			public ImageView buttonEdit;
			public ImageView ivHasupload;

			public LinearLayout layoutProgress;
			public TextView tvProgress;
			public ProgressBar progressBar;
			public ImageView ivUploadClose;
		}
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * Static and synchronized, so every adapter instance shares one record of the URIs already
		 * shown, guarded for callbacks from loader threads.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
				} else {
					imageView.setImageBitmap(loadedImage);
				}
				displayedImages.add(imageUri);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Exceptions from stopping ShareSDK are ignored so that destruction continues.
		try {
			ShareSDK.stopSDK(getActivity());
		} catch (Exception e) {

		}
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// Each share callback posts its work to the UI thread with runOnUiThread before it touches
		// views.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.dismiss();
			}
		});
	}

	@Override
	public void onComplete(final Platform platform, int action, HashMap<String, Object> res) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.dismiss();
				// Result messages are shown only for platform ids 1, 2 and 3; for other platforms
				// the callback only closes the progress bar.
				if (platform.getId() == 1 || platform.getId() == 2 || platform.getId() == 3) {
					getHelper().showMessage(R.string.share_success);
				}
			}
		});
	}

	@Override
	public void onError(final Platform platform, int action, Throwable t) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.dismiss();
				if (platform.getId() == 1 || platform.getId() == 2 || platform.getId() == 3) {
					getHelper().showMessage(R.string.share_faild);
				}
			}
		});
	}

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		// Called before the content is sent; it shows the progress bar for the same platform ids
		// that the callbacks report on.
		if (platform.getId() == 1 || platform.getId() == 2 || platform.getId() == 3) {
			mProgressBar.show();
		}
	}
}
