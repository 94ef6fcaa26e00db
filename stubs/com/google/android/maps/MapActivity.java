// Stand-in for Google Maps v1 (com.google.android.maps): the Activity base that holds MapViews.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
