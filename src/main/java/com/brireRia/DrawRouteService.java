/*
 * Records a GPS route in a long-running Android service. Location callbacks feed
 * onLocationChanged, which filters fixes by accuracy and appends them through addPoint. A Timer
 * task on a 300 ms period tracks whether fixes have gone stale, computes magnetic declination once
 * and accumulates elapsed and moving time. Bound clients get the instance through ServiceBinder
 * and read or edit the point, offset and marker lists through accessors that lock on the shared
 * locker object. onCreate starts the timer, the foreground notification and a partial wake lock,
 * but GPS updates begin only after startLocationService is called; onDestroy unregisters the
 * listeners, cancels the timer, leaves the foreground and saves any unsaved route.
 */
package com.brireRia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class DrawRouteService extends Service implements LocationListener,GpsStatus.Listener {
	
	/**
	 * A single Timer serves the whole life of the service. Once shutdownService cancels it, it
	 * cannot be scheduled again.
	 */
	private Timer timer = new Timer();	
	private LocationManager locationManager;
	
	

	/**
	 * Timer period in milliseconds. The worker's counter of 7 ticks makes a last-known-location
	 * refresh every 2.1 s (7 × 300 ms).
	 */
	private static final long UPDATE_INTERVAL = 300;
	/**
	 * Most recent fix, written both by onLocationChanged and by the timer's last-known-location
	 * refresh. It is volatile so that every thread sees the latest reference.
	 */
	private volatile Location location;
	private final IBinder mBinder = new ServiceBinder(); 
	
	/**
	 * Holds a LocationProvider status constant, or -1 for no usable fix. Each fix sets it to
	 * AVAILABLE, onStatusChanged sets the provider's raw status, and it returns to -1 when fixes
	 * go stale or the listeners are removed.
	 */
	public volatile int lastGpsStatus=-1;	
	
	public volatile boolean pauseLocationProcessing=false;
		
	
	
	/**
	 * One of AUTOMATIC_DRAWING or MANUAL_DRAWING; it decides how onLocationChanged and addPoint
	 * treat incoming fixes.
	 */
	public volatile int renderingMode=0;	
	
	/**
	 * Stays -1 until the first timer tick that sees an AVAILABLE status; resetAll sets it to the
	 * current time instead. saveCurrentRoute copies the timing values only when startTime is not
	 * -1.
	 */
	public volatile long startTime=-1;
	/**
	 * elapsedTime and movingTime are milliseconds added up by the timer task; saveCurrentRoute
	 * turns them into whole seconds.
	 */
	public volatile double elapsedTime=0;
	public volatile double movingTime=0;
	
	/**
	 * Guards the four lists, totalDistance and the timing counters; the accessors below
	 * synchronize on it.
	 */
	private Object locker = new Object();
	
	/**
	 * locationPoints holds every accepted fix. pointOffsets holds one planar offset for each point
	 * after the first, measured from locationPoints[0], so in automatic mode it is one entry
	 * shorter. markerPoints and markerOffsets are kept index-aligned by addMarker.
	 */
	public ArrayList<LocationData> locationPoints  = new ArrayList<LocationData>();			     
    public ArrayList<LogicPoint> pointOffsets      = new ArrayList<LogicPoint>();   
    public ArrayList<LocationPointData> markerPoints    = new ArrayList<LocationPointData>();   
    public ArrayList<LogicPoint> markerOffsets     = new ArrayList<LogicPoint>();   
	
	public float totalDistance=0f;
	/**
	 * Distance from the current fix to the last stored point, or -1 before any distance has been
	 * computed.
	 */
	public volatile float distanceToLastPoint=-1;
	public volatile boolean isDeclinationCalculated=false;
	public volatile float declination=0f;
	
	/**
	 * Compared against SystemClock.elapsedRealtime, so wall-clock changes do not affect it. It is
	 * read and written under statusLocker together with lastGpsStatus.
	 */
	private volatile long lastGPSLocationTime=-1; //last gps location time in ms	
	public volatile boolean wasGPSactive=false;
	
	public volatile int totalSatCount=0;
	public volatile int usedSatCount=0;
	
	public long markersCategoryID=-1;
	/**
	 * First accuracy filter in onLocationChanged. A fix whose getAccuracy is above this value is
	 * dropped before ApplicationSettings.accuracy is ever checked.
	 */
	public static int ACCURACY_LIMIT=50;
	
	/**
	 * startServiceWorker sets shouldSaveRoute. onDestroy saves only while it is true and
	 * isRouteSaved is false.
	 */
	public volatile boolean shouldSaveRoute=false;
	public volatile boolean isRouteSaved=false;
	
	private NotificationManager mNM;
	

	
	  // This is the object that receives interactions from clients.
    public class ServiceBinder extends Binder {
    	/**
    	 * Returns the live service, so bound clients call its public methods and fields directly
    	 * on their own thread.
    	 */
    	DrawRouteService getService() {
            return DrawRouteService.this;
        }
    }
	
    
    public static final int AUTOMATIC_DRAWING=0;
	public static final int MANUAL_DRAWING=1;	
	
	/**
	 * Static flag set true at the end of onCreate and false in the finally block of onDestroy, so
	 * it resets even if teardown throws.
	 */
	public static boolean isServiceRunning=false;
	
	private  PowerManager powerManager;    
    private  PowerManager.WakeLock wakeLock;		

	
	@Override
	public IBinder onBind(Intent intent) {		
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
        // The foreground methods are looked up by reflection. A method that is not found leaves
        // its field null, and the compat helpers then take the other path.
        try {
            mSetForeground_Old = getClass().getMethod("setForeground",
                    mSetForegroundOld_Signature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mSetForeground_Old = null;
        }
        try {
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
        	mStartForeground = mStopForeground = null;
        }		
         
		// The timer starts here, but the GPS listeners are not registered until
		// startLocationService. Until then, location comes only from getLastKnownLocation.
		startServiceWorker();
		
	    startForegroundCompat();         
        
        isServiceRunning=true;
        
        try{
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so the timer and GPS
            // callbacks keep firing. Any failure is swallowed and the service runs without the
            // lock; onDestroy releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                         "My Tag");
            if(wakeLock!=null){
	            if(wakeLock.isHeld()==false){
	                	wakeLock.acquire();
	            }
            }            
        }catch(Exception ex)
        {

        }
   		

	}
	
	 //**********************************************************************************
    private void startForegroundCompat() {

        // showNotification already posts the notification under id R.string.service_route.
        // startForeground gets the same id, so the foreground notification replaces the posted one
        // instead of adding a second.
        Notification notification = showNotification();

        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(R.string.service_route);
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
            // Once startForeground has been tried, the method returns even if the call failed, so
            // the old API is never attempted.
            return;
        }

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
        // In the old-API path the notification is posted again under the same id, which updates it
        // rather than duplicating it.
        mNM.notify(R.string.service_route, notification);
    }
    
    private void stopForegroundCompat() {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // Passing true removes the notification together with the foreground state.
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
            return;
        }
        
        // Fall back on the old API.  Note to cancel BEFORE changing the
        // foreground state, since we could be killed at that point.
        mNM.cancel(R.string.service_route);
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
    
    /**
     * These argument arrays are reused across calls; the compat helpers overwrite their entries
     * before each invoke.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    private Object[] mSetForegroundOldArgs = new Object[1];
    private Method mStartForeground;
    private Method mStopForeground;
    private Method mSetForeground_Old;
    
    private static final Class[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    private static final Class[] mStopForegroundSignature = new Class[] {
        boolean.class};
    private static final Class[] mSetForegroundOld_Signature = new Class[] {
        boolean.class};
    
    //**********************************************************************************
	
    
	@Override
	public void onDestroy() 
	{
		try
		{
			
			super.onDestroy();
			
			// The location listeners and the timer are stopped before saveCurrentRoute runs, so
			// neither thread appends to locationPoints while the route is written out.
			stopLocationService();
			shutdownService();
			
			stopForegroundCompat();	 
			
			if(shouldSaveRoute==true && isRouteSaved==false)
			{
				saveCurrentRoute();
			}
			
			Log.d("MessageService", "Route service destroyed");	
			
			try{
				if(wakeLock!=null){
					if(wakeLock.isHeld()==true)
					{
						wakeLock.release();		
					}
				}			
			}catch(Exception ex)
			{

			}
			
		}
		finally{
			isServiceRunning=false;			
		}
		
		
		

	}
	
	
	/**
	 * Builds a RouteData from the in-memory state and writes it with DataBaseInterface.saveRoute.
	 * It does nothing when no points exist, and it logs a failure instead of throwing.
	 */
	private void saveCurrentRoute()
	{
		
		if(locationPoints.size()==0)
		{
			return;
		}
		
		SQLiteDatabase dataBase = null;
		
		
		try{
			RouteData routeData=new RouteData();
			
			routeData.routeName="Route";
			routeData.routeDescription="Forcibly closed";
			routeData.date_time_added=System.currentTimeMillis();		
			

			routeData.routeLength=totalDistance;		
			
			if(startTime!=-1)
			{
				// The cast happens before the division, so 12,345.6 ms becomes 12,345 and then 12
				// seconds.
				routeData.time_elapsed=(long)elapsedTime/1000;	
				routeData.moving_time=(long)movingTime/1000;
				
			}		
			
			
			// Speed statistics skip points with zero speed. For speeds 0, 2 and 4,
			// counter_of_speeds is 2, the average is 3 and the maximum is 4. If every speed is
			// zero, both values stay 0.
			float sum_speed=0f;
			int counter_of_speeds=0;
			float max_speed=0f;
			float average_moving_speed=0f;
			
			
			int numberOfPoints=getNumberOfLocationPoints();
			for(int i=0;i<numberOfPoints;i++)
			{			
				float tmp_speed=(float)getLocationPoint(i).speed;
				
				if(tmp_speed>0)
				{
					counter_of_speeds++;
					sum_speed+=tmp_speed;
					
					if(tmp_speed>max_speed)
					{
						max_speed=tmp_speed;
					}
				}		
				
			}
			
			if(counter_of_speeds>0)
			{
				average_moving_speed=sum_speed/counter_of_speeds;
			}
			
			routeData.average_moving_speed=average_moving_speed;
			routeData.max_speed=max_speed;
			
			
			
			// The lists are assigned by reference, not copied.
			routeData.routeLocations = locationPoints;
			routeData.markerPoints    = markerPoints;
			
			
				
			
			DataBaseInterface databaseInterface = new DataBaseInterface(this);
			dataBase = databaseInterface.getWritableDatabase();
			
			DataBaseInterface.saveRoute(dataBase, routeData);	
			
			
			
		}catch(Exception ex){
			Log.e("MessageService", "Unable to save the route", ex);
			
		}
		finally{
			
			// The database is closed even when saving throws.
			if( dataBase != null ){
				dataBase.close();
			}
			
		} 
	
		
		
	}
	
	
	private void startServiceWorker()
	{
		
		isRouteSaved=false;
		shouldSaveRoute=true;
	    
		
		// Runs every UPDATE_INTERVAL ms on the Timer's own thread, starting at once; beginTime and
		// counter belong to this task instance.
		timer.scheduleAtFixedRate(new TimerTask(){ 
			
			long beginTime=-1;
			int counter=0;
			
			public void run() {	
				
				synchronized(statusLocker){
					// If no fix has arrived for three listener intervals, with a floor of 100,000
					// ms, the status drops to -1. For a gpsListenerMinTime of 1000, the limit of
					// 3000 is raised to 100,000. Resetting lastGPSLocationTime restarts the wait,
					// so the check does not fire again on every tick.
					if(lastGPSLocationTime>0)
					{
						long diffToLastPos=android.os.SystemClock.elapsedRealtime()-lastGPSLocationTime;
						
						long max_time=ApplicationSettings.gpsListenerMinTime*3;
						
						if(max_time<100000)
						{
							max_time=100000;
						}
						
						if(diffToLastPos>max_time)
						{
							lastGpsStatus=-1;
							lastGPSLocationTime=android.os.SystemClock.elapsedRealtime();
						}
					}
				}
				
								
				
				counter++;
				// The refresh also runs on every tick while location is null. An exception leaves
				// location unchanged.
				if(counter>=7 || location==null) //get last known position for every 2.1 seconds
				{
					try{		
						location=getLastKnownLocation();
						
					}catch(Exception e){}
					counter=0;
				}			
				
				
								
				if(location==null)
				{
					lastGpsStatus=-1;					
				}
				else
				{//calculate magnetometer declination if first valid location
					// Declination is computed once, from the latitude, longitude, altitude and
					// time of the first non-null location, and then reused.
					if(isDeclinationCalculated==false)
					{
					         GeomagneticField gf = new GeomagneticField((float)location.getLatitude(),(float)location.getLongitude(),(float)location.getAltitude(),location.getTime());        		        
					         float declination=gf.getDeclination();  //positive East,negative West         
					    
					    DrawRouteService.this.declination=declination;
					    isDeclinationCalculated=true;
					}
				}
				
				// startTime records the first tick that sees an AVAILABLE status.
				if(startTime<0)
				{
					if(lastGpsStatus==LocationProvider.AVAILABLE )
					{
						startTime=System.currentTimeMillis();
					}
				}
				
				
				// time counting starts with the first GPS fix
				if(beginTime<0 && lastGpsStatus==LocationProvider.AVAILABLE){					
					beginTime=System.currentTimeMillis();
				}
				
				// Each tick adds the time since the previous tick and then moves beginTime
				// forward. Elapsed time grows whenever processing is not paused. Moving time grows
				// only when the status is also AVAILABLE and the speed is positive. For example, a
				// 300 ms tick while moving adds 300 to both.
				if(beginTime>=0)
				{
					long _beginTime=beginTime;
					long endTime=System.currentTimeMillis();
					beginTime=endTime;

					
					//update the chrono counter
					synchronized (locker) {
					if(location!=null )
					{
						
						if(lastGpsStatus==LocationProvider.AVAILABLE )
						{
							if(location.getSpeed()>0.0
									&&!pauseLocationProcessing
									)
							{
								movingTime+=(double)(endTime-_beginTime);
							}
						}					
											
					}
									
					if(!pauseLocationProcessing)
					{
						elapsedTime+=(double)(endTime-_beginTime);
					}
					}
				}
										
			}				
		 },0,UPDATE_INTERVAL);		
		
	}
	
	

	/**
	 * Cancelling stops future runs; the Timer cannot be reused afterwards.
	 */
	private void shutdownService() {
		if (timer != null) {timer.cancel();}    
 	   
	}
	
    /**
     * Builds the notification that opens RecordRouteActivity when tapped, posts it under id
     * R.string.service_route and returns it to startForegroundCompat.
     */
    public Notification showNotification()
    {
    	 // The same text is used for the ticker and the expanded notification
        CharSequence text = "GPS route tracer service";

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.satellite_ray, text,
                System.currentTimeMillis());
        
        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(DrawRouteService.this, 0,new Intent(DrawRouteService.this, RecordRouteActivity.class), PendingIntent.FLAG_UPDATE_CURRENT );
        
	    // The first Notification object only supplies its when timestamp to the Builder and is
	    // then replaced.
	    CharSequence notificationTitle = "GPS route tracer";
        
        // Set the info for the views that show in the notification panel.
        notification = new Notification.Builder(this).setSmallIcon(R.drawable.satellite_ray).setTicker(text).setWhen(notification.when).setContentTitle(notificationTitle).setContentText(text).setContentIntent(contentIntent).build();
        

        // Send the notification.        
        mNM.notify(R.string.service_route, notification);  
        
        
        return notification;

    }
    

	
	
	@Override
	public void onGpsStatusChanged(int event) {
		
		// Recounts satellites from a fresh GpsStatus whatever the event type. The counts are
		// stored only after the loop, so readers never see a count in progress. Any exception
		// leaves the previous counts in place.
		try{
			
				if(locationManager!=null)
		        {
		           GpsStatus status;		         
		        		  status = locationManager.getGpsStatus(null);
							
						if(status==null)
						{
							return;
						}
				       Iterable<GpsSatellite> satellites = status.getSatellites();
				       
				       Iterator<GpsSatellite> sat = satellites.iterator();
				       int local_used_sat=0;
				       int local_total_sat=0;
				       while(sat.hasNext())
				       {
				    	   GpsSatellite gps_sat=sat.next();
				    	   if(gps_sat.usedInFix())
				    	   {
				    		   local_used_sat++;
				    	   }			    	   
				    	   local_total_sat++;			    	   
				       }
	
				       this.totalSatCount=local_total_sat;
				       this.usedSatCount=local_used_sat;
		        }			
		}		
		catch(Exception ex)
		{
			
		}
	}


	@Override
	public void onLocationChanged(Location location) {

		
		// Every fix marks GPS as available and refreshes the watchdog timestamp, even a fix that
		// is later rejected for accuracy.
		this.location=location;		
		
		synchronized(statusLocker){
			lastGPSLocationTime=android.os.SystemClock.elapsedRealtime();
			lastGpsStatus=LocationProvider.AVAILABLE;
		}
		
		
		// In automatic mode, accepted fixes go to addPoint unless processing is paused. In manual
		// mode, only the very first point is stored here, and only if it meets
		// ApplicationSettings.accuracy; later fixes only update distanceToLastPoint.
		if(location.getAccuracy()<=ACCURACY_LIMIT )
		{
			if(renderingMode==AUTOMATIC_DRAWING)
			{
				if(!pauseLocationProcessing)
				{
					addPoint(location);
				}
			}
			else if(renderingMode==MANUAL_DRAWING)
			{
				
				try{				

					if(locationPoints.size()==0  && location.getAccuracy()<=ApplicationSettings.accuracy)
					{
						LocationData newLocationData = new LocationData();
						
						newLocationData.latitude   = location.getLatitude();							
						newLocationData.longitude  = location.getLongitude();
						newLocationData.height     = location.getAltitude();
						newLocationData.speed      = location.getSpeed();
						newLocationData.time       = System.currentTimeMillis();
						newLocationData.accuracy   = location.getAccuracy();
						
						locationPoints.add(newLocationData);
						
					}
					
					
					// Runs outside locker; it reads the last stored point to update
					// distanceToLastPoint.
					calculateDistanceToLastPoint(location);			
					
					
				}catch(Exception ex){
					
				}
				
			}		
			 
		}	
		
		// Set by any fix, accepted or not, and never cleared in this class.
		wasGPSactive=true;

		
	}
	
	/**
	 * Turns a fix into LocationData and stores it under locker. The first point is stored as the
	 * reference, with no offset. In automatic mode a later point must lie at least
	 * drawRouteMinDistanceBetweenPoints from the last point and meet ApplicationSettings.accuracy.
	 * In manual mode it is always accepted, because && binds before ||.
	 */
	public void addPoint(Location location)
	{
		
		try{		
				
				LocationData newLocationData = new LocationData();
				
				newLocationData.latitude   = location.getLatitude();							
				newLocationData.longitude  = location.getLongitude();
				newLocationData.height     = location.getAltitude();
				newLocationData.speed      = location.getSpeed();
				newLocationData.time       = System.currentTimeMillis();
				newLocationData.accuracy   = location.getAccuracy();
				 
				synchronized (locker) {
					
					if(locationPoints.size()>0)
					{
						LocationData ld_Last=locationPoints.get(locationPoints.size()-1);
						LocationData ld_Ref=locationPoints.get(0);
						
						double distance=Utility.GetDistanceBetweenPoints(ld_Last.latitude, ld_Last.longitude, 0, newLocationData.latitude, newLocationData.longitude, 0);
						
						if(distance>=ApplicationSettings.drawRouteMinDistanceBetweenPoints && location.getAccuracy()<=ApplicationSettings.accuracy
								|| renderingMode==MANUAL_DRAWING)
						{
							
							LogicPoint point=new LogicPoint();
							
							double lat_NewPoint=newLocationData.latitude;
							double lng_NewPoint=newLocationData.longitude;
							
							double lat_Ref=ld_Ref.latitude;
							double lng_Ref=ld_Ref.longitude;
							
							// xDiff is the east-west distance measured along the new point's
							// latitude, made negative when the new longitude is greater than the
							// reference. yDiff is the north-south distance along the new
							// longitude, made negative when the new point is south of the
							// reference.
							double xDiff=Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, lat_NewPoint, lng_Ref, 0);
							if(lng_NewPoint>lng_Ref)
							{
								xDiff=-xDiff;
							}
							
							
							double yDiff=Utility.GetDistanceBetweenPoints(lat_NewPoint, lng_NewPoint, 0, lat_Ref, lng_NewPoint, 0);
							if(lat_NewPoint<lat_Ref)
							{
								yDiff=-yDiff;
							}						
							
							point.setX(xDiff);
							point.setY(yDiff);
												
							
							locationPoints.add(newLocationData);				
							pointOffsets.add(point);
							// totalDistance grows by the distance to the previous point, not to
							// the reference. distanceToLastPoint resets to 0 because this fix is
							// now the last point.
							totalDistance=(float)(totalDistance+distance);
							distanceToLastPoint=0;
							
						}						
						
					}
					else{
						locationPoints.add(newLocationData);
					}
					
					
				}							
					   		      
			}catch(Exception e){}		
		
		
		
		
	}
	
	public int getNumberOfLocationPoints()
	{
		 int numberOfPoints=0;  
		 
		 synchronized (locker) 
		 {	
		    	numberOfPoints=locationPoints.size();			        	
		 }	  
		 
		 return numberOfPoints;
	}
	
	/**
	 * A negative index returns null, while an index at or beyond the size still throws
	 * IndexOutOfBoundsException. The shared object is returned, not a copy.
	 */
	public LocationData getLocationPoint(int index)
	{
		synchronized (locker) 
		{	
			if(index>=0)
			{
				return locationPoints.get(index); 
			}
			else{
				return null;
			}
		} 
	}
	
	
	
	/**
	 * Remove last locationPoint and pointOffset
	 * @return true if operation was successful
	 */
	public boolean removeLastLocationPoint()
	{
		synchronized (locker) {
			
			if(locationPoints.size()>0)
			{				
				// The last segment's length is subtracted before removal, so totalDistance stays
				// the sum of the remaining segments. When no offsets remain, it is set to exactly
				// 0. distanceToLastPoint is recomputed against the new last point, or set to 0
				// when the list empties.
				if(locationPoints.size()>1)
				{
					LocationData ld1=locationPoints.get(locationPoints.size()-2);
					LocationData ld2=locationPoints.get(locationPoints.size()-1);
					
					double distance=Utility.GetDistanceBetweenPoints(ld1.latitude, ld1.longitude, 0, ld2.latitude, ld2.longitude, 0);
					
					totalDistance=(float)(totalDistance-distance);
					
				}
				
				locationPoints.remove(locationPoints.size()-1);
				
				if(locationPoints.size()>0)
				{
					distanceToLastPoint=calculateDistanceToLastPoint(location);					
				}				
				
				// With only the reference point stored, there is no offset to remove, so this
				// check prevents a failed removal.
				if(pointOffsets.size()>0)
				{					
					pointOffsets.remove(pointOffsets.size()-1);					
				}
				
				if(pointOffsets.size()==0)
				{
					totalDistance=0f;
				}
				
				if(locationPoints.size()==0)
				{
					distanceToLastPoint=0;					
				}
				
				return true;
			}
			else
			{
				return false;
			}			
			
		}
		
	}
	
	 public int getNumberOfPointOffsets()
	 {
		  int numberOfPoints=0; 	
		  
		  synchronized (locker) 
		  {	 		    	
			    numberOfPoints=pointOffsets.size();	 			        	
		  }
	    	
	    	return numberOfPoints;
	 }
	 
	   /**
	    * Unlike the other getters, this one has no check for a negative index.
	    */
	   public LogicPoint getPointOffset(int index)
	    {
		   synchronized (locker) 
		   {	
			   return pointOffsets.get(index); 
		   }
	        	
	    }

	   public int getNumberOfMarkerPoints()
		 {
	    	   int numberOfPoints=0; 	
		    	
		    	synchronized (locker) 
				  {	 		    	
					    numberOfPoints=markerPoints.size();	 			        	
				  }
		    	
		    	return numberOfPoints;
		 }
		 

	    public LocationPointData getMarkerPoint(int index)
	    {
	    	synchronized (locker) 
			  {	 	
	    		if(index>=0)
	    		{
	    			return markerPoints.get(index);
	    		}
	    		else{
	    			return null;
	    		}
	    		
					    			        	
			  }
	    	
	    }
	 	 
	    
	    /**
	     * Adding both entries under one lock keeps markerPoints and markerOffsets the same length
	     * for readers.
	     */
	    public void addMarker(LocationPointData markerPoint,LogicPoint markerOffset)
	    {
	    	synchronized (locker) 
			  {	 	
	    		 markerPoints.add(markerPoint); 				    			        	
	    		 markerOffsets.add(markerOffset);	    			 			        	
			  }
	    }
	    
	    


	    public int getNumberOfMarkerOffsets()
		 {
	    		 int numberOfPoints=0; 	
		    	
		    	synchronized (locker) 
				  {	 		    	
					    numberOfPoints=markerOffsets.size();	 			        	
				  }
		    	
		    	return numberOfPoints;
		 }
		 

	    public LogicPoint getMarkerOffset(int index)
		    {
		    	synchronized (locker) 
				  {	 	
		    		if(index>=0)
		    		{
		    			return markerOffsets.get(index); 
		    			
		    		}
		    		else{
		    			return null;
		    		}	
				  }		    	
		    }
	    
	    /**
	     * Clears all recorded data and restarts timing. startTime becomes the current time rather
	     * than -1, so the timer does not set it again at the next fix.
	     */
	    public void resetAll()
	    {
	    	
	    	synchronized (locker) {
	    		
	    		locationPoints.clear();
	    		pointOffsets.clear();
	    		markerPoints.clear();
	    		markerOffsets.clear();
                
                totalDistance=0f;
        		distanceToLastPoint=0f;
        		
        		startTime=System.currentTimeMillis();
        		elapsedTime=0;
        		movingTime=0;
        		pauseLocationProcessing=false;
        		
        		
			}
	    }
	
	/**
	 * Returns -1 when no point is stored, when location is null or when anything throws. Otherwise
	 * it returns the distance from location to the last stored point and also writes that value
	 * into distanceToLastPoint.
	 */
	public float calculateDistanceToLastPoint(Location location)
	{
		
		
		try{
			
			if(locationPoints.size()>0)
			{
				
					
					if(location==null)
					{
						return -1;
					}
					
					double latitude=location.getLatitude();
					double longitude=location.getLongitude();
					
					LocationData ld_Last=locationPoints.get(locationPoints.size()-1);
					
					double distance=Utility.GetDistanceBetweenPoints(ld_Last.latitude, ld_Last.longitude, 0, latitude, longitude, 0);
					distanceToLastPoint=(float)distance;
					
					return distanceToLastPoint;
					
			
			}
			else
				return -1;
			
		}catch(Exception e){
			
			
		}
				
		return -1;
	}
	



	@Override
	public void onProviderDisabled(String provider) {
		
	}


	@Override
	public void onProviderEnabled(String provider) {
		 
		
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {	
		
		// Replaces the fix-based status with the provider's raw status. When the raw status is not
		// AVAILABLE, moving time stops accumulating.
		lastGpsStatus=status;
		
	}
	
		
	/**
	 * Pairs lastGPSLocationTime with lastGpsStatus, so the watchdog and onLocationChanged never
	 * interleave their updates.
	 */
	private Object statusLocker=new Object();
	
    /**
     * Returns the last fix from either source without querying the provider.
     */
    public Location getLastChangedLocation(){
    	return location;
    }
    
    /**
     * Queries only the GPS provider. Returns null when there is no manager or no cached fix.
     */
    public Location getLastKnownLocation(){
    	
    	Location retLoc=null;
    	
    	
    	if(locationManager!=null)
    	{
    		retLoc=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	}
    	
		
		return retLoc;
	}
    
    /**
     * The only place the location and GPS-status listeners are registered. Returns false when
     * there is no manager or when registration throws.
     */
    public boolean startLocationService()
	 {		
		boolean retValue=false;		
				
		if(locationManager!=null)
		{
			try{
				
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,ApplicationSettings.gpsListenerMinTime,ApplicationSettings.gpsListenerMinDistance, DrawRouteService.this);
				locationManager.addGpsStatusListener(DrawRouteService.this);
				retValue=true;
				
			}catch(Exception e){}					
			
			
		}
		return retValue;
	 }
	 

	
	 /**
	  * Unregisters both listeners and clears the status and satellite counts, so readers do not
	  * show stale values.
	  */
	 public void stopLocationService()
	    {
	    	if(locationManager!=null)
			{
	    		locationManager.removeUpdates(DrawRouteService.this);
	    		locationManager.removeGpsStatusListener(DrawRouteService.this);
	    		
	    		lastGpsStatus=-1;
	            
            	totalSatCount=0;
            	usedSatCount=0;
            	
            	
			}
		    
	    	
	    }
	    
	
}
