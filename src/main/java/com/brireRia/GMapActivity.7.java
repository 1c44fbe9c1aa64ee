package com.brireRia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Address;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.io.File;
import java.util.ArrayList;

public class GMapActivity extends MapActivity implements LocationListener, GpsStatus.Listener{
    
	private RouteData routeData = new RouteData();
	private AreaData areaData = new AreaData();
	private ArrayList<LogicPoint> pointOffsets = new ArrayList<LogicPoint>();
	
	private ArrayList<LocationPointData> locationDataPointsToShow = new ArrayList<LocationPointData>();
	
    private int displayMode = 1; // 1: Display route, 2: Display area
    private volatile boolean directUserTowardsRoute = false;
    
    private volatile LocationData closestRoutePoint = null;
    private ProgressDialog progressDialog;
    
    private boolean isLocationSelected = false;
    private volatile LocationPointData selectedLocationPoint = null;
    private volatile double minDistance = -1;
    
    /**
     * Guards routeData and areaData lists and pointOffsets against concurrent change.
     */
    private Object arrayLocker = new Object();
    
    private ImageButton buttonUndo;
	private float density = 1.0f;
	
	private boolean isRecordMode = false;
	private byte recordingMode = 1; // 1: Add location, 2: Draw route, 3: Draw area
	private Toast recordToast = null;
	
    private boolean isRouteDataDownloadingMode = false;

	private ImageView imageViewCamera;
	private LocationPointData newLocationPointData = null;

	private boolean isImageCaptured = false;
	private String SD_CARD_CAPTURED_IMG_DIR = "";
	private Bitmap camera_decodedBitmap = null;
	
	private MapController mapController;
	private MapView gmapView;

	private class LoadRouteDataThread extends Thread {
		
		private RouteData routeData;
		
		public LoadRouteDataThread(RouteData routeData) {
			this.routeData = routeData;
		}
		
		public void run() {
			try{
				int result = routeData.loadRouteDataFromDB(getInstance());
				if (result == 1) {
					// Route loaded, display route
	            	Message msg = new Message();
	        	    // what = 1 carries a loaded RouteData; failure is reported as -1.
	        	    msg.what = 1; 
					msg.obj = routeData;       
	    		    loadHandler.sendMessage(msg);
				} else if (result == -1){
					// Failed to load the requested route
					// Inform the user
					loadHandler.sendEmptyMessage(-1);
				}		
			} finally {
				// Runs on success, failure and exception alike, so the loading flag is always
				// cleared. Message 0 is sent from this same thread after any result message, so
				// the handler receives the outcome first. A result other than 1 or -1 sends only
				// message 0.
				isRouteLoading  = false;
				loadHandler.sendEmptyMessage(0);
			}
	    }	
	}
	
	private class LoadAreaDataThread extends Thread {
		
		private AreaData areaData;
		
		public LoadAreaDataThread(AreaData areaData) {
			this.areaData = areaData;
		}
		
		public void run() {
			try{
				int result = areaData.loadAreaDataFromDB(getInstance());
				if (result == 1) {
					// Area loaded, display it
	            	Message msg = new Message();
	        	    // what = 2 carries a loaded AreaData; failure is reported as -2.
	        	    msg.what = 2; 
					msg.obj = areaData;       
	    		    loadHandler.sendMessage(msg);
				} else if (result == -1){
					// Failed to load the requested area
					// Inform the user
					loadHandler.sendEmptyMessage(-2);
				}		
			} finally {
				// Always clears the flag and sends message 0 after any area result message, in
				// that order.
				isAreaLoading  = false;
				loadHandler.sendEmptyMessage(0);
			}
	    }	
	}
	
	public void show_AddLocationDialog(LocationPointData locationPointData) {
		
		// Clears any photo state left from a previous dialog so it is not attached to this new
		// point.
		newLocationPointData = locationPointData;
		
		isImageCaptured = false;
		SD_CARD_CAPTURED_IMG_DIR = "";
		camera_decodedBitmap = null;
		// Display the Add Location Dialog
		showDialog(5);
	}

	private void showAreas() {
		Intent myIntent = new Intent(this, com.brireRia.ViewAreasActivity.class);
		startActivityForResult(myIntent, 2);
		
	}

	private void showRoutes() {
		Intent myIntent = new Intent(this, com.brireRia.ViewRoutesActivity.class);
		startActivityForResult(myIntent, 1);
	}
	
	private void showLocationPoints() {
		Intent myIntent = new Intent(this, com.brireRia.ViewLocationsActivity.class);
		startActivityForResult(myIntent, 3);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent data) {
		// Request codes: 1 routes, 2 areas, 3 locations, 10 save route, 11 save area, 12 SMS, 13
		// camera and 14 address lookup.
		if(requestCode == 1) {
			// View Routes activity
		    if (resultCode == Activity.RESULT_OK) {
		    	RouteData routeData = data.getParcelableExtra("RouteData"); 
		    	if (routeData != null) {
		            // Display a waiting progress dialog
		    		progressDialog = ProgressDialog.show(this, "Loading route", "Please wait..", true, false);
		    		// Set before the thread starts so the flag is already true when the thread's
		    		// finally block clears it.
		    		isRouteLoading = true;
		    		loadRouteThread = new LoadRouteDataThread(routeData);
		    		loadRouteThread.start();
		    	}
		    }
		}else if (requestCode == 2) {
			// View Areas activity
			if (resultCode == Activity.RESULT_OK) {
				AreaData areaData = data.getParcelableExtra("AreaData"); 
				if (areaData != null) {
		            // Display a waiting progress dialog
					progressDialog = ProgressDialog.show(this, "Loading area", "Please wait..", true, false);
					isAreaLoading  = true;
					loadAreaThread = new LoadAreaDataThread(areaData);
					loadAreaThread.start();
				}
		    }
		}else if (requestCode == 3) {
			// Location points view
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<LocationPointData> locationsData = data.getParcelableArrayListExtra("LocationsData"); 
				if (locationsData != null) {
		    		//Display the data
					displayLocations(locationsData);
					
				}
		    }
		}
		else if(requestCode == 10) {
		    // SaveRoute activity
			if (resultCode == Activity.RESULT_OK) {
				// The route is saved
				routeData.isRouteSaved = true;
				data.getIntExtra("SaveRoute_Result", 0);
				
				if (isRecordMode == true) {
					// Stop the recording mode
					cancelDrawRouteMode();
				}
			}
		}
		else if(requestCode == 11) {
			// SaveArea activity
			if (resultCode == Activity.RESULT_OK) {
				// The area is saved
				areaData.isAreaSaved = true;
				data.getIntExtra("SaveArea_Result", 0);
				
				if (isRecordMode == true) {
					// Stop the recording mode
					cancelDrawAreaMode();
				}
			}	
			
		}else if(requestCode == 12) {
			// SendSMS activity
			if (resultCode == Activity.RESULT_OK) {
				data.getIntExtra("SendSMS_Result", 0);
			}	
			
		} else if (requestCode == 13) {
			if (resultCode == RESULT_OK) {
				try {
					//***********************************
					// Resize the captured image
					//***********************************
					
					File file = new File(SD_CARD_CAPTURED_IMG_DIR);
					// Decodes with a target size of 50 dp in pixels, for example 100 at density
					// 2.0.
					camera_decodedBitmap = Utility.decodeBitmapFile(file, (int) (50*density));
					
					if (camera_decodedBitmap != null) {
						
						// Adjust the bitmap according to screen orientation
						Utility util = new Utility();
						int rotation = util.getRotation(this);

						int w = camera_decodedBitmap.getWidth();
						int h = camera_decodedBitmap.getHeight();
						Matrix mtx = new Matrix();
						
						// Rotation 0 turns the photo 90 degrees, 2 turns it -90 degrees, 3 turns
						// it 180 degrees, and 1 leaves it unchanged. Any other value also leaves
						// it unchanged.
						if (rotation == 0) {
							mtx.postRotate(90);
						} else if (rotation == 1) {
							// No rotation needed
						} else if (rotation == 2) {
							mtx.postRotate(-90);
						} else if (rotation == 3) {
							mtx.postRotate(180);
						}
						
						// Replaces the decoded bitmap with the rotated copy; width and height are
						// those read before rotating.
						camera_decodedBitmap = Bitmap.createBitmap(camera_decodedBitmap, 0, 0, w, h, mtx, true);
						
						// Display the taken photo
						imageViewCamera.setImageBitmap(camera_decodedBitmap);
						isImageCaptured = true;
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				// The image is not correctly taken
				Log.i("Camera", "Result code was "+resultCode);
			}	
			
		} else if (requestCode == 14) {
			if (resultCode == RESULT_OK) {
				Address address = data.getParcelableExtra("Address");  
				data.getStringExtra("AddressName");  
				
				if (address != null) {
					
					// GeoPoint takes integer microdegrees. For example, 51.5 becomes 51500000, and
					// the cast truncates any remainder.
					int latitude = (int)(address.getLatitude() * 1E6);
					int longitude = (int)(address.getLongitude() * 1E6); 
					GeoPoint p = new GeoPoint(latitude, longitude); 
					
					LocationPointData lpd = new LocationPointData();
					lpd.latitude = address.getLatitude();
					lpd.longitude = address.getLongitude();

					StringBuilder strReturnedAddress = new StringBuilder();
                    for(int j=0;j<address.getMaxAddressLineIndex(); j++) {
                    	strReturnedAddress.append(address.getAddressLine(j));
                    	if (j < (address.getMaxAddressLineIndex()-1)) {
                    		strReturnedAddress.append(" ");
                    	}
                    }
                    
                    String countryName = address.getCountryName();
                    
                    // Location name is the address lines joined together
                    lpd.locationName = strReturnedAddress.toString();
                    // Location description is the country name
                    lpd.locationDescription = countryName;
					
					// Stays 0.0 when the elevation lookup throws.
					double altitude = 0.0;
					try {
						altitude = Utility.getLocationElevationFromGoogleMaps(lpd.longitude, lpd.latitude);
					} catch (Exception e) {
						// Elevation lookup failed, keep the default altitude
					}
					// Altitudes outside -1000 to 10000 are not applied, so lpd.height keeps its
					// default.
					if (altitude != Double.NaN && altitude > -1000 && altitude < 10000) {
						lpd.height = altitude;
					}
					// Add the point to the locations shown on the map
					locationDataPointsToShow.add(lpd);
					
					mapController.animateTo(p);
					mapController.setZoom(16); 
					
					gmapView.invalidate();
				
				} else {
					Toast.makeText(getApplicationContext(), "Address empty", Toast.LENGTH_SHORT).show();
				}
			}
		}		
	}
	
	private void displayRoute(RouteData routeData) {
		// Any active recording is stopped before the displayed data is replaced.
		if (isRecordMode == true) {
			if (recordingMode == 1) {
				cancelAddLocationMode();
			} else if (recordingMode == 2) {
				// This is route recording mode, stop recording before proceeding
				cancelDrawRouteMode();
			} else if (recordingMode == 3)	{
				// This is area recording mode, stop recording before proceeding
				cancelDrawAreaMode();
			}
		}
		directUserTowardsRoute = false;
		isRouteDataDownloadingMode = false;
		minDistance = -1;
		isLocationSelected = false;
		selectedLocationPoint = null;
		closestRoutePoint = null;
		// Holds arrayLocker while swapping in the new route, because addRouteOrAreaLocation
		// mutates the route lists under the same lock.
		synchronized (arrayLocker) {
			this.routeData = routeData;
			Utility.loadLocationPointsImages(routeData.markerPoints, this, (int) (50 * density));
			if (routeData.routeLocations.size() > 0) {
				// Set the routeData start end markers
				setRouteDataStartEndMarker(routeData);
				// Move the map to the last route location point
				GeoPoint geoPoint = new GeoPoint((int) (routeData.routeLocations.get(routeData.routeLocations.size()-1).latitude * 1E6), (int) (routeData.routeLocations.get(routeData.routeLocations.size()-1).longitude * 1E6));
				mapController.animateTo(geoPoint);
				// Adjust the zoom level according to route length
				if (routeData.routeLength == 0) {
					routeData.routeLength = (float) Utility.calculateRouteLength(routeData.routeLocations);
				}
	    	    // Zoom drops one level each time the route length doubles past 40 m: 21 -
	    	    // log2((len + 40) / 40). For example, 0 m gives 21, 40 m gives 20 and 1240 m gives
	    	    // 32, log2 = 5, so zoom 16. The cast truncates toward zero, and the result is then
	    	    // clamped to 1..21.
	    	    int zoomLevel = (int) (21 - (Math.log10((routeData.routeLength + 40)/40)/Math.log10(2.0)));
	    	    if (zoomLevel < 1) {
	    	    	zoomLevel = 1;
	    	    }
	    	    else if (zoomLevel > 21)
	    	    {
	    	    	zoomLevel = 21;
	    	    }
	    	    mapController.setZoom(zoomLevel);
			}
		}
		displayMode = 1;
    	gmapView.invalidate();
	}
	
	private void displayArea(AreaData areaData) {
		if (isRecordMode == true) {
			if (recordingMode == 1) {
				cancelAddLocationMode();
			} else if (recordingMode == 2) {
				// This is the route recording mode, stop recording before proceeding
				cancelDrawRouteMode();
			} else if (recordingMode == 3)	{
				// This is the area recording mode, stop recording before proceeding
				cancelDrawAreaMode();
			}
		}
		directUserTowardsRoute = false;
		isRouteDataDownloadingMode = false;
		minDistance = -1;
		isLocationSelected = false;
		selectedLocationPoint = null;
		closestRoutePoint = null;
		synchronized (arrayLocker) {
			this.areaData = areaData;
			Utility.loadLocationPointsImages(areaData.markerPoints, this, (int) (50 * density));
			if (areaData.areaLocations.size() > 0) {
				// Set the areaData start marker
				setAreaDataStartEndMarker(areaData);
				// Move the map to the last areaData location point
				GeoPoint geoPoint = new GeoPoint((int) (areaData.areaLocations.get(areaData.areaLocations.size()-1).latitude * 1E6), (int) (areaData.areaLocations.get(areaData.areaLocations.size()-1).longitude * 1E6));
				mapController.animateTo(geoPoint);
				// Adjust the zoom level according to area perimeter
				if (areaData.perimeter == 0) {
					areaData.perimeter = (float) Utility.calculateAreaPerimeter(areaData.areaLocations);
				}
				if (areaData.surface == 0) {
					areaData.surface = (float) Utility.polygonArea(areaData.areaLocations);
				}
	    	    // Same doubling rule as for routes, but with a 70 m base on the perimeter. For
	    	    // example, 70 m gives 20 and 4410 m gives 64, so zoom 15. Clamped to 1..21 below.
	    	    int zoomLevel = (int) (21 - (Math.log10((areaData.perimeter + 70)/70)/Math.log10(2.0)));
	    	    if (zoomLevel < 1) {
	    	    	zoomLevel = 1;
	    	    }
	    	    else if (zoomLevel > 21)
	    	    {
	    	    	zoomLevel = 21;
	    	    }
	    	    mapController.setZoom(zoomLevel);
			}
		}
		displayMode = 2;
    	gmapView.invalidate();
	}
	
	private void displayLocations(ArrayList<LocationPointData> locationsData) {
		if (isRecordMode == true) {
			// Stop the recording
			if (recordingMode == 1) {
				cancelAddLocationMode();
			} else if (recordingMode == 2) {
				// This is route recording mode, stop recording before proceeding
				cancelDrawRouteMode();
			} else if (recordingMode == 3) {
				// This is area recording mode, stop recording before proceeding
				cancelDrawAreaMode();
			}
		}
		// Reset the mode of application to non direction mode
		directUserTowardsRoute = false;
		isRouteDataDownloadingMode = false;
		// Set the minimum distance to route to default -1
		minDistance = -1;
		// Clear the selected location
		isLocationSelected = false;
		selectedLocationPoint = null;
		// Remove the closest route point
		closestRoutePoint = null;
		
		//***********************************
		// Display a waiting progress dialog
		//***********************************
		progressDialog = ProgressDialog.show(this, "Initialising", "Please wait..", true, false);
		// Work continues on a background thread, and the progress dialog stays up until that
		// thread finishes.
		InitializingLocationsThread thread = new InitializingLocationsThread(locationsData);
		thread.start();
	}
	
	/**
	 * Volatile because the loader threads clear these flags while the UI thread reads them.
	 */
	private volatile boolean isRouteLoading = false;
	private LoadRouteDataThread loadRouteThread = null;
	private volatile boolean isAreaLoading = false;
	private LoadAreaDataThread loadAreaThread = null;
	
 	private void setRouteDataStartEndMarker(RouteData routeData) {
		// Add the routeData start, end points of the location points to route markers points
		if (routeData.routeLocations.size() > 0) {
			LocationPointData lpd = new LocationPointData();
			// Start and End markers are flagged temporary so that removeRouteTemporaryMarkers can
			// strip them again without touching user markers.
			lpd.isTemporary = true;
			lpd.isRemovable = false;
			lpd.dist_from_start = 0;
			lpd.height = routeData.routeLocations.get(0).height;
			lpd.latitude = routeData.routeLocations.get(0).latitude;
			lpd.longitude = routeData.routeLocations.get(0).longitude;
			lpd.locationName = "Start";
			lpd.isMarker = false;
			routeData.markerPoints.add(lpd);
			
			LocationPointData lpd1 = new LocationPointData();
			lpd1.isTemporary = true;
			lpd1.isRemovable = false;
			// Uses routeLength as it stands at the time of the call.
			lpd1.dist_from_start = routeData.routeLength;
			lpd1.height = routeData.routeLocations.get(routeData.routeLocations.size()-1).height;
			lpd1.latitude = routeData.routeLocations.get(routeData.routeLocations.size()-1).latitude;
			lpd1.longitude = routeData.routeLocations.get(routeData.routeLocations.size()-1).longitude;
			lpd1.locationName = "End";
			lpd1.isMarker = false;
			routeData.markerPoints.add(lpd1);
		}
	}
	
	private void setAreaDataStartEndMarker(AreaData areaData) {
		// Add the areaData start point to the area markers points; no end marker is added
		if (areaData.areaLocations.size() > 0) {
			// Only a Start marker is added for areas, flagged temporary so
			// removeAreaTemporaryMarkers can remove it.
			LocationPointData lpd = new LocationPointData();
			lpd.isTemporary = true;
			lpd.isRemovable = false;
			lpd.dist_from_start = 0;
			lpd.height = areaData.areaLocations.get(0).height;
			lpd.latitude = areaData.areaLocations.get(0).latitude;
			lpd.longitude = areaData.areaLocations.get(0).longitude;
			lpd.locationName = "Start";
			lpd.isMarker = false;
			areaData.markerPoints.add(lpd);
		}
	}
	
	private void removeRouteTemporaryMarkers(RouteData routeData) {
		// Remove temporary location data points from the markers
		for (int i = 0; i < routeData.markerPoints.size(); i++) {
			if (routeData.markerPoints.get(i).isTemporary == true) {
				//Remove the temp point
				routeData.markerPoints.remove(i);
				// Step back after removing, because the next element has shifted into index i and
				// must still be checked.
				i--;
			}
		}
	}
	
	private void removeAreaTemporaryMarkers(AreaData areaData) {
		// Remove temporary location data points from the markers
		for (int i = 0; i < areaData.markerPoints.size(); i++) {
			if (areaData.markerPoints.get(i).isTemporary == true) {
				//Remove the temp point
				areaData.markerPoints.remove(i);
				// Step back after removing, so the element that shifted into index i is not
				// skipped.
				i--;
			}
		}
	}
	
	public void resetLocations(ArrayList<LocationPointData> locations) {
		// Reset the isSelected flag
		int ldpSize = locations.size();
		for (int i = 0; i < ldpSize; i++)
		{
			// Clears the selection flag on every given location; an empty list does nothing.
			locations.get(i).isSelected = false;
		}
	}
	
	private void addRouteOrAreaLocation(LocationData locData) {
		if (recordingMode == 2) {
			synchronized (arrayLocker){
				// Add the new point to the route
				// Also update the route length
				
				// Calculate distance from last added point
				if (routeData.routeLocations.size() > 0) {
					// Distance is taken to the current last point before the new one is appended,
					// so routeLength grows by exactly one segment. Altitudes are passed as 0,
					// making this a horizontal distance.
					float dist = (float) Utility.GetDistanceBetweenPoints(locData.latitude, locData.longitude, 0, routeData.routeLocations.get(routeData.routeLocations.size()-1).latitude, routeData.routeLocations.get(routeData.routeLocations.size()-1).longitude, 0);
					routeData.routeLength += dist;
				}
				// Each point is stamped with the wall-clock time at which it was added, in
				// milliseconds.
				locData.time = System.currentTimeMillis();
				routeData.routeLocations.add(locData);
				
				if (routeData.routeLocations.size() > 0){
					//******************************
					// Display the Undo button
					//******************************
					buttonUndo.setVisibility(View.VISIBLE);
				}
			}
			
			// Show the route length on the screen
			String strLen;
			
			// For example, 850 m shows "850 m", 1234 m shows "1.23 km" and 123456 m shows "123.5
			// km".
			if (routeData.routeLength < 1000) {
				// length is in meters
				strLen = "Length: " + (int)routeData.routeLength + " m";
			} else if (routeData.routeLength < 100000) {						
					strLen = "Length: " + (Utility.roundTwoDecimals(routeData.routeLength/1000)) + " km";
				} else  {
					strLen = "Length: " + (Utility.roundOneDecimal(routeData.routeLength/1000)) + " km";
				}
			
			recordToast.setText(strLen);
			recordToast.show();
			
			gmapView.invalidate();
			
		} else if (recordingMode == 3) {
			synchronized (arrayLocker){
				// Add the new point to the area
				// Also update the area perimeter
				
				// Calculate distance from last added point
				if (areaData.areaLocations.size() > 0) {
					// Same as for routes: one segment to the previous point, added before
					// appending, with altitude ignored.
					float dist = (float) Utility.GetDistanceBetweenPoints(locData.latitude, locData.longitude, 0, areaData.areaLocations.get(areaData.areaLocations.size()-1).latitude, areaData.areaLocations.get(areaData.areaLocations.size()-1).longitude, 0);
					areaData.perimeter += dist;
				}
				locData.time = System.currentTimeMillis();
				areaData.areaLocations.add(locData);
							
				if (areaData.areaLocations.size() > 0){
					//******************************
					// Display the Undo button
					//******************************
					buttonUndo.setVisibility(View.VISIBLE);
				}
			}
			
			//***************************************
			// Calculate the area surface
			//***************************************
			
			// Convert the latitude, longitude values into distance offsets
			// from the first area point
				
			synchronized (arrayLocker){
				if (areaData.areaLocations.size() > 0) {
					LocationData ld_Ref = areaData.areaLocations.get(0);
					
					// Offsets are in the same distance unit as GetDistanceBetweenPoints.
					LogicPoint point = new LogicPoint();;
					
					double lat_NewPoint = locData.latitude;
					double lng_NewPoint = locData.longitude;
					
					double lat_Ref = ld_Ref.latitude;
					double lng_Ref = ld_Ref.longitude;
					
					// East-west offset is measured along the new point's own latitude, so only the
					// longitude differs. For this reason the first area point always yields (0,
					// 0).
					double xDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, lat_NewPoint, lng_Ref, 0);
					// If the new place is on the east from the first reference point, then the distance is negative
					if (lng_NewPoint > lng_Ref) {
						xDiff *= -1;
					}
					
					// North-south offset is measured along the new point's own longitude, so only
					// the latitude differs.
					double yDiff = Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, lat_Ref, lng_NewPoint, 0);
					// If the new place is on the south from the first reference point, then the distance is negative
					if (lat_NewPoint < lat_Ref) {
						yDiff *= -1;
					}
					
					point.setX(xDiff);
					point.setY(yDiff);
					
					// pointOffsets gets one entry per point added through this method, and
					// polygonArea2 reads the whole list. The offsets therefore describe the
					// polygon only while both lists grow together.
					pointOffsets.add(point);
					
				} // ld_Ref exists
				
			} // arrayLocker
			
			// Calculate the polygon area
			areaData.surface = (float) Utility.polygonArea2(pointOffsets);
			
			// Calculate the new area perimeter
			double additionalDistance = 0;
			if (areaData.areaLocations.size() > 2) {
				additionalDistance = Utility.GetDistanceBetweenPoints(areaData.areaLocations.get(0).latitude, areaData.areaLocations.get(0).longitude, 0, areaData.areaLocations.get(areaData.areaLocations.size()-1).latitude, areaData.areaLocations.get(areaData.areaLocations.size()-1).longitude, 0);
			}
			// Adds the closing edge from the last point back to the first, but only once there are
			// at least three points. Before that the shape is an open line, and areaData.perimeter
			// itself never includes this edge.
			double currentPerimeter = areaData.perimeter + additionalDistance;
			
			String strLen;
			String strSurface;
			
			if (areaData.perimeter < 1000) {
				// length is in meters
				strLen = "Perimeter: " + (int)currentPerimeter + " m";
			} else {						
				strLen = "Perimeter: " + (Utility.roundTwoDecimals(currentPerimeter/1000)) + " km";
			} 
			
			// Below 100000 m2 the surface is shown in whole m2. Above that it is shown in km2, for
			// example 250000 m2 gives 0.25 km2, with three decimals up to 100 km2 and two beyond.
			if (areaData.surface < 100000) {
				// In square meters 
				strSurface = " Surface: " + (int)areaData.surface + " m2";
			} else if (areaData.surface < 100000000) {
				// In square kilometers
				strSurface = " Surface: " + (Utility.roundThreeDecimals(areaData.surface/1000000)) + " km2";
			} else {
				// In square kilometers
				strSurface = " Surface: " + (Utility.roundTwoDecimals(areaData.surface/1000000)) + " km2";
			}
			
			strLen = strLen + strSurface;
			recordToast.setText(strLen);
			recordToast.show();
			
			gmapView.invalidate();
			
		} // (recordingMode == 3)
	}
}
