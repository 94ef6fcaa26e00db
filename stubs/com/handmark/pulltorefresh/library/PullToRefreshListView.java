// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library): a ListView whose first row
// is the refresh indicator. A pull down from the top past PULL pixels calls onRefresh and shows the
// indicator until onRefreshComplete; a scroll that comes to rest with the last item visible calls
// onLastItemVisible once for each new last-visible index.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {
	static final int PULL = 100;
	private final TextView label;
	private float downY = -1;
	private boolean pulled, refreshing;
	private int lastVisible, total, saved = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshableView = new ListView(context) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent e) {
				track(e);
				return super.dispatchTouchEvent(e);
			}
		};
		LinearLayout indicator = new LinearLayout(context);
		label = new TextView(context);
		label.setVisibility(GONE);
		indicator.addView(label);
		refreshableView.addHeaderView(indicator, null, false);
		refreshableView.setOnScrollListener(this);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private void track(MotionEvent e) {
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			ListView l = refreshableView; // at the top: our 0-high row, or the first row at the top edge
			downY = l.getFirstVisiblePosition() <= 1 && (l.getChildCount() == 0 || l.getChildAt(0).getTop() >= 0) ? e.getY() : -1;
			pulled = false;
		} else if (downY >= 0 && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
			pulled |= e.getY() - downY > PULL;
			if (action == MotionEvent.ACTION_UP && pulled && !refreshing && refreshListener != null) {
				refreshing = true;
				label.setVisibility(VISIBLE);
				refreshListener.onRefresh(this);
			}
		}
	}

	public void setLastUpdatedLabel(CharSequence text) {
		label.setText(text);
	}

	public void onRefreshComplete() {
		refreshing = false;
		label.setVisibility(GONE);
	}

	public void setSavedLastVisibleIndex(int index) {
		saved = index;
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
		lastVisible = first + visible;
		this.total = total;
	}

	/**
	 * Fires once per new last-visible index; the library fires on every idle stop at the end.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		if (state == SCROLL_STATE_IDLE && total > 0 && lastVisible >= total - 1 && lastVisible != saved
				&& lastItemListener != null) {
			saved = lastVisible;
			lastItemListener.onLastItemVisible();
		}
	}
}
