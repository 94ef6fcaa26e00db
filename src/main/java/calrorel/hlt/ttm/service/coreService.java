/*
 * Uploads queued post-log rows in the background. Each start of the service launches an AsyncTask
 * that reads the rows still marked as uploading, sends each row's image and fields through
 * NtConnection, and rewrites the row's status as success or fail. Before the run it shows an
 * upload banner in a header view taken from account_Activity and posts a notification. After the
 * run it hides the banner, posts a summary notification and calls back through ttmPostResult. The
 * task and the service share the hasPost and isBanned flags; each run resets them in onPreExecute
 * and ends with stopSelf for its own start id.
 */
package calrorel.hlt.ttm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import calrorel.hlt.ttm.R;
import calrorel.hlt.ttm.account_Activity;
import calrorel.hlt.ttm.main_Activity;
import calrorel.hlt.ttm.source.NtConnection;
import calrorel.hlt.ttm.source.sql_PostlogManager;
import calrorel.hlt.ttm.ttpConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class coreService extends Service {
	/**
	 * Fixed id shared by notifyMe and clearNotification, so each new notification replaces the one
	 * before it and cancel removes it.
	 */
	private static final int NOTIFY_ME_ID=1337;
	/**
	 * Set by the first notifyMe call; clearNotification does nothing while this is still null.
	 */
	private NotificationManager mgr=null;
	private String TAG = "SERVICE";
	/**
	 * True only when a header was present and at least one uploading row was found; onPostExecute
	 * reports and hides the banner only in that case.
	 */
	private boolean hasPost = false;
	/**
	 * Set when the server answers banned; onPostExecute then skips the summary notification and
	 * keeps the ban message.
	 */
	private boolean isBanned = false;
	private ViewGroup header;
	/**
	 * Copied from account_Activity at the start of each run and told once the banner has been
	 * hidden.
	 */
	ttmPostResult postResult;
	 
	   @Override
	   public IBinder onBind(Intent intent) {
	       // The service is only started, never bound.
	       return(null);
	   }
	   
	   /**
	    * Callback a screen supplies to learn that a run has finished; the code here always passes
	    * true.
	    */
	   public abstract static class ttmPostResult{
			 
			 public abstract void onPosted(boolean data);
			 
		 }
	   
	   public void onCreate(ttmPostResult mPostresult) {
	       Log.d(TAG, "onCreate");
	       super.onCreate();
	   }
	   
		@Override
	   public void onStart(Intent intent, int startId) {
			Log.d(TAG, "onStart");
	       // Each start gets a fresh task, and the start id travels with it to the final stopSelf.
	       fbService work = new fbService();
	       work.startId = startId;
	       work.execute();
	      
	   }
	   

	   
	   @Override
	   public void onDestroy() {
	       super.onDestroy();
	     
	   }
	   
	   
	//notification all post status
		public void notifyMe(int mainMsg, String subMsg){
			//setting notification
			  mgr=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			  // The title text comes from a string resource id, while the detail text is passed as
			  // a plain string.
			  Notification note=new Notification(R.drawable.stat_notify, getResources().getString(mainMsg), System.currentTimeMillis());
			 
			  //About intent
			  Intent i=new Intent(this, main_Activity.class);
			  // Tapping the notification opens main_Activity with GO_EVENT set to 2.
			  i.putExtra("GO_EVENT", 2);
			 
			  PendingIntent pi=PendingIntent.getActivity(this, 0, i, 0);
			  
			  note.setLatestEventInfo(this, getResources().getString(R.string.app_name), subMsg, pi);
			 
				// Auto-cancel removes the notification once it is tapped.
				note.flags|=Notification.FLAG_AUTO_CANCEL;
				mgr.notify(NOTIFY_ME_ID, note);

		}
	    
		//cancel notification
		public void clearNotification(){
			if(mgr != null){
				mgr.cancel(NOTIFY_ME_ID);
			}			
		}

	
	 /**
	  * One upload run. onPreExecute finds rows and updates the UI, doInBackground posts the rows
	  * one by one, and onPostExecute closes the cursor and the handle and then reports.
	  */
	 class fbService extends AsyncTask<Context, Integer, String> {
		JSONObject json;
		// each run has its own post log handle, so one run never closes another's
		sql_PostlogManager sqlPost;
		int startId;
		LinearLayout postingView;
		TextView postingNumber;
		String postLogId;
		Cursor cur_postlog;
		/**
		 * Counters for the summary notification; banned rows count in neither.
		 */
		int succesPost = 0;
		int failPost = 0;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				hasPost = false;
				isBanned = false;
				// Both are read from static fields of account_Activity. When header is null no
				// rows are read, so the run only closes the handle and stops the service.
				postResult = account_Activity.postresult;
				header = account_Activity.header;
				sqlPost = new sql_PostlogManager(coreService.this);
				sqlPost.openPostlog();
				
				if(header != null){
					// Only rows whose status equals POST_UPLOADING (2) are loaded, and the cursor
					// stays open until onPostExecute.
					cur_postlog = sqlPost.getAllPostlogStatus(String.valueOf(ttpConfig.POST_UPLOADING));
					if(cur_postlog.getCount() > 0){
						hasPost = true;
						Log.d(TAG, "has post "+cur_postlog.getCount());
						postingView = (LinearLayout)header.findViewById(R.id.account_view_header_upload_ln);
						postingNumber = (TextView)header.findViewById(R.id.account_listview_poststatus_numberpost);
						// A wrap_content height makes the banner visible; onPostExecute sets the
						// height back to 0 to hide it.
						postingView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); 
						postingNumber.setText(cur_postlog.getCount()+" "+getResources().getString(R.string.account_poststatus_uploading));
						
						notifyMe(R.string.service_des_main, getResources().getString(R.string.service_des_sub));
						
					}
					
				}
				
			}
			
			@Override
			protected String doInBackground(Context... arg0) {
				
				NtConnection connect = new NtConnection();
				try {
					if(hasPost && cur_postlog != null && cur_postlog.getCount()!=0){
					// Column 0 is the row id and column 1 a file path decoded into a bitmap;
					// columns 2 to 18, skipping 13, are passed on as post fields.
					for(int i=0 ; i<cur_postlog.getCount() ; i++){ //for send post to fb				
						cur_postlog.moveToPosition(i);
						postLogId = cur_postlog.getString(0);
						BitmapDrawable b = new BitmapDrawable(getResources(), cur_postlog.getString(1));
						Bitmap bitmap = b.getBitmap();
						// A missing or unreadable file leaves no bitmap and no reply: the row is marked failed.
						json = null;
						if(bitmap != null){
						ByteArrayOutputStream bitmappic = new ByteArrayOutputStream();
						// The image is sent as Base64 text of a JPEG at quality 100.
						bitmap.compress(Bitmap.CompressFormat.JPEG,100, bitmappic);
						String imgByteString = Base64.encodeToString(bitmappic.toByteArray(), Base64.DEFAULT);
						
						json = connect.fbPost(imgByteString, cur_postlog.getString(2), cur_postlog.getString(3), cur_postlog.getString(4), cur_postlog.getString(5), cur_postlog.getString(6), cur_postlog.getString(7), "android", cur_postlog.getString(8), cur_postlog.getString(9), cur_postlog.getString(10), cur_postlog.getString(11), cur_postlog.getString(12), cur_postlog.getString(14), cur_postlog.getString(15), cur_postlog.getString(16), cur_postlog.getString(17), cur_postlog.getString(18));
						}
						// A separate handle is opened and closed around each row's status update.
						sql_PostlogManager sqlPostUpdate = new sql_PostlogManager(coreService.this);
						sqlPostUpdate.openPostlog();
						if(json != null){
							try {
								
								Log.d(TAG, "service result "+json.toString());							
									// A result of "true" marks the row as a success. Any other
									// value, or a reply without "result", marks it as failed; for
									// example {"result":"false"} adds one to failPost.
									if(json.getString("result").equals("true")){	
										sqlPostUpdate.updatePostStatus(postLogId, String.valueOf(ttpConfig.POST_SUCESS));
										succesPost++;
									}else{
										if(json.getString("result").equals("banned")){
											notifyMe(R.string.service_des_mainfinish, json.getString("data"));
											sqlPostUpdate.updatePostStatus(postLogId, String.valueOf(ttpConfig.POST_FAIL));
											// Banned rows are not counted in failPost, and the
											// loop goes on through the remaining rows.
											isBanned = true;
										}else{
											sqlPostUpdate.updatePostStatus(postLogId, String.valueOf(ttpConfig.POST_FAIL));
											failPost++;
										}
									}
							} catch (JSONException e) {
								e.printStackTrace();
								sqlPostUpdate.updatePostStatus(postLogId, String.valueOf(ttpConfig.POST_FAIL));
								failPost++;
							}					  	
						}else{
							sqlPostUpdate.updatePostStatus(postLogId, String.valueOf(ttpConfig.POST_FAIL));
							failPost++;
						}
						
						sqlPostUpdate.closePostlog();
					}
					
					}
					
					
				} catch (UnsupportedEncodingException e) {
				}		
				return null;
			}


			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				if(cur_postlog != null){
					cur_postlog.close();
				}
				sqlPost.closePostlog();
				// On a normal run the uploading notification is replaced by a summary; for example
				// 3 successes and 1 fail give "3 <done text> 1 <fail text>".
				if(hasPost && !isBanned){
					clearNotification();
					notifyMe(R.string.service_des_mainfinish, succesPost+" "+getResources().getString(R.string.service_des_subfinish)+" "+failPost+" "+getResources().getString(R.string.service_des_subfail));
					
					// The callback fires only when the banner view was found.
					if(postingView != null){	
						postingView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
						postResult.onPosted(true);
					}
				}else{
					// After a ban, the ban notification posted in doInBackground stays in place
					// and only the banner is hidden.
					if(isBanned){
						if(postingView != null){	
							postingView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
							postResult.onPosted(true);
						}
							
					}
				}
				// The run is over: the service stops unless it was started again meanwhile.
				stopSelf(startId);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}


		}
	
}
