/* Replacement for the SlidingMenu library, which no registry serves (see README, "Stand-ins"): the members the app calls. */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** A menu view behind the content; showing the menu shows it and moves the content aside. */
public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mBehindOffset;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutId) {
		mBehind.removeAllViews();
		inflate(getContext(), layoutId, mBehind);
	}

	public void setContent(View content) {
		mAbove.removeAllViews();
		mAbove.addView(content);
	}

	/** The whole content can be swiped; this replacement opens the menu by toggle only. */
	public void setTouchModeAbove(int mode) {
	}

	/**
	 * No shadow or fade in this stub, unlike the SlidingMenu library, which shades the content's
	 * edge and fades the menu as it slides.
	 */
	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float degree) {
	}

	public boolean isMenuShowing() {
		return mBehind.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		mBehind.setVisibility(View.VISIBLE);
		mAbove.setTranslationX(Math.max(0, getWidth() - mBehindOffset));
	}

	public void showContent() {
		mBehind.setVisibility(View.GONE);
		mAbove.setTranslationX(0);
	}

	public void toggle() {
		toggle(true);
	}

	/**
	 * Ignores animate, which slides the content in the library.
	 */
	public void toggle(boolean animate) {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}
}
