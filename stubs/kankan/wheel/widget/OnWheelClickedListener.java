/* Replacement for the kankan android-wheel widget, which no registry serves (see README, "Stand-ins"): the members the app calls. */
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
