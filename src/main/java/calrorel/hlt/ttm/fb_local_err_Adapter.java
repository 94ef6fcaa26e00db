/*
 * Shows a single list row holding a loading-error view whose refresh button retries a
 * location-name task. Pressing the button points the supplied ListView at a _loading_Adapter and
 * then starts the supplied task, so the list shows the loading view while the task works.
 */
package calrorel.hlt.ttm;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

@SuppressWarnings("rawtypes")
public class fb_local_err_Adapter extends BaseAdapter
{

	Activity context;
	LayoutInflater layout;

	FbUpload_Activity.getLocNameTask exe;
	ListView listexe;

	public fb_local_err_Adapter(Activity context,
			FbUpload_Activity.getLocNameTask exe, ListView listexe)
	{
		
		super();
		this.context = context;
		this.layout = context.getLayoutInflater();

		this.exe = exe;
		this.listexe = listexe;

	}

	@Override
	public int getCount()
	{
		// The list always has exactly one row, the error view, because there is no backing data.
		return 1;
	}

	@Override
	public Object getItem(int position)
	{
		// The single row has no data item behind it, so this returns null and getItemId returns 0.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View result = convertView;

		// A recycled row is reused as it is, and the layout is inflated only when nothing was
		// recycled.
		if (result == null)
		{
			result = layout.inflate(R.layout.loading_err_listview, null);
		}

		Button refresh_bt = (Button) result.findViewById(R.id.refresh_bt);
		refresh_bt.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// The adapter is swapped before the task starts so the loading view is visible
				// while it runs. The task passed in must not have been executed before, because an
				// AsyncTask instance can run only once.
				listexe.setAdapter(new _loading_Adapter(context));
				exe.execute();
			}

		});

		return result;
	}
}
