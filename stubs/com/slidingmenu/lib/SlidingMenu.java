// Stand-in for SlidingMenu (com.slidingmenu.lib): attached to an activity it holds the activity's
// content and a menu layout shown over it (showMenu) or hidden (showContent).
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0, TOUCHMODE_FULLSCREEN = 1, SLIDING_CONTENT = 1;
	private View menu;
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
	}

	/**
	 * Ignored here, as are touch mode, shadow width, fade and behind scroll scale.
	 */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int res) {
	}

	public void setBehindOffsetRes(int res) {
		behindOffset = getResources().getDimensionPixelSize(res);
	}

	public void setFadeEnabled(boolean enabled) {
	}

	public void setBehindScrollScale(float scale) {
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		parent.removeView(content);
		addView(content);
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = behindOffset;
		if (menu.getBackground() == null)
			menu.setBackgroundColor(Color.WHITE);
		menu.setVisibility(GONE);
		addView(menu, lp);
	}

	public void showMenu() {
		menu.setVisibility(VISIBLE);
	}

	public void showContent() {
		if (menu.getBackground() == null)
			menu.setBackgroundColor(Color.WHITE);
		menu.setVisibility(GONE);
	}

	/**
	 * Tells about the one menu; the library's method is true only when the secondary menu shows.
	 */
	public boolean isSecondaryMenuShowing() {
		return menu.getVisibility() == VISIBLE;
	}
}
