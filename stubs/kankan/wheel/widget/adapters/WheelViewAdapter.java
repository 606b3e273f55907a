/* Replacement for the kankan android-wheel widget, which no registry serves (see README, "Stand-ins"): the members the app calls. */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	int getItemsCount();

	View getItem(int index, View convertView, ViewGroup parent);
}
