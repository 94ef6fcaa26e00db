/*
 * Builds one row per post in the JSONArray it is given, reading fields by key on each getView
 * call. The activity passes its own json array, so rows added there appear after
 * notifyDataSetChanged. Images load through ImageLoader with ttpConfig.SERVERIP prefixed, and
 * numeric ids from the JSON pick text and emoticon resources from ttpConfig tables.
 */
package calrorel.hlt.ttm;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import calrorel.hlt.images.ImageLoader;
import calrorel.hlt.ttm.source.NtConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class traffic_now_Adapter extends BaseAdapter {

	Activity context;
	public JSONArray postJson;
	LayoutInflater layout;
	SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

	String TAG = "NOW";
	NtConnection ntConnection;
	public ImageLoader imageLoader;

	public traffic_now_Adapter(Activity context, JSONArray postJson) {
		this.context = context;
		this.postJson = postJson;
		layout = context.getLayoutInflater();
		ntConnection = new NtConnection();
		imageLoader = new ImageLoader(context.getApplicationContext());
	}

	@Override
	public int getCount() {
		// The row count follows the array's current length, so appended posts count as soon as the
		// adapter is notified.
		return postJson.length();
	}

	@Override
	public Object getItem(int arg0) {
		// Items are not exposed here; the activity's click handler reads json directly.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		// Row views are recycled, so every view below is set on each call, including its
		// visibility.
		if (convertView == null) {
			convertView = layout.inflate(R.layout.traffic_now_listview, null);
		}
		try {
			ImageView info_icon = (ImageView) convertView
					.findViewById(R.id.traffic_now_listview_info);
			TextView locheader = (TextView) convertView
					.findViewById(R.id.traffic_now_listview_header);
			TextView posttime = (TextView) convertView
					.findViewById(R.id.traffic_now_listview_posttime);
			TextView event = (TextView) convertView
					.findViewById(R.id.traffic_now_listview_event);
			TextView eventlv = (TextView) convertView
					.findViewById(R.id.traffic_now_listview_eventlv);
			TextView fromuser = (TextView) convertView
					.findViewById(R.id.traffic_now_listview_fromuser);

			ImageView imgView = (ImageView) convertView
					.findViewById(R.id.traffic_now_listview_image);

			JSONObject jObj = postJson.getJSONObject(position);

			// A loc of "0" or an empty loc falls back to the generic header text.
			if (!jObj.getString("loc").equals("0")
					&& !jObj.getString("loc").equals("")) {
				locheader.setText(jObj.getString("loc"));
			} else {
				locheader.setText(context
						.getString(R.string.tourism_report_header_txt));
			}
			posttime.setText(context.getString(R.string.tourism_report_date)
					+ " " + jObj.getString("inserttime"));

			// main_id is parsed as an index into eventChoice; sub_id then indexes the sub-choice
			// array for that main_id.
			event.setText(ttpConfig.eventChoice[Integer.parseInt(jObj
					.getString("main_id"))]);
			eventlv.setText(context
					.getString(ttpConfig.getSubChoice(Integer.parseInt(jObj
							.getString("main_id")))[Integer.parseInt(jObj
							.getString("sub_id"))]));
			// Posts with main_id "4" hide the sub-level label; other rows set it visible again
			// because the view may be recycled.
			if (jObj.getString("main_id").equals("4")) {
				eventlv.setVisibility(View.GONE);
			} else {
				eventlv.setVisibility(View.VISIBLE);
			}

			fromuser.setText(R.string.tourism_now_fromuser);
			fromuser.append(" " + jObj.getString("post_name"));

			// The info icon marks rows that carry a description.
			if (jObj.getString("description").equals("")){
				info_icon.setVisibility(View.GONE);
			} else {
				info_icon.setVisibility(View.VISIBLE);
			}
			Log.d("IMAGE", position + ":" + jObj.getString("image_thumb"));

			// The thumbnail is preferred, and an empty image_thumb falls back to the full image
			// path.
			if (!jObj.getString("image_thumb").equals("")) {
				imageLoader.DisplayImage(ttpConfig.SERVERIP
						+ jObj.getString("image_thumb"), imgView);
			} else {
				imageLoader.DisplayImage(ttpConfig.SERVERIP
						+ jObj.getString("image_part"), imgView);
			}

			ImageView ratingbar = (ImageView) convertView
					.findViewById(R.id.traffic_now_listview_ratebar);
			// A missing, null or empty rating shows the first emoticon.
			if (!jObj.isNull("rating") && !jObj.getString("rating").equals("")) {
				Log.d("DEBUG",
						"Emoticon Tag " + jObj.getString("rating"));
				// The rating string is parsed as an index into ttpConfig.emoticonResId.
				ratingbar.setImageResource(ttpConfig.emoticonResId[Integer.parseInt(jObj
						.getString("rating"))]);
			} else {
				ratingbar.setImageResource(ttpConfig.emoticonResId[0]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

}
