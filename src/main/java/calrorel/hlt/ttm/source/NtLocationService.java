package calrorel.hlt.ttm.source;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Delivers one location per getLocation call through LocationResult: the first live fix from
 * either provider, or, after 20 s, the newest last-known fix or null.
 */
public class NtLocationService {

	/*
	 * Getting current location of user device. Logical:
	 * 
	 * 1. Register Location Listener (GPS locationListenerGps and Network
	 * locationListenerNetwork)
	 * 
	 * 2. On location update from either listener, remove both listeners
	 * and use the newly updated location.
	 */

	Timer timer;
	LocationManager lm;
	LocationResult locationResult;
	String TAG = "MAP";
	boolean gps_enabled = false;
	boolean network_enabled = false;

	//--getLocation---//
	public boolean getLocation(Context context, LocationResult result) {
		// I use LocationResult callback class to pass location value from
		// this class to user code.
		locationResult = result;
		if (lm == null) {
			lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		
		// Clears listeners left from an earlier call so repeated calls never stack registrations.
		lm.removeUpdates(locationListenerNetwork);
		lm.removeUpdates(locationListenerGps);
		// Check GPS & Network are enable
		try {
			gps_enabled = lm
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		// don't start listeners if no provider is enabled; the caller gets no location at once
		if (!gps_enabled && !network_enabled) {
			locationResult.gotLocation(null);
			return false;
		}

		if (gps_enabled)
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					locationListenerGps);
		if (network_enabled)
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					locationListenerNetwork);
		timer = new Timer();
		// Fallback fires after 20000 ms = 20 s if no live fix arrives first.
		timer.schedule(new GetLastLocation(), 20000);

		return true;
	}

	
	//----LocationGps----//
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			// running this code if gps is found
			timer.cancel();
			locationResult.gotLocation(location);

			// Both listeners are removed so only the first fix from either provider is ever
			// reported.
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerNetwork);
			
			Log.d(TAG,"gps");
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	//---LocationNetwork----//
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			// running this if network location is found
			timer.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerGps);
			Log.d(TAG,"nw");
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	//--GoLastLocation--//
	/*
	 * Removes both listeners, then reports the newer of the last known
	 * GPS and network locations, or null if neither is available.
	 */
	class GetLastLocation extends TimerTask {

		/**
		 * Runs on the Timer's thread, so gotLocation is called off the main thread here.
		 */
		@Override
		public void run() {
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);

			Location net_loc = null, gps_loc = null;
			if (gps_enabled)
				gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (network_enabled)
				net_loc = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			
			//push the last best location
			if (gps_loc != null && net_loc != null) {
				// On equal timestamps the network fix wins; e.g. both at 1000 ms report net_loc.
				if (gps_loc.getTime() > net_loc.getTime())
					locationResult.gotLocation(gps_loc);
				else
					locationResult.gotLocation(net_loc);
				return;
			}
			if (gps_loc != null) {
				locationResult.gotLocation(gps_loc);
				return;
			}
			if (net_loc != null) {
				locationResult.gotLocation(net_loc);
				return;
			}
			locationResult.gotLocation(null);
		}
	}

	//---GetLocation----//
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
