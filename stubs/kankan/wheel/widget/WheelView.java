/* Replacement for the kankan android-wheel widget, which no registry serves (see README, "Stand-ins"): the members the app calls. */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/** A column of items around the current one; tapping an item reports it to the clicking listeners. */
public class WheelView extends LinearLayout {
	private WheelViewAdapter mAdapter;
	private int mCurrentItem;
	private int mVisibleItems = 5;
	private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		rebuild();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		rebuild();
	}

	public void setWheelBackground(int resId) {
		setBackgroundResource(resId);
	}

	public void setWheelForeground(int resId) {
	}

	public void setShadowColor(int start, int middle, int end) {
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Ignores animated; the android-wheel widget scrolls to the item when it is true.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (mAdapter != null && index >= 0 && index < mAdapter.getItemsCount()) {
			mCurrentItem = index;
			rebuild();
		}
	}

	/**
	 * Unlike the android-wheel widget, this column cannot be dragged or flung, so the current item
	 * changes only through setCurrentItem.
	 */
	private void rebuild() {
		removeAllViews();
		if (mAdapter == null)
			return;
		int first = Math.max(0, mCurrentItem - mVisibleItems / 2);
		for (int i = first; i < mAdapter.getItemsCount() && i < first + mVisibleItems; i++) {
			final int index = i;
			View item = mAdapter.getItem(i, null, this);
			item.setBackgroundColor(i == mCurrentItem ? Color.rgb(200, 220, 255) : Color.TRANSPARENT);
			item.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					for (OnWheelClickedListener l : mClickingListeners)
						l.onItemClicked(WheelView.this, index);
				}
			});
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		setGravity(Gravity.CENTER_HORIZONTAL);
	}
}
