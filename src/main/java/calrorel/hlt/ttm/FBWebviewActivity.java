package calrorel.hlt.ttm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import calrorel.hlt.ttm.source.NtConnection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the Facebook post of a report, by the "postid" extra, in a WebView.
 */
public class FBWebviewActivity extends Activity {
	WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_webview_layout);
		webview = (WebView) findViewById(R.id.fb_webview);
		// Keeps the post and its redirects inside this screen.
		webview.setWebViewClient(new WebViewClient());
		// The post's link is fetched off the UI thread; the page loads once it arrives.
		new getLink(getIntent().getStringExtra("postid")).execute();
	}

	/**
	 * Asks for the post's link; null when there is no answer or it has no link.
	 */
	class getLink extends AsyncTask<Context, Integer, String> {
		String postid;

		getLink(String postid) {
			this.postid = postid;
		}

		@Override
		protected String doInBackground(Context... params) {
			try {
				JSONArray json = new NtConnection().getFBLink(postid);
				if (json != null) {
					// Only the first entry's "link" is used. An empty array or an entry without a
					// link throws JSONException, which ends in null.
					return json.getJSONObject(0).getString("link");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String link) {
			super.onPostExecute(link);
			if (link == null) {
				// No answer and no link show the same connection message.
				Toast.makeText(FBWebviewActivity.this, R.string.error_connection,
						Toast.LENGTH_SHORT).show();
			} else {
				// Runs on the UI thread, which the WebView needs.
				webview.loadUrl(link);
			}
		}
	}
}
