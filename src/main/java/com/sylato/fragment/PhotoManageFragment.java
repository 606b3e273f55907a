/*
 * Lists every snapshot file found one folder below the snapshot directory, newest first, in a
 * ListView. onCreateView scans those folders into mPhotos and sorts it; PhotoAdapter then reads
 * that list by position, loading each bitmap through MenuFragment.getLoacalBitmap and labelling it
 * with its folder and file name.
 */
package com.sylato.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylato.P4PLive.R;
import com.sylato.base.BaseContentFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The snapshots that the live view saved under .ubia/home/snapshot/<UID>/, newest first.
 */
public class PhotoManageFragment extends BaseContentFragment {
	/**
	 * Filled in onCreateView and read by the adapter, whose positions depend on the order left by
	 * the sort.
	 */
	private final List<File> mPhotos = new ArrayList<File>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(R.string.menu_photo);
		View v = inflater.inflate(R.layout.list, container, false);
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ubia/home/snapshot/");
		// listFiles returns null when the folder is missing or unreadable, and the loop condition
		// turns that into an empty list.
		File[] devices = dir.listFiles();
		for (int i = 0; devices != null && i < devices.length; i++) {
			// A plain file lying directly in the snapshot folder also gives null here and is
			// skipped, so only one level below is read.
			File[] files = devices[i].listFiles();
			for (int j = 0; files != null && j < files.length; j++)
				mPhotos.add(files[j]);
		}
		Collections.sort(mPhotos, new Comparator<File>() {
			public int compare(File lhs, File rhs) {
				// Arguments are reversed so that larger timestamps come first, e.g. a file changed
				// at 2000 ms sorts before one changed at 1000 ms.
				int byTime = Long.compare(rhs.lastModified(), lhs.lastModified());
				// Equal times fall back to the name in reverse order so the order is fixed, e.g.
				// b.jpg comes before a.jpg.
				return byTime != 0 ? byTime : rhs.getName().compareTo(lhs.getName());
			}
		});
		((ListView) v.findViewById(R.id.list)).setAdapter(new PhotoAdapter());
		return v;
	}

	private class PhotoAdapter extends BaseAdapter {
		public int getCount() {
			return mPhotos.size();
		}

		public Object getItem(int position) {
			return mPhotos.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, so ids stay stable only while mPhotos is unchanged.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.photo_list_item, parent, false);
			// The label joins folder and file name, e.g. folder ABC and file 1.jpg show as
			// ABC/1.jpg.
			File photo = mPhotos.get(position);
			((ImageView) convertView.findViewById(R.id.photo)).setImageBitmap(MenuFragment.getLoacalBitmap(photo.getAbsolutePath()));
			((TextView) convertView.findViewById(R.id.photo_name)).setText(photo.getParentFile().getName() + "/" + photo.getName());
			return convertView;
		}
	}
}
