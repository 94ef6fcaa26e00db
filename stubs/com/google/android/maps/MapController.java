// Stand-in for Google Maps v1 (com.google.android.maps): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	/**
	 * Jumps at once; the library animates the move.
	 */
	public void animateTo(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	public void setZoom(int zoom) {
		map.zoom = zoom;
		map.invalidate();
	}
}
