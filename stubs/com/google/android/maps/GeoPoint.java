// Stand-in for Google Maps v1 (com.google.android.maps): a point in micro-degrees.
package com.google.android.maps;

public class GeoPoint {
	private final int lat, lng;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		lat = latitudeE6;
		lng = longitudeE6;
	}

	public int getLatitudeE6() {
		return lat;
	}

	public int getLongitudeE6() {
		return lng;
	}
}
