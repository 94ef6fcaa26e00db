/*
 * Shows a single error row with a refresh button while the post list cannot load. A tap restores
 * the loading adapter and executes the unstarted getPost that traffic_now_Activity passed in,
 * since an AsyncTask can run only once.
 */
package calrorel.hlt.ttm;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

public class traffic_now_err_Adapter extends BaseAdapter {

	Activity context;
	LayoutInflater layout;
	ListView listexe;
	traffic_now_Activity.getPost exe;

	public traffic_now_err_Adapter(Activity context, traffic_now_Activity.getPost exe,
			ListView listexe) {
		this.context = context;
		layout = context.getLayoutInflater();
		this.exe = exe;
		this.listexe = listexe;

	}

	@Override
	public int getCount() {
		// Always one row, the error row.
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
		if (convertView == null) {
			convertView = layout.inflate(R.layout.loading_err_listview, null);
		}
		Button refresh_bt = ((Button) convertView
				.findViewById(R.id.refresh_bt));
		refresh_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				listexe.setAdapter(new _loading_Adapter(context));
				// Runs the task handed to this adapter, whose answer then replaces this adapter.
				exe.execute();
			}
		});

		return convertView;
	}

}
