/*
 * Shows the signed-in account's header and pages through its own reports. Each getPost task
 * fetches one page at offset, appends it to json and chooses the list's adapter. reload resets
 * offset, json and isFirstADT and starts again from the first page; both pull-to-refresh and the
 * postresult callback call it. exe holds the task started last: the last-row listener starts no
 * new page while it runs, and only its answer is used.
 */
package calrorel.hlt.ttm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;

import calrorel.hlt.ttm.service.coreService;
import calrorel.hlt.ttm.source.NtConnection;
import calrorel.hlt.ttm.source.sql_PostlogManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account and its own reports, paged with pull-to-refresh like traffic_now_Activity.
 * Opened with UPLOAD it queues the processed reports and starts coreService, which reads header
 * and postresult.
 */
public class account_Activity extends Activity {
	/**
	 * Reassigned by each onCreate, so this static field holds the header of the screen created
	 * last.
	 */
	public static ViewGroup header;
	public static coreService.ttmPostResult postresult;

	private BaseAdapter adt;
	private PullToRefreshListView RefreshListView;
	private ViewGroup loadingFooter;
	/**
	 * Every row loaded so far. The click handler reads it by position, so it must be the same
	 * array the current adapter was built with.
	 */
	private JSONArray json;
	private ListView list;
	/**
	 * Offset of the next page. Each non-null answer adds defualt_limit, even when it holds fewer
	 * rows, so with a limit of 10 the pages start at 0, 10 and 20; reload puts it back to 0.
	 */
	private int offset = 0;
	/**
	 * True when the next answer with rows must build a new traffic_now_Adapter: at start, after
	 * reload, and after the retry row has taken the list's place.
	 */
	private boolean isFirstADT = true;
	private boolean isRefresh = false;
	SharedPreferences TTPinfo;
	/**
	 * Set in onPreExecute, which runs inside execute on the UI thread, so it names a task before
	 * that task's background work begins.
	 */
	getPost exe;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_now_view);
		TTPinfo = getSharedPreferences("TTPinfo", MODE_PRIVATE);
		RefreshListView = (PullToRefreshListView) findViewById(R.id.traffic_now_list);
		RefreshListView.setShowIndicator(false);
		list = RefreshListView.getRefreshableView();

		// Inflated with the list as parent but not attached, so its layout params are those of a
		// list row.
		header = (ViewGroup) getLayoutInflater().inflate(
				R.layout.account_view_header, list, false);
		list.addHeaderView(header, null, false);
		((TextView) header.findViewById(R.id.account_view_header_name))
				.setText(TTPinfo.getString("ACC_NAME", "") + " "
						+ TTPinfo.getString("ACC_LASTNAME", ""));
		String photo = TTPinfo.getString("ACC_PHOTO", null);
		if (photo != null) {
			// ACC_PHOTO is Base64 text; its bytes decode to the bitmap shown in the header.
			byte[] img = Base64.decode(photo, Base64.DEFAULT);
			((ImageView) header.findViewById(R.id.account_view_header_img))
					.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
		}

		// Added under the rows only while a next page loads; each answer that is used removes it.
		loadingFooter = (ViewGroup) getLayoutInflater().inflate(
				R.layout.loading_footer, null, false);
		json = new JSONArray();
		RefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					public void onRefresh(PullToRefreshBase<ListView> arg0) {
						RefreshListView.setLastUpdatedLabel(DateUtils
								.formatDateTime(getApplicationContext(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL));
						// Set before reload so that the answer reload asks for ends the pull
						// spinner.
						isRefresh = true;
						reload();
					}
				});
		RefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// One page at a time: while a fetch runs, the last row starts no other.
						if (exe.getStatus() != AsyncTask.Status.FINISHED) {
							return;
						}
						list.addFooterView(loadingFooter, null, false);
						// A new task starts at the current offset, so its page lands after the
						// rows already in json.
						new getPost().execute();
					}
				});
		// coreService calls this when it has sent the queued reports.
		postresult = new coreService.ttmPostResult() {
			@Override
			public void onPosted(boolean data) {
				// The callback ignores data and reloads from the first page either way.
				reload();
			}
		};
		list.setAdapter(new _loading_Adapter(this));
		new getPost().execute();

		if (getIntent().getBooleanExtra("UPLOAD", false)) {
			sql_PostlogManager sqlPost = new sql_PostlogManager(this);
			// The post log is opened, updated and closed before startService, so the rows are
			// already changed when coreService starts.
			sqlPost.openPostlog();
			sqlPost.updatePostProcessingToUpload();
			sqlPost.closePostlog();
			startService(new Intent(this, coreService.class));
		}
		// A Facebook sign-up keeps its picture here until the server accepts it.
		if (!TTPinfo.getBoolean("ACC_PHOTOUPLOADED", true)) {
			new uploadPhoto().execute();
		}
	}

	/**
	 * Loads the list again from the first page into a new array and a new adapter.
	 */
	void reload() {
		// A new json array together with isFirstADT makes the next answer build a new adapter,
		// because the old adapter still holds the old array.
		offset = 0;
		isFirstADT = true;
		json = new JSONArray();
		RefreshListView.setSavedLastVisibleIndex(-1);
		new getPost().execute();
	}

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
		showExitDialog();
	}

	/**
	 * Fetches one page of the account's reports at the current offset, appends it to json on the
	 * UI thread, then picks an adapter: retry, empty, or list. Only the task started last does so;
	 * an older one's answer is dropped.
	 */
	class getPost extends AsyncTask<Context, Integer, String> {
		/**
		 * Stays null when offline, on an exception, or when the request itself gives null;
		 * onPostExecute treats null as a failed page.
		 */
		private JSONArray jsonData;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread during execute, so a newer task replaces exe before an older
			// task's onPostExecute can pass the check.
			exe = this;
		}

		@Override
		protected String doInBackground(Context... params) {
			NtConnection connect = new NtConnection();
			if (connect.isOnline(getApplicationContext())) {
				try {
					jsonData = connect.getClientPost(TTPinfo.getString("ACC_ID", ""), offset);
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
			// A replaced task leaves the list, the offset and the pull spinner alone.
			if (exe != this) {
				return;
			}
			list.removeFooterView(loadingFooter);
			if (jsonData != null) {
				for (int i = 0; i < jsonData.length(); i++) {
					json.put(jsonData.opt(i));
				}
				// With defualt_limit 8, a first page moves offset from 0 to 8, and the next page
				// asks from 8.
				offset = offset + ttpConfig.defualt_limit;
			}
			if (jsonData == null) {
				// The retry row replaces the list, so the next answer installs a new adapter.
				isFirstADT = true;
				list.setAdapter(new BaseAdapter() {
					public int getCount() {
						return 1;
					}

					public Object getItem(int arg0) {
						return null;
					}

					public long getItemId(int arg0) {
						return 0;
					}

					public View getView(int position, View convertView, ViewGroup arg2) {
						View row = getLayoutInflater().inflate(R.layout.loading_err_listview, null);
						row.findViewById(R.id.refresh_bt).setOnClickListener(
								new View.OnClickListener() {
									public void onClick(View v) {
										// A failure did not move offset, so this asks for the same
										// page again behind a spinner row.
										list.setAdapter(new _loading_Adapter(account_Activity.this));
										new getPost().execute();
									}
								});
						return row;
					}
				});
				// The message row gets no click handler, so a tap does nothing.
				list.setOnItemClickListener(null);
			} else if (json.length() == 0) {
				// Reached only when the answer succeeded and json still has no rows; a later empty
				// page leaves the rows already shown in place.
				list.setAdapter(new _loading_empty_Adapter(account_Activity.this, "now"));
				list.setOnItemClickListener(null);
			} else {
				if (isFirstADT) {
					isFirstADT = false;
					// The adapter wraps json itself, so rows that later pages put into it appear
					// after notifyDataSetChanged.
					adt = new traffic_now_Adapter(account_Activity.this, json);
					list.setAdapter(adt);
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							try {
								// Two rows come first: the pull-to-refresh header and the account
								// header.
								JSONObject jObj = json.getJSONObject(position - 2);
								// main_id indexes eventChoice and getSubChoice(main), and sub_id
								// indexes the array that call returns; main_id 1 with sub_id 2
								// picks getSubChoice(1)[2].
								int main = Integer.parseInt(jObj.getString("main_id"));
								Intent intent = new Intent(account_Activity.this,
										traffic_details_Activity.class);
								intent.putExtra("postid", jObj.getString("postid"));
								intent.putExtra("event", getString(ttpConfig.eventChoice[main]));
								intent.putExtra("event_lv", getString(ttpConfig.getSubChoice(main)[Integer
										.parseInt(jObj.getString("sub_id"))]));
								intent.putExtra("main_id", jObj.getString("main_id"));
								intent.putExtra("event_des", jObj.getString("description"));
								intent.putExtra("uploadtime", jObj.getString("inserttime"));
								intent.putExtra("post_name", jObj.getString("post_name"));
								intent.putExtra("direction", jObj.getString("direction"));
								intent.putExtra("latitude",
										Float.parseFloat(jObj.getString("latitude")));
								intent.putExtra("longtitude",
										Float.parseFloat(jObj.getString("longtitude")));
								intent.putExtra("loc", jObj.getString("loc"));
								// optInt gives 0 when rating is missing or not a number, so such a
								// row opens with rate 0.
								intent.putExtra("rate", jObj.optInt("rating"));
								intent.putExtra("image_url", jObj.getString("image_part"));
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
				adt.notifyDataSetChanged();
				list.invalidateViews();
			}
			// Any answer that is used, good or failed, ends a running pull.
			if (isRefresh) {
				RefreshListView.onRefreshComplete();
				isRefresh = false;
			}
		}
	}

	/**
	 * Sends the Facebook picture as the account's profile photo and marks it sent once the server
	 * accepts it.
	 */
	class uploadPhoto extends AsyncTask<Context, Integer, String> {
		@Override
		protected String doInBackground(Context... params) {
			try {
				if (new NtConnection().uploadProfileImage(TTPinfo.getString("ACC_ID", ""),
						TTPinfo.getString("ACC_PHOTO", ""))) {
					// commit writes the flag before the task ends. If the upload fails or throws,
					// the flag stays false and the next onCreate tries again.
					TTPinfo.edit().putBoolean("ACC_PHOTOUPLOADED", true).commit();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
