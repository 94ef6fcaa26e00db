/*
 * Sends the app's requests to its own server scripts and a few configured outside services over
 * HTTP, and turns the replies into JSON objects, arrays, booleans or strings. Most methods follow
 * one path: build a list of form pairs, POST them UTF-8 encoded with a new DefaultHttpClient to
 * ttpConfig.SERVERIP plus a script name or to another ttpConfig URL, read the whole body with
 * convertStreamtoString, close the stream, then parse it. Network and protocol errors are printed
 * and give null or false, while JSON errors are caught in some methods and passed to the caller in
 * others. Apart from fixed field values, calls share no state.
 */
package calrorel.hlt.ttm.source;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import calrorel.hlt.ttm.ttpConfig;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NtConnection {
	/**
	 * When true, request URLs and raw response bodies go to Log.d under TAG; getFBLink logs its
	 * URI even when this is false.
	 */
	private boolean debug = true;
	
	/**
	 * Script names appended to ttpConfig.SERVERIP; query.php handles several operations, chosen by
	 * the "event" form value each caller sends.
	 */
	private String POST="fbpost.php";
	private String REG="register.php";
	private String LOGIN="login.php";
	private String QUERY="query.php";
	private String MEMBER="member.php";
	

	String TAG="NTCON";
	
	/**
	 * Sends every argument as one form field to fbpost.php and returns the reply parsed as a
	 * JSONObject, or null when the request fails or the body is not a JSON object. Note that rate
	 * goes out under the key "rating". The declared exception comes from building the
	 * UrlEncodedFormEntity.
	 */
	public JSONObject fbPost(String imagebyte, String clientid,String username,String phone,String event_main,String event_sub,String event_des,String entrance,String latitude,String longtitude,String direction,String locid,String loc,String capturetime,
			String rate,String wall,String fid,String ftoken) throws UnsupportedEncodingException{

		JSONObject json=null;

		ArrayList<NameValuePair> value=new ArrayList<NameValuePair>();		
		value.add(new BasicNameValuePair("imagebyte", imagebyte));
		value.add(new BasicNameValuePair("clientid", clientid));
		value.add(new BasicNameValuePair("username", username));
		value.add(new BasicNameValuePair("phone", phone));
		value.add(new BasicNameValuePair("event_main", event_main));
		value.add(new BasicNameValuePair("event_sub", event_sub));
		value.add(new BasicNameValuePair("event_des", event_des));
		value.add(new BasicNameValuePair("entrance", entrance));
		value.add(new BasicNameValuePair("latitude", latitude));
		value.add(new BasicNameValuePair("longtitude", longtitude));
		value.add(new BasicNameValuePair("direction", direction));
		value.add(new BasicNameValuePair("locid", locid));
		value.add(new BasicNameValuePair("loc", loc));
		value.add(new BasicNameValuePair("capturetime", capturetime));
		value.add(new BasicNameValuePair("rating", rate));
		value.add(new BasicNameValuePair("wall", wall));
		value.add(new BasicNameValuePair("fid", fid));
		value.add(new BasicNameValuePair("ftoken", ftoken));
		
		
		HttpClient httpcliclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ttpConfig.SERVERIP+POST);
		
		// Form pairs are URL-encoded as UTF-8 in the request body.
		httppost.setEntity(new UrlEncodedFormEntity(value, HTTP.UTF_8));
		try {
			HttpResponse response = httpcliclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			
			// The whole body is read before the stream is closed; convertStreamtoString returns an
			// empty string rather than throwing, so the close below is still reached after a read
			// error.
			String result=convertStreamtoString(instream);			
		
			if(debug){
				Log.d(TAG,"fbPost => "+result);
				}
			
			instream.close();
			
			try {
				// The JSONException is caught here, so a body that is not a JSON object leaves
				// json null rather than reaching the caller.
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return json;
		
	}
	
	/**
	 * Posts the new account to register.php under short keys (user, pass, fname, lname, mail, lat,
	 * lng). It returns the parsed reply, or null on network failure or unparsable JSON.
	 */
	public JSONObject registerAccount(String username,String password,String phone,String firstname,String lastname,String email,String latitude,String longtitude,String regtype)
			throws UnsupportedEncodingException {
		JSONObject json = null;

		ArrayList<NameValuePair> value = new ArrayList<NameValuePair>();
		value.add(new BasicNameValuePair("user", username));
		value.add(new BasicNameValuePair("pass", password));
		value.add(new BasicNameValuePair("phone", phone));
		value.add(new BasicNameValuePair("fname", firstname));
		value.add(new BasicNameValuePair("lname", lastname));
		value.add(new BasicNameValuePair("mail", email));
		value.add(new BasicNameValuePair("lat", latitude));
		value.add(new BasicNameValuePair("lng", longtitude));
		value.add(new BasicNameValuePair("regtype", regtype));

		HttpClient httpcliclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ttpConfig.SERVERIP+REG);
		httppost.setEntity(new UrlEncodedFormEntity(value, HTTP.UTF_8));
		try {
			HttpResponse response = httpcliclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();

			String result=convertStreamtoString(instream);
			if(debug){
				Log.d(TAG,"registerAccount => "+result);
				}
			instream.close();

			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return json;

	}
	/**
	 * Posts the credentials to login.php and returns the parsed reply or null. The password key
	 * here is "pw", not the "pass" key that registerAccount uses.
	 */
	public JSONObject loginAccount(String username,String password)
			throws UnsupportedEncodingException {
		JSONObject json = null;

		ArrayList<NameValuePair> value = new ArrayList<NameValuePair>();
		value.add(new BasicNameValuePair("user", username));
		value.add(new BasicNameValuePair("pw", password));
		
		HttpClient httpcliclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ttpConfig.SERVERIP+LOGIN);
		httppost.setEntity(new UrlEncodedFormEntity(value, HTTP.UTF_8));
		try {
			HttpResponse response = httpcliclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();

			String result=convertStreamtoString(instream);
			if(debug){
				Log.d(TAG,"loginAccount => "+result);
				}
			instream.close();

			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return json;

	}
	/**
	 * Asks query.php for one page of a client's posts, using the given offset and
	 * ttpConfig.defualt_limit as the page size. It returns null on network failure, while a body
	 * that is not a JSON array throws JSONException to the caller.
	 */
	public JSONArray getClientPost(String clientId ,int offset) throws UnsupportedEncodingException,JSONException{
		JSONArray json=null;
		
		ArrayList<NameValuePair> value=new ArrayList<NameValuePair>();	
		value.add(new BasicNameValuePair("event", "client_post"));
		value.add(new BasicNameValuePair("clientid", clientId));
		value.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		value.add(new BasicNameValuePair("limit", String.valueOf(ttpConfig.defualt_limit)));
		
		if(debug){
		// The logged URL is only a GET-style view of the parameters for debugging; the real
		// request carries them in the POST body.
		Log.d(TAG,"getClientPost => "+ttpConfig.SERVERIP+QUERY+"?event=client_post&clientid="+clientId+"&offset="+offset+"&limit="+ttpConfig.defualt_limit);
		}
		HttpClient httpcliclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ttpConfig.SERVERIP+QUERY);
		httppost.setEntity(new UrlEncodedFormEntity(value, HTTP.UTF_8));
		try {
			HttpResponse response = httpcliclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			
			String result=convertStreamtoString(instream);
			instream.close();
			
			json = new JSONArray(result);
			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return json;
	}
	
	/**
	 * Fetches one page of all posts from query.php with event get_trafficpost, paged like
	 * getClientPost. Network errors give null and JSON errors propagate.
	 */
	public JSONArray getPost(int offset) throws UnsupportedEncodingException,JSONException{
		JSONArray json=null;
		
		ArrayList<NameValuePair> value=new ArrayList<NameValuePair>();	
		value.add(new BasicNameValuePair("event", "get_trafficpost"));
		value.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		value.add(new BasicNameValuePair("limit", String.valueOf(ttpConfig.defualt_limit)));
		
		if(debug){
		Log.d(TAG,"getPost => "+ttpConfig.SERVERIP+QUERY+"?event=get_trafficpost&offset="+offset+"&limit="+ttpConfig.defualt_limit);
		}
		HttpClient httpcliclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ttpConfig.SERVERIP+QUERY);
		httppost.setEntity(new UrlEncodedFormEntity(value, HTTP.UTF_8));
		try {
			HttpResponse response = httpcliclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			
			String result=convertStreamtoString(instream);
			instream.close();
			
			
			json = new JSONArray(result);
			
			
			
			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return json;
	}
	
	
	
	/**
	 * Fetches a page of posts near a point. The doubles are sent through String.valueOf, so 13.75
	 * becomes "13.75". Errors are handled as in getPost.
	 */
	public JSONArray getPostAround(double latitude,double longtitude,int offset) throws UnsupportedEncodingException,JSONException{
		JSONArray json=null;
		
		ArrayList<NameValuePair> value=new ArrayList<NameValuePair>();	
		value.add(new BasicNameValuePair("event", "get_trafficaround"));
		value.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		value.add(new BasicNameValuePair("limit", String.valueOf(ttpConfig.defualt_limit)));
		value.add(new BasicNameValuePair("lat", String.valueOf(latitude)));
		value.add(new BasicNameValuePair("lng", String.valueOf(longtitude)));
		
		HttpClient httpcliclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ttpConfig.SERVERIP+QUERY);
		httppost.setEntity(new UrlEncodedFormEntity(value, HTTP.UTF_8));
		try {
			HttpResponse response = httpcliclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			
			String result=convertStreamtoString(instream);
			instream.close();
			
			// The raw body is logged before parsing, so it is visible even when the parse below
			// throws.
			if(debug){
			Log.d(TAG,"getPostAround => "+result);
			}
			json = new JSONArray(result);
			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return json;
		
	}
	
	/**
	 * GETs ttpConfig.FBGRAPHAPI followed by postid through a client with its own scheme registry,
	 * and returns the body wrapped as a JSON array. It returns null on network failure and throws
	 * JSONException on a bad body.
	 */
	public JSONArray getFBLink(String postid) throws UnsupportedEncodingException,JSONException{
		JSONArray json=null;
		
		// BROWSER_COMPATIBLE_HOSTNAME_VERIFIER is an X509HostnameVerifier, which extends
		// HostnameVerifier, so the cast below succeeds.
		HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		DefaultHttpClient client = new DefaultHttpClient();

		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", socketFactory, 443));
		// The first client supplies only its params; requests go through httpClient, whose
		// single-connection manager maps http to port 80 and https to port 443.
		SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());
		// Set verifier     
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		HttpGet httpget = new HttpGet(ttpConfig.FBGRAPHAPI+postid);
		Log.d("url", String.valueOf(httpget.getURI()));
		try {
			HttpResponse response = httpClient.execute(httpget);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			
			if(debug){
				Log.d("instream", String.valueOf(response.getStatusLine()));
				}
			String result=convertStreamtoString(instream);
			instream.close();
			
			// Wrapping the body in brackets lets a reply made of a single JSON object come back as
			// an array: {"id":"1"} becomes [{"id":"1"}].
			json = new JSONArray("["+result+"]");
			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return json;
		
	}
	
	/**
	 * Queries ttpConfig.POIAPI for place names at a point and returns the reply as a JSONArray. It
	 * returns null on network failure and throws JSONException on a bad body.
	 */
	public JSONArray getLocalName(String lat,String lng,String resultType) throws UnsupportedEncodingException,JSONException{
		JSONArray json=null;
		
		// All inputs go into the query string without URL encoding, so the caller must pass values
		// that are already URL-safe.
		String poiurl = ttpConfig.POIAPI+"?lat="+lat+"&long="+lng+"&result="+resultType+"&apikey=YOUR_POI_API_KEY";
		
		ArrayList<NameValuePair> value=new ArrayList<NameValuePair>();	
				
		HttpClient httpcliclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(poiurl);
		// The list is empty, so the POST carries an empty form body and every parameter travels in
		// the URL.
		httppost.setEntity(new UrlEncodedFormEntity(value, HTTP.UTF_8));
		try {
			HttpResponse response = httpcliclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			
			String result=convertStreamtoString(instream);
			instream.close();
			
			if(debug){
				Log.d(TAG,"getLocalName => "+result);
				}
			
			json = new JSONArray(result);

			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return json;
		
	}
	
	/**
	 * Posts a new point of interest to query.php. It returns true only when the reply object's
	 * "result" string equals "true". Any other value, or a network error, gives false, while a
	 * body that is not an object or has no "result" key throws JSONException.
	 */
	public boolean writeNewPoi(String id,String lat,String lng,String poiName) throws UnsupportedEncodingException,JSONException{
		
		ArrayList<NameValuePair> value=new ArrayList<NameValuePair>();	
		value.add(new BasicNameValuePair("event", "write_newpoi"));
		value.add(new BasicNameValuePair("id", id));
		value.add(new BasicNameValuePair("lat", lat));
		value.add(new BasicNameValuePair("lng", lng));
		value.add(new BasicNameValuePair("poiname", poiName));
				
		HttpClient httpcliclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ttpConfig.SERVERIP+QUERY);
		httppost.setEntity(new UrlEncodedFormEntity(value, HTTP.UTF_8));
		try {
			HttpResponse response = httpcliclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			
			String result=convertStreamtoString(instream);
			instream.close();
			if(debug){
				Log.d(TAG,"writeNewPoi => "+result);
			}
			
			if(new JSONObject(result).getString("result").equals("true")){
				return true;
			}
			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	/**
	 * Asks query.php for suggested points of interest near the point. It returns the JSONArray,
	 * null on network failure, or throws JSONException on a bad body.
	 */
	public JSONArray getSuggestPoi(String lat,String lng) throws UnsupportedEncodingException,JSONException{
		JSONArray json = null;

		
		ArrayList<NameValuePair> value=new ArrayList<NameValuePair>();	
		value.add(new BasicNameValuePair("event", "get_suggestpoi"));
		value.add(new BasicNameValuePair("lat", lat));
		value.add(new BasicNameValuePair("lng", lng));

		
		HttpClient httpcliclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ttpConfig.SERVERIP+QUERY);
		httppost.setEntity(new UrlEncodedFormEntity(value, HTTP.UTF_8));
		try {
			HttpResponse response = httpcliclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			
			String result=convertStreamtoString(instream);
			instream.close();
			if(debug){
				Log.d(TAG,"getSuggestPoi => "+result);
			}
			
			
			json = new JSONArray(result);
			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return json;
		
	}
	
	/**
	 * Posts img64 unchanged under the key "img" to member.php with func=imgprofile. Success is
	 * judged the same way as in writeNewPoi, through the "result" field.
	 */
	public boolean uploadProfileImage(String clientId,String img64) throws UnsupportedEncodingException,JSONException{
		
		ArrayList<NameValuePair> value=new ArrayList<NameValuePair>();	
		value.add(new BasicNameValuePair("func", "imgprofile"));
		value.add(new BasicNameValuePair("img", img64));
		value.add(new BasicNameValuePair("userid", clientId));
				
		HttpClient httpcliclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ttpConfig.SERVERIP+MEMBER);
		httppost.setEntity(new UrlEncodedFormEntity(value, HTTP.UTF_8));
		try {
			HttpResponse response = httpcliclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			
			String result=convertStreamtoString(instream);
			instream.close();
			if(debug){
				Log.d(TAG,"uploadProfileImage => "+result);
			}
			
			if(new JSONObject(result).getString("result").equals("true")){
				return true;
			}
			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
		
	}

	/**
	 * Posts text to ttpConfig.WRAPTEXTAPI and splits the reply on '|' characters. It returns null
	 * only when encoding or the request fails.
	 */
	public String[] stringWrapService(String originString) {
		try {
			ArrayList<NameValuePair> value=new ArrayList<NameValuePair>();	
			value.add(new BasicNameValuePair("text", originString));

			
			HttpClient httpcliclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(ttpConfig.WRAPTEXTAPI);
			httppost.setEntity(new UrlEncodedFormEntity(value, HTTP.UTF_8));
			try {
				HttpResponse response = httpcliclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();

				String result=convertStreamtoString(instream);
				instream.close();
				
				if (result!=null){
					if(debug){
					Log.d(TAG,"stringWrapService => "+result);
					}
					
					// split takes a regex and a bare '|' means alternation, so it is escaped.
					// Because convertStreamtoString adds "\n" after each line, a reply of "ab|cd"
					// gives ["ab", "cd\n"], and the last piece keeps the newline.
					String wrapString[]=result.split("\\|");
					
					return wrapString;
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Opens a GET with a 15 s connect timeout and a 10 s read timeout (in milliseconds) and hands
	 * back the live stream, which the caller must close. Any IOException, including a
	 * MalformedURLException from a bad URL, gives null.
	 */
	public InputStream downloadUrl(String url) {
		InputStream is = null;

		try {
			URL uri = new URL(url);
			HttpURLConnection con = (HttpURLConnection) uri.openConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			// Starts the query
			con.connect();
			is = con.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}
	
	/**
	 * Decodes the stream as ISO-8859-11 and joins its lines with "\n" after each one, so "a\r\nb"
	 * becomes "a\nb\n". Result is only assigned after the loop ends, so a read error partway
	 * through returns an empty string and drops any lines already read.
	 */
	public String convertStreamtoString(InputStream is){
		String result="";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-11"), 8);
			
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
			  sb.append(line + "\n");
			}
			result=sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		return result;
	}

	/**
	 * Returns true when an active network exists and is connected or connecting. A null active
	 * network returns false through short-circuit evaluation, without calling
	 * isConnectedOrConnecting.
	 */
	public boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
}
