package calrorel.hlt.ttm;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * The place list of FbUpload_Activity: a row for each place with its "name". The click handler
 * reads the same array by position.
 */
public class fb_local_Adapter extends BaseAdapter {
	LayoutInflater layout;
	JSONArray places;

	/**
	 * Stores only the places; the click handler reads the same array by position.
	 */
	public fb_local_Adapter(Activity context, JSONArray places, boolean suggestPoi) {
		layout = context.getLayoutInflater();
		this.places = places;
	}

	@Override
	public int getCount() {
		// One row for each entry, so places must not be null.
		return places.length();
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
		if (convertView == null) {
			// A reused row gets its name set again below, so it never keeps an old one.
			convertView = layout.inflate(R.layout.fb_local_listview, null);
		}
		((TextView) convertView.findViewById(R.id.fb_local_listview_name))
				.setText(places.optJSONObject(position).optString("name"));
		return convertView;
	}
}
