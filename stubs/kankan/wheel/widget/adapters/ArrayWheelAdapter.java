/* Replacement for the kankan android-wheel widget, which no registry serves (see README, "Stand-ins"): the members the app calls. */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows each item's text in a TextView. */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
	protected final Context context;
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setText(String.valueOf(items[index]));
		configureTextView(view);
		return view;
	}

	protected void configureTextView(TextView view) {
	}
}
