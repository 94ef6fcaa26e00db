/*
 * Map screen that only shows tourism_ar_define_layout, the same layout tourism_ar_Activity
 * inflates as its list header.
 */
package calrorel.hlt.ttm;

import android.os.Bundle;

import com.google.android.maps.MapActivity;

public class tourism_ar_define_Activity extends MapActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tourism_ar_define_layout);

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
