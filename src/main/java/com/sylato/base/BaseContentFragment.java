/*
 * Keeps each content fragment on the app's bus for its whole life, and forwards titles and the
 * sliding-menu toggle to the hosting activity.
 */
package com.sylato.base;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.sylato.UbiaApplication;
import com.sylato.util.ActivityHelper;

/**
 * A content fragment of MainActivity, on the app's bus.
 */
public class BaseContentFragment extends SherlockFragment {
	private ActivityHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered per fragment instance and unregistered only in onDestroy, so a fragment whose
		// view is rebuilt stays on the bus.
		UbiaApplication.bus.register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UbiaApplication.bus.unregister(this);
	}

	public ActivityHelper getHelper() {
		// Built from getActivity() on first call, so that first call must come while the fragment
		// is attached.
		if (mHelper == null)
			mHelper = new ActivityHelper(getActivity());
		return mHelper;
	}

	public void setTitle(int resId) {
		getActivity().setTitle(resId);
	}

	/**
	 * Casts the host, so the fragment must sit in a SlidingFragmentActivity or this throws
	 * ClassCastException.
	 */
	public void toggleSlidingMenu() {
		((SlidingFragmentActivity) getActivity()).getSlidingMenu().toggle();
	}
}
