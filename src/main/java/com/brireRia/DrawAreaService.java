package com.brireRia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class DrawAreaService extends Service implements
		LocationListener,GpsStatus.Listener {

	// marks service as running
	public static boolean isServiceRunning = false;
	
	// timer update interval (ms)
	private static final long UPDATE_INTERVAL = 300;
	
	// largest location accuracy accepted
	public static int ACCURACY_LIMIT = 50; 
	
	public static final int AUTOMATIC_DRAWING = 0; // followes movement
	public static final int MANUAL_DRAWING = 1; // just pops points in order

	
	// timer for updates
	private Timer timer = new Timer();
	
	// Binder for connections to service
	private final IBinder mBinder = new ServiceBinder();
	
	// notification services
	private NotificationManager mNM;

	// instance of locationManager object
	private LocationManager locationManager;

	// last changed location
	private volatile Location location;

	// last GPS status used to show changes in GUI (-1 when unknown)
	public volatile int lastGpsStatus = -1;
	
	// flag used tu stop input of the location
	public volatile boolean pauseLocationProcessing = false;

	// MANUAL_DRAWING - adds point in order of adding
	// AUTOMATIC_DRAWING - adds points by given distance between points
	public volatile int renderingMode = AUTOMATIC_DRAWING;
	
	// timing variables
	public volatile long startTime = -1;
	public volatile double elapsedTime = 0.0;
	
	// total surface of area drawn
	public float totalSurface = 0.0f;
			
	// true if area is rounded
	public boolean isAreaRounded = false;
	
	// ------------ are coordinates for auto mode
	
	// inner locker object
	private Object locker = new Object();
	
	// points in lat, lon,alt model 
	public ArrayList<LocationData> locationPoints = new ArrayList<LocationData>();

	// points in metric model
	public ArrayList<LogicPoint> pointOffsets = new ArrayList<LogicPoint>();

	// marker points in lat, lon,alt model 
	public ArrayList<LocationPointData> markerPoints = new ArrayList<LocationPointData>();
	
	// marker points in metric model
	public ArrayList<LogicPoint> markerOffsets = new ArrayList<LogicPoint>();

	// total distance of lines on area
	public float totalDistance = 0.0f;
	/**
	 * -1 means no distance has been computed yet.
	 */
	public volatile float distanceToLastPoint = -1.0f;

	// true if declination is calculated
	public volatile boolean isDeclinationCalculated = false;
	
	// declination 
	public volatile float declination = 0.0f;

	// time of last location callback
	private volatile long lastGPSLocationTime = -1;
	
	// true if area is aproached regarding distance
	public volatile boolean isStartEndNear = false;
	
	// set to true on first GPS location
	public volatile boolean wasGPSactive = false;
	
	// total sat count
	public volatile int totalSatCount = 0;
	
	// sats used in fix
	public volatile int usedSatCount = 0;
	
	// id of the category to add to
	public long markersCategoryID = -1; 	

	// reflection approach for foreground handling
	private Method mSetForeground_Old;
	private Method mStartForeground;
	private Method mStopForeground;
	private static final Class[] mStartForegroundSignature = new Class[] {
		int.class, Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[] {
		boolean.class};
	private static final Class[] mSetForegroundOld_Signature = new Class[] {boolean.class};
	
	
	/**
	 * These argument arrays are reused on every invoke instead of being allocated per call.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	private Object[] mSetForegroundOldArgs = new Object[1];
	
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		
		// checking invoking startForeground for backward compatibility
		try {
			// The method lookups must finish before startForegroundCompat, which branches on
			// whether they were found.
			mSetForeground_Old = getClass().getMethod("setForeground",mSetForegroundOld_Signature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mSetForeground_Old = null;
		}
		
		
		try {
			mStartForeground = getClass().getMethod("startForeground",mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}		
		
		startServiceWorker();
		startForegroundCompat();

		isServiceRunning = true;
		
		try {
			// starting wake lock so to not sleep the cpu
			// to receive updates from GPS services
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Partial wake locks keep the CPU running with the screen off. The lock is released in
			// onDestroy.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"My Tag");
			if (wakeLock != null) {
				if (!wakeLock.isHeld())
					wakeLock.acquire();
			}
		} catch (Exception e) {
		}
		
	}
	
	/**
     * This is a wrapper around the new startForeground method, 
     * using the older
     * APIs if it is not available.
     */
    private void startForegroundCompat() {
    	    	
        Notification notification = showNotification();	
	
    	
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            // The same id is used by showNotification, mNM.cancel and stopForeground, so all of
            // them act on one notification.
            mStartForegroundArgs[0] = Integer.valueOf(R.string.service_area);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w("GPS venture", "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w("GPS venture", "Unable to invoke startForeground", e);
            }
        } else { 
        
        	
        	// Fall back on the old API.
        	
	        if (mSetForeground_Old != null) {
	            mSetForegroundOldArgs[0] = Boolean.TRUE;
	            try {
	                mSetForeground_Old.invoke(this, mSetForegroundOldArgs);
	                Log.d("Foregrouind ON","OK");
	            } catch (InvocationTargetException e) {
	                // Should not happen.
	                Log.w("GPS venture", "Unable to invoke startForeground", e);
	            } catch (IllegalAccessException e) {
	                // Should not happen.
	                Log.w("GPS venture", "Unable to invoke startForeground", e);
	            }
	        }
	        
	        // On the fallback path the notification is posted directly, because no startForeground
	        // call posts it.
	        mNM.notify(R.string.service_area, notification);
        }
    }

    /**
     * This is a wrapper around the new stopForeground method, using 
     * the older APIs if it is not available.
     */
    private void stopForegroundCompat() {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w("GPS venture", "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w("GPS venture", "Unable to invoke stopForeground", e);
            }
        } else {
	
	        // Fall back on the old API.  Note to cancel BEFORE changing the
	        // foreground state, since we could be killed at that point.
	        mNM.cancel(R.string.service_area);
	        if (mSetForeground_Old != null) {
	            mSetForegroundOldArgs[0] = Boolean.FALSE;
	            try {
	                mSetForeground_Old.invoke(this, mSetForegroundOldArgs);
	                Log.d("Foregrouind OFF","OK");
	            } catch (InvocationTargetException e) {
	                // Should not happen.
	                Log.w("GPS venture", "Unable to invoke startForeground", e);
	            } catch (IllegalAccessException e) {
	                // Should not happen.
	                Log.w("GPS venture", "Unable to invoke startForeground", e);
	            }
	        }
        }
    }
	
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// Location updates are stopped before the timer is cancelled. The wake lock is
			// released last, after updates have stopped.
			stopLocationService();
			shutdownService();
			stopForegroundCompat();
			Log.d("MessageService", "Area service destroyed");
            try {
            	if (wakeLock != null) {
            		if (wakeLock.isHeld()) {
            			wakeLock.release();
            		}
            	}
        	} catch (Exception e) {}

		} finally {
			isServiceRunning = false;			
		}
	}

	
	// auto run local counter
	private void startServiceWorker() {
		// start periodic timer
		timer.scheduleAtFixedRate(new TimerTask() {
			
			private int counter = 0;
			
			long beginTime = -1;

			@Override
			public void run() {
				
				/**
				 * Getting last known location is used when apps starts (or is restarted)
				 * because since that moments there won't be GPS or network update
				 * So it's necessary to get location before first location update
				 */
				
				// check for GPS life hooking (functioning stopped) 
				synchronized (statusLocker) {
					if (lastGPSLocationTime>0) {
						
						long diff = SystemClock.elapsedRealtime() - lastGPSLocationTime;
						
						// The watchdog window is three listener intervals but never under 100 s.
						// With a gpsListenerMinTime of 1000 ms, 3000 loses to 100000, so the
						// status drops to unknown only after 100 s without a location callback.
						long gpsListenerMinTime = Math.max(ApplicationSettings.gpsListenerMinTime*3L,100000L); // at least 100s
						if (diff>gpsListenerMinTime) {
							lastGpsStatus = -1;
							// Restarting the window makes the watchdog fire once per silent period
							// instead of on every 300 ms tick.
							lastGPSLocationTime = SystemClock.elapsedRealtime();
						}
					}
				}				
				
				// getting last known location every 7 ticks or when none is known
				// this is connected to reliability issue: don't remove
				if (++counter>=7 || location==null) {
					try {
						location = getLastKnownLocation();
					} catch (Exception e) {
					}
					counter = 0;
				}

				
				if (location!=null) {
					// Declination is computed once, from the first location seen. GeomagneticField
					// expects the time in milliseconds, which Location.getTime supplies.
					if (isDeclinationCalculated==false) {
						GeomagneticField gf = new GeomagneticField((float)location.getLatitude(),(float)location.getLongitude(), (float)location.getAltitude(),location.getTime());
						declination = gf.getDeclination();
						isDeclinationCalculated = true;
					}					
				}
				else {
					// just in case if location is null while getting last known location (problems from theory)
					lastGpsStatus = -1;
				}
				
				
				// startTime is set once, at the first tick with status AVAILABLE. resetAll sets it
				// again directly.
				if (startTime <0 && lastGpsStatus==LocationProvider.AVAILABLE) {
					startTime = System.currentTimeMillis();
				}				
				
				// executing actoin timer code
				if (beginTime<0 && lastGpsStatus==LocationProvider.AVAILABLE) {
					beginTime = System.currentTimeMillis();
				}

				// Once a status of AVAILABLE has started the clock, it keeps ticking even if the
				// status is lost later. beginTime still moves forward while paused, so a paused
				// stretch is skipped rather than added when processing resumes.
				if (beginTime>=0) {
					long _beginTime = beginTime; 
					long endTime = System.currentTimeMillis();
					beginTime = endTime;

					synchronized (locker) {
					if (pauseLocationProcessing==false) {
						// elapsed time accumulates only while not paused
						elapsedTime = elapsedTime + (endTime - _beginTime);
					}
					}
				}
			}
		}, 0, UPDATE_INTERVAL);
	}


	// destroy time special code
	private void shutdownService() {
		// A cancelled Timer cannot be scheduled again. A new service instance creates its own
		// timer.
		if (timer != null)
			timer.cancel();
	}
	
	
	public Notification showNotification() {
		
		
		CharSequence text = "GPS area drawer service";

		Notification notification = 
	    	new Notification(R.drawable.satellite_ray, text,System.currentTimeMillis());

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, DrawAreaActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		// text
		CharSequence contentTitle = "GPS area drawer";
		CharSequence contentText = text;
		
		notification = new Notification.Builder(this).setSmallIcon(R.drawable.satellite_ray).setTicker(text).setWhen(notification.when)
				.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();

		mNM.notify(R.string.service_area, notification);
		
		return notification;
	}
	
	
	public class ServiceBinder extends Binder {
		/**
		 * Gives local clients in the same process direct access to this service instance.
		 */
		DrawAreaService getService() {
			return DrawAreaService.this;
		}
	}

	@Override
	public void onGpsStatusChanged(int event) {
		
		try {
			if (locationManager!=null) {
				// The event type is ignored and the satellites are recounted on every callback. If
				// anything throws, the previous counts stay.
				GpsStatus status = locationManager.getGpsStatus(null);
				if (status!=null) {
					Iterable<GpsSatellite> satellites = status.getSatellites();
					Iterator<GpsSatellite> sat = satellites.iterator();
					int countTotal = 0, countUsed = 0;
					while (sat.hasNext()) {
						GpsSatellite gpsSatellite = (GpsSatellite) sat.next();
						if (gpsSatellite.usedInFix())
							countUsed++;
						countTotal++;
					}
					
					this.totalSatCount = countTotal;
					this.usedSatCount = countUsed;
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		// The lock is shared with the watchdog in the timer, so the time and status are updated
		// together.
		synchronized (statusLocker) {
			lastGPSLocationTime = SystemClock.elapsedRealtime();
			lastGpsStatus = LocationProvider.AVAILABLE;
		}
		// The coarse ACCURACY_LIMIT filter applies in both modes. addPoint and manual mode also
		// check ApplicationSettings.accuracy.
		if (location.getAccuracy()<=ACCURACY_LIMIT) {
			if (this.renderingMode==AUTOMATIC_DRAWING) {
				if (pauseLocationProcessing==false) {
					try {
						
						LocationData newLocationData = new LocationData();
						newLocationData.latitude = location.getLatitude();
						newLocationData.longitude = location.getLongitude();
						newLocationData.height = location.getAltitude();
						newLocationData.speed = location.getSpeed();
						newLocationData.time = System.currentTimeMillis();
						newLocationData.accuracy = location.getAccuracy();

						
						this.addPoint(newLocationData);
						
	
						boolean isInProximity = false;
						
						// determine isStartEndNear
						if (locationPoints.size()>=3) {
							double dist = Utility.GetDistanceBetweenPoints(
									locationPoints.get(0).latitude, locationPoints.get(0).longitude,0, 
									locationPoints.get(locationPoints.size()-1).latitude, locationPoints.get(locationPoints.size()-1).longitude,0);
							
							
							if (totalDistance>70 && dist<=10.0) {
								isInProximity = true;
							}
						}
						
						
						if (isInProximity) {
							isStartEndNear = true;
						}
						else {
							isStartEndNear = false;
						}
					} catch (Exception e) {
						// exception from point adding code - handled
					}
				}
			}
			else if (this.renderingMode==MANUAL_DRAWING) { // on manual

				// handling manual; not adding to anything 
				// just tracking first location in case for speed in dialog
				try {
					// In manual mode only the first accepted fix is stored, as a reference. Later
					// fixes only update the distance to the last point.
					if (locationPoints.size()==0) {
						if (location.getAccuracy()<=ApplicationSettings.accuracy) {
							LocationData newLocationData = new LocationData();
							newLocationData.latitude = location.getLatitude();
							newLocationData.longitude = location.getLongitude();
							newLocationData.height = location.getAltitude();
							newLocationData.speed = location.getSpeed();
							newLocationData.time = System.currentTimeMillis();
							newLocationData.accuracy = location.getAccuracy();
							locationPoints.add(newLocationData);
						}
					}
					
					// update distance from last point 
					this.calculateDistanceToLastPoint(location);
				} catch (Exception e) {}
			}
		}				
		
		this.wasGPSactive = true;
	}

	// adds a location point and its metric offset to the area
	public void addPoint(LocationData location) {
		
		
		try {
		synchronized (locker) {
		
			// The first point is stored with no offset, so pointOffsets always holds one entry
			// fewer than locationPoints, and entry i belongs to location point i+1.
			if (locationPoints.size()>0) {
				
				LocationData ld_Last = locationPoints.get(locationPoints.size()-1);
				LocationData ldRef = locationPoints.get(0);
	
				double distance = Utility.GetDistanceBetweenPoints(
						ld_Last.latitude, ld_Last.longitude,0, 
						location.latitude, location.longitude,0);
				// A point is kept only if it is far enough from the last one and accurate enough.
				// Manual mode keeps every point regardless of distance or accuracy.
				if ((distance>=ApplicationSettings.drawAreaMinDistanceBetweenPoints && location.accuracy<=ApplicationSettings.accuracy)
						||
						this.renderingMode==MANUAL_DRAWING) {
					// latitude longitude diference to reference point
					// 
					// delta -> (latLngReference - latLngNewLocation)
					// if delta is positive new point is west (in case for lng.)
					// if delta is negative new point is est (in case for lng.)
					// if delta is positive new point is south (in case for lat.)
					// if delta is negative new point is north (in case for lat.)
	
					// logical point offseting inverted (x,y)
					LogicPoint point = new LogicPoint();			
					
					double latitudeNew = location.latitude;
					double longitudeNew = location.longitude;
					
					double latitudeRef = ldRef.latitude;
					double longitudeRef = ldRef.longitude;
	
					// Offsets are measured from the first stored point, not the previous one. East
					// is negative on x and north is positive on y. A point 10 east and 5 north of
					// the reference becomes (-10, 5).
					double xOffset = Utility.GetDistanceBetweenPoints(
							latitudeNew, longitudeNew,0, 
							latitudeNew, longitudeRef,0);
					if (longitudeNew>longitudeRef) {// new east if true
						xOffset = xOffset*(-1.0);
					}
					double yOffset = Utility.GetDistanceBetweenPoints(
							latitudeNew, longitudeNew,0, 
							latitudeRef, longitudeNew,0);
					if (latitudeNew<latitudeRef) {// new south if true
						yOffset = yOffset*(-1.0);
					}
	
					point.setX(xOffset);
					point.setY(yOffset);
	
					locationPoints.add(location);
					pointOffsets.add(point);
					this.totalDistance = (float)(this.totalDistance + distance);
					
					// A point was just added at the current fix, so the distance to it starts at
					// zero.
					distanceToLastPoint = 0; // reset because it's added to the list
				}
			}
			else {
				// just adding first point
				// original location point
				locationPoints.add(location);
			}
		}
		} catch (Exception e) {
		}
	}
	
	// getter for point count
	public int getNumberOfLocationPoints() {
		synchronized (locker) {
			return locationPoints.size();
		}
	}
	
	// getter for point
	public LocationData getLocationPoint(int index) {
		synchronized (locker) {
			// A negative index gives null. An index past the end still throws
			// IndexOutOfBoundsException.
			if (index>=0)
				return locationPoints.get(index);
			else {
				return null;
			}
		}
	}
	
	public boolean removeLastLocationPoint() {
		synchronized (locker) {
			if (locationPoints.size()>0) {
				
				// reducing distance
				if (locationPoints.size()>1) {
					LocationData ld1 = locationPoints.get(locationPoints.size()-2);
					LocationData ld2 = locationPoints.get(locationPoints.size()-1);
		
					double distance = Utility.GetDistanceBetweenPoints(
							ld1.latitude, ld1.longitude,0, 
							ld2.latitude, ld2.longitude,0);
		
					this.totalDistance = (float)(this.totalDistance - distance);

					// calculating distance to last point
					this.distanceToLastPoint = calculateDistanceToLastPoint(location); 
				}
				
				locationPoints.remove(locationPoints.size()-1);
				
				// calculating distance to last point
				if (locationPoints.size()>0) {
					this.distanceToLastPoint = calculateDistanceToLastPoint(location);
				}
				
				// Offsets are removed together with their location points to keep the one-fewer
				// pairing.
				if (this.pointOffsets.size()>0) {
					this.pointOffsets.remove(this.pointOffsets.size()-1);
				}
				
				// With no offsets left only the reference point can remain, so no path length is
				// left either.
				if (this.pointOffsets.size()==0) {
					this.totalDistance = 0;
				}

				if (this.locationPoints.size()==0) {
					this.distanceToLastPoint = 0;
				}
				
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	// getter for pont offse counter
	public int getNumberOfPointOffsets() {
		synchronized (locker) {
			return pointOffsets.size();
		}
	}
	
	public LogicPoint getPointOffset(int index) { // getter for pont offset
		synchronized (locker) {
			// Unlike the other getters, a negative index here throws instead of returning null.
			return pointOffsets.get(index);
		}
	}
	
	
	// getter for marker point count
	public int getNumberOfMarkerPoints() {
		synchronized (locker) {
			return markerPoints.size();
		}
	}
	
	// getter for marker point
	public LocationPointData getMarkerPoint(int index) {
		synchronized (locker) {
			if (index>=0)
				return markerPoints.get(index);
			else {
				return null;
			}
		}
	}
	
	// add point marker
	public void addMarker(LocationPointData markerPoint,LogicPoint markerOffset) {
		synchronized (locker) {
			this.markerPoints.add(markerPoint);
			this.markerOffsets.add(markerOffset);
		}
	}

	
	// getter for mark point offse counter
	public int getNumberOfMarkerOffsets() {
		synchronized (locker) {
			return markerOffsets.size();
		}
	}

	// getter for marker pont offset
	public LogicPoint getMarkerOffset(int index) { 
		synchronized (locker) {
			if (index>=0)
				return markerOffsets.get(index);
			else {
				return null;
			}
		}
	}

	// resetting total points count
	public void resetAll() {
		synchronized (locker) {
			this.locationPoints.clear();
			this.pointOffsets.clear();
			
			this.markerPoints.clear();
			this.markerOffsets.clear();			

			this.totalDistance = 0.0f;
			this.distanceToLastPoint = 0.0f;
			
			this.startTime = System.currentTimeMillis();
			this.elapsedTime = 0.0;
			
			this.isAreaRounded = false;
			this.pauseLocationProcessing = false;
		}
	}

	/**
	 * Returns -1 when there are no points, when the location is null or when the distance call
	 * throws. On success it also stores the result in distanceToLastPoint.
	 */
	public float calculateDistanceToLastPoint(Location location) {
		try {
			if (locationPoints.size()>0) {
				
				if (location==null) {
					return -1.0f;
				}
				
				LocationData ld_Last = locationPoints.get(locationPoints.size()-1);
	
				double distance = Utility.GetDistanceBetweenPoints(
						ld_Last.latitude, ld_Last.longitude,0, 
						location.getLatitude(), location.getLongitude(),0);
	
				distanceToLastPoint = (float)distance;

				return (float)distance;
			}
			else {
				// no points yet
				
				return -1.0f;
			}
		} catch (Exception e) {
		}
		
		return -1.0f;
	}

	/**
	 * Requires at least one location point, or get(0) throws. Adds the closing segment from last
	 * to first, marks the area as closed and stops further point intake.
	 */
	public void prepairArea() {
		double distance = Utility.GetDistanceBetweenPoints(
				locationPoints.get(0).latitude, locationPoints.get(0).longitude,0, 
				locationPoints.get(locationPoints.size()-1).latitude, locationPoints.get(locationPoints.size()-1).longitude,0);
		this.totalDistance = (float)(this.totalDistance + distance);
		this.isAreaRounded = true;
		this.pauseLocationProcessing = true;

		// Vertex 0 is the reference point itself at the origin, followed by each offset. With 3
		// offsets the polygon has 4 vertices.
		LogicPoint[] points = new LogicPoint[this.pointOffsets.size()+1];
		points[0] = new LogicPoint(0,0,0);
		
		int numberOfLocationPoints = this.pointOffsets.size();
		for(int j=0;j<numberOfLocationPoints;j++) {
			double xOffset = this.pointOffsets.get(j).getX();
			double yOffset = this.pointOffsets.get(j).getY();
			
			points[j+1] = new LogicPoint(xOffset,yOffset,0);
		}
		
		this.totalSurface = (float)Utility.polygonArea(points);			
	}
	
	// wake lock keeping the CPU awake for GPS updates
	private PowerManager powerManager = null;
	private WakeLock wakeLock = null;
	
	
	// inner locker object
	private Object statusLocker = new Object();		
	
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Provider status overrides the value set by location callbacks until the next fix or
		// watchdog reset.
		this.lastGpsStatus = status;
	}
	
	
	/**
	 * @return Location (current) - used by back timed service
	 */
	public Location getLastChangedLocation() {
		return this.location; 
	}

	/**
	 * @return Location (last known) from the GPS provider
	 */
	public Location getLastKnownLocation() {
		// Only the GPS provider is asked. Null means no manager or no cached GPS fix.
		Location ret = locationManager != null ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)	: null;
		return ret;
	}
	
	/**
	 * @return true if GPS updates were requested
	 */
	public boolean startLocationService() {
		
		boolean ret;
		if (locationManager != null) {
			ret = false;
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						ApplicationSettings.gpsListenerMinTime, ApplicationSettings.gpsListenerMinDistance, this);
				// If registering the status listener throws, location updates stay registered but
				// the method still returns false.
				this.locationManager.addGpsStatusListener(this);
				ret = true;
			} catch (Exception e) {
			}
		}
		else {
			// no locationManager available
			ret = false;
		}
		return ret;
	}

	public void stopLocationService() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			this.locationManager.removeGpsStatusListener(this);
			lastGpsStatus = -1;
		}
		
		// Counts are cleared so that no stale satellite figures are shown after updates stop.
		totalSatCount = 0;
		usedSatCount = 0;
	}	
}
