// Stand-in for Google Maps v1 (com.google.android.maps): view pixels to points and back, Web-Mercator
// with 256 * 2^zoom pixels around the world, from the map's centre and zoom.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView map;
	private final double world, cx, cy;

	Projection(MapView map) {
		this.map = map;
		world = 256 * Math.pow(2, map.zoom);
		cx = x(map.center);
		cy = y(map.center);
	}

	private double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * world;
	}

	private double y(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world;
	}

	public GeoPoint fromPixels(int x, int y) {
		double wx = cx + x - map.getWidth() / 2.0, wy = cy + y - map.getHeight() / 2.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((wx / world * 360 - 180) * 1E6));
	}

	public Point toPixels(GeoPoint p, Point out) {
		if (out == null)
			out = new Point();
		out.set((int) Math.round(x(p) - cx + map.getWidth() / 2.0), (int) Math.round(y(p) - cy + map.getHeight() / 2.0));
		return out;
	}
}
