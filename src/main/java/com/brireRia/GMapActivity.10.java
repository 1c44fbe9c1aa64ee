package com.brireRia;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class GMapActivity extends MapActivity implements LocationListener, GpsStatus.Listener {
	private static final Class[] pointerSignature = new Class[] {int.class};
	private static final Class[] pointerSignature2 = new Class[] {};

    private Location location;

    private GeoPoint gp1;
    private ProgressDialog progressDialog;
    private RouteData routeData = new RouteData();
    private AreaData areaData = new AreaData();
    private ArrayList<LocationPointData> locationDataPointsToShow = new ArrayList<LocationPointData>();
    private ArrayList<LocationPointData> temporaryLocations = new ArrayList<LocationPointData>();

    private int displayMode = 1;
    private boolean isLocationSelected = false;
    private volatile LocationPointData selectedLocationPoint = null;
    private Object arrayLocker = new Object();
    private float density = 1;
    private boolean isRecordMode = false;
    private byte recordingMode = 1;

    private float pressedLocationX = 0;
    private float pressedLocationY = 0;
    private boolean isRouteDataDownloadingMode = false;
    private int routeDataDownloadMode = 0;
    private LocationPointData locationPoint_DownloadRouteStart = null;
    private LocationPointData locationPoint_DownloadRouteEnd = null;
    private GeoPoint gp2 = null;
    private volatile boolean paintStartEnd = true;
    private volatile boolean isDownloading = false;
    private DownloadRouteDataThread downloadRouteDataThread = null;
    private DownloadElevationPathThread downloadElevationPathThread = null;

    private long screenPressedStartTime = 0L;
    private volatile boolean isScreenPressed = false;
    private boolean wasMovingPointer = false;
    private boolean wasMovingPointer2 = false;
    private boolean _isAnyLocationPressed = false;
    private boolean _isUserLocationPressed = false;
    private volatile boolean paintTwoPointsExtra = false;
    private volatile int numberOfPointers = 0;
    private PointF[] pointers = new PointF[10];
    
    class MapOverlay extends MyLocationOverlay{
        private int mouseDownX, mouseDownY, displayHeight = -1;
		private Method methodGetX;
		private Method methodGetY;
		private Method methodGetPointerCount;
		private Object[] pointerArgs = new Object[1];
		private Object[] pointerArgs2 = new Object[] {};
        private Bitmap tempBitmap = null;
        
        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {
    			if(methodGetX == null || methodGetY == null || methodGetPointerCount == null) {
    				try {
    					// MotionEvent's per-pointer getX(int), getY(int) and getPointerCount() are
    					// found by reflection, so the same code runs where MotionEvent lacks them.
    					// While any of the three is null, the lookup is repeated on every event.
    					methodGetX = event.getClass().getMethod("getX", pointerSignature);
    					methodGetY = event.getClass().getMethod("getY", pointerSignature);
    					methodGetPointerCount = event.getClass().getMethod("getPointerCount", pointerSignature2);
    				} catch (NoSuchMethodException e) {
    					// this will be called on devices without multitouch support
    					methodGetX = null;
    					methodGetY = null;
    					methodGetPointerCount = null;
    				}
    			}

    			// Without the reflective methods, only the primary pointer is read, and
    			// numberOfPointers is forced to 1.
    			if(methodGetX != null && methodGetY != null && methodGetPointerCount != null) {
            		try {
                		Object objPointerCount = methodGetPointerCount.invoke(event, pointerArgs2);
						int pointerCount = ((Integer) objPointerCount);
						numberOfPointers = pointerCount;
						for(int i=0; i<pointerCount; i++) {
							pointerArgs[0] = i;
							
				            Float objPointerX = (Float) methodGetX.invoke(event, pointerArgs);
							Float objPointerY = (Float) methodGetY.invoke(event, pointerArgs);
							PointF point = new PointF(objPointerX.floatValue(), objPointerY.floatValue());
							// Slots are filled only up to pointerCount. Higher slots keep points
							// from earlier events until ACTION_UP clears them. An index of 10 or
							// more throws and is logged by the generic catch below.
							pointers[i] = point;
						}
                 
						// reorder the first pointers so that the lines between them do not cross
						if(numberOfPointers >= 4) {
							int counter = 0;
							// At most two repairs are tried: swapping pointers 0 and 1, then 1 and
							// 2. A swap that leaves lines still crossing is undone, so if neither
							// helps, the original order stays.
							while(Utility.checkAreLinesCrossing(pointers)) {
								if(counter == 0) {
									PointF pointTemp = pointers[0];
									pointers[0] = pointers[1];
									pointers[1] = pointTemp;
									
									if(!Utility.checkAreLinesCrossing(pointers)) {
										break;
									}
									pointTemp = pointers[1];
									pointers[1] = pointers[0];
									pointers[0] = pointTemp;
								} else if(counter == 1) {
									PointF pointTemp = pointers[1];
									pointers[1] = pointers[2];
									pointers[2] = pointTemp;
									
									if(!Utility.checkAreLinesCrossing(pointers)) {
										break;
									}
									pointTemp = pointers[2];
									pointers[2] = pointers[1];
									pointers[1] = pointTemp;
								}
								
								if(counter < 1)
									++counter;
								else
									break;
							}
						}
                	} catch (InvocationTargetException e) {
                		Log.w("GPS explorer", "Unable to invoke motion event methods", e);
					} catch (IllegalAccessException e) {
                		Log.w("GPS explorer", "Unable to invoke motion event methods", e);
					} catch (Exception e) {
                		Log.w("GPS explorer", "Unable to invoke motion event methods", e);
					}
    			} else {
    				numberOfPointers = 1;
					PointF point = new PointF(event.getX(), event.getY());
					pointers[0] = point;
    			}
          
            // getAction() equals ACTION_UP only when the last pointer lifts. Secondary pointer ups
            // carry an index in the action value and never match here.
            if (event.getAction() == MotionEvent.ACTION_UP) 
            {
                _isAnyLocationPressed = false;
                _isUserLocationPressed = false;
                
	            long downUpTimeout = System.currentTimeMillis() - screenPressedStartTime;
	            // A tap counts as short only if it lasts under 550 ms and the pointer never moved
	            // past the 8 * density threshold set in ACTION_MOVE.
	            final int PRESSED_TIMEOUT_LIMIT = 550;	// number of ms for single press
	            
                if(isRouteDataDownloadingMode && !wasMovingPointer && downUpTimeout < PRESSED_TIMEOUT_LIMIT){
                	float x = pointers[0].x;
                	float y = pointers[0].y;
                	
                	boolean isLocationPressed;
                	synchronized(arrayLocker) {
	                	isLocationPressed = isLocationFromListPressed(mapView, locationDataPointsToShow, x, y);
		            	if(!isLocationPressed)
		            		isLocationPressed = isLocationFromListPressed(mapView, temporaryLocations, x, y);
                	}
	            	// Taps that hit an existing marker, or that come while a download is running,
	            	// neither pick nor reset a route end point.
	            	if((downloadRouteDataThread == null || !isDownloading) && !isLocationPressed) {
		                // A third tap, after both ends were chosen, discards the old pair and
		                // starts a new start point.
		                if(locationPoint_DownloadRouteStart != null && locationPoint_DownloadRouteEnd != null) {
		            		locationPoint_DownloadRouteStart = null;
		            		locationPoint_DownloadRouteEnd = null;
		            		gp1 = null;
		                	gp2 = null;
		                }
		            	
		            	if(locationPoint_DownloadRouteStart == null) {
		            		gp1 = mapView.getProjection().fromPixels((int) x, (int) y);
		            		locationPoint_DownloadRouteStart = new LocationPointData();
		            		// E6 values are micro-degrees. For example, 47500000 / 1E6 gives 47.5.
		            		locationPoint_DownloadRouteStart.latitude = (double)gp1.getLatitudeE6() / 1E6;
		            		locationPoint_DownloadRouteStart.longitude = (double)gp1.getLongitudeE6() / 1E6;
		            	} else {
		            		gp2 = mapView.getProjection().fromPixels((int) x, (int) y);
		            		locationPoint_DownloadRouteEnd = new LocationPointData();
		            		locationPoint_DownloadRouteEnd.latitude = (double)gp2.getLatitudeE6() / 1E6;
		            		locationPoint_DownloadRouteEnd.longitude = (double)gp2.getLongitudeE6() / 1E6;
		            		
		            		mapView.invalidate();
		            		mapView.refreshDrawableState();
		            		
		            		paintStartEnd = true;
		            		
		            		 // Mode 0 downloads a route and mode 1 an elevation path. Any other
		            		 // value stores the end point but starts no thread.
		            		 if(routeDataDownloadMode == 0) {
		            			 progressDialog = ProgressDialog.show(getInstance(), "Downloading route data", "Please wait..", true, false);
		            			 isDownloading = true;
		            			 downloadRouteDataThread = new DownloadRouteDataThread();
		            			 downloadRouteDataThread.start();
		            		 } else if(routeDataDownloadMode == 1) {
		            			 progressDialog = ProgressDialog.show(getInstance(), "Downloading elevation path", "Please wait..", true, false);
		            			 isDownloading = true;
		            			 downloadElevationPathThread = new DownloadElevationPathThread();
		            			 downloadElevationPathThread.start();
		            		 }
	            		 }
	            	}
                } else if(isRecordMode && !wasMovingPointer && downUpTimeout < PRESSED_TIMEOUT_LIMIT && numberOfPointers == 1) {
                	// Taps in the bottom 40 * density pixels are ignored. At density 1.5 that is
                	// the lowest 60 px.
                	float bottomScreenLimit = displayHeight - 40 * density;
                	
                	// In recording mode 1, a new location is added only when no marker was hit.
                	// Modes 2 and 3 add a route or area point without a marker check. Other modes
                	// add nothing.
                	if(recordingMode != 2 && recordingMode != 3) {
                		if(recordingMode == 1) {
	                		float x = pointers[0].x;
	                    	float y = pointers[0].y;
	                		
	                    	if(y < bottomScreenLimit) {
		                		boolean isLocationPressed;
		                		synchronized(arrayLocker) {
		                			isLocationPressed = isLocationFromListPressed(mapView, locationDataPointsToShow, x, y);
			                    	if(!isLocationPressed)
			                    		isLocationPressed = isLocationFromListPressed(mapView, temporaryLocations, x, y);
			                    	if(routeData != null && routeData.markerPoints != null && !isLocationPressed)
			                    		isLocationPressed = isLocationFromListPressed(mapView, routeData.markerPoints, x, y);	// route markers
			                    	if(areaData != null && areaData.markerPoints != null && !isLocationPressed)
			                    		isLocationPressed = isLocationFromListPressed(mapView, areaData.markerPoints, x, y);	// area markers
		                		}
		            	        
		                		if(!isLocationPressed) {
		                			GeoPoint geoPoint = mapView.getProjection().fromPixels((int) x, (int) y);
		                    		// addLocation takes longitude first, then latitude.
		                    		addLocation((double)geoPoint.getLongitudeE6() / 1000000, (double)geoPoint.getLatitudeE6() / 1000000);
		                    	}
	                    	}
                		}
                	} else {
                		float x = pointers[0].x;
                    	float y = pointers[0].y;
                    	
                    	if(y < bottomScreenLimit) {
	                		GeoPoint geoPoint = mapView.getProjection().fromPixels((int) x, (int) y);
	                    	// The arguments are longitude, latitude, then 0.0.
	                    	LocationData locData = new LocationData((double) geoPoint.getLongitudeE6() / 1000000, (double) geoPoint.getLatitudeE6() / 1000000, 0.0);
	                    	addRouteOrAreaLocation(locData);
                    	}
                    }
                }
                
                // a short tap away from the pressed location clears the selection
                if(!wasMovingPointer && downUpTimeout < PRESSED_TIMEOUT_LIMIT) {
                	float x = pointers[0].x;
                	float y = pointers[0].y;
                	// The selection survives only taps within 20 * density pixels of
                	// pressedLocationX/Y on both axes.
                	int radius = (int) (20 * density);
	                if(Math.abs(x - pressedLocationX) > radius
	        				|| Math.abs(y - pressedLocationY) > radius) {
	        			isLocationSelected = false;
	        			selectedLocationPoint = null;
	        		}
                }

    	        isScreenPressed = false;
    	        
    	        // All ten slots are cleared so the next gesture never reads points left over from
    	        // this one.
    	        for(int i=0; i < pointers.length; i++) {
    	        	pointers[i] = null;
    	        }
    	        
    	        paintTwoPointsExtra = false;
    	        numberOfPointers = 0;
              
                tempBitmap = null;
                // Returning false lets MapView still handle the event for panning and zooming.
                return false;
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
            	// The start time is taken only at the first down of a press, so down events
            	// repeated before ACTION_UP do not restart the 550 ms window.
            	if(!isScreenPressed) {
            		screenPressedStartTime = System.currentTimeMillis();
            		isScreenPressed = true;
            	}
            	
                wasMovingPointer = false;
                wasMovingPointer2 = false;
                // mouseDownX/Y must be set before isAnyLocationPressed, which tests against them.
                mouseDownX = (int) pointers[0].x;
                mouseDownY = (int) pointers[0].y;
                
                // check if any location pressed
                _isAnyLocationPressed = isAnyLocationPressed(mapView);
                
                _isUserLocationPressed = false;
                if(location != null) {
            		Point screenPoint1 = new Point();
             		com.google.android.maps.GeoPoint gp1 = new com.google.android.maps.GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
             		com.google.android.maps.Projection projection = mapView.getProjection(); 
             		projection.toPixels(gp1, screenPoint1);
        		
	        		// The user location is hit within a square of 18 * density pixels either side.
	        		// The screen position is compared after truncation to int.
	        		if(Math.abs(mouseDownX - screenPoint1.x) <= 18 * density
	        				&& Math.abs(mouseDownY - screenPoint1.y) <= 18 * density) {
	        			_isUserLocationPressed = true;
	        		}
        		}
                
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {	// when moving any pointer on the screen
            	// Two thresholds exist: 8 * density marks the map as dragged, and 14 * density
            	// sets wasMovingPointer2.
            	int gridAdditionalMovePixels = 8;	// pixels to move minimum in order to consider that we started to move over map
            	if(Math.abs(pointers[0].x - mouseDownX) > gridAdditionalMovePixels * density
            			|| Math.abs(pointers[0].y - mouseDownY) > gridAdditionalMovePixels * density) {
            		wasMovingPointer = true;
            	}
            	
            	int addMarkerPosAdditionalMovePixels = 14;
            	if(Math.abs(pointers[0].x - mouseDownX) > addMarkerPosAdditionalMovePixels * density
            			|| Math.abs(pointers[0].y - mouseDownY) > addMarkerPosAdditionalMovePixels * density) {
            		wasMovingPointer2 = true;
            	}
            }
            
            return false;
        }
        
        /**
         * Returns true at the first marker whose screen position lies within 18 * density pixels
         * on both axes. At density 1.5 that is 27 px. An empty list gives false. Callers hold
         * arrayLocker while passing the shared lists.
         */
        private boolean isLocationFromListPressed(MapView mapView, ArrayList<LocationPointData> locations, float x, float y) {
        	boolean isLocationPressed = false;
    		LocationPointData lpd;
    		int ldpSize = locations.size();
    		
            for(int i=0;i<ldpSize;i++)
            {
        		lpd = locations.get(i);
        		
        		// check if location marker pressed
        		Point screenPoint1 = new Point();
         		GeoPoint gp1 = new GeoPoint((int)(lpd.latitude * 1E6), (int)(lpd.longitude * 1E6));
         		Projection projection = mapView.getProjection(); 
         		projection.toPixels(gp1, screenPoint1);
        			
                if(Math.abs(x - screenPoint1.x) <= 18 * density
                		&& Math.abs(y - screenPoint1.y) <= 18 * density
                		) {
                	isLocationPressed = true;
                	break;
                }
            }
            return isLocationPressed;
        }
        
        private boolean isAnyLocationPressed(MapView mapView) {
        	synchronized(arrayLocker) {
        		boolean isLocationPressed = isLocationFromListPressed(mapView, locationDataPointsToShow, mouseDownX, mouseDownY);
            	if(!isLocationPressed)
            		isLocationPressed = isLocationFromListPressed(mapView, temporaryLocations, mouseDownX, mouseDownY);
        		
        		if(!isLocationPressed) {
        			// Route markers are tested only in display mode 1 and area markers only in
        			// mode 2. Other modes check only location lists.
        			if(displayMode == 1) {
        				if(routeData.markerPoints.size() > 0) {
        					isLocationPressed = isLocationFromListPressed(mapView, routeData.markerPoints, mouseDownX, mouseDownY);
        		        }
        			} else if(displayMode == 2) {
        				if(areaData.markerPoints.size() > 0) {
        					isLocationPressed = isLocationFromListPressed(mapView, areaData.markerPoints, mouseDownX, mouseDownY);
        		        }
        			}
                }
            	return isLocationPressed;
        	}
        }
   }
}
