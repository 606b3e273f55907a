/*
 * Lists the user's cameras from UbiaApplication.myDeviceList and opens CameraSettingActivity with
 * the tapped camera under "device". The labels are built once in onCreate, so positions match
 * myDeviceList only while that list is unchanged.
 */
package com.sylato;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.bean.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen's device list: the user's cameras; tapping one opens its camera settings.
 */
public class DeviceConfigFragment extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		setTitle(R.string.device_config);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				names(UbiaApplication.myDeviceList)));
		listView.setOnItemClickListener(this);
	}

	/**
	 * Labels each device as its nickname followed by its UID in parentheses, for example "Door
	 * (ABC123)", in list order; EventDeviceFragment reuses these labels.
	 */
	static List<String> names(List<DeviceInfo> devices) {
		List<String> names = new ArrayList<String>();
		for (DeviceInfo device : devices)
			names.add(device.nickName + " (" + device.UID + ")");
		return names;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent intent = new Intent(this, CameraSettingActivity.class);
		// The tapped position indexes myDeviceList directly.
		intent.putExtra("device", UbiaApplication.myDeviceList.get(pos));
		startActivity(intent);
	}
}
