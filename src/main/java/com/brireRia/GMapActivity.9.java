package com.brireRia;

import android.graphics.Bitmap;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.os.Message;
import android.util.Log;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class GMapActivity extends MapActivity implements LocationListener, GpsStatus.Listener {

	private MapView gmapView;
	private RouteData 											routeData = new RouteData();
	private AreaData 				 							areaData = new AreaData();
	private ArrayList<LocationPointData> locationDataPointsToShow = new ArrayList<LocationPointData>();
	
	private int 								displayMode = 1;
	private boolean 						isLocationSelected = false;
	private volatile LocationPointData 	selectedLocationPoint = null;
	
	/**
	 * This lock guards locationDataPointsToShow and the route contents written by the worker
	 * threads.
	 */
	private Object arrayLocker = new Object();
	
	private float density = 1.0f;
	
	
	private int routeModeToDownload = 0;
	private boolean downloadElevationData = false;
	private LocationPointData locationPoint_DownloadRouteStart = null;
	private LocationPointData locationPoint_DownloadRouteEnd = null;

	private float elevationPathResolution = 30; 
	
	
	private volatile boolean paintStartEnd = true;
	private volatile boolean isRouteLoading = false;
	private volatile boolean isAreaLoading = false;
	private volatile boolean isDownloading = false;
	private volatile int notificatorCounter = 0;
	private volatile int arrowCounter = 0;
	
	private long screenPressedStartTime = 0;
	private volatile boolean isScreenPressed = false;
	private boolean wasMovingPointer2 = false;
	private boolean _isAnyLocationPressed = false;
	private volatile boolean paintTwoPointsExtra = false;
	
	private volatile int numberOfPointers = 0;
	
	private class InitializingLocationsThread extends Thread {
		ArrayList<LocationPointData> locationsData;
		
		public InitializingLocationsThread(ArrayList<LocationPointData> locationsData) {
			this.locationsData = locationsData;
		}

		@Override
		public void run() {
			try {
				// Images are loaded before taking arrayLocker, so the slow part does not block
				// other users of the lock. Icons are 50 px scaled by density, e.g. 100 at density
				// 2.
				Utility.loadLocationPointsImages(locationsData, getInstance(), (int) (50 * density)); 
				synchronized (arrayLocker) {
					boolean wasAnyLocationAdded = false;
					for(int i=0; i<locationsData.size(); i++) {
						LocationPointData lpd = locationsData.get(i);
						boolean locExist = false;
						for(int j=0; j<locationDataPointsToShow.size(); j++) {
							LocationPointData lpdCheck = locationDataPointsToShow.get(j);
							// A point counts as a duplicate on exact latitude and longitude plus a
							// case-insensitive name match. The shown entry is kept, and the
							// incoming point takes over its description. A null locationName
							// throws and ends as message -1.
							if(lpd.latitude == lpdCheck.latitude
									&& lpd.longitude == lpdCheck.longitude
									&& lpd.locationName.equalsIgnoreCase(lpdCheck.locationName)) {
								lpd.locationDescription = lpdCheck.locationDescription;
								locExist = true;
								break;
							}
						}
						if(!locExist) {
							wasAnyLocationAdded = true;
							locationDataPointsToShow.add(lpd);
						}
					}
					
					if(wasAnyLocationAdded) {
						int zoomLevel = 15;
						if(locationDataPointsToShow.size() > 1) {
							double lat1 = locationDataPointsToShow.get(0).latitude;
							// Min and max both start at the first point, so the loop begins at
							// index 1.
							double lat2 = locationDataPointsToShow.get(0).latitude;
							double lng1 = locationDataPointsToShow.get(0).longitude;
							double lng2 = locationDataPointsToShow.get(0).longitude;
							
							for(int i=1, size = locationDataPointsToShow.size(); i<size; i++) {
								if(locationDataPointsToShow.get(i).latitude < lat1) {
									lat1 = locationDataPointsToShow.get(i).latitude;
								}
								if(locationDataPointsToShow.get(i).latitude > lat2) {
									lat2 = locationDataPointsToShow.get(i).latitude;
								}
								if(locationDataPointsToShow.get(i).longitude < lng1) {
									lng1 = locationDataPointsToShow.get(i).longitude;
								}
								if(locationDataPointsToShow.get(i).longitude > lng2) {
									lng2 = locationDataPointsToShow.get(i).longitude;
								}
							}
							
							double dist_meters = Utility.GetDistanceBetweenPoints((float)lat1, (float)lng1, 0d, (float)lat2, (float)lng2, 0d);
							// This cap keeps the computed zoom at 10 or above, so the lower clamp
							// to 1 is never reached from this formula.
							if(dist_meters > 50000) {
								dist_meters = 50000;
							}
							// Zoom drops one level each time the span doubles. For example, 1240 m
							// gives (1280 / 40) = 32, log2 = 5, so zoom 16. A span of 0 m gives
							// 21. The 50 km cap gives 1251, log2 ≈ 10.3, so zoom 10.
							zoomLevel = (int)(21 - (Math.log10((40 + dist_meters) / 40) / Math.log10(2)));
							if(zoomLevel < 1) {
								zoomLevel = 1;
							} else if(zoomLevel > 21) {
								zoomLevel = 21;
							}
						} 
						
						LocationPointData lpdShow = locationDataPointsToShow.get(locationDataPointsToShow.size() - 1);
						Message mess = new Message();
						mess.what = 2;
						mess.obj = lpdShow;
						mess.arg1 = zoomLevel;
						handler.sendMessage(mess);
					} else {
						// When nothing new was added, the map centres on the last incoming point
						// at zoom 15. An empty list throws here, which sends -1 instead of 1.
						LocationPointData lpdShow = locationsData.get(locationsData.size()-1);
						Message mess = new Message();
						mess.what = 2;
						mess.obj = lpdShow;
						mess.arg1 = 15;
						handler.sendMessage(mess);
					}
				}
				
				handler.sendEmptyMessage(1);
			} catch(Exception e) {
				handler.sendEmptyMessage(-1);
			} finally {
				// Message 0 is sent in every outcome, after 1 or -1.
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	private class LoadRouteDataThread extends Thread {
		private RouteData routeData;
		
		public LoadRouteDataThread(RouteData routeData) {
			this.routeData = routeData;
		}
		
		public void run() {
			try {
				int result = routeData.loadRouteDataFromDB(getInstance());
				// A result other than 1 or -1 sends nothing but the final message 0.
				if(result == 1) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = routeData;
					loadHandler.sendMessage(msg);
				} else if(result == -1) {
					loadHandler.sendEmptyMessage(-1);
				}
			} finally {
				// The flag is cleared before message 0 goes out, so the handler sees loading as
				// finished.
				isRouteLoading = false;
				loadHandler.sendEmptyMessage(0);
			}
		}
	}
	
	private class LoadAreaDataThread extends Thread {
		private AreaData areaData;

		public LoadAreaDataThread(AreaData areaData) {
			this.areaData = areaData;
		}

		@Override
		public void run() {
			try {
				int result = areaData.loadAreaDataFromDB(getInstance());
				if(result == 1) {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = areaData;
					loadHandler.sendMessage(msg);
				} else if(result == -1) {
					loadHandler.sendEmptyMessage(-2);
				}
			} finally {
				isAreaLoading = false;
				loadHandler.sendEmptyMessage(0);
			}
		}
	}


	private class DownloadRouteDataThread extends Thread {
		
		public void run() {
			try {
				boolean isDownloaded = false;
				
				try {

					ArrayList<LocationData> locations = MapService.calculateRoute2(
						locationPoint_DownloadRouteStart.latitude, locationPoint_DownloadRouteStart.longitude, 
						locationPoint_DownloadRouteEnd.latitude, locationPoint_DownloadRouteEnd.longitude, 
						routeModeToDownload);
					
					try {
						synchronized (arrayLocker) {
							// A null or empty result leaves the current route untouched, and the
							// thread reports -2.
							if(locations != null && locations.size() > 0) {
								routeData.routeLocations.clear();
								routeData.markerPoints.clear();
								
								int locSize = locations.size();
								for(int i=0; i<locSize; i++) {
									routeData.routeLocations.add(locations.get(i));
								}
								
								isDownloaded = true;
								routeData.isRouteSaved = false;
							}
						
						}		 
						
						// Elevation is fetched outside the lock, so the network wait does not hold
						// arrayLocker.
						if(downloadElevationData) {
							Utility.getLocationListElevationFromGoogleMaps(routeData.routeLocations);
						}
						
						// The start and end points are cleared even when no route was downloaded.
						synchronized (arrayLocker) {
							locationPoint_DownloadRouteStart = null;
							locationPoint_DownloadRouteEnd = null;
							
							routeData.routeLength = (float) Utility.calculateRouteLength(routeData.routeLocations);
							
							if(paintStartEnd) {
								setRouteDataStartEndMarker(routeData);
							}
						}
				   } catch(NumberFormatException e) {
					   Log.e("", "Cannot draw route.", e);
				   } 
				} catch(Exception e) {
					
				}
				
				if(isDownloaded) {
					handler.sendEmptyMessage(3);
				} else {
					handler.sendEmptyMessage(-2);
				}
			} finally {
				isDownloading = false;
				
				// Every download ends back in display mode 1, followed by messages 0 and then 1.
				displayMode = 1;
				handler.sendEmptyMessage(0);
				handler.sendEmptyMessage(1);
			}
		}
	}
	
	
	private class DownloadElevationPathThread extends Thread {
		
		public void run() {
			try {
				boolean isDownloaded = false;
				
				// The route is emptied before the request, so it stays empty if the download
				// fails.
				routeData.routeLocations.clear();
				routeData.markerPoints.clear();
				
				try {
					LocationData l1 = new LocationData();
					l1.latitude = locationPoint_DownloadRouteStart.latitude;
					l1.longitude = locationPoint_DownloadRouteStart.longitude;
					
					LocationData l2 = new LocationData();
					l2.latitude = locationPoint_DownloadRouteEnd.latitude;
					l2.longitude = locationPoint_DownloadRouteEnd.longitude;
					
					//Calculate how many sampling steps needs to be done
					double dist = Utility.GetDistanceBetweenPoints(l1.latitude, l1.longitude, 0, l2.latitude, l2.longitude, 0);
					// For example, 3 km at a 30 m resolution gives 100 samples. The count is held
					// between 3 and 500, and the log shows the value before the upper cap.
					int pointCount = (int) (dist / elevationPathResolution);
					if(pointCount < 3) {
						pointCount = 3;
					}
					Log.d("Elevation path samples count", ""+pointCount);
					if(pointCount > 500) {
						pointCount = 500;
					}
					
					ArrayList<LocationData> locations = Utility.getElevationPathFromGoogleMaps(l1, l2, pointCount);
								
					synchronized (arrayLocker) {
						if(locations != null && locations.size() > 0) {
							
							for(int i=0; i<locations.size(); i++) {
								routeData.routeLocations.add(locations.get(i));
							}
							
							locationPoint_DownloadRouteStart = null;
							locationPoint_DownloadRouteEnd = null;
							
							routeData.routeLength = (float) Utility.calculateRouteLength(routeData.routeLocations);
							
							if(paintStartEnd) {
								setRouteDataStartEndMarker(routeData);
							}
							routeData.isRouteSaved = false;
							
							isDownloaded = true;
						}
					}		 
				} catch(NumberFormatException e) {
					Log.e("", "Cannot draw route.", e);
				}
				Log.d("Display successfull", "...");
				if(isDownloaded) {
					handler.sendEmptyMessage(3);
					try {
						// Message 4 follows message 3 about one second later.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(4);
				} else {
					handler.sendEmptyMessage(-2);
				}
			} finally {
				isDownloading = false;
				
				displayMode = 1;
				handler.sendEmptyMessage(0);
				handler.sendEmptyMessage(1);
			}
		}
	}
	
	class GMapThread extends Thread {
		
		private volatile boolean _run = false;
		
		public GMapThread() {
		}
		
		public void setThreadRunning(boolean run) {
			this._run = run;
		}
		
		public boolean isThreadRunning() {
			return this._run;
		}
		
		public void run() {
			// The loop ticks every 200 ms and stops within one tick after setThreadRunning(false).
			while (_run) {
				notificatorCounter++;
				arrowCounter+=2;
				// At density 1 the counter cycles 0, 2, 4 and then resets once it passes 5.
				if(arrowCounter > 5*density) {
					arrowCounter = 0;
				}
				// Redraws are skipped while a download runs.
				if(gmapView != null && isDownloading == false) {
					gmapView.postInvalidate();
				}
				
				long elapsedTimeUnitlScreenPressed = System.currentTimeMillis() - screenPressedStartTime;
				if(isScreenPressed && numberOfPointers == 2 && elapsedTimeUnitlScreenPressed > 1000) {
					// Holding two pointers for over 1 s sets this flag, and nothing in this loop
					// clears it.
					paintTwoPointsExtra = true;
				}
				
				// Long press on a selected location
				if(isScreenPressed && _isAnyLocationPressed && selectedLocationPoint != null
						&& isLocationSelected && elapsedTimeUnitlScreenPressed > 1500
						&& !wasMovingPointer2) {
					// This message repeats on every tick, about every 200 ms, for as long as the
					// press lasts past 1.5 s.
					handler.sendEmptyMessage(12);
				}
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	class MapOverlay extends MyLocationOverlay{
		
		private int displayWidth = -1;
		private int displayHeight = -1;
		
		private int mouseDownX;
		private int mouseDownY;		
		
		private Object[] pointerArgs = new Object[1];
		
		private Object[] pointerArgs2 = new Object[0];
		
		private Method methodGetPointerCount;
		private Method methodGetX;
		private Method methodGetY;
		
		private Bitmap tempBitmap = null;
		
		public MapOverlay(MapActivity mapActivity, MapView mapView) {
			super(mapActivity, mapView);
		}
		
	}

}
