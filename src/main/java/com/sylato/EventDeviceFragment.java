/*
 * Shows the same device labels as DeviceConfigFragment, rebuilt from myDeviceList each time the
 * view is created, and opens EventListActivity1 with the tapped device under "deviceInfo".
 */
package com.sylato;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sylato.P4PLive.R;
import com.sylato.base.BaseContentFragment;

/**
 * The user's cameras; tapping one lists its recorded events.
 */
public class EventDeviceFragment extends BaseContentFragment implements AdapterView.OnItemClickListener {
	/**
	 * A new fragment on each call: "events" and "cloud photo" both show it, and a fragment kept from an
	 * earlier MainActivity (one before signing in) would still belong to that activity.
	 */
	public static EventDeviceFragment getInstance() {
		return new EventDeviceFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(R.string.menu_event);
		View v = inflater.inflate(R.layout.list, container, false);
		ListView listView = (ListView) v.findViewById(R.id.list);
		// The adapter gets its own list of labels, so it does not follow later changes to
		// myDeviceList.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				DeviceConfigFragment.names(UbiaApplication.myDeviceList)));
		listView.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent intent = new Intent(getActivity(), EventListActivity1.class);
		// Positions index myDeviceList directly, so that list must not change between building the
		// adapter and the tap.
		intent.putExtra("deviceInfo", UbiaApplication.myDeviceList.get(pos));
		startActivity(intent);
	}
}
