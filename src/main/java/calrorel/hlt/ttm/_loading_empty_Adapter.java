/*
 * Fills a list with a single message row that carries no data; getView inflates the empty-list
 * layout only when no recycled view is offered.
 */
package calrorel.hlt.ttm;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A one-row list with a message: kind "now" when there are no reports, "poi" when there are no
 * places.
 */
public class _loading_empty_Adapter extends BaseAdapter {
	LayoutInflater layout;
	String kind;

	public _loading_empty_Adapter(Activity context, String kind) {
		layout = context.getLayoutInflater();
		this.kind = kind;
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
		// The text is set after this check on each call, so a recycled row still shows this
		// adapter's message; any kind other than "poi", "now" included, gives the no-reports text.
		if (convertView == null) {
			convertView = layout.inflate(R.layout.loading_empty_listview, null);
		}
		((TextView) convertView.findViewById(R.id.loading_empty_txt)).setText(kind
				.equals("poi") ? R.string.loading_empty_poi : R.string.loading_empty_now);
		return convertView;
	}
}
