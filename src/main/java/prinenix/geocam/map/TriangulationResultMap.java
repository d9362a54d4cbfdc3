package prinenix.geocam.map;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

import prinenix.geocam.R;
import prinenix.geocam.ToastManager;
import prinenix.geocam.geomarker.Triangulate;

/**
 * Shows the result of a triangulation as two observation cones and, on success, a marker at their
 * intersection.
 */
public class TriangulationResultMap extends FragmentActivity implements OnMapReadyCallback {
	private GoogleMap _mGoogleMap;
	private MapFragment _mMapFragment;
	
	private double screenHeight;
	
	private Triangulate triangulate;
	
	@Override
	public void onMapReady(GoogleMap mGoogleMap) {
		_mGoogleMap = mGoogleMap;
		_mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		_mGoogleMap.setMyLocationEnabled(true);
		_mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
		_mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
		_mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);
		
		// Get screen max size
		Point size = new Point();
		this.getWindowManager().getDefaultDisplay().getSize(size);
		screenHeight = size.y;
		
		int fillColor = Color.argb(65, 175, 175, 255);
		int strokeColor = Color.argb(130, 175, 175, 255);
		
		LatLng position1 = new LatLng(triangulate.aLat, triangulate.aLon);
		LatLng position2 = new LatLng(triangulate.bLat, triangulate.bLon);
		// The extremes arrays are read by index: [0] and [1] are the two edges of each observer's
		// base, and the result uses [0]-[3] as two pairs.
		LatLng resultPosition = triangulate.getIntersectionPoint();
		
		LatLng[] position1Polygon = triangulate.getAPositionExtremes();
		LatLng[] position2Polygon = triangulate.getBPositionExtremes();
		LatLng[] resultPolygon = triangulate.getCPositionExtremes();
		
		// triangulate is left null when deserialisation in onCreate failed, and this method then
		// throws on its first use.
		if (triangulate.isSuccess()) {
			// Centres the camera on the mean of the two observers and the intersection so all
			// three show on screen.
			double averLat = (triangulate.aLat + triangulate.bLat + resultPosition.latitude) / 3;
			double averLon = (triangulate.aLon + triangulate.bLon + resultPosition.longitude) / 3;
			
			// Reposition camera
			LatLng averPosition = new LatLng(averLat,averLon);
			_mGoogleMap.moveCamera(
					CameraUpdateFactory.newLatLngZoom(
							averPosition, 
							getZoomForScreendistance((triangulate.aLat + triangulate.bLat)*0.5, 4*triangulate.currD)));
			
			// Add polygons for coordinates
			
			LatLng nwp1 = resultPolygon[0];
			LatLng sep1 = resultPolygon[1];
			
			// Extend the result corners away from the observation extremes by the chart accuracy
			LatLng expandedNwp1 = SphericalUtil.computeOffset(
					nwp1,
					5*triangulate.chartAcc,
					SphericalUtil.computeHeading(position1Polygon[0], nwp1)
					);
			LatLng expandedSep1 = SphericalUtil.computeOffset(
					sep1,
					5*triangulate.chartAcc,
					SphericalUtil.computeHeading(position1Polygon[1], sep1)
					);
			LatLng nwp2 = resultPolygon[2];
			LatLng sep2 = resultPolygon[3];
			LatLng expandedNwp2 = SphericalUtil.computeOffset(
					nwp2,
					5*triangulate.chartAcc,
					SphericalUtil.computeHeading(position2Polygon[0], nwp2)
					);
			LatLng expandedSep2 = SphericalUtil.computeOffset(
					sep2,
					5*triangulate.chartAcc,
					SphericalUtil.computeHeading(position2Polygon[1], sep2)
					);
			
			// Draw position1 uncertainty triangle
			PolygonOptions rectOptions1 = new PolygonOptions();
			rectOptions1.addAll(getHalfCircle(
					new LatLng(triangulate.aLat, triangulate.aLon), 
					SphericalUtil.computeDistanceBetween(position1Polygon[0], position1Polygon[1])*0.5,
					triangulate.aAngle,
					false));
			// The polygon is the half circle around the observer, then the base edges and the far
			// cone corners; the order of the vertices sets the outline.
			rectOptions1.add(position1Polygon[0], expandedNwp1, expandedSep1, position1Polygon[1]);
			// Get back the mutable Polygon
			Polygon polygon1 = _mGoogleMap.addPolygon(rectOptions1);
			polygon1.setFillColor(fillColor);
			polygon1.setStrokeColor(strokeColor);
			polygon1.setStrokeWidth(2);
			
			// Draw position2 uncertainty triangle
			PolygonOptions rectOptions2 = new PolygonOptions();
			rectOptions2.addAll(getHalfCircle(
					new LatLng(triangulate.bLat, triangulate.bLon), 
					SphericalUtil.computeDistanceBetween(position2Polygon[0], position2Polygon[1])*0.5,
					triangulate.bAngle,
					false));
			rectOptions2.add(position2Polygon[0], expandedNwp2, expandedSep2, position2Polygon[1]);
			// Get back the mutable Polygon
			Polygon polygon2 = _mGoogleMap.addPolygon(rectOptions2);
			polygon2.setFillColor(fillColor);
			polygon2.setStrokeColor(strokeColor);
			polygon2.setStrokeWidth(2);
			
			// Add a marker for the most likely position
			MarkerOptions resultMarker = new MarkerOptions();
			resultMarker.position(resultPosition);
			resultMarker.title("Result");
			_mGoogleMap.addMarker(resultMarker);
		} else {
			// If triangulation was not a success we draw previous markers
			
			// Cone length is four times the distance between the two positions
			double radius = SphericalUtil.computeDistanceBetween(position1, position2) * 4;
			
			// Get points on the edges of the cone around triangulate.aAngle
			LatLng conePosition1 = SphericalUtil.computeOffset(
					position1Polygon[0],
					radius,
					triangulate.aAngle - 2 // used degrees, not radians
					);
			LatLng conePosition2 = SphericalUtil.computeOffset(
					position1Polygon[1],
					radius,
					triangulate.aAngle + 2 // used degrees, not radians
					);
			
			// Draw the cone
			PolygonOptions rectOptions1 = new PolygonOptions();
			rectOptions1.addAll(getHalfCircle(
					new LatLng(triangulate.aLat, triangulate.aLon), 
					SphericalUtil.computeDistanceBetween(position1Polygon[0], position1Polygon[1])*0.5,
					triangulate.aAngle,
					false));
			rectOptions1.add(position1Polygon[0], conePosition1, conePosition2, position1Polygon[1]);
			// Get back the mutable Polygon
			Polygon polygon1 = _mGoogleMap.addPolygon(rectOptions1);
			polygon1.setFillColor(fillColor);
			polygon1.setStrokeColor(strokeColor);
			polygon1.setStrokeWidth(2);
			
			// similarly for position 2
			conePosition1 = SphericalUtil.computeOffset(
					position2Polygon[0],
					radius,
					triangulate.bAngle - 2 // used degrees, not radians
					);
			conePosition2 = SphericalUtil.computeOffset(
					position2Polygon[1],
					radius,
					triangulate.bAngle + 2 // used degrees, not radians
					);
			// Draw the cone
			PolygonOptions rectOptions2 = new PolygonOptions();
			rectOptions2.addAll(getHalfCircle(
					new LatLng(triangulate.bLat, triangulate.bLon), 
					SphericalUtil.computeDistanceBetween(position2Polygon[0], position2Polygon[1])*0.5,
					triangulate.bAngle,
					false));
			rectOptions2.add(position2Polygon[0], conePosition1, conePosition2, position2Polygon[1]);
			// Get back the mutable Polygon
			Polygon polygon2 = _mGoogleMap.addPolygon(rectOptions2);
			polygon2.setFillColor(fillColor);
			polygon2.setStrokeColor(strokeColor);
			polygon2.setStrokeWidth(2);
			
			// Reposition camera
			LatLng averPosition = new LatLng((triangulate.aLat+triangulate.bLat)*0.5, (triangulate.aLon+triangulate.bLon)*0.5);
			_mGoogleMap.moveCamera(
					CameraUpdateFactory.newLatLngZoom(
							averPosition, 
							getZoomForScreendistance((triangulate.aLat + triangulate.bLat)*0.5, 4*radius)));	
		}
		
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        // getMapAsync calls back on the main thread after onCreate has returned, so triangulate is
        // set before onMapReady uses it.
        _mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.geocammap);
        _mMapFragment.getMapAsync(this);
        
     // Get triangulation data
        Bundle inBundle = getIntent().getExtras();
		try {
			triangulate = (Triangulate) inBundle.getSerializable("triangulationObject");
		} catch (Exception e) {
			ToastManager.showToast(this, R.string.unkerror, Toast.LENGTH_LONG);
		}
    }
    
    /**
     * Gets a half circle acc. to given parameters
     * @param center centre of the circle
     * @param radius radius in meters
     * @param angleDegrees degrees on x-axis (E)
     * @param includeCenter whether the starting point of the arc should be appended again at the end
     * @return points of the half circle
     */
    private List<LatLng> getHalfCircle (LatLng center, double radius, double angleDegrees, boolean includeCenter) {
		// For a given radius in meters and center latitude, get offsets in eastwards and northwards direction in degrees
		double radiusDeg = Math.toDegrees(radius / Triangulate.RT);
		double longRadiusDeg = radiusDeg / Math.cos(Math.toRadians(center.latitude));
		List<LatLng> poly = new ArrayList<LatLng>();
		int add = 0;
		// 19 points 10 degrees apart cover 0 to 180 inclusive, giving a closed half circle with
		// both ends on the diameter.
		for (int i = 0; i < 19; i++) {
			// i in degrees, conv to rad
			// Add 180 degrees because we want to get half circle 
			// x = cx + r*cos(a)
			double newLon = center.longitude + longRadiusDeg*Math.cos(Math.toRadians(-angleDegrees + 180 + add));
			// y = cy + r*sin(a)
			double newLat = center.latitude + radiusDeg*Math.sin(Math.toRadians(-angleDegrees + 180 + add));
			LatLng newPoint = new LatLng(newLat, newLon);
			poly.add(newPoint);
			add += 10;
		}
		if (includeCenter) {
			// Repeat the starting point of the arc
			double newLon = 	center.longitude + 	longRadiusDeg*Math.cos(Math.toRadians(180 - angleDegrees));
			double newLat = 	center.latitude + 	radiusDeg*Math.sin(Math.toRadians(180 - angleDegrees));
			LatLng newPoint = new LatLng(newLat, newLon);
			poly.add(newPoint);
		}
    	return poly;
    }
	
	/**
     * Convert distance into appropriate zoom parameter, limited to the range 1 to 14.
     * @param latitude latitude in degrees
     * @param distance distance in meters that should fit on the screen height
     * @return the corresponding zoom level
     */
    private float getZoomForScreendistance (double latitude, double distance) {
    	// Inverts the metres-per-pixel formula: zoom = log2(H * earth circumference * cos(lat) /
    	// (d * 256)), then clamped to [1, 14]; a zero distance gives infinity, which is clamped to
    	// 14.
    	return Math.min(14.0F, Math.max(1.0F, (float) (Math.log(screenHeight*2*Math.PI*Triangulate.RT*Math.cos(Math.toRadians(latitude))/(distance*256))/ Math.log(2))));
    }
}
