package com.brireRia;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GMapActivity extends MapActivity implements LocationListener, GpsStatus.Listener {
	private MapView gmapView;
	private MapController mapController;
		
	private RouteData routeData = new RouteData();
	private AreaData areaData = new AreaData();
	private ArrayList<LocationPointData> temporaryLocations = new ArrayList<LocationPointData>();  
	
	private volatile boolean directUserTowardsRoute = false;
	
	private boolean isLocationSelected = false;
	private float density = 1f;
	private boolean isRecordMode = false;
	private volatile boolean isScreenPressed = false;
	
	
	private void addLocation(final double longitude, final double latitude)
	{
		final LocationPointData lpd = new LocationPointData();

		// Names are 1-based on the current list size: with 2 temporary locations this gives
		// "Location 3".
		int num = temporaryLocations.size() + 1;
		lpd.locationName = "Location " + num;
		lpd.time = System.currentTimeMillis();
		lpd.longitude = longitude;
		lpd.latitude = latitude;

		double altitude = 0;
		try {
			altitude = Utility.getLocationElevationFromGoogleMaps(lpd.longitude, lpd.latitude);
		} catch (Exception e) {
		}

		// A failed lookup leaves altitude at 0, which passes the range check and is stored as
		// height 0. Values outside -1000..10000 leave height unchanged.
		if ((altitude != Double.NaN) && altitude > -1000 && altitude < 10000) {
			lpd.height = altitude;
		}
		
		
		Geocoder geocoder = new Geocoder(this);
		try {
			// Geocoder takes latitude first, the reverse of this method's parameter order. At most
			// one address is requested.
			List<Address> addresses = geocoder.getFromLocation(lpd.latitude, lpd.longitude, 1);
			if ((addresses != null) && (addresses.size() > 0)) {
				Address returnedAddress = addresses.get(0);
				StringBuilder strReturnedAddress = new StringBuilder();
				strReturnedAddress.append("Address: ");
				boolean wasAddressAdded = false;
				for (int i = 0; i < returnedAddress.getMaxAddressLineIndex(); i++) {
					strReturnedAddress.append(returnedAddress.getAddressLine(i));
					wasAddressAdded = true;
					// A newline separates joined lines but never follows the last one joined.
					if(i < returnedAddress.getMaxAddressLineIndex() - 1) {
						strReturnedAddress.append("\n");
					}
				}

				if (returnedAddress.getCountryName() != null && returnedAddress.getCountryName().length() > 0) {
					// The ", " separator is written only when at least one address line went
					// before the country.
					if(wasAddressAdded) {
						strReturnedAddress.append(", ");
					}
					strReturnedAddress.append(returnedAddress.getCountryName());					
				}
				lpd.locationDescription = strReturnedAddress.toString();
			}
			// If locationDescription is still null here, the inner catch absorbs the failure and
			// the geocoder outcome above is kept.
			try{
				// strip a trailing comma from the address text
				if(lpd.locationDescription.endsWith(",")){
					lpd.locationDescription = lpd.locationDescription.substring(0, lpd.locationDescription.length() - 1);
				}
			} catch (Exception e) {}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// The dialog opens in every case, even when both the elevation lookup and geocoding
		// failed.
		show_AddLocationDialog(lpd);

	}

	
	
	private Paint paintWhite, paintWhite2, paintYellow, paintYellow2, paintLocationBack, paintBlackStroke, paintBlackText;
	private Paint  dp_paint1, dp_paint2, dp_paint3, dp_paint4, dp_paint5, dp_paint6, dp_paint8, dp_paint9;
	
	private Paint paintDrawRoute, paintPolygon, paintPolygonBorder, paintRedPoint, paintStrokeCircle,
		paintStartText, paintStopText, paintDistText, paintNavigateTextDist, paintNavigate, paintLocationName,
		paintLocationInfo, paintDistanceOnMap, paintCircle, paintSquare, paintElementInfo, 
		paintAccuracyCircle, paintAccuracyCircleStroke;
	
	/**
	 * Text sizes, stroke widths and dash lengths are multiplied by density, so density must be set
	 * before this runs. At density 1.5, a 12 text size becomes 18 px.
	 */
	private void initPaintings() {
		
		//Paints for text and its backgrounds
		{ 
			paintWhite = new Paint();
			paintWhite.setColor(Color.argb(230, 255, 255, 255));
			paintWhite.setStyle(Paint.Style.FILL);
			
			paintWhite2 = new Paint();
			paintWhite2.setColor(Color.argb(220, 255, 255, 255));
			paintWhite2.setStyle(Paint.Style.FILL);
			
			paintYellow = new Paint();
			paintYellow.setColor(Color.argb(220, 255, 255, 185));
			paintYellow.setStyle(Paint.Style.FILL);
			
			paintYellow2 = new Paint();
			paintYellow2.setColor(Color.argb(230, 255, 255, 125));
			paintYellow2.setStyle(Paint.Style.FILL);
						
			paintLocationBack = new Paint();
			paintLocationBack.setColor(Color.argb(230, 225, 225, 225));
			paintLocationBack.setStyle(Paint.Style.FILL);
			
			paintBlackStroke = new Paint();
			paintBlackStroke.setColor(Color.argb(195, 20, 20, 20));
			paintBlackStroke.setStyle(Paint.Style.STROKE);
			paintBlackStroke.setAntiAlias(true);
			
			paintBlackText = new Paint();
			paintBlackText.setColor(Color.argb(245, 0, 0, 0));
			paintBlackText.setStyle(Paint.Style.STROKE);
			paintBlackText.setAntiAlias(true);
			paintBlackText.setTextSize(12 * density);
			paintBlackText.setTypeface(Typeface.DEFAULT_BOLD);
			
			dp_paint1 = new Paint();
			dp_paint1.setColor(Color.argb(130, 20, 20, 20));
			dp_paint1.setStyle(Paint.Style.FILL);
			
			dp_paint9 = new Paint();
			dp_paint9.setColor(Color.argb(180, 50, 90, 120));
			dp_paint9.setStyle(Paint.Style.STROKE);
			dp_paint9.setStrokeWidth(3 * density);
			
			dp_paint2 = new Paint();
			dp_paint2.setColor(Color.argb(255, 255, 255, 255));
			dp_paint2.setAntiAlias(true);
			dp_paint2.setTextSize(12 * density);
			
			dp_paint3 = new Paint();
			dp_paint3.setAntiAlias(true);
			dp_paint3.setColor(Color.argb(255, 230, 40, 30));

			dp_paint4 = new Paint();
			dp_paint4.setAntiAlias(true);
			dp_paint4.setColor(Color.argb(255, 50, 80, 250));

			dp_paint5 = new Paint();
			dp_paint5.setTextSize(13 * density);
			dp_paint5.setAntiAlias(true);
			dp_paint5.setColor(Color.argb(255, 150, 20, 50));

			dp_paint6 = new Paint();
			dp_paint6.setColor(Color.argb(255, 150, 20, 50));
			dp_paint6.setAntiAlias(true);
			dp_paint6.setTextSize(18 * density);

			dp_paint8 = new Paint();
			dp_paint8.setColor(Color.argb(220, 255, 255, 255));
			dp_paint8.setStyle(Paint.Style.FILL);
		}
		

		//Painting for route drawing
		paintDrawRoute = new Paint();
		paintDrawRoute.setColor(Color.argb(220, 255, 70, 70));
		paintDrawRoute.setStyle(Paint.Style.STROKE);
		paintDrawRoute.setAntiAlias(true);
		paintDrawRoute.setStrokeWidth(4 * density);
		
		
		//Painting for polygon (areas)
		paintPolygon = new Paint();
		paintPolygon.setColor(Color.argb(150, 50, 230, 50));
		paintPolygon.setStyle(Paint.Style.FILL);
		paintPolygon.setAntiAlias(true);

		paintPolygonBorder = new Paint();
		paintPolygonBorder.setColor(Color.argb(190, 0, 100, 50));
		paintPolygonBorder.setStyle(Paint.Style.STROKE);
		paintPolygonBorder.setAntiAlias(true);
		paintPolygonBorder.setStrokeWidth(3 * density);
		paintPolygonBorder.setDither(true);		
				
		//Painting for circles
		{ 
			paintRedPoint = new Paint();
			paintRedPoint.setAntiAlias(true);
			paintRedPoint.setStyle(Paint.Style.FILL);
			paintRedPoint.setColor(Color.argb(210, 250, 20, 20));

			paintStrokeCircle = new Paint();
			paintStrokeCircle.setColor(Color.rgb(0, 100, 0));
			paintStrokeCircle.setStyle(Paint.Style.STROKE);
			paintStrokeCircle.setAntiAlias(true);
		}
		
		
		{ 
			paintStartText = new Paint();
			paintStartText.setColor(Color.argb(255, 170, 10, 10));
			paintStartText.setAntiAlias(true);
			paintStartText.setTextSize(13 * density);
			paintStartText.setTypeface(Typeface.DEFAULT_BOLD);
			
			paintStopText = new Paint();
			paintStopText.setColor(Color.argb(255, 0, 100, 10));
			paintStopText.setAntiAlias(true);
			paintStopText.setTextSize(13 * density);
			paintStopText.setTypeface(Typeface.DEFAULT_BOLD);

			paintDistText = new Paint();
			paintDistText.setColor(Color.argb(250, 200, 10, 10));
			paintDistText.setAntiAlias(true);
			paintDistText.setTextSize(15 * density);
			paintDistText.setTypeface(Typeface.DEFAULT_BOLD);
			
			paintNavigateTextDist = new Paint();
			paintNavigateTextDist.setColor(Color.argb(255, 200, 10, 10));
			paintNavigateTextDist.setAntiAlias(true);
			paintNavigateTextDist.setTextSize(24 * density);
			paintNavigateTextDist.setTypeface(Typeface.DEFAULT_BOLD);
			
			paintNavigate = new Paint();
			paintNavigate.setColor(Color.argb(210, 255, 40, 40));
			paintNavigate.setStyle(Paint.Style.STROKE);
			paintNavigate.setAntiAlias(true);
			paintNavigate.setStrokeWidth(4 * density);
			// Dashes and gaps are each 5*density long, with a dash phase of 1.
			DashPathEffect dashPath = new DashPathEffect(new float[] { 5 * density, 5 * density }, 1);
			paintNavigate.setPathEffect(dashPath);
			
			paintLocationName = new Paint();
			paintLocationName.setColor(Color.argb(240, 0, 0, 0));
			paintLocationName.setAntiAlias(true);
			paintLocationName.setTypeface(Typeface.DEFAULT_BOLD);
			paintLocationName.setTextSize(12 * density);
			
			paintLocationInfo = new Paint();
			paintLocationInfo.setAntiAlias(true);
			paintLocationInfo.setColor(Color.argb(255, 20, 25, 22));
			paintLocationInfo.setTypeface(Typeface.DEFAULT_BOLD);
			paintLocationInfo.setTextSize(12 * density);
			
			paintDistanceOnMap = new Paint();
			paintDistanceOnMap.setAntiAlias(true);
			paintDistanceOnMap.setColor(Color.argb(255, 10, 10, 10));
			paintDistanceOnMap.setTypeface(Typeface.DEFAULT_BOLD);
			paintDistanceOnMap.setTextSize(22 * density);
			
			
			paintCircle = new Paint();
			paintCircle.setColor(Color.argb(100, 70, 230, 70));
			paintCircle.setStyle(Paint.Style.FILL);
			paintCircle.setAntiAlias(true);
			
			paintSquare = new Paint();
			paintSquare.setColor(Color.argb(100, 230, 230, 70));
			paintSquare.setStyle(Paint.Style.FILL);
			paintSquare.setAntiAlias(true);

			paintElementInfo = new Paint();
			paintElementInfo.setAntiAlias(true);
			paintElementInfo.setColor(Color.argb(255, 0, 25, 22));
			paintElementInfo.setTypeface(Typeface.DEFAULT_BOLD);
			paintElementInfo.setTextSize(14 * density);

			
			//Paints for accuracy circle
			paintAccuracyCircle = new Paint();
			paintAccuracyCircle.setStyle(Paint.Style.FILL);
			paintAccuracyCircle.setAntiAlias(true);
			paintAccuracyCircle.setColor(Color.argb(70, 180, 50, 232));
			
			paintAccuracyCircleStroke = new Paint();
			paintAccuracyCircleStroke.setStyle(Paint.Style.STROKE);
			paintAccuracyCircleStroke.setAntiAlias(true);
			paintAccuracyCircleStroke.setStrokeWidth(1 * density);
			paintAccuracyCircleStroke.setColor(Color.argb(170, 140, 25, 170));
		}
	}
	



	// /////////////// Events /////////////////////
	// 1 = route mode, 2 = area mode
	private int displayMode = 1;
	private int lastGPSstatus = -1;
	private Location  lastAnimatedLocation = null;
	
	private Location location;
	
	@Override
	public void onLocationChanged(Location newLocation) {
		// The nearest-point search against the route runs only in route mode while the user is
		// being directed.
		if (directUserTowardsRoute && (displayMode == 1)) {
			findMinDistAgainstRoute(newLocation);
		}
		// Auto-follow is suspended while the screen is pressed, so a fix does not pull the map
		// away from the user's own panning.
		if (!isScreenPressed && ((displayMode == 1 && directUserTowardsRoute) || (isLocationSelected && !isRecordMode))) {

			if (lastAnimatedLocation != null) {
				// GeoPoint takes microdegrees. For example, 48.8566 * 1E6 gives 48856600, and the
				// int cast truncates toward zero.
				GeoPoint geoPointLastAnimated = new GeoPoint((int) (lastAnimatedLocation.getLatitude() * 1E6),
						(int) (lastAnimatedLocation.getLongitude() * 1E6));
				GeoPoint geoPointCurrent = new GeoPoint((int) (newLocation.getLatitude() * 1E6), (int) (newLocation
						.getLongitude() * 1E6));

				Point pointLast = new Point();
				Point pointCurrent = new Point();
				Projection projection = gmapView.getProjection();
				projection.toPixels(geoPointLastAnimated, pointLast);
				projection.toPixels(geoPointCurrent, pointCurrent);

				// Re-centering waits until the fix has moved more than 60*density pixels from the
				// last animated point (120 px at density 2), so small GPS jitter does not keep
				// panning the map.
				double xDiff = pointLast.x - pointCurrent.x;
				double yDiff = pointLast.y - pointCurrent.y;
				double lineLen = Math.sqrt(xDiff * xDiff + yDiff * yDiff);
				
				
				
				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				int height = display.getHeight();

				// re-center only when the new position is on screen and moved far enough
				if ((pointCurrent.x >= 0) && (pointCurrent.x <=  width) && (pointCurrent.y >= 0) && (pointCurrent.y <= height) &&
						lineLen > 60*density) {
					lastAnimatedLocation = newLocation;
					mapController.animateTo(geoPointCurrent);
				}

			} else {
				// First fix: the map animates only if the point is already on screen. Otherwise
				// lastAnimatedLocation stays null and every later fix repeats this check.
				GeoPoint geoPoint = new GeoPoint((int) (newLocation.getLatitude() * 1E6), (int) (newLocation
						.getLongitude() * 1E6));
				
				Projection projection = gmapView.getProjection();
				Point pointCurrent = new Point();
				projection.toPixels(geoPoint, pointCurrent);
				
				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				int height = display.getHeight();

				if ((pointCurrent.x >= 0) && (pointCurrent.x <=  width) && (pointCurrent.y >= 0) && (pointCurrent.y <= height)) {
					mapController.animateTo(geoPoint);
					lastAnimatedLocation = newLocation;
				}
			}
		}
		// The stored location and GPS status update on every fix, whether or not the map followed
		// it.
		this.location = newLocation;
		this.lastGPSstatus = LocationProvider.AVAILABLE;
	}
		
	@Override
	public void onProviderDisabled(String provider) {
		// -1 is also the initial value, meaning no usable provider status.
		this.lastGPSstatus = -1;
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}

	/**
	 * Written by the download thread in its finally block and read elsewhere, hence volatile.
	 */
	private volatile boolean isDownloading = false;
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// status carries the LocationProvider constants, the same scale onLocationChanged writes
		// with AVAILABLE.
		this.lastGPSstatus = status;
	}


	@Override
	public void onGpsStatusChanged(int event) {
		
	}
	
	/**
	 * Runs off the UI thread and reads displayMode at run time. The finally block always clears
	 * isDownloading and sends messages 0 and 1, even if an exception escapes.
	 */
	private class DownloadElevationDataThread extends Thread {
		@Override
		public void run() {
			try {				
				boolean isDownloaded = false;
				try {
					if (displayMode == 1) {
						isDownloaded = Utility.getLocationListElevationFromGoogleMaps(routeData.routeLocations);
						if (isDownloaded) {
							// New elevations change the route, so it is marked unsaved.
							routeData.isRouteSaved = false;
							// Markers are rebuilt only outside record mode.
							if (!isRecordMode) {
								removeRouteTemporaryMarkers(routeData);
								setRouteDataStartEndMarker(routeData);
							}
						}
					} else if(displayMode == 2) {
						isDownloaded = Utility.getLocationListElevationFromGoogleMaps(areaData.areaLocations);
						if (isDownloaded) {
							areaData.isAreaSaved = false;							
						}
					}
					
				} catch (NumberFormatException e) {
					// Only NumberFormatException is caught here. Any other exception skips the
					// success and failure messages, but the finally block still runs.
					Log.e("", "Cannot draw route.", e);
				}


				// Messages 3 and 5 are sent only on success, and -2 on failure or for any other
				// display mode.
				if (isDownloaded) {
					handler.sendEmptyMessage(3);
					handler.sendEmptyMessage(5);					
				} else {
					handler.sendEmptyMessage(-2);
				}
			} finally {
				isDownloading = false;
				handler.sendEmptyMessage(0);
				handler.sendEmptyMessage(1);					
			}
		}
	}

}
