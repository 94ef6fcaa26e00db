/*
 * Builds a report from the picture whose file path arrives in the IMAGE extra. The user picks a
 * category and sub-item, an optional emoticon, a description and a place, either from a nearby
 * list in the sliding menu or typed into its search box. On submit, the frame holding the picture
 * and an inflated overlay (event label, date, place, country, icons) is rendered to a bitmap,
 * written over the image file, and stored as a post log row with the selection indices,
 * coordinates and any Facebook id and token. The static latitude and longtitude are shared by the
 * map, the location refresh, the log row and the upload of a typed place. After saving,
 * uploadEvent is set and onBackPressed returns to main_Activity with UPLOAD set, first sending any
 * typed place.
 */
package calrorel.hlt.ttm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import calrorel.hlt.images.Utils;
import calrorel.hlt.ttm.source.NtConnection;
import calrorel.hlt.ttm.source.NtLocationService;
import calrorel.hlt.ttm.source.sql_PostlogManager;

import org.json.JSONArray;
import org.json.JSONException;

public class FbUpload_Activity extends MapActivity{
 
	/**
	 * Set only by preparePost.onPostExecute; it switches onBackPressed from asking to cancel to
	 * navigating away and finishing.
	 */
	boolean uploadEvent = false;
	/**
	 * True when the place was typed into the search box, false when it was picked from the list;
	 * only a typed place is sent by writeNewPoi on leaving.
	 */
	boolean newPoiName = false;
	/**
	 * Set together with making the map clickable when the user chooses edit in showEditmapDialog.
	 */
	boolean iseditable = false;
	 
	 
	 SlidingMenu viewActionsContentView;
	 String Country;
	 String clientid,clientname,imagePath;
	 int traffEventId;
	 int traffLvId,sub_evt;
	 String poiid,detailsStr,postid;
	 String phoneNumber;
	 /**
	  * Both start as "0". A list pick sets the place name and its id, or "" when the id is null. A
	  * typed place gets its text and an id of "unknown_" plus the current millisecond count. Both
	  * values go into the post log.
	  */
	 String loc_cur,loc_cur_id;
	 
	 EditText event_des;
	 RadioGroup radioChoice;
	 TextView eventTv;
	 ImageButton[] choice_bt;
	 
	 Button submitBt;
	 ImageView imageview;
	 
	 FrameLayout img_marge;
	 ImageButton defloc_bt;
 
	 
	//map data
	 MapView map;
	 MapController MapController;
	 /**
	  * Static, so the coordinates outlive this activity and onCreate centres the map on the last
	  * known fix before a new one arrives.
	  */
	 public static double latitude, longtitude;
	 /**
	  * Left at its default 0 by this class, so the pointer drawable comes from pointerDirection[0]
	  * and the log records "0.0".
	  */
	 double directionValues;
	 
	 List<Overlay> mapOverlays;
	 Drawable drawable;
	 map_define_overlay itemizedOverlay;
	SharedPreferences TTPinfo;
	 
	 RadioGroup traffic_event,traffic_lv;
	 ViewGroup headerPoi;
	 
	 TextView eventTime,loc_countrytv,loc_curtv;
	 ImageView mainIco,loc_icon,emoticonIco;
	 ImageButton emoticonIco_select;
	 
	 
	 EditText locSearch;
	 ImageView locSearchbt,refresh_loc;
	 
//posting
	 Button cancel,fb_post;
		/**
		 * Holds 1 to 5 from the emoticon dialog's button tags and stays 0 until one is chosen; it
		 * indexes emoticonLargeResId and is logged as text.
		 */
		int emoticon;
		/**
		 * True only after Facebook returns a user id; it is logged with fid and ftoken, which stay
		 * null if no login succeeded.
		 */
		boolean wallpost;
	 String fid,ftoken;
	 ListView list_loc;
	 TextView headerPoiName;
		/**
		 * -1 means no sub-item is chosen. Submit refuses while it is -1, and every category click
		 * resets it.
		 */
		int pointer =-1;
	/**
	 * Wires the whole form. The sliding menu holds the place list and search, the map shows the
	 * current point, and the picture frame gets its overlay. The first location refresh and the
	 * opening of the menu are started at the end, so the user is asked for a place first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_upload_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The content is attached as SLIDING_CONTENT with the fb_location layout as its left menu;
		// that menu holds the place list, search box and refresh button used below.
		viewActionsContentView = new SlidingMenu(FbUpload_Activity.this);
		viewActionsContentView.setMode(SlidingMenu.LEFT);
		viewActionsContentView.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		viewActionsContentView.setShadowWidthRes(R.dimen.shadow_width);
		viewActionsContentView.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		viewActionsContentView.setFadeEnabled(false);
		viewActionsContentView.setBehindScrollScale(0);
		viewActionsContentView.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		viewActionsContentView.setMenu(R.layout.fb_location);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
		
		loc_cur = "0";
		loc_cur_id ="0";
		map = (MapView)findViewById(R.id.fbupload_mapview);
		
 
		choice_bt = new ImageButton[3];
		choice_bt[0] = (ImageButton)findViewById(R.id.tourism_report_choice_1);
		choice_bt[1] = (ImageButton)findViewById(R.id.tourism_report_choice_2);
		choice_bt[2] = (ImageButton)findViewById(R.id.tourism_report_choice_3);
		
		choice_bt[0].performClick();
		
		event_des = (EditText)findViewById(R.id.fb_upload_choice_des);
		radioChoice = (RadioGroup)findViewById(R.id.fb_upload_choice_rg);
		 
		submitBt = (Button)findViewById(R.id.fb_upload_submitbt);
		imageview = (ImageView)findViewById(R.id.fb_upload_imageview);
 
		
		
		fb_post = (Button)findViewById(R.id.fb_upload_fb_post);
		
		wallpost = false;
		locSearch = (EditText) findViewById(R.id.fb_loc_searcheditext);
		locSearchbt = (ImageView) findViewById(R.id.fb_loc_searchbt);

		refresh_loc = (ImageView) findViewById(R.id.fb_loc_refresh_bt);
		
		loc_icon = (ImageButton)findViewById(R.id.fb_upload_marge_loc);
		
		// Each category button gets a listener that builds its sub-item radios from the given
		// arrays; mainIndex 1 to 3 later indexes eventChoice and mainMargeIconResId.
		initChoice(choice_bt[0], ttpConfig.eventChoice_1,ttpConfig.eventChoiceImg_1,1);
		initChoice(choice_bt[1], ttpConfig.eventChoice_2, ttpConfig.eventChoiceImg_2,2);
		initChoice(choice_bt[2], ttpConfig.eventChoice_3, ttpConfig.eventChoiceImg_3,3);
		// Clicking the first category after the listeners exist fills the radio group and installs
		// the submit listener, so submit works without a manual category pick.
		choice_bt[0].performClick();
		 
		// The extra must hold a file path, since new File(null) throws NullPointerException;
		// preparePost later overwrites this same file.
		imagePath = getIntent().getStringExtra("IMAGE");
		
		//prepare image view
		Display display = getWindowManager().getDefaultDisplay(); 
		ViewGroup.LayoutParams params = imageview.getLayoutParams();
		 
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// The height is set to the display width, so on a full-width parent the picture area is
		// square, for example 720 by 720 on a 720-pixel-wide screen.
		params.height = display.getWidth();

		imageview.setLayoutParams(params);
		imageview.setImageURI(Uri.parse(new File(imagePath).toString()));
		
		/*
		 * LAYOUT MARGE
		 */
		
		ViewGroup img_d = (ViewGroup)getLayoutInflater().inflate(R.layout.fb_upload_img_marge, null);		
		
		// The overlay is inflated without a parent and added to this frame on top of the picture;
		// preparePost renders the frame as a whole, so whatever the overlay shows ends up in the
		// saved image.
		img_marge = (FrameLayout) findViewById(R.id.fb_upload_margelayout);
		
		defloc_bt = (ImageButton) img_d.findViewById(R.id.fb_upload_marge_loc);
		eventTv = (TextView)img_d.findViewById(R.id.fb_upload_marge_event);
		eventTime = (TextView)img_d.findViewById(R.id.fb_upload_marge_time);
		loc_icon = (ImageButton)img_d.findViewById(R.id.fb_upload_marge_loc);
		mainIco = (ImageView)img_d.findViewById(R.id.fb_upload_marge_ico);
		
		loc_curtv = (TextView)img_d.findViewById(R.id.fb_upload_loctv);
		loc_countrytv = (TextView)img_d.findViewById(R.id.fb_upload_marge_country);
		emoticonIco = (ImageView)img_d.findViewById(R.id.fb_upload_emoticon);
		emoticonIco_select = (ImageButton)img_d.findViewById(R.id.fb_upload_select_emoticon);
	 
		img_marge.addView(img_d);
		

		
		Util.setSansFont(this, eventTv);
		Util.setSansFont(this, loc_curtv);
		
		// Day, full English month name and four-digit year; the text sits in the overlay and so is
		// baked into the saved picture.
		SimpleDateFormat sf = new SimpleDateFormat("dd MMMMM yyyy",Locale.ENGLISH);
		eventTime.setText(sf.format(new Date()));
		
		list_loc = (ListView)findViewById(R.id.camview_location);

 
		
		//Find map
		MapController=map.getController();
		mapOverlays = map.getOverlays();
		
		//Calculate pointer direction
		drawable = getResources().getDrawable(ttpConfig.pointerDirection[(int) directionValues]);
		
		itemizedOverlay = new map_define_overlay(drawable);
	
		// GeoPoint takes microdegrees, so a latitude of 13.75 becomes 13750000; the int cast
		// truncates toward zero.
		GeoPoint geo = new GeoPoint((int)(latitude * 1000000),(int)(longtitude * 1000000));
		OverlayItem overlayitem = new OverlayItem(geo, "Title", "Snipper");
		itemizedOverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedOverlay);
		
		//prepare map view
		MapController.animateTo(geo);
		MapController.setZoom(ttpConfig.zoomlv);
		map.setBuiltInZoomControls(false);
		
		ImageButton homeBt = (ImageButton)findViewById(R.id.pressback_bt);
		homeBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//cancel button
		cancel = (Button)findViewById(R.id.fb_cancel_report);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		// The location button on the overlay opens or closes the place menu.
		defloc_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onActionsButtonClick(v);
			}
		});		
		
		
		emoticonIco_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showEmoticonDialog();
			}
		});
		
		
		//FB button
		fb_post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// When already selected, a tap only deselects and clears wallpost, leaving fid and
				// ftoken as they were. Otherwise the button is disabled until the session callback
				// finishes.
				if(fb_post.isSelected()){
					wallpost = false;
					fb_post.setSelected(!fb_post.isSelected());
				}else{
					fb_post.setEnabled(false);
					// With allowLoginUI true, login may show its own screen, whose result comes
					// back through onActivityResult; the callback can run again on each state
					// change.
					Session.openActiveSession(FbUpload_Activity.this, true, new Session.StatusCallback() {
						@Override
						public void call(final Session session,SessionState state, Exception exception) {
							if(session.isOpened()){
								// A plain OPENED state asks for publish permissions. Granting them
								// updates the token and re-enters this callback with
								// OPENED_TOKEN_UPDATED, which is the only state that fetches the
								// user.
								if(state == SessionState.OPENED_TOKEN_UPDATED){
									Log.d("DEBUG","Access token updated");
									Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
										@Override
										public void onCompleted(GraphUser user,Response response) {
											// A null user leaves wallpost false and shows a
											// network error toast instead of selecting the button.
											fid = user != null ? user.getId() : null;
											if(fid!=null){
												wallpost = true;
												ftoken = session.getAccessToken();
												fb_post.setSelected(!fb_post.isSelected());
												Log.d("DEBUG","Account is fb type.");
											}else{
												wallpost = false;
												notifyDialog(getResources().getText(R.string.network_err_fb_session).toString());
												Log.d("DEBUG","Account is not fb type please login.");
											}
											fb_post.setEnabled(true);
										}
									});
								}else{
									Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(FbUpload_Activity.this,Arrays.asList("publish_actions","publish_stream"));
									session.requestNewPublishPermissions(newPermissionsRequest);	
								} 
							}else{
								// A session that is not open, for example after a cancelled login,
								// just re-enables the button.
								fb_post.setEnabled(true);
							}		
						}
					});
				}
			}
		});
		
		
		refresh_loc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// A loading placeholder fills the list until a fix arrives; a null location leaves
				// it showing.
				list_loc.setAdapter(new _loading_Adapter(FbUpload_Activity.this));
				NtLocationService.LocationResult locationResult = new NtLocationService.LocationResult() {
					@Override
					public void gotLocation(Location location) {
						if (location != null) {
							Log.d("MAP", location.getLatitude() + "," + location.getLongitude());
							latitude = location.getLatitude();
							longtitude = location.getLongitude();
							GeoPoint gp = new GeoPoint((int) (latitude * 1E6), (int) (longtitude * 1E6));
							MapController.animateTo(gp);
							OverlayItem overlayitem = new OverlayItem(gp, "Title", "Snipper");
							itemizedOverlay.addOverlay(overlayitem);
							map.invalidate();
							
							// Looks up nearby names for the new fix; suggestPoi false is passed to
							// the list adapter.
							new getLocNameTask(list_loc, latitude, longtitude,false).execute();
							
							Geocoder gcd = new Geocoder(FbUpload_Activity.this, Locale.getDefault());
							try {
 
									// Only the first address is used; the country label reads as
									// admin area, a comma and the country name, and an IOException
									// leaves the previous label.
									List<Address> addresses = gcd.getFromLocation(latitude, longtitude, 1);
									if (addresses.size() > 0) {
										Log.d("DEBUG","Geocoder " + addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName() + ", " + addresses.get(0).getFeatureName() + ", " + addresses.get(0).getAdminArea());
										Country = addresses.get(0).getAdminArea() + ", "+ addresses.get(0).getCountryName();
										loc_countrytv.setText(Country);
									}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				};
				NtLocationService myLocation = new NtLocationService();
				myLocation.getLocation(FbUpload_Activity.this, locationResult);
			}
			});
		
		// Starts the first location fetch as soon as the listener exists.
		refresh_loc.performClick();
		
		locSearchbt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// An empty search is ignored. Otherwise the typed text becomes the place, marked
				// for upload, and the menu closes with the keyboard hidden.
				if(!locSearch.getText().toString().equals("")){
					newPoiName = true;
					loc_cur = locSearch.getText().toString();
					loc_cur_id = "unknown_"+Calendar.getInstance().getTimeInMillis();
					
					setLocWithCountry(loc_cur);
					
					viewActionsContentView.showContent();
					
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(locSearch.getWindowToken(), 
						      InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
			});

		viewActionsContentView.showMenu();
	}
	
	/**
	 * Shows the raw name at once, then wrapService replaces it with a wrapped version sized to the
	 * text view's measured width, which is 0 before the view has been laid out. Both callers pass
	 * loc_cur, so loc and the field are the same text.
	 */
	void setLocWithCountry(String loc)
	{
		loc_curtv.setText(loc_cur);
		
		new wrapService(loc,loc_curtv.getMeasuredWidth()).execute();
	}
	 
	
	/**
	 * The five buttons get tags 1 to 5, and the tag is parsed back into emoticon. The chosen value
	 * indexes emoticonLargeResId, so that array needs at least six entries and index 0 is never
	 * used here. The exit button only dismisses.
	 */
	void showEmoticonDialog(){
		final Dialog dialog = new Dialog(FbUpload_Activity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fb_upload_popup_emoticon);
		final ImageButton[] emo = new ImageButton[]{
											  (ImageButton)dialog.findViewById(R.id.fb_upload_popup_emo1),
											  (ImageButton)dialog.findViewById(R.id.fb_upload_popup_emo2),
											  (ImageButton)dialog.findViewById(R.id.fb_upload_popup_emo3),
											  (ImageButton)dialog.findViewById(R.id.fb_upload_popup_emo4),
											  (ImageButton)dialog.findViewById(R.id.fb_upload_popup_emo5)		
											  };
		ImageButton dismissIcon = (ImageButton)dialog.findViewById(R.id.fb_upload_popup_exit);
	 
		for(int i=0;i<emo.length;i++){
			emo[i].setTag(i+1);
			emo[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 emoticon =Integer.parseInt(v.getTag().toString());
					Log.d("DEBUG", " Emoticon tag "+emoticon);
					emoticonIco.setImageResource(ttpConfig.emoticonLargeResId[emoticon]);
					dialog.dismiss();
				}
			});
		}
		dialog.show();
		
		dismissIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * A category click resets pointer, marks only this button selected and rebuilds the radio
	 * group. Index 0 of choiceType and imgType is skipped, so arrays of length 4 give three radios
	 * for indices 1 to 3 and rb[0] stays null. It also rebinds submit to this mainIndex.
	 */
	void initChoice(final ImageButton choiceBt,final int[] choiceType,final int[] imgType,final int mainIndex){
		choiceBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pointer = -1;
				for(int i=0;i<choice_bt.length;i++){
					choice_bt[i].setSelected(false);
				}
				choiceBt.setSelected(true);
				radioChoice.removeAllViews();
				final radioSingle_Item[] rb;
				rb = new radioSingle_Item[choiceType.length];
				for(int c=1;c<choiceType.length;c++){
					rb[c] = new radioSingle_Item(FbUpload_Activity.this, null);
					rb[c].setText(choiceType[c]);
					rb[c].setImageResource(imgType[c]);
					rb[c].setIndex(c);
					rb[c].mRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Unchecking the others re-enters this listener with isChecked false,
							// which does nothing. The matching text sets pointer and the overlay
							// label and icon, the clicked radio is checked again, and the emoticon
							// dialog opens on every selection.
							if (isChecked) {
								for(int f=1;f<choiceType.length;f++){
									rb[f].mRadioButton.setChecked(false);
									if(rb[f].mRadioButton.getText().equals(buttonView.getText())){//change pointer
										pointer = f;
										eventTv.setText(ttpConfig.eventChoice[mainIndex]);
										mainIco.setImageResource(ttpConfig.mainMargeIconResId[mainIndex]);
									}
								}
								buttonView.setChecked(true);
								showEmoticonDialog();
							}
						}
					});

					radioChoice.addView(rb[c]);
				}
				
				// The third category auto-selects its first sub-item, which sets pointer to 1 and
				// opens the emoticon dialog.
				if(mainIndex == 3){
					rb[1].mRadioButton.setChecked(true);
				}
			
				submitBt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						InputMethodManager imm = (InputMethodManager)getSystemService(
							      INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(event_des.getWindowToken(), 
							      InputMethodManager.HIDE_NOT_ALWAYS);
						 
						
						if(pointer==-1){
							notifyDialog(getResources().getString(R.string.error_report_notselect));
						}else{
							// The edit buttons inside the overlay are hidden before preparePost
							// renders the frame, so they do not appear in the saved picture.
							emoticonIco_select.setVisibility(View.GONE);
							defloc_bt.setVisibility(View.GONE);
							findViewById(R.id.fb_upload_mainmenu_header_layout).setVisibility(View.GONE);
							new preparePost(mainIndex,event_des.getText().toString()).execute();
						}
				}});
				
				
			}
		});
	}
 
	/**
	 * Shows the content or the menu depending on SlidingMenu's secondary-menu state, then redraws
	 * the place list rows.
	 */
	public void onActionsButtonClick(View v) {
		if (viewActionsContentView.isSecondaryMenuShowing()) {
			viewActionsContentView.showContent();
		} else {
			viewActionsContentView.showMenu();
		}
		list_loc.invalidateViews();
	}
	
	/**
	 * Posts the toast to the UI thread, so Facebook callbacks and tasks can call it from any
	 * thread.
	 */
	void notifyDialog(final String log){
		 runOnUiThread(new Runnable() {
		      public void run() {
		    	  Toast.makeText(FbUpload_Activity.this, log, Toast.LENGTH_SHORT).show();      
		      }
		 });
	}
	
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * After a save it sends a typed place, opens main_Activity with GO_EVENT 2 and UPLOAD true,
	 * and finishes. Before a save it closes the menu, or asks before discarding the form.
	 */
	@Override
	public void onBackPressed() {
		if(uploadEvent){
			if(newPoiName){
				// The task runs on its own after finish and reads the static coordinates as they
				// are at this moment.
				new writeNewPoi(loc_cur_id,latitude,longtitude,loc_cur).execute();
			}
			Intent intent = new Intent(this,main_Activity.class);
			intent.putExtra("GO_EVENT", 2);
			intent.putExtra("UPLOAD", true);
			startActivity(intent);
			finish();
		}
		else
		{
			if(viewActionsContentView.isSecondaryMenuShowing()){
				viewActionsContentView.showContent();
			}else{
				showCancelDialog();
			}
		}
	}
	
	/**
	 * Discarding opens main_Activity with GO_EVENT 2 but without UPLOAD and finishes; the other
	 * button only closes the dialog.
	 */
	void showCancelDialog(){
		AlertDialog alertDialog = new AlertDialog.Builder(FbUpload_Activity.this).create();
		 
		// Setting Dialog Title
		alertDialog.setTitle(R.string.fb_form_title); 
		// Setting Dialog Message
		alertDialog.setMessage(getText(R.string.fb_form_canceldescription));
 
		// Setting OK Button
		alertDialog.setButton(getText(R.string.fb_form_cancelform), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                Intent intent = new Intent(FbUpload_Activity.this,main_Activity.class);
		    			intent.putExtra("GO_EVENT", 2); 
		    			startActivity(intent);
		    			finish();
		                }
		});
        alertDialog.setButton2(getText(R.string.fb_form_backtoform), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	 
            }
        });
				// Showing Alert Message
				alertDialog.show();
	}
	
	/**
	 * Choosing edit makes the map clickable and sets iseditable; the other button only closes the
	 * dialog.
	 */
	void showEditmapDialog(){
		AlertDialog alertDialog = new AlertDialog.Builder(FbUpload_Activity.this).create();
		 
		// Setting Dialog Title
		alertDialog.setTitle(R.string.fb_form_mapedit_title); 
		// Setting Dialog Message
		alertDialog.setMessage(getText(R.string.fb_form_mapedit_description));
 
		// Setting OK Button
		alertDialog.setButton(getText(R.string.fb_form_mapedit_edit), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	map.setClickable(true);
		                	 iseditable = true;
		                }
		});
        alertDialog.setButton2(getText(R.string.fb_form_backtoform), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	 
            }
        });
				// Showing Alert Message
				alertDialog.show();
	}
	
	/**
	 * Fetches local names and suggested places for a point off the UI thread. The suggestions are
	 * appended after the local names in one array, so a list position maps straight to an index in
	 * json.
	 */
	class getLocNameTask extends AsyncTask<Context, Integer, String> {
        JSONArray json, jsonPoi;//jsonPoi = suggest poi
        ListView listexe;
        double lat, lng;
        boolean suggestPoi;

        public getLocNameTask(ListView list, double lat, double lng, boolean suggestPoi) {
            this.listexe = list;
            this.lat = lat;
            this.lng = lng;
            this.suggestPoi = suggestPoi;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listexe.setAdapter(null);
            listexe.setAdapter(new _loading_Adapter(FbUpload_Activity.this));
        }

        @Override
        protected String doInBackground(Context... params) {
            NtConnection connect = new NtConnection();
            if (connect.isOnline(getApplicationContext())) {
                try {
                    json = connect.getLocalName(String.valueOf(lat), String.valueOf(lng), "json");
                    jsonPoi = connect.getSuggestPoi(String.valueOf(lat), String.valueOf(lng));
                    for (int i = 0; i < jsonPoi.length(); i++) {
                    	json.put(jsonPoi.getJSONObject(i));
                    }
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
            // json stays null when offline or when getLocalName threw, and the error adapter gets
            // a fresh task for retrying, since an AsyncTask runs only once.
            if (json == null) {
            	listexe.setAdapter(new fb_local_err_Adapter(FbUpload_Activity.this, new getLocNameTask(listexe, lat, lng,suggestPoi),listexe));
            } else {
                // An empty result shows the empty adapter and removes the click handler, so stale
                // rows from an earlier result cannot be picked.
                if (json.length() == 0) {
                    listexe.setAdapter(new _loading_empty_Adapter(FbUpload_Activity.this, "poi"));
                    listexe.setOnItemClickListener(null);
                } else {
                	listexe.setAdapter(new fb_local_Adapter(FbUpload_Activity.this, json,suggestPoi));
                	listexe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                		@Override
                		public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) { 
                			try {
                				newPoiName = false;
                				loc_cur = json.getJSONObject(position).getString("name");
                				if(json.getJSONObject(position).isNull("id")){
                					loc_cur_id = "";
                				}else{
                					loc_cur_id = json.getJSONObject(position).getString("id");
                				}
                				
                				setLocWithCountry(loc_cur);
								viewActionsContentView.showContent();
							} catch (JSONException e) {
								e.printStackTrace();
							}
                    	}
                	});
                }
            }
        }
  }

	/**
	 * Renders the finished frame, stores it and logs the post. onPreExecute shows a non-cancelable
	 * progress dialog and captures the bitmap; doInBackground writes the file and the log row;
	 * onPostExecute marks the upload and leaves through onBackPressed.
	 */
	class preparePost extends AsyncTask<Context, Integer, String> {
		private ProgressDialog pDialog;
		private int index;
		private String description;
		private Bitmap margeImg;
		public preparePost(int index,String description){
			this.index = index;
			this.description =description;
		}

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pDialog = new ProgressDialog(FbUpload_Activity.this);   
	        pDialog.setMessage(FbUpload_Activity.this.getApplicationContext().getResources().getString(R.string.loading_loading));
	        pDialog.setIndeterminate(false);
	        pDialog.setCancelable(false);
	        pDialog.show();
	        // The views are drawn here, on the UI thread that owns them
	        margeImg = Utils.parseViewtoBitmap(img_marge);
	    }
	    @Override
	    protected String doInBackground(Context... args_null) {
	    	
	    	try {
	    		// If the file write fails, the post is still logged, pointing at the unchanged file.
	    		FileOutputStream out = new FileOutputStream(imagePath);
	    		// PNG is lossless, so the quality argument 90 has no effect.
	    		margeImg.compress(Bitmap.CompressFormat.PNG, 90, out);
	    		out.close();
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	
	    	// Account fields come from the private TTPinfo preferences and default to "" when
	    	// missing.
	    	TTPinfo = getSharedPreferences("TTPinfo",MODE_PRIVATE);
	    	clientid = TTPinfo.getString("ACC_ID", "");
	    	String username = TTPinfo.getString("ACC_USER", "");
	    	String phone = TTPinfo.getString("ACC_PHONENO", "");
	    	 
	    	sql_PostlogManager sqlPostlog = new sql_PostlogManager(FbUpload_Activity.this);
	    	sqlPostlog.openPostlog();
			// The log gets the category index (1 to 3), the sub-item pointer, the place, a
			// POST_PROCESSING status and the current millisecond count, plus the emoticon,
			// wallpost flag and possibly null Facebook id and token.
			sqlPostlog.savePostlog(imagePath, clientid, username, phone, String.valueOf(index), String.valueOf(pointer),description,
					String.valueOf(latitude), String.valueOf(longtitude), String.valueOf(directionValues), loc_cur_id, loc_cur,String.valueOf(ttpConfig.POST_PROCESSING),String.valueOf(Calendar.getInstance().getTimeInMillis()),String.valueOf(emoticon),wallpost,fid,ftoken);
			sqlPostlog.closePostlog();
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	super.onPostExecute(result);
	        pDialog.dismiss(); 
	        uploadEvent = true;
	        onBackPressed();
	    }

	}
 
		/**
		 * Passes results back to the active Facebook session so login and permission screens can
		 * finish and reach the status callback.
		 */
		@Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);	
	    }
		
		/**
		 * Runs Util.breakerString with the given width and the view's text size off the UI thread,
		 * then posts the wrapped text back on the UI thread.
		 */
		class wrapService extends AsyncTask<Context, Integer, String> {
		    private int width;
		    private String loc;
		    public wrapService(String loc,int width){
		    	Log.d("DEBUG","WRAP Recieve text: "+loc);
		    	this.loc = loc;
		        this.width = width;
		    }
		    @Override
		    protected String doInBackground(Context... args_null) {		    	
		    final String wrapTxt =Util.breakerString(loc,width,loc_curtv.getTextSize());
		    FbUpload_Activity.this.runOnUiThread(new Runnable() {
	    	     public void run() { 
	    	    	 Log.d("DEBUG","WRAP Recieve text: "+wrapTxt);
	    	    	 loc_curtv.setText(wrapTxt);
	    	     }
	    	 });
		    	
		        return null;
		    }
		    
		 
		    
		}
		
		
		/**
		 * Sends a typed place with its "unknown_" id and coordinates; nothing is sent when
		 * offline, and an exception ends the attempt.
		 */
		class writeNewPoi extends AsyncTask<Context, Integer, String> {
            double lat,lng;
            String poiname,id;
            
            public writeNewPoi(String id,double lat,double lng,String poiname){
                this.id = id;
            	this.lat = lat;
                this.lng = lng;
                this.poiname = poiname;
            }
            
            @Override
            protected String doInBackground(Context... params) {
                NtConnection connect = new NtConnection();
                if (connect.isOnline(getApplicationContext())) {
                    try {
                    	// retry until the server accepts the new poi
                    	while(!connect.writeNewPoi(id,String.valueOf(lat), String.valueOf(lng), poiname)){
                    		
                    	}
                        
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }          
    }
	 
}
