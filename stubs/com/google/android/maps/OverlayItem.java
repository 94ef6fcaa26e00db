// Stand-in for Google Maps v1 (com.google.android.maps): a marker's point.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;

	/**
	 * Title and snippet are dropped.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
