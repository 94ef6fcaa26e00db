/*
 * Fills a list with a single spinner row while a page loads; the item and id lookups return null
 * and 0 because the row carries no data.
 */
package calrorel.hlt.ttm;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A one-row list with a spinner, shown while a list loads.
 */
public class _loading_Adapter extends BaseAdapter {
	LayoutInflater layout;

	public _loading_Adapter(Activity context) {
		layout = context.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		// A recycled row is returned as it is, so the footer layout is inflated only when no view
		// is offered.
		if (convertView == null) {
			convertView = layout.inflate(R.layout.loading_footer, null);
		}
		return convertView;
	}
}
