/*
 * Lists recent traffic posts page by page, with pull-to-refresh and more loading when the last row
 * is reached. Each fetched page is appended to the shared json array, which the list adapter reads
 * by reference, and offset then advances by one page. A refresh resets offset, json and the
 * adapter flag and starts a new getPost. exe names the task started last, so the answer from a
 * slower, earlier task is ignored. Tapping a row turns its JSON into extras for
 * traffic_details_Activity, and back asks before leaving.
 */
package calrorel.hlt.ttm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import calrorel.hlt.ttm.source.NtConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class traffic_now_Activity extends Activity {
	private BaseAdapter adt;

	private PullToRefreshListView RefreshListView;
	private ViewGroup loadingFooter;
	/**
	 * Holds every post loaded since the last refresh, in arrival order; the adapter built from it
	 * holds this same instance.
	 */
	private JSONArray json;
	private ListView list;
	/**
	 * Start index of the next page requested from the server; it grows by ttpConfig.defualt_limit
	 * after each successful fetch.
	 */
	private int offset = 0;
	String TAG = "LIST";
	/**
	 * True when the next non-empty answer must build a new list adapter: on first load, after a
	 * refresh, or after the error row.
	 */
	private boolean isFirstADT = true;
	/**
	 * Set only by a pull-to-refresh, so the pull spinner is stopped by the answer to that refresh.
	 */
	private boolean isRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_now_view);
		RefreshListView = (PullToRefreshListView) findViewById(R.id.traffic_now_list);
		RefreshListView.setShowIndicator(false);
		list = RefreshListView.getRefreshableView();
		loadingFooter = (ViewGroup) getLayoutInflater().inflate(
				R.layout.loading_footer, null, false);
		json = new JSONArray();
		RefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					public void onRefresh(PullToRefreshBase<ListView> arg0) {
						// Restart loading from the first page
						RefreshListView.setLastUpdatedLabel(DateUtils
								.formatDateTime(getApplicationContext(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL));
						offset = 0;
						isRefresh = true;
						isFirstADT = true;
						// A new array rather than a cleared one, because the old adapter still
						// holds the old array; with isFirstADT set, the answer builds an adapter
						// on this new array.
						json = new JSONArray();
						RefreshListView.setSavedLastVisibleIndex(-1);
						new getPost(list).execute();
					}
				});

		RefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Each time the end of the list is reached, another page request starts,
						// unless one is still running.
						if (exe.getStatus() != AsyncTask.Status.FINISHED) {
							return;
						}
						// The footer is a non-selectable loading row, removed by the current
						// task's onPostExecute whatever the outcome.
						list.addFooterView(loadingFooter, null, false);
						new getPost(list).execute();
					}
				});
		// A loading adapter fills the list until the first answer replaces it.
		list.setAdapter(new _loading_Adapter(this));
		// exe is set before execute so the scroll listener can check it from the start;
		// onPreExecute then sets it again.
		exe = new getPost(list);
		exe.execute();

	}

	/**
	 * Counts idx among object entries only, because asList drops the rest: for [a, 5, b],
	 * remove(1, ...) returns [a]. An idx outside that filtered range throws
	 * IndexOutOfBoundsException from List.remove.
	 */
	public static JSONArray remove(final int idx, final JSONArray from) {
		final List<JSONObject> objs = asList(from);
		objs.remove(idx);

		final JSONArray ja = new JSONArray();
		for (final JSONObject obj : objs) {
			ja.put(obj);
		}

		return ja;
	}

	public static List<JSONObject> asList(final JSONArray ja) {
		final int len = ja.length();
		final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
		for (int i = 0; i < len; i++) {
			// optJSONObject gives null for any entry that is not an object, so numbers, strings
			// and nulls are skipped and the result can be shorter than ja.
			final JSONObject obj = ja.optJSONObject(i);
			if (obj != null) {
				result.add(obj);
			}
		}
		return result;
	}

	void notifyDialog(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	getPost exe;

	/**
	 * OK finishes the activity, and cancel only closes the dialog.
	 */
	public void showExitDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.exit_title);
		alertDialog.setMessage(getText(R.string.exit_des));
		alertDialog.setButton(getText(R.string.exit_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alertDialog.setButton2(getText(R.string.exit_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
		// Back always goes through the confirmation dialog instead of finishing directly.
		this.showExitDialog();
	}

	/**
	 * Fetches one page at the current offset in the background, then appends it to json on the UI
	 * thread and picks an adapter: error, empty, or list. Only the task started last does so; an
	 * older one's answer is dropped.
	 */
	public class getPost extends AsyncTask<Context, Integer, String> {
		private ListView listexe;
		/**
		 * The page from the server; it stays null when offline or when the fetch throws.
		 */
		private JSONArray jsonData;

		public getPost(ListView list) {
			listexe = list;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs synchronously inside execute on the UI thread, so exe points at this task
			// before its background work begins and any older task becomes stale.
			exe = this;
		}

		@Override
		protected String doInBackground(Context... params) {
			NtConnection connect = new NtConnection();
			if (connect.isOnline(getApplicationContext())) {
				try {
					// Requests the page that starts at the current offset.
					jsonData = connect.getPost(offset);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A refresh or page load started after this task makes it stale, so it returns before
			// touching the footer, adapter or refresh state.
			if (exe != this) {
				return;
			}
			listexe.removeFooterView(loadingFooter);
			// A null jsonData covers both being offline and a failed fetch. The error adapter gets
			// a new task because an AsyncTask can be executed only once. It replaces the list, so
			// the next answer installs a new adapter.
			if (jsonData == null) {
				isFirstADT = true;
				listexe.setAdapter(new traffic_now_err_Adapter(
						traffic_now_Activity.this, new getPost(listexe),
						listexe));
				listexe.setOnItemClickListener(null);
			} else {
				// Copies the page element by element onto the end of json, so the adapter sees the
				// new rows at the next notify.
				for (int i = 0; i < jsonData.length(); i++) {
					json.put(jsonData.opt(i));
				}
				// The offset grows by the configured page size even when fewer posts came back:
				// with a limit of 10, two answers move it from 0 to 20.
				offset = offset + ttpConfig.defualt_limit;
				// json is empty only when nothing has loaded since the last reset, so an empty
				// later page after earlier rows falls through to a plain notify.
				if (json.length() == 0) {
					listexe.setAdapter(new _loading_empty_Adapter(
							traffic_now_Activity.this, "now"));
					listexe.setOnItemClickListener(null);
				}

				else {
					// Only the first non-empty answer after a reset builds the adapter and click
					// listener; later pages reuse them.
					if (isFirstADT) {
						isFirstADT = false;
						adt = new traffic_now_Adapter(
								traffic_now_Activity.this, json);
						listexe.setAdapter(adt);
						listexe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int position, long arg3) {
								Log.d("DEBUG", "CLICK LISTVIEW");
								try {
									// position is offset by the pull-to-refresh header row
									JSONObject jObj = json
											.getJSONObject(position - 1);
									Intent intent = new Intent(
											traffic_now_Activity.this,
											traffic_details_Activity.class);

									intent.putExtra("postid",
											jObj.getString("postid"));
									// main_id indexes ttpConfig.eventChoice and, together with
									// sub_id, the matching sub-choice array, so the detail screen
									// receives display text rather than ids.
									intent.putExtra(
											"event",
											getString(ttpConfig.eventChoice[Integer
													.parseInt(jObj
															.getString("main_id"))]));
									intent.putExtra(
											"event_lv",
											getString(ttpConfig.getSubChoice(Integer
													.parseInt(jObj
															.getString("main_id")))[Integer
													.parseInt(jObj
															.getString("sub_id"))]));
									intent.putExtra("main_id",
											jObj.getString("main_id"));
									intent.putExtra("event_des",
											jObj.getString("description"));
									intent.putExtra("uploadtime",
											jObj.getString("inserttime"));
									intent.putExtra("post_name",
											jObj.getString("post_name"));
									intent.putExtra("direction",
											jObj.getString("direction"));
									// Coordinates arrive as strings and are sent as floats, the
									// type traffic_details_Activity reads back.
									intent.putExtra("latitude",
											Float.parseFloat(jObj
													.getString("latitude")));
									intent.putExtra("longtitude",
											Float.parseFloat(jObj
													.getString("longtitude")));
									intent.putExtra("loc",
											jObj.getString("loc"));
									// optInt gives 0 when rating is absent or not numeric, whereas
									// the getString calls throw JSONException, which is caught
									// below, and the screen is not opened.
									intent.putExtra("rate",
											jObj.optInt("rating"));
									intent.putExtra("image_url",
											jObj.getString("image_part"));
									startActivity(intent);

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
					// Needed on every later page, because adt reads json directly and must be told
					// that it grew.
					adt.notifyDataSetChanged();
					listexe.invalidateViews();
				}
			}
			// Ends the pull spinner only for a task that answers a refresh.
			if (isRefresh) {
				RefreshListView.onRefreshComplete();
				isRefresh = false;
			}
		}

	}
}
