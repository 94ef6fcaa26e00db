/*
 * Single-row list adapter shown after a getArPost fetch fails. Its refresh button swaps in the
 * loading adapter and runs the unstarted getArPost that the failed task passed in. When that task
 * answers, its result replaces this adapter.
 */
package calrorel.hlt.ttm;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

public class traffic_ar_err_Adapter extends BaseAdapter {
	Activity context;
	LayoutInflater layout;
	tourism_ar_Activity.getArPost exe;
	ListView listexe;

	public traffic_ar_err_Adapter(Activity context,
			tourism_ar_Activity.getArPost exe, ListView listexe) {
		this.context = context;
		layout = context.getLayoutInflater();
		this.exe = exe;
		this.listexe = listexe;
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
	public View getView(int arg0, View convertView, ViewGroup arg2) {
		if (convertView == null) {
			convertView = layout.inflate(R.layout.loading_err_listview, null);
		}
		Button refresh_bt = (Button) convertView.findViewById(R.id.refresh_bt);
		refresh_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				listexe.setAdapter(new _loading_Adapter(context));
				// This task carries the coordinates that were current when the failed fetch ended.
				exe.execute();
			}});
		return convertView;
	}

}
