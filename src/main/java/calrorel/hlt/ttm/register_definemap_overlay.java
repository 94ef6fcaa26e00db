/*
 * Map overlay that keeps a single marker. A touch-down converts the touched pixel to a map point,
 * replaces the marker with it and centers the map there. Only the marker is drawn, without its
 * shadow.
 */
package calrorel.hlt.ttm;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class register_definemap_overlay extends ItemizedOverlay<OverlayItem> {
	/**
	 * Holds zero or one item; createItem and size read from it.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	Drawable drawable;

	public register_definemap_overlay(Drawable defaultMarker) {
		// boundCenter anchors the drawable's center on the point instead of its bottom edge.
		super(boundCenter(defaultMarker));
		drawable = defaultMarker;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Log.d("MAP", "move");
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// Uses the map's current projection, so the point depends on the pan and zoom at the
			// moment of the touch.
			GeoPoint geoCenter = mapView.getProjection().fromPixels(
					(int) event.getX(), (int) event.getY());

			Log.d("MAP",
					"Chang to " + geoCenter.getLatitudeE6() + ","
							+ geoCenter.getLongitudeE6() + " size:" + mOverlays.size());

			OverlayItem overlayitem = new OverlayItem(geoCenter, "Title",
					"Snipper");

			addOverlay(overlayitem);

			MapController controller = mapView.getController();
			controller.animateTo(geoCenter);
			mapView.invalidate();

		}

		// Whether the event is consumed is left to the base class; the marker change above does
		// not affect the return value.
		return super.onTouchEvent(event, mapView);
	}

	@Override
	protected OverlayItem createItem(int i) {
		// Valid only for i below size(), so 0 when a marker exists.
		return mOverlays.get(i);
	}

	public void addOverlay(OverlayItem overlay) {
		// Clearing first makes each call replace the marker, and populate must follow any change
		// so the base class rereads size and items.
		mOverlays.clear();
		mOverlays.add(overlay);
		this.populate();
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Skip the shadow pass, draw only the markers
		if (shadow == false) {
			super.draw(canvas, mapView, false);
		}

	}

}
