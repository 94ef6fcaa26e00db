/*
 * Shows a pull-to-refresh list of posts near a location, with a map and a place-search panel in
 * the list header. The coordinates come from a device fix through NtLocationService, from a place
 * name geocoded on GetPlaceThread, or from the configured default, and each source starts a
 * getArPost fetch. The fetches page through results using the shared offset, json rows and
 * isFirstADT flag, and exe marks the one task whose answer counts. A new search or refresh calls
 * clearSessionList first, so paging restarts at zero and any fetch still running is ignored.
 */
package calrorel.hlt.ttm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import calrorel.hlt.ttm.source.NtConnection;
import calrorel.hlt.ttm.source.NtLocationService;
import calrorel.hlt.ttm.source.showAnimation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tourism_ar_Activity extends MapActivity {
	/**
	 * Offset of the next page to request; it grows by ttpConfig.defualt_limit after each good
	 * answer and goes back to 0 in clearSessionList.
	 */
	private int offset = 0;
	private BaseAdapter adt;
	/**
	 * The fetch started last. It is set in onPreExecute and nulled by clearSessionList, and
	 * onPostExecute compares against it to drop answers from older tasks.
	 */
	getArPost exe;
	String TAG = "LIST";
	double GPSlat, GPSlong;
	Drawable drawable;
	register_definemap_overlay itemizedOverlay;
	GetPlaceTask getPlaceTask;
	Geocoder geoCoder;
	/**
	 * Written by GetPlaceTask on its background thread and read by GetPlaceThread's handler once
	 * the wait ends.
	 */
	boolean isOK;
	/**
	 * Geocoder matches from searchlocation; only the first one is used.
	 */
	List<Address> addresses;
	Button editlocal;
	LinearLayout findplace_layout;
	MapController MapController;
	MapView map, mapViewParam;
	List<Overlay> mapOverlays;
	private EditText edt_searchplace;
	private ListView list;
	private PullToRefreshListView RefreshListView;
	private ImageButton btn_searchplace, btn_mylocation;
	/**
	 * All rows loaded in the current session, with each page appended at the end; clearSessionList
	 * replaces it with an empty array.
	 */
	private JSONArray json;
	private ViewGroup loadingFooter;
	/**
	 * When true, the next non-empty answer builds a new traffic_now_Adapter and click listener
	 * instead of only notifying the old adapter.
	 */
	private boolean isFirstADT = true;
	/**
	 * Set by clearSessionList; onPostExecute then ends the pull-to-refresh indicator and clears
	 * the flag.
	 */
	private boolean isRefresh = false;
	ProgressDialog load;

	/**
	 * Open height of the search panel: the map view's layout height plus 50.
	 */
	int mapH, mapW;
	boolean mapShow = false;
	ViewGroup.LayoutParams params;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_now_view);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		RefreshListView = (PullToRefreshListView) findViewById(R.id.traffic_now_list);
		RefreshListView.setShowIndicator(false);

		list = RefreshListView.getRefreshableView();
		json = new JSONArray();

		// Default coordinates, used until a location fix or a place search replaces them.
		GPSlat = ttpConfig.Default_lat;
		GPSlong = ttpConfig.Default_lng;
		LayoutInflater inflater = getLayoutInflater();

		// Map and place search header above the list
		ViewGroup header = (ViewGroup) inflater.inflate(
				R.layout.tourism_ar_define_layout, list, false);
		list.addHeaderView(header, null, true);

		loadingFooter = (ViewGroup) inflater.inflate(R.layout.loading_footer, null, false);
		// Starts the first fetch once a fix or the fallback arrives; the loading adapter set at
		// the end of onCreate shows until that answer replaces it.
		getNowLocation(list);
		editlocal = (Button) header.findViewById(R.id.tourism_define_bt);
		mapViewParam = (MapView) header
				.findViewById(R.id.tourism_define_mapview);
		findplace_layout = (LinearLayout) header
				.findViewById(R.id.findplace_layout);
		params = mapViewParam.getLayoutParams();
		mapH = params.height + 50;
		// The panel starts collapsed at zero height; editlocal animates it between 0 and mapH.
		findplace_layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0));

		edt_searchplace = (EditText) header.findViewById(R.id.edt_search);
		edt_searchplace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edt_searchplace.setText("");
			}
		});
		btn_searchplace = (ImageButton) header.findViewById(R.id.btn_search);
		// Hides the keyboard, resets the session, shows the loading row, then geocodes the typed
		// text off the UI thread and fetches around the match.
		btn_searchplace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						edt_searchplace.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

				clearSessionList();
				list.setAdapter(new _loading_Adapter(tourism_ar_Activity.this));
				GetPlaceThread getPlaceThread = new GetPlaceThread();
				getPlaceThread.start();
			}
		});

		btn_mylocation = (ImageButton) header.findViewById(R.id.btn_mylocation);
		// Resets the session and asks for a fresh fix, which starts a new fetch from page 0.
		btn_mylocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSessionList();

				list.setAdapter(new _loading_Adapter(tourism_ar_Activity.this));
				getNowLocation(list);
			}
		});
		// GeoPoint takes microdegrees, so a latitude of 13.75 becomes 13750000.
		GeoPoint geo = new GeoPoint((int) (GPSlat * 1E6),
				(int) (GPSlong * 1E6));

		MapController = mapViewParam.getController();
		MapController.animateTo(geo);
		MapController.setZoom(ttpConfig.zoomlv_Reg);

		mapViewParam.setBuiltInZoomControls(true);
		mapOverlays = mapViewParam.getOverlays();

		drawable = this.getResources().getDrawable(R.drawable.map_pointer_default);

		itemizedOverlay = new register_definemap_overlay(drawable);

		// Marker at the default point; later locations add further markers to the same overlay
		// without removing this one.
		OverlayItem overlayitem = new OverlayItem(geo, "Title", "Snipper");
		itemizedOverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedOverlay);

		// Toggles the place search panel open and closed
		editlocal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mapShow) {
					editlocal.setText(R.string.tourism_ar_define_srch_txt);
					Animation ani = new showAnimation(findplace_layout, 0);
					ani.setDuration(ttpConfig.AnimationDuration);
					findplace_layout.startAnimation(ani);
					mapShow = false;
				} else {
					editlocal.setText(R.string.tourism_ar_define_srch_close_txt);
					Animation ani = new showAnimation(findplace_layout, mapH);
					ani.setDuration(ttpConfig.AnimationDuration);
					findplace_layout.startAnimation(ani);
					mapShow = true;
				}
			}
		});
		// A pull stamps the label with the current time, resets paging and fetches page 0 at the
		// current GPSlat and GPSlong.
		RefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						RefreshListView.setLastUpdatedLabel(DateUtils
								.formatDateTime(getApplicationContext(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL));
						clearSessionList();
						new getArPost(list, GPSlat, GPSlong)
								.execute();
					}
				});
		RefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// One page at a time: while a fetch runs, the last row starts no other.
						if (exe != null && exe.getStatus() != AsyncTask.Status.FINISHED) {
							return;
						}
						// The footer stays until onPostExecute removes it; the new task asks for
						// the page at the current offset.
						list.addFooterView(loadingFooter, null, false);
						new getArPost(list, GPSlat, GPSlong)
								.execute();
					}
				});
		list.setAdapter(new _loading_Adapter(this));
	}

	/**
	 * Geocodes the search text with a US locale, up to 5 matches, into addresses, and returns true
	 * when there is at least one. On IOException it returns false and addresses keeps its earlier
	 * value. Runs on GetPlaceTask's background thread.
	 */
	public boolean searchlocation() {
		boolean done = false;
		geoCoder = new Geocoder(this, Locale.US);
		try {
			addresses = geoCoder.getFromLocationName(edt_searchplace.getText()
					.toString(), 5);
			if (addresses.size() > 0) {
				done = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return done;
	}

	/**
	 * Asks NtLocationService for a fix. With a fix it stores the coordinates, starts a fetch on
	 * the UI thread, moves the map and adds a marker there. With null it falls back to the
	 * defaults and fetches there without moving the map.
	 */
	void getNowLocation(final ListView listexe) {
		NtLocationService.LocationResult locationResult = new NtLocationService.LocationResult() {
			@Override
			public void gotLocation(final Location location) {
				if (location != null) {
					GPSlat = location.getLatitude();
					GPSlong = location.getLongitude();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new getArPost(listexe, GPSlat, GPSlong)
									.execute();
						}
					});
					GeoPoint geo = new GeoPoint((int) (GPSlat * 1E6),
							(int) (GPSlong * 1E6));

					MapController.animateTo(geo);

					OverlayItem overlayitem = new OverlayItem(geo, "Title",
							"Snipper");
					itemizedOverlay.addOverlay(overlayitem);
					mapViewParam.invalidate();

				} else {
					GPSlat = ttpConfig.Default_lat;
					GPSlong = ttpConfig.Default_lng;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new getArPost(listexe, GPSlat, GPSlong)
									.execute();
						}
					});
				}
			}
		};
		NtLocationService myLocation = new NtLocationService();
		myLocation.getLocation(this, locationResult);
	}

	/**
	 * Posts the toast to the UI thread, so it can be called from any thread; the message is also
	 * logged.
	 */
	void notifyDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_LONG).show();
			}
		});
		Log.d(TAG, message);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Fetches one page of posts around lat and lng at the current offset. On the UI thread it
	 * appends them to the shared rows and then picks the adapter to show: error, empty, or the post
	 * list. Only the task started last does so; an older one's answer is dropped.
	 */
	class getArPost extends AsyncTask<Context, Integer, String> {
		private double lat, lng;
		private ListView listexe;
		private JSONArray jsonData;

		public getArPost(ListView list, double lat, double lng) {
			listexe = list;
			this.lat = lat;
			this.lng = lng;
		}

		/**
		 * Runs on the UI thread at execute, so this task becomes the current one before any answer
		 * arrives.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			exe = this;
		}

		@Override
		protected String doInBackground(Context... params) {
			// Offline, or on an exception, jsonData stays null, and onPostExecute treats that as
			// an error. The returned string is not used.
			NtConnection connect = new NtConnection();
			if (connect.isOnline(getApplicationContext())) {
				try {
					jsonData = connect.getPostAround(lat, lng, offset);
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
			// A task replaced by a newer one, or cancelled by clearSessionList, leaves the rows,
			// offset and adapter untouched.
			if (exe != this) {
				return;
			}
			// The footer added by the last-item listener is taken down whether the answer
			// succeeded or not.
			listexe.removeFooterView(loadingFooter);
			if (jsonData == null) {
				// The retry adapter gets a new, unstarted task, because an AsyncTask can run only
				// once. It replaces the list, so the next answer installs a new adapter.
				isFirstADT = true;
				listexe.setAdapter(new traffic_ar_err_Adapter(
						tourism_ar_Activity.this, new getArPost(listexe,
								GPSlat, GPSlong), listexe));
				listexe.setOnItemClickListener(null);
			} else {
				// The page is appended to the session rows. An empty page adds nothing, but the
				// offset still advances.
				for (int i = 0; i < jsonData.length(); i++) {
					json.put(jsonData.opt(i));
				}
				// With a limit of 10, successive good answers request offsets 0, 10, 20 and so on.
				offset += ttpConfig.defualt_limit;
				// The empty adapter shows only when the whole session has no rows; an empty later
				// page keeps the rows already shown.
				if (json.length() == 0) {
					listexe.setAdapter(new _loading_empty_Adapter(
							tourism_ar_Activity.this, "now"));
					listexe.setOnItemClickListener(null);
				} else {
					// The adapter and click listener are built once per session; later pages only
					// notify the existing adapter.
					if (isFirstADT) {
						isFirstADT = false;
						adt = new traffic_now_Adapter(tourism_ar_Activity.this,
								json);
						listexe.setAdapter(adt);
						listexe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int position, long arg3) {
								try {
									JSONObject jObj = json
											.getJSONObject(position - 2);
									Intent intent = new Intent(
											tourism_ar_Activity.this,
											traffic_details_Activity.class);
									intent.putExtra("postid",
											jObj.getString("postid"));
									// main_id indexes ttpConfig.eventChoice for the event label,
									// and together with sub_id it picks the label from
									// getSubChoice.
									intent.putExtra(
											"event",
											getString(ttpConfig.eventChoice[Integer.parseInt(jObj
													.getString("main_id"))]));
									intent.putExtra(
											"event_lv",
											getString(ttpConfig.getSubChoice(Integer.parseInt(jObj
													.getString("main_id")))[Integer.parseInt(jObj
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
									intent.putExtra("latitude", Float
											.parseFloat(jObj
													.getString("latitude")));
									intent.putExtra("longtitude", Float
											.parseFloat(jObj
													.getString("longtitude")));
									intent.putExtra("loc",
											jObj.getString("loc"));
									// optInt yields 0 when rating is missing. A missing key in any
									// getString call throws JSONException, which is caught, and
									// then no screen opens.
									intent.putExtra("rate", jObj.optInt("rating"));
									intent.putExtra("image_url",
											jObj.getString("image_part"));
									startActivity(intent);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
					adt.notifyDataSetChanged();
					listexe.invalidateViews();
				}
			}
			// Ends the refresh indicator after any answer that follows clearSessionList, including
			// searches and location resets.
			if (isRefresh) {
				RefreshListView.onRefreshComplete();
				isRefresh = false;
			}
		}
	}

	/**
	 * Resets paging state so the next fetch starts over, and drops the answer of a fetch still
	 * running. -1 clears the remembered last-visible index, so the last-item listener can fire
	 * again for the new list.
	 */
	void clearSessionList() {
		exe = null;
		offset = 0;
		isRefresh = true;
		isFirstADT = true;
		json = new JSONArray();
		RefreshListView.setSavedLastVisibleIndex(-1);
	}

	/**
	 * Back shows this dialog; OK finishes the activity and cancel only closes the dialog.
	 */
	public void showExitDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(R.string.exit_title);
		alertDialog.setMessage(getText(R.string.exit_des));
		alertDialog.setButton(getText(R.string.exit_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alertDialog.setButton2(getText(R.string.exit_cancel),
				new DialogInterface.OnClickListener() {
					@Override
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
	 * Runs the geocoding without blocking the UI: it starts GetPlaceTask, waits up to 45 seconds
	 * for it, then signals the handler however the wait ended.
	 */
	private class GetPlaceThread extends Thread {
		/**
		 * The handler binds to the thread that constructs GetPlaceThread, the UI thread in the
		 * search click, so handleMessage may touch views.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// On a match, moves the map to the first address, marks it and fetches around it.
				// Otherwise it toasts an error and shows the empty adapter.
				if (isOK) {
					GPSlat = addresses.get(0).getLatitude();
					GPSlong = addresses.get(0).getLongitude();
					GeoPoint gp = new GeoPoint((int) (GPSlat * 1E6),
							(int) (GPSlong * 1E6));
					MapController.animateTo(gp);
					OverlayItem overlayitem = new OverlayItem(gp, "Title",
							"Snipper");
					itemizedOverlay.addOverlay(overlayitem);
					mapViewParam.invalidate();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new getArPost(list, GPSlat, GPSlong)
									.execute();
						}
					});

				} else {
					notifyDialog(getResources().getString(
							R.string.tourism_ar_define_err_txt));
					list.setAdapter(new _loading_empty_Adapter(
							tourism_ar_Activity.this, "now"));
					list.setOnItemClickListener(null);
				}
			}
		};

		public void run() {
			Looper.prepare();
			try {
				getPlaceTask = new GetPlaceTask();
				getPlaceTask.execute();
				// 45000 ms is 45 seconds. On timeout, interrupt or failure, isOK keeps whatever
				// the task has set so far, and the message is still sent.
				getPlaceTask.get(45000L, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(0);
		}
	}

	private class GetPlaceTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// The result travels through isOK, not through the return value.
			isOK = false;
			if (searchlocation()) {
				isOK = true;
			}
			return null;
		}
	}
}
