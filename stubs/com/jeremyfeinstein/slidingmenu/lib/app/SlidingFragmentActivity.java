/* Replacement for the SlidingMenu library, which no registry serves (see README, "Stand-ins"): the members the app calls. */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/** An ActionBarSherlock activity whose content sits above a sliding menu. */
public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private SlidingMenu mSlidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
			super.setContentView(mSlidingMenu);
		}
		return mSlidingMenu;
	}

	public void setBehindContentView(int layoutId) {
		getSlidingMenu().setMenu(layoutId);
	}

	@Override
	public void setContentView(int layoutId) {
		getSlidingMenu().setContent(View.inflate(this, layoutId, null));
	}
}
