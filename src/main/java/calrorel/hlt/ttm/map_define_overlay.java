/*
 * Lets the user pick one location by tapping a map. A single-finger press turns the screen point
 * into a GeoPoint, stores it as degrees in FbUpload_Activity's static latitude and longtitude,
 * replaces the marker and animates the map to that point. addOverlay clears the list before
 * adding, so at most one item exists. It then calls populate so ItemizedOverlay reads size and
 * createItem again.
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

public class map_define_overlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	Drawable drawable;
	
	public map_define_overlay(Drawable defaultMarker) {
	  // boundCenter anchors the marker image at its centre on the point rather than at its bottom
	  // edge.
	  super(boundCenter(defaultMarker));
	  this.drawable = defaultMarker;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event,MapView mapView){
	
	   // multi-touch gestures are consumed without placing a marker
	   if (event.getPointerCount() > 1)
	    {
	        return true;
	    }
	
	   if (event.getAction() == MotionEvent.ACTION_MOVE){
		   Log.d("MAP", "move");
	   }
	
	if (event.getAction() == MotionEvent.ACTION_DOWN){
	   GeoPoint geoCenter =  
		   mapView.getProjection().fromPixels((int)event.getX(), (int)event.getY());

	    Log.d("MAP", "Chang to "+ (geoCenter.getLatitudeE6()/1E6) + "," +  (geoCenter.getLongitudeE6()/1E6) +" size:"+mOverlays.size());
	    // The E6 values are integer microdegrees, so dividing by 1E6 gives degrees; for example
	    // 13500000 becomes 13.5.
	    FbUpload_Activity.latitude = geoCenter.getLatitudeE6() / 1E6;
	    FbUpload_Activity.longtitude = geoCenter.getLongitudeE6() / 1E6;
	        
	    OverlayItem overlayitem = new OverlayItem(geoCenter, "Title","Snipper");
	    addOverlay(overlayitem);

	    MapController mapController = mapView.getController();
	    mapController.animateTo(geoCenter);
	    
	
	    mapView.setBuiltInZoomControls(false);
	    mapView.invalidate();
	}
	   // Every event, including the press that placed the marker, is still passed to the base
	   // overlay.
	   return super.onTouchEvent(event,mapView);
	}
	
	@Override
	protected OverlayItem createItem(int i) {
	  return mOverlays.get(i);
	}

	// keeps only the newest marker
	public void addOverlay(OverlayItem overlay) {
		mOverlays.clear();
	    mOverlays.add(overlay);
	    populate();
	}

	public int size() {
	  return mOverlays.size();
	}

	  @Override
	  public void draw(Canvas canvas, MapView mapView,
	    boolean shadow) {
	   // Only the non-shadow pass is drawn, so markers appear without shadows.
	   if (!shadow)
	    super.draw(canvas, mapView, false);
	  }
}
