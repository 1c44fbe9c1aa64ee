/*
 * Shows the camera preview full screen and draws over it a live perspective view of a list of
 * geographic points: a filled area, or an open line when closedPath is false. It also draws a
 * dashed guide to the nearest point, distance labels and a compass. Each GPS fix reaches
 * onLocationChanged, which, under locationDataLocker, turns every point into metre offsets from
 * the user (x east, y south, z height) and refreshes the nearest, first and last distances.
 * Orientation readings land in sensorValues. A ViewThread eases currentAngles toward them, fills
 * in a last known location and the magnetic declination, and posts to handler every loop so
 * DrawOnTop redraws. onStart starts the listeners and the thread; onStop stops them and waits for
 * the thread to end.
 */
package com.brireRia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself both as the GPS location listener and as the GPS status listener in
 * startLocationService, so fixes and status changes arrive through the callbacks below.
 */
public class AreaCamera3DActivity extends Activity implements LocationListener, GpsStatus.Listener
{
	private LocationManager locationManager;
	private SensorManager mSensorManager;
	private DrawOnTop overDraw;
    /**
     * Replaced by each sensor event's array. Index 0 is read as azimuth, 1 as the X axis (pitch)
     * and 2 as the Y axis, matching the labels drawn in onDraw.
     */
    private float[] sensorValues = new float[3];//all values - x, y, z
	private Sensor sensor = null;
	/**
	 * Degrees. The default of 40 stays unless the camera reports a value above 10 in
	 * surfaceCreated. onDraw turns it into the eye's distance from the virtual screen.
	 */
	protected float horizonalViewAngle = 40;
	private DataBaseInterface databaseInterface;
	public SQLiteDatabase dataBase;
	public AreaData areaData = null;
	protected Bitmap img_RedFlag;
	private Bitmap img_Target;
	private Bitmap img_Arrow;
	/**
	 * Stays null until the first GPS fix or last known location. It is written by the GPS callback
	 * and by ViewThread, both inside locationDataLocker.
	 */
	private volatile Location currentUserLocation = null;
	/**
	 * Holds one offset per area location, in the same order as areaData.areaLocations, in metres
	 * from the user. After the first fix the entries are updated in place rather than replaced.
	 */
	protected ArrayList<LogicPoint> currentLocationOffsets = new ArrayList<LogicPoint>();
	/**
	 * The declination is computed once, from the first location ViewThread sees, and is then added
	 * to every azimuth used for drawing and for the compass.
	 */
	private volatile boolean isDeclinationCalculated = false;
	protected volatile float declination = 0;
	
	/**
	 * Smoothed angles in degrees. ViewThread eases indexes 0 and 1 toward the readings. The sensor
	 * listener sets index 2 directly, but only when the reading moves more than 10 degrees.
	 */
	protected float[] currentAngles = new float[3];	
	private ViewThread viewThread = null;
	/**
	 * Guards both offset lists and firstLocation, so onDraw never walks the lists while a fix is
	 * rewriting them.
	 */
	protected Object locationDataLocker = new Object();
	/**
	 * When true, onDraw places the target at mid-screen and adds the ground mark, a height
	 * difference label and the distance from the start.
	 */
	private boolean showDetails = false;
	
	/**
	 * A cached size of areaData.areaLocations. It is set in setReceivedIntent and bounds every
	 * loop over the points.
	 */
	protected volatile int areaLocationsCount = 0;
	// false draws the points as an open line: no fill, no closing edge (RouteCamera3DActivity)
	protected boolean closedPath = true;
	
	/**
	 * Set to false when the camera cannot be opened. onDraw then shows only a message.
	 */
	protected boolean hasCamera = true;
	/**
	 * The anchor fix. Offsets are computed once against it, and later fixes only shift them by the
	 * user's movement from it.
	 */
	private Location firstLocation = null;
	private ArrayList<LogicPoint> initialLocationOffsets = new ArrayList<LogicPoint>();
	
	/**
	 * The nearest-point state below is written by findMinDist on each fix and read by onDraw. Each
	 * field holds -1 until the first computation.
	 */
	public volatile LocationData closestPoint = null;
	private volatile double minDistance = -1;
	private volatile double distanceToFirstPoint = -1;
	private volatile double distanceToLastPoint = -1;
	private double closestPointFromStartDistance = -1;
	private volatile int closestPointIndex = -1;
	
	/**
	 * Holds -1 while the listener is stopped. It becomes LocationProvider.AVAILABLE on every fix,
	 * or takes the raw provider status from onStatusChanged.
	 */
	public volatile int lastGpsStatus = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Build.VERSION.SDK is a string. If parsing fails, sdk keeps -1, which counts as below 11,
		// so the title bar is hidden.
		int sdk = -1;
		try
		{
			sdk = new Integer(Build.VERSION.SDK).intValue();
		}
		catch(Exception ex)
		{;}
		if (sdk < 11) 
			requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //Requesting full screen
		// The two flags are distinct bits, so adding them gives the same mask as OR-ing them.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON + WindowManager.LayoutParams.FLAG_FULLSCREEN); //keeping screen on

		
		CameraPreview cammPreview = new CameraPreview(this);
		// This must be decoded before newOverlay runs, because the DrawOnTop constructor rescales
		// img_RedFlag by the display density.
		img_RedFlag = BitmapFactory.decodeResource(getResources(), R.drawable.red_flag);
		overDraw = newOverlay();
		// The camera surface is the content view. The overlay is added after it, so it is drawn on
		// top.
		setContentView(cammPreview);
		addContentView(overDraw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));	
		
		databaseInterface = new DataBaseInterface(this);
		// The database is opened here and closed in onDestroy.
		dataBase = databaseInterface.getWritableDatabase();
		
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);	        
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null)
        {
	        // This stays null on devices without an orientation sensor. startSensorEventListener
	        // passes it on as it is.
	        sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);        
        }
                
        img_Arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up); 
        img_Target = BitmapFactory.decodeResource(getResources(), R.drawable.target);
        
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// This loads the area points from the launch intent's extras.
			setReceivedIntent(startIntent, false);
		}		        
	}	
	
	/** The overlay drawn over the camera preview; LocationsCamera3DActivity draws its own. */
	DrawOnTop newOverlay()
	{
		return new DrawOnTop(this);
	}
	
	protected void setReceivedIntent(Intent intent, boolean save)
	{		
		
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			try
			{
				// A missing key replaces areaData with null. A failing read leaves the previous
				// value.
				areaData = bundle.getParcelable("AreaData");
			}
			catch (Exception ex)
			{;}														    		
		}
		
		// The count is refreshed only when area data is present, so a null result keeps the old
		// count.
		if (areaData != null)		
		{
			areaLocationsCount = areaData.areaLocations.size();
		}
	}
			
	@Override
	protected void onStart() 
	{
		super.onStart();
		startLocationService();
		startSensorEventListener();
		
		// A new thread is created on every start, because a Thread object cannot be started twice.
		// onStop joins the old one.
		viewThread = new ViewThread();
		viewThread.setThreadRunning(true);
		viewThread.start();		
	}

	@Override
	protected void onStop() 
	{		
		super.onStop();
		stopLocationService();
		stopSensorEventListener();
		
		if (viewThread != null)
		{
			boolean retry = true;
			// The flag is cleared first so the loop ends. join is retried after each interrupt, so
			// onStop returns only once the thread has finished and no second drawing thread can
			// overlap after a restart.
			viewThread.setThreadRunning(false);
			while (retry)
			{
				try 
				{
					viewThread.join();
					retry = false;
				} 
				catch (InterruptedException e) {;}
			}		
		}		
	}
	
	@Override
	protected void onDestroy() 
	{		
		 // The listeners are released here too, in case onStop did not run. The database is closed
		 // after super.onDestroy.
		 stopLocationService();
		 stopSensorEventListener();
		 super.onDestroy();
		 dataBase.close();
	}
	
	public boolean startLocationService()
	{
		boolean restarted = false;
		if (locationManager != null)
		{		  
		  try
		  {
			  // The update interval and distance are the application settings plus 1000 ms and 5
			  // m. For example, settings of 0 ms and 0 m request updates every 1000 ms or 5 m.
			  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, ApplicationSettings.gpsListenerMinTime + 1000, ApplicationSettings.gpsListenerMinDistance + 5 , this);			  		 
			  locationManager.addGpsStatusListener(this);
			  restarted = true;
		  }		  
		  catch(Exception ex)
		  {;}		  		
		}		
		// Returns true only when both registrations finished. It returns false when there is no
		// LocationManager or either call throws.
		return restarted;
	}
	
	public void stopLocationService(){
		if (locationManager != null) 
		{
			locationManager.removeUpdates(this);
			locationManager.removeGpsStatusListener(this);
			// Resetting the status marks GPS as not running until the next fix or status callback.
			lastGpsStatus = -1;
		}
	}	
	
	@Override
	public void onLocationChanged(Location location) 
	{		
		// The GPS status is marked AVAILABLE before the data updates, so readers see it as soon as
		// a fix arrives.
		lastGpsStatus = LocationProvider.AVAILABLE;
		// The lock keeps ViewThread's fallback location and onDraw's loop from seeing the offset
		// lists half rewritten.
		synchronized (locationDataLocker)
		{
			currentUserLocation = location;
			setLocationData();
		}
		
	}
	
	/**
	 * Callers must hold locationDataLocker; both callers do. The method does nothing until there
	 * is both a user location and area data.
	 */
	private void setLocationData()
	{
		if (currentUserLocation == null || areaData == null)
		{
			return;
		}
		
		// The nearest point and the first and last distances are recomputed on every fix, before
		// the offsets.
		findMinDist(currentUserLocation);
		getDistanceToFirstPoint(currentUserLocation);
		getDistanceToLastPoint(currentUserLocation);
		
		LocationPointData lpd_User = new LocationPointData();
		
		lpd_User.latitude = currentUserLocation.getLatitude();
		lpd_User.longitude = currentUserLocation.getLongitude();
		lpd_User.height = currentUserLocation.getAltitude();
		
		// One holder is reused for every point. getLocationOffset only reads its fields and
		// returns a new LogicPoint each call.
		LocationPointData lpd = new LocationPointData();
		
		// On the first call both lists are rebuilt from scratch, and this fix becomes the anchor.
		if (firstLocation == null)//I add current location as first location
		{
			initialLocationOffsets.clear();
			currentLocationOffsets.clear();
			
			for (int i=0; i<areaLocationsCount; i++)
			{
				LocationData ld = areaData.areaLocations.get(i);
				lpd.latitude = ld.latitude;
				lpd.longitude = ld.longitude;
				lpd.height = ld.height;
				
				LogicPoint logicPoint = getLocationOffset(lpd, lpd_User);
				this.currentLocationOffsets.add(logicPoint);
				// separate instance so the initial offsets stay unchanged
				initialLocationOffsets.add(getLocationOffset(lpd, lpd_User));
			}
			
			firstLocation = currentUserLocation;
		}
		else
		{
			// logicPoint is the anchor's offset from the user now. Adding it to each initial
			// offset moves the whole shape with the user.
			LocationPointData lpd_First = new LocationPointData();
			
			lpd_First.latitude = firstLocation.getLatitude();
			lpd_First.longitude = firstLocation.getLongitude();
			lpd_First.height = firstLocation.getAltitude();

			LogicPoint logicPoint = getLocationOffset(lpd_First, lpd_User);
			
			int size = initialLocationOffsets.size();
			// x, y and z follow the user. Example: a point 100 m east of the anchor, with the user
			// 30 m east of the anchor, gets 100 + (-30) = 70.
			for (int i=0; i<size; i++)
			{
				LogicPoint lp_Init = initialLocationOffsets.get(i);
				LogicPoint lp_Current = currentLocationOffsets.get(i);
				
				lp_Current.setX(lp_Init.getX() + logicPoint.getX());
				lp_Current.setY(lp_Init.getY() + logicPoint.getY());
				// Heights work the same way. For a point at 120 m, an anchor at 100 m and a user
				// at 95 m, the initial z is 20 and the shift is 5, giving 25, which equals 120
				// minus 95.
				lp_Current.setZ(lp_Init.getZ() + logicPoint.getZ());
			}
		}		
	}
	
	/**
	 * Each axis is measured separately with Utility.GetDistanceBetweenPoints at zero height. The
	 * sign comes from comparing coordinates. For example, a point west and north of the reference
	 * gets a negative x and a negative y.
	 */
	public static LogicPoint getLocationOffset(LocationPointData location, LocationPointData locationRef)
	{
		double lat_RefLocation = locationRef.latitude;
		double lon_RefLocation = locationRef.longitude;
		
		double lat_Loc = location.latitude;
		double lon_Loc = location.longitude;
		//x grows to the east, y grows to the south
		
		double xDiff = Utility.GetDistanceBetweenPoints(lat_RefLocation, lon_RefLocation, 0, lat_RefLocation, lon_Loc, 0);
		if (lon_Loc < lon_RefLocation)
		{
			xDiff = xDiff * -1;			
		}
		
		// North-south distance is measured along the reference longitude. The value is negated
		// when the point is north, because y grows toward the south, like screen y.
		double yDiff = Utility.GetDistanceBetweenPoints(lat_RefLocation, lon_RefLocation, 0, lat_Loc, lon_RefLocation, 0);
		if (lat_Loc > lat_RefLocation)
		{
			yDiff = yDiff * -1;			
		}
		
		// z is the plain altitude difference. A positive value means the point is higher than the
		// reference.
		double zDiff = location.height - locationRef.height; 
		
		LogicPoint lp = new LogicPoint();
		lp.setX(xDiff);
		lp.setY(yDiff);
		lp.setZ(zDiff);
		
		return lp;
	}
	
	private double getDistanceToFirstPoint(Location location)
	{
		// Returns -1 and leaves the stored field unchanged when there are no points.
		if (areaLocationsCount > 0)
		{
			LocationData locData = areaData.areaLocations.get(0);
			distanceToFirstPoint = Utility.GetDistanceBetweenPoints(locData.latitude, locData.longitude, 0, location.getLatitude(), location.getLongitude(), 0);														
			
			return distanceToFirstPoint;
		}
		return -1;
	}
	
	private double getDistanceToLastPoint(Location location)
	{
		if (areaLocationsCount > 0)
		{			
			// The last point is the one at index areaLocationsCount - 1.
			LocationData locData = areaData.areaLocations.get(areaLocationsCount - 1);
			distanceToLastPoint = Utility.GetDistanceBetweenPoints(locData.latitude, locData.longitude, 0, location.getLatitude(), location.getLongitude(), 0);
			
			return distanceToLastPoint;
							
		}		
		return -1;
	}
	
	/**
	 * This needs at least one area location, since it starts from index 0. It is a linear scan,
	 * and the strict comparison keeps the earlier index on ties.
	 */
	private double findMinDist(Location location) 
	{
		LocationData _closestPoint = areaData.areaLocations.get(0);
		double _minDistance = Utility.GetDistanceBetweenPoints(_closestPoint.latitude, _closestPoint.longitude, 0, location.getLatitude(), location.getLongitude(), 0);
		closestPointFromStartDistance = 0;
		closestPointIndex = 0;
		
		double cumulativeDistance = 0;
		
		// cumulativeDistance sums the segment lengths up to index i, giving the distance along the
		// path to that point. For example, with segments of 100 m and 50 m, a nearest point at
		// index 2 records 150.
		for (int i=1; i<areaLocationsCount; i++)
		{
			LocationData prevLocData = areaData.areaLocations.get(i-1);
			LocationData locData = areaData.areaLocations.get(i);
			
			double dist = Utility.GetDistanceBetweenPoints(locData.latitude, locData.longitude, 0, location.getLatitude(), location.getLongitude(), 0);
			
			double segmentLength = Utility.GetDistanceBetweenPoints(prevLocData.latitude, prevLocData.longitude, 0, locData.latitude, locData.longitude, 0);
			cumulativeDistance += segmentLength;			
			if (dist < _minDistance)
			{
				_minDistance = dist;
				_closestPoint = areaData.areaLocations.get(i);
				closestPointFromStartDistance = cumulativeDistance;
				closestPointIndex = i;
			}
		}

		// The distance and point are published together after the scan. The index and the
		// along-path distance are written during it.
		minDistance = _minDistance;
		closestPoint = _closestPoint;
	
		return minDistance;
	}
	
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		// This stores the provider's raw status code, replacing the AVAILABLE set by the last fix.
		lastGpsStatus = status;		
	}
	
	public Location getLastKnownLocation()
	{
		// Reads only the GPS provider. It returns null when there is no LocationManager.
		return locationManager != null ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
	}

	@Override
	public void onGpsStatusChanged(int event) 
	{				
	}
	
	private final SensorEventListener mListener = new SensorEventListener() 
	{
		public void onSensorChanged(SensorEvent event) 
		{
			// The event's array is kept by reference, not copied.
			sensorValues = event.values;
			
			// A dead band of 10 degrees. From 0, a reading of 8 leaves the angle at 0, while a
			// reading of 12 sets it straight to 12 without easing.
			if (Math.abs(event.values[2] - currentAngles[2]) > 10)
			{
				currentAngles[2] = event.values[2];
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
	
	private void startSensorEventListener()
	{
		if (mSensorManager != null)
        {
	        // The fastest rate is requested. The listener does little work, and ViewThread does
	        // the smoothing.
	        mSensorManager.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
		
	}	
	
	public void stopSensorEventListener()
	{
		if (mSensorManager != null)
		{
			mSensorManager.unregisterListener(mListener);
		}		
	}
	
	public float[] getSensorValues()
	{
		return sensorValues;
	}
	
	public Sensor getSensor()
	{
		return sensor;
	}
	
	/**
	 * The render loop. Each pass eases the angles, fills in a missing location and the
	 * declination, then asks the UI thread to redraw and sleeps.
	 */
	class ViewThread extends Thread 
	{
		/**
		 * Volatile, so the false written by onStop on the UI thread is seen by the loop.
		 */
		private volatile boolean _run = false;

		public void setThreadRunning(boolean run) 
		{
			_run = run;
		}

		@Override
		public void run() 
		{
			double diffAbs = 0;
			
			// Counts loop passes. arrowAlter advances only on even passes.
			int counter2 = 0;
			
			while (_run) 
			{
				if (sensorValues != null)
				{
					//azimuth smoothing
					diffAbs = Math.abs(currentAngles[0] - sensorValues[0]);
					
					// Gaps of 10 degrees or less are ignored, so the smoothed azimuth may rest up
					// to 10 degrees from the reading.
					if (diffAbs > 10)
					{								
						// This wraps the current value by 360 so the step goes the short way
						// round. For example, current 350 and reading 5 give a gap of 345. Current
						// becomes -10, the gap becomes 15, and the step moves it to -9. The
						// smoothed value may therefore leave the 0 to 360 range, which the
						// trigonometry in onDraw tolerates.
						if (diffAbs > 180)
						{
							if (sensorValues[0] > currentAngles[0])
							{
								currentAngles[0] = currentAngles[0] + 360;
							}
							else
							{
								currentAngles[0] = currentAngles[0] - 360;
							}							
						
							diffAbs = Math.abs(currentAngles[0] - sensorValues[0]);
						}
						
						// The step grows with the gap: 1 degree below 18, 2 below 45, 5 below 90,
						// 10 below 180, otherwise 15. For example, a 100 degree gap closes 10
						// degrees per pass.
						if (diffAbs < 18)
						{
							if (currentAngles[0] > sensorValues[0])
							{
								currentAngles[0] = currentAngles[0] - 1;
							}
							else
							{
								currentAngles[0] = currentAngles[0] + 1;
							}
						}
						else if (diffAbs >= 18 && diffAbs < 45)
						{
							if (currentAngles[0] > sensorValues[0])
							{
								currentAngles[0] = currentAngles[0] - 2;
							}
							else
							{
								currentAngles[0] = currentAngles[0] + 2;
							}
						}
						else if (diffAbs >= 45 && diffAbs < 90)
						{
							if (currentAngles[0] > sensorValues[0])
							{
								currentAngles[0] = currentAngles[0] - 5;
							}
							else
							{
								currentAngles[0] = currentAngles[0] + 5;
							}							
						}
						else if (diffAbs >= 90 && diffAbs < 180)
						{
							if (currentAngles[0] > sensorValues[0])
							{
								currentAngles[0] = currentAngles[0] - 10;
							}
							else
							{
								currentAngles[0] = currentAngles[0] + 10;
							}							
						}
						else if (diffAbs >= 180)
						{
							if (currentAngles[0] > sensorValues[0])
							{
								currentAngles[0] = currentAngles[0] - 15;
							}
							else
							{
								currentAngles[0] = currentAngles[0] + 15;
							}							
						}												
					}
					
					//x-axis (pitch) smoothing
					diffAbs = Math.abs(currentAngles[1] - sensorValues[1]);
					
					// Pitch uses the same scheme, but wraps by 180 when the gap exceeds 90. For
					// example, current 80 and reading -95 give a gap of 175. Current becomes -100,
					// the gap becomes 5, and a 1 degree step gives -99.
					if (diffAbs > 10)
					{								
						if (diffAbs > 90)
						{
							if (sensorValues[1] > currentAngles[1])
							{
								currentAngles[1] = currentAngles[1] + 180;
							}
							else
							{
								currentAngles[1] = currentAngles[1] - 180;
							}							
						
							diffAbs = Math.abs(currentAngles[1] - sensorValues[1]);
						}
						
						// Pitch steps are 1, 2, 4, 8 and 10 degrees, with thresholds at 9, 20, 45
						// and 90.
						if (diffAbs < 9)
						{
							if (currentAngles[1] > sensorValues[1])
							{
								currentAngles[1] = currentAngles[1] - 1;
							}
							else
							{
								currentAngles[1] = currentAngles[1] + 1;
							}
						}
						else if (diffAbs >= 9 && diffAbs < 20)
						{
							if (currentAngles[1] > sensorValues[1])
							{
								currentAngles[1] = currentAngles[1] - 2;
							}
							else
							{
								currentAngles[1] = currentAngles[1] + 2;
							}
						}
						else if (diffAbs >= 20 && diffAbs < 45)
						{
							if (currentAngles[1] > sensorValues[1])
							{
								currentAngles[1] = currentAngles[1] - 4;
							}
							else
							{
								currentAngles[1] = currentAngles[1] + 4;
							}							
						}
						else if (diffAbs >= 45 && diffAbs < 90)
						{
							if (currentAngles[1] > sensorValues[1])
							{
								currentAngles[1] = currentAngles[1] - 8;
							}
							else
							{
								currentAngles[1] = currentAngles[1] + 8;
							}							
						}
						else if (diffAbs >= 90)
						{
							if (currentAngles[1] > sensorValues[1])
							{
								currentAngles[1] = currentAngles[1] - 10;
							}
							else
							{
								currentAngles[1] = currentAngles[1] + 10;
							}							
						}												
					}
				}
				else
				{
					// With no readings the view is reset to level and facing the zero azimuth.
					currentAngles[0] = 0;	
					currentAngles[1] = 0;	
					currentAngles[2] = 0;
				}
				
				// This is checked again inside the lock, because a GPS fix may arrive between the
				// two checks. The last known GPS location stands in until then, and
				// setLocationData runs under the lock as it requires.
				if (currentUserLocation == null)
				{					
					synchronized (locationDataLocker)
					{
						if (currentUserLocation == null)
						{
							currentUserLocation = getLastKnownLocation();
							if (currentUserLocation != null)
							{
								setLocationData();
							}
						}
					}					
				}
				
				// The declination is computed once, from the first known position, using that
				// fix's time in milliseconds. It is not refreshed as the user moves.
				if (!isDeclinationCalculated && currentUserLocation != null)
				{								
					GeomagneticField gf = new GeomagneticField((float)currentUserLocation.getLatitude(),
							(float)currentUserLocation.getLongitude(), 
							(float)currentUserLocation.getAltitude(), 
							currentUserLocation.getTime());
					declination = gf.getDeclination();
					isDeclinationCalculated = true;					
				}							
				
				// handler was created with the activity on the UI thread, so the redraw it
				// triggers runs there rather than on this thread.
				handler.sendEmptyMessage(0);
				
				try
				{
					// Each pass takes about 30 ms plus its own work. This sets both the redraw
					// rate and the easing speed.
					Thread.sleep(30);
				}
				catch(InterruptedException ex){ex.printStackTrace();}	
				
				// This counter cycles from 0 to 9.
				notificationCounter++;
				if (notificationCounter == 10)
				{
					notificationCounter = 0;
				}
				
				if (counter2 % 2 == 0)
				{
					// Cycles from 0 to 9 every two passes. onDraw adds it in pixels to the arrow's
					// y position, so the arrow bobs.
					arrowAlter++;
					
					if (arrowAlter >= 10)
					{
						arrowAlter = 0;
					}
				}
				
				counter2++;
			}
		}		
	}	
	
	private int notificationCounter = 0;
	private int arrowAlter = 0;
	
	/**
	 * Message 0 invalidates the overlay, which makes the view system call onDraw. Exceptions are
	 * swallowed.
	 */
	public Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			try
			{
				if (msg.what == 0)
				{
					overDraw.invalidate();
					overDraw.refreshDrawableState();	
				}		
			}
			catch(Exception ex){;}			
		}
	};
	
	/**
	 * The surface callbacks own the Camera. It is opened in surfaceCreated, sized and started in
	 * surfaceChanged, and released in surfaceDestroyed.
	 */
	class CameraPreview extends SurfaceView implements SurfaceHolder.Callback 
	{
		private SurfaceHolder mHolder;
	    private Camera mCamera;
	    private Method methodGetSizes;
	    private Object[] methodArgs = new Object[0];
	    
	    CameraPreview(Context context) 
	    {
	        super(context);

	        // Install a SurfaceHolder.Callback so we get notified when the
	        // underlying surface is created and destroyed.
	        mHolder = getHolder();
	        mHolder.addCallback(this);
	        // The push-buffer type is what camera previews need on older platform versions. Newer
	        // versions set it themselves.
	        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    }

	    public void surfaceCreated(SurfaceHolder holder) 
	    {
	        // The Surface has been created, acquire the camera and tell it where
	        // to draw.
	    	try
	        {
	           // If opening fails or returns null, hasCamera becomes false and the overlay shows
	           // only a message.
	           mCamera = Camera.open();
	        }
	        catch(Exception ex){;}
	        
	        if (mCamera == null)
	        {
	        	hasCamera = false;
	        }
	        else
	        {
	        	Camera.Parameters param = mCamera.getParameters();
		        		      
		        // The getHorizontalViewAngle Method is looked up by reflection once and cached in
		        // the activity field across surface recreations. If it is missing, the 40 degree
		        // default stays.
		        if (method_GetHorizontalAngle == null)
				{
					try
					{
						method_GetHorizontalAngle = param.getClass().getMethod("getHorizontalViewAngle", noParameterTypes);
					}
					catch(NoSuchMethodException ex)
					{
						method_GetHorizontalAngle = null;
					}
				}
				
				if (method_GetHorizontalAngle != null)
				{
					try
					{
						float value = ((Float)method_GetHorizontalAngle.invoke(param, noArguments)).floatValue();

						// Reported values of 10 degrees or less are ignored and the current angle
						// is kept.
						if (value > 10)
						{
							horizonalViewAngle = value;
						}
					}
					catch(Exception ex) {;}					
				}
		        
		        try 
		        {
		            // This only binds the surface. The preview itself starts in surfaceChanged.
		            mCamera.setPreviewDisplay(holder);
		        } 
		        catch (IOException exception) 
		        {
		            exception.printStackTrace();
		        }
	        }
	        
	    }

	    public void surfaceDestroyed(SurfaceHolder holder) 
	    {	    
	        // Surface will be destroyed when we return, so stop the preview.
	        if (mCamera != null) 
	        {
	            // The preview is stopped before the camera is released. mCamera is cleared so a
	            // later surfaceChanged skips the setup.
	            mCamera.stopPreview();
	            mCamera.release();
	            mCamera = null;
	        }
	    }

	    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
	    {	    	
	    	Log.d("Surface width", "= " + w);
	        Log.d("Surface height", "= " + h);	        

	        if (mCamera != null)
	        {
	        	// This parses the SDK string again here, without a fallback.
	        	int sdk = new Integer(Build.VERSION.SDK).intValue();
		        
		        try  	
		        {
			        // The preview is rotated 90 degrees for portrait. On SDK 8 and up this goes
			        // through reflection; before that, the orientation and rotation parameter
			        // strings are used. Any failure is ignored.
			        if (sdk >= 8)//starting with android 2.2 we can change camera orientation
			        {        	
			        	setDisplayOrientation(mCamera, 90);
			        }
		        	else
		        	{
		        		Camera.Parameters parameters = mCamera.getParameters();
		                parameters.set("orientation", "portrait");
		                parameters.set("rotation", 90);
		                mCamera.setParameters(parameters);
		        	}
		        }
		        catch(Exception ex)	{;}
		        
		        // On SDK 5 and up, w and h are replaced by the best supported preview size.
		        // Otherwise, or when the size query returns null, the surface size itself is
		        // requested.
		        if (sdk >= 5)//supported sizes can be queried from android 2.0
		        {        	
		        	// Now that the size is known, set up the camera parameters and begin
	        		// the preview.         
			        List<Size> sizes = getSupportedPreviewSizes(mCamera);

			        Size size;
			        
			        if (sizes != null)
			        {
				        size = getOptimalPreviewSize(sizes, w, h);
				        
				        w = size.width;
				        h = size.height;
			        
				        Log.d("Optimal width", "= " + w);
				        Log.d("Optimal height", "= " + h);
			        }
		        }
		        
		        
		        try
		        {        
			        // The preview size is set just before starting. If either step throws, the
			        // failure is swallowed and no preview runs.
			        requestLayout();
			        Camera.Parameters parameters = mCamera.getParameters();	        
			        parameters.setPreviewSize(w, h);		        
			        mCamera.setParameters(parameters);
			        		        
			        mCamera.startPreview();        	
	            	Log.d("Preview started", "ok");
		        }
		        catch(Exception ex){;}
	        }	        
	    }
	    
	    /**
	     * First, among sizes within 0.1 of the surface aspect ratio, this picks the one whose
	     * height is nearest h. If none qualifies, the ratio is dropped. For example, a 480x800
	     * surface (ratio 0.6) offered 800x480 and 640x480 matches neither ratio. Both heights are
	     * 480, so the first listed wins because the comparison is strict.
	     */
	    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) 
	    {
	        final double ASPECT_TOLERANCE = 0.1;
	        double targetRatio = (double) w / h;
	        
	        if (sizes == null) 
	        {
	        	return null;
	        }

	        Size optimalSize = null;
	        double minDiff = Double.MAX_VALUE;

	        int targetHeight = h;
	        
	        // Try to find an size match aspect ratio and size
	        for (Size size : sizes) 
	        {
	            double ratio = (double) size.width / size.height;
	            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) 
	            {
	            	continue;
	            }
	            
	            if (Math.abs(size.height - targetHeight) < minDiff) 
	            {
	                optimalSize = size;
	                minDiff = Math.abs(size.height - targetHeight);
	            }
	        }

	        // Cannot find the one match the aspect ratio, ignore the requirement
	        if (optimalSize == null) 
	        {
	            minDiff = Double.MAX_VALUE;
	            for (Size size : sizes) 
	            {
	                if (Math.abs(size.height - targetHeight) < minDiff) 
	                {
	                    optimalSize = size;
	                    minDiff = Math.abs(size.height - targetHeight);
	                }
	            }
	        }
	        
	        return optimalSize;
	    }
	    
	    protected void setDisplayOrientation(Camera camera, int angle)
	    {
	        Method downPolymorphic;
	        try
	        {
	            // Uses reflection so this code also runs on platforms whose Camera lacks the
	            // method. A lookup or call failure leaves the orientation unchanged.
	            downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
	            if (downPolymorphic != null)
	                downPolymorphic.invoke(camera, new Object[] { angle });
	        }
	        catch (Exception e1)
	        {
	        	;
	        }
	    }	    
	    
	    /**
	     * Uses reflection for the same reason. It returns null when the lookup or call fails, and
	     * logs the count and first size on success.
	     */
	    @SuppressWarnings("unchecked")
		private List<Size> getSupportedPreviewSizes(Camera mCamera)
	    {
	    	List<Size> sizes = null;
	    	try
	    	{
	    		methodGetSizes = mCamera.getParameters().getClass().getMethod("getSupportedPreviewSizes");
	    		sizes = (List<Size>)methodGetSizes.invoke(mCamera.getParameters(), methodArgs);
	    		
	    		Log.d("Sizes count", " =" + sizes.size());
	    		
	    		if(sizes.size() > 0)
	    		{
	    			Log.d("Size 1", sizes.get(0).width + ", " + sizes.get(0).height);
	    		}
	    	}
	    	catch(SecurityException e)
	    	{
	    		e.printStackTrace();
	    	}
	    	catch(NoSuchMethodException e)
	    	{
	    		e.printStackTrace();
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}

	    	return sizes;
	    }	 
	}
	
	/**
	 * A reflection cache shared by CameraPreview. The two empty arrays are the argument lists for
	 * the no-argument getter.
	 */
	private Method method_GetHorizontalAngle = null;
	@SuppressWarnings("rawtypes")
	private static final Class[] noParameterTypes = new Class[]{};
	private Object[] noArguments = new Object[]{};
	
	/**
	 * The transparent view over the preview. Its constructor builds density-scaled paints. Each
	 * redraw projects the points, draws the shape, the labels and the nearest-point guide, and
	 * finishes with the compass.
	 */
	class DrawOnTop extends View 
	{
		protected float density = 1;
		private AreaCamera3DActivity cameraActivity;
		protected Paint paint_LocationText;
		private Paint paint_LocationTextSmall;
		protected Paint paint_LocationDistanceText;
		private Paint paint_HeightText;
		protected Paint paint_LocationBackground;	
		
		private Paint dp_paintCompasRed;
		private Paint dp_paintCompasBlue;
		
		private Paint paint_Polygon;
		private Paint paint_Polygon2;
		
		public DrawOnTop(AreaCamera3DActivity cameraActivity) 
		{
			super(cameraActivity);
			this.cameraActivity = cameraActivity;
			
			density = getResources().getDisplayMetrics().density;
			
			if(img_RedFlag != null)
			{
				// This replaces the activity's bitmap with a density-scaled copy. It relies on the
				// bitmap having been decoded before this constructor runs.
				img_RedFlag = Utility.resizeImage(img_RedFlag, density);		
			}
			
			paint_LocationText = new Paint();
			paint_LocationText.setColor(Color.argb(255, 255, 255, 210));
			paint_LocationText.setTextSize(16 * density);
			paint_LocationText.setAntiAlias(true);
			paint_LocationText.setTypeface(Typeface.DEFAULT_BOLD);
			
			paint_LocationTextSmall = new Paint();
			paint_LocationTextSmall.setColor(Color.argb(255, 255, 255, 210));
			paint_LocationTextSmall.setTextSize(12 * density);
			paint_LocationTextSmall.setAntiAlias(true);			
			
			paint_LocationDistanceText = new Paint();
			paint_LocationDistanceText.setColor(Color.argb(255, 255, 255, 170));
			paint_LocationDistanceText.setTextSize(18 * density);
			paint_LocationDistanceText.setAntiAlias(true);
			paint_LocationDistanceText.setTypeface(Typeface.DEFAULT_BOLD);
			
			paint_HeightText = new Paint();
			paint_HeightText.setColor(Color.argb(255, 205, 255, 220));
			paint_HeightText.setTextSize(14 * density);
			paint_HeightText.setAntiAlias(true);
			paint_HeightText.setTypeface(Typeface.DEFAULT_BOLD);
									
			paint_LocationBackground = new Paint();
			paint_LocationBackground.setColor(Color.argb(220, 25, 25, 25));	
			paint_LocationBackground.setStyle(Paint.Style.FILL);
			
			dp_paintCompasRed = new Paint();
	        dp_paintCompasRed.setAntiAlias(true);
	        dp_paintCompasRed.setColor(Color.argb(255, 250, 80, 50));
	        	        
	        dp_paintCompasBlue = new Paint();
	        dp_paintCompasBlue.setAntiAlias(true);	        
	        dp_paintCompasBlue.setColor(Color.argb(255, 50, 80, 250));
	        
	        // A translucent green fill for a closed shape. paint_Polygon2 is the white outline
	        // drawn over it and is also the only paint used for open lines.
	        paint_Polygon = new Paint();
	        paint_Polygon.setColor(Color.argb(170, 20, 230, 20));
			paint_Polygon.setStyle(Paint.Style.FILL);
			paint_Polygon.setAntiAlias(true);
			
			paint_Polygon2 = new Paint();
			paint_Polygon2.setColor(Color.argb(230, 250, 250, 250));
			paint_Polygon2.setStyle(Paint.Style.STROKE);
			paint_Polygon2.setStrokeWidth(2 * density);			
			paint_Polygon2.setAntiAlias(true);			
		}
						
		@Override
		protected void onDraw(Canvas canvas) 
		{
			boolean drawFirstPoint = false;
			
			// One scratch paint is reused for every marker and line in this frame. Its colour,
			// stroke width and dash effect carry over from one draw to the next.
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(22);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			
			if (!hasCamera)
			{
				paint.setColor(Color.RED);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText("No camera device!", canvas.getWidth() / 2, canvas.getHeight() / 2, paint);
			}
			else
			{
				
				// The raw sensor readings are printed top-left. They are not the smoothed angles
				// used below.
				if (sensorValues != null)
				{
					paint.setColor(Color.YELLOW);
					paint.setTextSize(15);
					canvas.drawText("Z axis (Azimuth): " + (int)sensorValues[0] + "\u00B0", 10, 5 + paint.getTextSize(), paint);
					canvas.drawText("X axis: " + (int)sensorValues[1] + "\u00B0", 10, 5 + paint.getTextSize() * 2 + 5, paint);
					canvas.drawText("Y axis: " + (int)sensorValues[2] + "\u00B0", 10, 5 + paint.getTextSize() * 3 + 10, paint);
				}
				
				if (currentUserLocation != null)
				{					
					float closestLocX = -1, closestLocY = -1;
					float firstLocX = -1, firstLocY = -1;
										
					// Rotations:				
					float angle_Z_Axis = -(float)((currentAngles[0] + declination) * Math.PI) / 180f; 	// rotation around Z axis 		
					float angle_X_Axis = (float)(currentAngles[1] * Math.PI) / 180f;					// rotation around X axis	
					float angle_Y_Axis = (float)(currentAngles[2] * Math.PI) / 180f;					// rotation around Y axis
					
					float sin_z = (float) Math.sin(angle_Z_Axis);
					float cos_z = (float) Math.cos(angle_Z_Axis);
					
					float sin_x = (float) Math.sin(angle_X_Axis);
					float cos_x = (float) Math.cos(angle_X_Axis);
					
					float sin_y = (float) Math.sin(angle_Y_Axis);
					float cos_y = (float) Math.cos(angle_Y_Axis);
					
					// The virtual screen is one unit wide and lies in the plane z = 0. The eye
					// sits at (xC, yC, zC) on the +z side, and offsets in metres are rotated about
					// the eye's axes and then projected onto that plane.
					float logicDisplayWidth = 1;
					
					float screenWidth = getWidth();
					float screenHeight = getHeight();					
					
					// The logical height keeps the screen's aspect. For example, 480x800 pixels
					// gives a height of about 1.667.
					float logicDisplayHeight = logicDisplayWidth * (screenHeight / screenWidth); 
					
					float angle = (float) (horizonalViewAngle / 2 * Math.PI) / 180f; 
					// This places the eye so that the unit-wide screen spans the camera's view
					// angle. For 40 degrees, the half-angle is 20 degrees, tan is about 0.364, and
					// the distance is about 1.374.
					float viewPointDistance = (float) ((logicDisplayWidth / 2) / Math.tan(angle));
					
					// view point
					float xC = logicDisplayWidth / 2;
					float yC = logicDisplayHeight / 2;
					float zC = viewPointDistance;
					
					float centerX = screenWidth / 2;					
					float centerY;
																
					if (showDetails)
					{
						centerY = (screenHeight / 2) + (20 * density);//center + 20 dp
					}
					else
					{
						// Without details the target tracks pitch. On an 800 px screen at density
						// 1, level (cos 1) gives 780 - 380 = 400, which is mid-screen. A pitch of
						// ±90 degrees (cos 0) gives 780, which is 20 dp above the bottom.
						centerY = screenHeight - 20 * density - (float)Math.abs(Math.cos(angle_X_Axis))*((screenHeight / 2) - 20 * density);
					}
					
					float currentLength = 0;					
					// The minimum on-screen length gathered before a new vertex is added. For
					// example, 480 px at density 1.5 gives 8 px. Shorter runs are merged, except
					// in the first and last pairs and at the nearest point.
					float lenStep = screenWidth / (40 * density);
					
					//PE
					float xScreen_PE = 0;
					float yScreen_PE = 0;
													
					float dist_PointToViewPoint_PE = 0;
					float dist_PointToProjectionPoint_PE = 0;
					
					float xScreen_PE_T = 0;
					float yScreen_PE_T = 0;
	
					float heightDiffClosestPoint = 0;
					
					if (sensorValues == null)
					{
						// This returns before anything else is drawn, including the compass.
						return;
					}	
					
					// Drawing target
					paint.setColor(Color.RED);
					canvas.drawCircle(centerX, centerY, 8 * density, paint);
					
					paint.setColor(Color.rgb(35, 185, 35));
					paint.setStrokeWidth(3 * density);
									
					Path path = new Path();
					
					// The lock keeps the offsets fixed for the whole walk over point pairs.
					synchronized(locationDataLocker)
					{
						// The loop walks consecutive pairs, so fewer than two points draw no
						// shape. Each inner vertex is rotated twice, once as the second point of a
						// pair and once as the first point of the next.
						for (int lpIndex=0; lpIndex<currentLocationOffsets.size() - 1; lpIndex++) 
						{					
							LogicPoint logicPoint1 = currentLocationOffsets.get(lpIndex);
							LogicPoint logicPoint2 = currentLocationOffsets.get(lpIndex + 1);
							
							//Original
							float xT1 = (float) logicPoint1.getX();
							float yT1 = (float) logicPoint1.getY();							
							float zT1 = (float) logicPoint1.getZ();
											
							float xT2 = (float) logicPoint2.getX();
							float yT2 = (float) logicPoint2.getY();
							float zT2 = (float) logicPoint2.getZ();
							
							//First rotate around axis Z
							float xT_r1 = (xT1 - xC) * cos_z + xC - (yT1 - yC) * sin_z;
							float yT_r1 = (xT1 - xC) * sin_z + yC + (yT1 - yC) * cos_z;
							
							//Second rotate around axis X
							float zT_r1 = (zT1 - zC) * cos_x + zC - (yT_r1 - yC) * sin_x;
							yT_r1 = (zT1 - zC) * sin_x + yC + (yT_r1 - yC) * cos_x;
							
							//Third rotation around axis Y
							float zTmp = zT_r1;
							zT_r1 = (zT_r1 - zC) * cos_y + zC - (xT_r1 - xC) * sin_y;
							xT_r1 = (zTmp - zC) * sin_y + xC + (xT_r1 - xC) * cos_y;
							
							//Point 2 rotation
							
							//First rotate around axis Z
							float xT_r2 = (xT2 - xC) * cos_z + xC - (yT2 - yC) * sin_z;
							float yT_r2 = (xT2 - xC) * sin_z + yC + (yT2 - yC) * cos_z;
							
							//Second rotate around axis X
							float zT_r2 = (zT2 - zC) * cos_x + zC - (yT_r2 - yC) * sin_x;
							yT_r2 = (zT2 - zC) * sin_x + yC + (yT_r2 - yC) * cos_x;
							
							//Third rotation around axis Y
							zTmp = zT_r2;
							zT_r2 = (zT_r2 - zC) * cos_y + zC - (xT_r2 - xC) * sin_y;
							xT_r2 = (zTmp - zC) * sin_y + xC + (xT_r2 - xC) * cos_y;
	
							//project point 1 on the screen:
							
							float z1_Diff = (zT_r1 - zC);						
							// A point level with the eye has no projection onto the screen, so the
							// whole pair is skipped.
							if (z1_Diff == 0)
							{
								continue;
							}							
							
							//Intersection point with screen							
							float xP1 = - ((xT_r1 - xC) * zC) / z1_Diff + xC;
							float yP1 = - ((yT_r1 - yC) * zC) / z1_Diff + yC;
														
							//project point 2 on the screen:
							
							float z2_Diff = (zT_r2 - zC);						
							if (z2_Diff == 0)
							{
								continue;
							}							
																												
							float xP2 = - ((xT_r2 - xC) * zC) / z2_Diff + xC;
							float yP2 = - ((yT_r2 - yC) * zC) / z2_Diff + yC;
							
							float xScreen1 = xP1 * screenWidth;
							// Both axes scale by the width, because logical units are screen
							// widths. For example, y = 1.0 on a 480 px-wide screen maps to 480 px.
							float yScreen1 = yP1 * screenWidth;

							float xScreen2 = xP2 * screenWidth;
							float yScreen2 = yP2 * screenWidth;																								
														
							//begin first point test						
							float dX = xC - xT_r1;
							float dY = yC - yT_r1;
							float dZ = zC - zT_r1;
							
							// Visibility test. A point counts as behind the screen when it is
							// farther from the eye than from its own projection. Every point with
							// z below 0 passes; points at or beyond the eye's z fail.
							double dist_Point_1_ToViewPoint = Math.sqrt(dX*dX + dY*dY + dZ*dZ);
																				
							dX = xP1 - xT_r1;
							dY = yP1 - yT_r1;
							dZ = 0 - zT_r1;							
							
							double dist_Point_1_ToProjectionPoint = Math.sqrt(dX*dX + dY*dY + dZ*dZ);
								
							//begin second point test
							dX = xC - xT_r2;
							dY = yC - yT_r2;
							dZ = zC - zT_r2;							
							
							float dist_Point_2_ToViewPoint = (float)Math.sqrt(dX*dX + dY*dY + dZ*dZ);
																				
							dX = xP2 - xT_r2;
							dY = yP2 - yT_r2;
							dZ = 0 - zT_r2;							
							
							float dist_Point_2_ToProjectionPoint = (float)Math.sqrt(dX*dX + dY*dY + dZ*dZ);
																		
							float currentX, currentY;
							
							if (dist_Point_1_ToViewPoint > dist_Point_1_ToProjectionPoint && dist_Point_2_ToViewPoint > dist_Point_2_ToProjectionPoint)//both behind the screen
							{
								// The first pair starts the path at its first point, whatever the
								// first point's own visibility.
								if (lpIndex == 0)
								{
									currentX = xScreen1; currentY = yScreen1;
									
									path.moveTo(currentX, currentY);
									path.lineTo(currentX, currentY);
								}
								
								double diffX = xScreen2 - xScreen1;
								double diffY = yScreen2 - yScreen1;
								double hipotenuze = Math.sqrt(diffX*diffX + diffY*diffY);//hipotenuze
																
								currentLength += hipotenuze;								
																								
								// The vertex is held back while the merged length stays under
								// lenStep, except in the first and last pairs and the nearest
								// point's pair. The running length carries on into the next pair.
								if (currentLength < lenStep && (lpIndex != 0 && lpIndex != currentLocationOffsets.size() - 2) && closestPointIndex != lpIndex)
								{
									continue;
								}
								
								currentLength = 0;
								currentX = xScreen2;
								currentY = yScreen2;								
							}
							else if (dist_Point_1_ToViewPoint < dist_Point_1_ToProjectionPoint && dist_Point_2_ToViewPoint < dist_Point_2_ToProjectionPoint)//both in front of the screen
							{
								currentLength = 0;
								
								// A point beyond the eye projects through it upside down, so it is
								// mirrored through the target centre.
								if (zT_r1 > zC) 
								{									
									
									xScreen1 = (2 * centerX - xScreen1);
									yScreen1 = (2 * centerY - yScreen1);
								}
								
								if (zT_r2 > zC) 
								{									
									
									xScreen2 = (2 * centerX - xScreen2);
									yScreen2 = (2 * centerY - yScreen2);
								}
								
								// A point in front of the screen that still lands inside the view
								// is pushed to the left or right edge, by its side of the centre.
								// For example, on a 480 px width, x = 100 becomes 0 and x = 300
								// becomes 480.
								if (xScreen1 >= 0 && xScreen1 <= screenWidth && yScreen1 >= 0 && yScreen1 <= screenHeight)
								{									
									if (xScreen1 < centerX)
									{
										xScreen1 = 0;
									}
									if (xScreen1 >= centerX)
									{
										xScreen1 = screenWidth;
									}									
								}
								
								if (xScreen2 >= 0 && xScreen2 <= screenWidth && yScreen2 >= 0 && yScreen2 <= screenHeight)
								{									
									if (xScreen2 < centerX)
									{
										xScreen2 = 0;
									}
									if (xScreen2 >= centerX)
									{
										xScreen2 = screenWidth;
									}									
								}
								
								if (lpIndex == 0)
								{
									path.moveTo(xScreen1, yScreen1);
									path.lineTo(xScreen1, yScreen1);
								}
								
								currentX = xScreen2;
								currentY = yScreen2;														
							}
							else if (dist_Point_1_ToViewPoint > dist_Point_1_ToProjectionPoint && dist_Point_2_ToViewPoint < dist_Point_2_ToProjectionPoint)//second in front of the screen
							{								
								if (zT_r2 > zC) 
								{									
									xScreen2 = (2 * centerX - xScreen2);
									yScreen2 = (2 * centerY - yScreen2);
								}
								
								if (xScreen2 >= 0 && xScreen2 <= screenWidth && yScreen2 >= 0 && yScreen2 <= screenHeight)
								{									
									if (xScreen2 < centerX)
									{
										xScreen2 = 0;
									}
									if (xScreen2 >= centerX)
									{
										xScreen2 = screenWidth;
									}									
								}
								
								if (lpIndex == 0)
								{
									currentX = xScreen1; currentY = yScreen1;
									
									path.moveTo(currentX, currentY);
									path.lineTo(currentX, currentY);
								}
								
								double diffX = xScreen2 - xScreen1;
								double diffY = yScreen2 - yScreen1;
								double hipotenuze = Math.sqrt(diffX*diffX + diffY*diffY);//hipotenuze
																
								currentLength += hipotenuze;								
																								
								if (currentLength < lenStep && (lpIndex != 0 && lpIndex != currentLocationOffsets.size() - 2) && closestPointIndex != lpIndex)
								{
									continue;
								}
								
								currentLength = 0;
								currentX = xScreen2;
								currentY = yScreen2;								
							}
							else if (dist_Point_1_ToViewPoint < dist_Point_1_ToProjectionPoint && dist_Point_2_ToViewPoint > dist_Point_2_ToProjectionPoint)//first point in front of the screen
							{
								if (zT_r1 > zC) 
								{									
									xScreen1 = (2 * centerX - xScreen1);
									yScreen1 = (2 * centerY - yScreen1);
								}
								
								if (xScreen1 >= 0 && xScreen1 <= screenWidth && yScreen1 >= 0 && yScreen1 <= screenHeight)
								{									
									if (xScreen1 < centerX)
									{
										xScreen1 = 0;
									}
									if (xScreen1 >= centerX)
									{
										xScreen1 = screenWidth;
									}									
								}

								if (lpIndex == 0)
								{
									currentX = xScreen1; currentY = yScreen1;
									
									path.moveTo(currentX, currentY);									
									path.lineTo(currentX, currentY);
								}
																
								double diffX = xScreen2 - xScreen1;
								double diffY = yScreen2 - yScreen1;
								double hipotenuze = Math.sqrt(diffX*diffX + diffY*diffY);//hipotenuze
																
								currentLength += hipotenuze;								
																								
								if (currentLength < lenStep && (lpIndex != 0 && lpIndex != currentLocationOffsets.size() - 2) && closestPointIndex != lpIndex)
								{
									continue;
								}
								
								currentLength = 0;
								currentX = xScreen2;
								currentY = yScreen2;								
							}
							else 
							{
								continue;
							}
														
							// A pair that is not skipped or merged extends the path to its second
							// point.
							path.lineTo(currentX, currentY);
							
																																						
							// This matches the pair that holds the nearest point. That is normally
							// as the first point, but for the last pair, as its second.
							if (closestPointIndex == lpIndex || (lpIndex == currentLocationOffsets.size() - 2 && lpIndex + 1 == closestPointIndex))
							{												
								// PE														
								if (showDetails)
								{
									float xT_PE = (float) logicPoint1.getX();
									float yT_PE = (float) logicPoint1.getY();							
									// The closest point is projected again at height 0, level with
									// the user, to give a ground mark under it.
									float zT_PE = 0f;						
									
									// The ground point goes through the same three rotations and
									// projection as the shape's points.
									float xT_PE_r = (xT_PE - xC) * cos_z + xC - (yT_PE - yC) * sin_z;
									float yT_PE_r = (xT_PE - xC) * sin_z + yC + (yT_PE - yC) * cos_z;
									
									float zT_PE_r = (zT_PE - zC) * cos_x + zC - (yT_PE_r - yC) * sin_x;
									yT_PE_r = (zT_PE - zC) * sin_x + yC + (yT_PE_r - yC) * cos_x;
									
									zTmp = zT_PE_r;
									zT_PE_r = (zT_PE_r - zC) * cos_y + zC - (xT_PE_r - xC) * sin_y;
									xT_PE_r = (zTmp - zC) * sin_y + xC + (xT_PE_r - xC) * cos_y;
															
									float xP_PE = - ((xT_PE_r - xC) * zC) / (zT_PE_r - zC) + xC;
									float yP_PE = - ((yT_PE_r - yC) * zC) / (zT_PE_r - zC) + yC;
	
									xScreen_PE = xP_PE * screenWidth;
									yScreen_PE = yP_PE * screenWidth;
									
									float dX_PE = xC - xT_PE_r;
									float dY_PE = yC - yT_PE_r;
									float dZ_PE = zC - zT_PE_r;
									
									dist_PointToViewPoint_PE = (float)Math.sqrt(dX_PE*dX_PE + dY_PE*dY_PE + dZ_PE*dZ_PE);
																						
									dX_PE = xP1 - xT_PE_r;
									dY_PE = yP1 - yT_PE_r;
									dZ_PE = 0 - zT_PE_r;														
									
									dist_PointToProjectionPoint_PE = (float)Math.sqrt(dX_PE*dX_PE + dY_PE*dY_PE + dZ_PE*dZ_PE);
										
									if (dist_PointToViewPoint_PE < dist_PointToProjectionPoint_PE)//point is in front of the screen									   
									{
										if (zT_PE_r > zC) 
										{									
											
											xScreen_PE = (2 * centerX - xScreen_PE);
											yScreen_PE = (2 * centerY - yScreen_PE);
										}
									}
									
									// The label anchor and height come from whichever end of the
									// pair is the nearest point.
									if (closestPointIndex == lpIndex)
									{
										xScreen_PE_T = xScreen1;
										yScreen_PE_T = yScreen1;
										
										// zT1 is the point's height minus the user's height. The negation
										// makes the label positive when the point lies below.
										heightDiffClosestPoint = -zT1;
									}
									else if (lpIndex == currentLocationOffsets.size() - 2 && lpIndex + 1 == closestPointIndex)
									{
										xScreen_PE_T = xScreen2;
										yScreen_PE_T = yScreen2;
										
										heightDiffClosestPoint = -zT2;
									}	
								}
								//END PE
								
								if (closestPointIndex == lpIndex)
								{
									// These coordinates stay -1 when the nearest point's pair was
									// skipped.
									closestLocX = xScreen1; closestLocY = yScreen1;
								}
								else if (lpIndex == currentLocationOffsets.size() - 2 && lpIndex + 1 == closestPointIndex)
								{
									closestLocX = xScreen2; closestLocY = yScreen2;
								}
									
							}							
							
							//for beginning points only
							if (lpIndex == 0)
							{
								// The start flag is allowed only when the first point lies behind
								// the screen.
								if (dist_Point_1_ToViewPoint > dist_Point_1_ToProjectionPoint)
								{
									drawFirstPoint = true;
								}
								
								firstLocX = xScreen1; firstLocY = yScreen1;
							}													
						}
						
						// The fill comes first. The closing edge back to the first point is added
						// only for the outline, because a stroke does not close the path itself.
						// An open line (closedPath false) gets neither.
						if (closedPath)
						{
							canvas.drawPath(path, paint_Polygon);	
							path.lineTo(firstLocX, firstLocY);
						}
						canvas.drawPath(path, paint_Polygon2);
					}
					
					if (drawFirstPoint)
					{
						// The flag is drawn only inside the view. Its lower edge sits on the
						// point, shifted 2 dp left, with the Start label 5 dp above the flag.
						if (firstLocX >= 0 && firstLocX <= screenWidth && firstLocY >= 0 && firstLocY <= screenHeight)
						{
							if(img_RedFlag != null)
							{
								canvas.drawBitmap(img_RedFlag, firstLocX-2*density, firstLocY-img_RedFlag.getHeight(), paint);
								drawSingleLineText(canvas, "Start", firstLocX, firstLocY - img_RedFlag.getHeight() - 5 * density, paint_LocationDistanceText, paint_LocationBackground);
							}
						}
					}					
					
					if (showDetails)
					{
						if (Math.abs(angle_X_Axis) > Math.PI / 8 && dist_PointToViewPoint_PE > dist_PointToProjectionPoint_PE)//point is behind the screen
						{
							// Utility.normaliseLine returns the endpoints to draw, and only a
							// two-point result is drawn. This dashed line runs from the target to
							// the ground mark.
							ArrayList<LogicPoint> lps = Utility.normaliseLine(centerX, centerY, xScreen_PE, yScreen_PE, screenWidth, screenHeight);
							if (lps != null && lps.size() == 2)
							{
								float x1 = (float) lps.get(0).getX();
								float y1 = (float) lps.get(0).getY();
								float x2 = (float) lps.get(1).getX();
								float y2 = (float) lps.get(1).getY();
																
								
								DashPathEffect dashPath = new DashPathEffect(new float[]{5 * density,5 * density}, 1);							 
								paint.setStrokeWidth(2 * density);
								paint.setPathEffect(dashPath);
								paint.setColor(Color.rgb(255, 75, 75));
								canvas.drawLine(x1, y1, x2, y2, paint);
							}
							
							
							lps = Utility.normaliseLine(xScreen_PE_T, yScreen_PE_T, xScreen_PE, yScreen_PE, screenWidth, screenHeight);
							if (lps != null && lps.size() == 2)
							{
								float x1 = (float) lps.get(0).getX();
								float y1 = (float) lps.get(0).getY();
								float x2 = (float) lps.get(1).getX();
								float y2 = (float) lps.get(1).getY();
								
								// The height label is centred on the midpoint of the line from the
								// nearest point to its ground mark.
								float mX = (x1 + x2) / 2;
								float mY = (y1 + y2) / 2;
																
								DashPathEffect dashPath = new DashPathEffect(new float[]{5 * density,5 * density}, 1);							 
								paint.setStrokeWidth(2 * density);
								paint.setPathEffect(dashPath);
								paint.setColor(Color.rgb(255, 75, 75));
								canvas.drawLine(x1, y1, x2, y2, paint);
								
								drawSingleLineText(canvas, "Height diff: " + (int)heightDiffClosestPoint + " m", mX, mY - 7 * density, paint_LocationTextSmall, paint_LocationBackground);
							}
														
							paint.setColor(Color.rgb(225, 15, 10));
							canvas.drawCircle(xScreen_PE, yScreen_PE, 3 * density, paint);
							
							String distanceText = "";
							// Under 1000 m the distance is shown in whole metres, truncated; for
							// example, 850.7 shows as 850 m. Larger values are divided by 1000 and
							// formatted with Utility.roundThreeDecimals.
							if (closestPointFromStartDistance < 1000)//meters
							{
								distanceText = (int)closestPointFromStartDistance + " m";
							}
							else
							{
								distanceText = Utility.roundThreeDecimals(closestPointFromStartDistance / 1000) + " km";
							}
							
							drawSingleLineText(canvas, "From start: " + distanceText, xScreen_PE_T, yScreen_PE_T - 7 * density, paint_LocationTextSmall, paint_LocationBackground);
						}
					}					
					
					if (currentUserLocation != null)
					{																					
						// A thick dashed guide from the target to the nearest point, with its
						// distance, uses Utility.roundTwoDecimals above 1000 m.
						ArrayList<LogicPoint> lps = Utility.normaliseLine(centerX, centerY, closestLocX, closestLocY, screenWidth, screenHeight);
						if (lps != null && lps.size() == 2)
						{
							float x1 = (float) lps.get(0).getX();
							float y1 = (float) lps.get(0).getY();
							float x2 = (float) lps.get(1).getX();
							float y2 = (float) lps.get(1).getY();
							
							DashPathEffect dashPath = new DashPathEffect(new float[]{5 * density,5 * density}, 1);							
							paint.setColor(Color.argb(230, 255, 55, 55));
							paint.setStrokeWidth(5 * density);
							paint.setPathEffect(dashPath);
							canvas.drawLine(x1, y1, x2, y2, paint);
							
							//distance text
							String text;
							if (minDistance < 1000)//meters
							{								
								text = (int)minDistance + " m";
							}
							else
							{
								text = Utility.roundTwoDecimals(minDistance / 1000) + " km";								
							}
							// The distance is drawn 15 dp right of the target, with the Nearest
							// label one text line and 7 dp above it.
							drawSingleLineText(canvas, text, centerX + 15 * density, centerY, paint_LocationDistanceText, paint_LocationBackground);
							drawSingleLineText(canvas, "Nearest", centerX + 15 * density, centerY - paint_LocationDistanceText.getTextSize() - 7 * density, paint_LocationTextSmall, paint_LocationBackground);							
							
							//drawing line artifacts
							if (img_Arrow != null)
							{
								int distPix = (int)Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
								
								// The arrow appears only when the guide is longer than 50 px.
								if (distPix > 50)
								{
									canvas.save();									
									
									double rotationOfArrowTmp;
																											
									double tangent = (y2 - y1) / (x2 - x1);//slope of the line; the arrow angle is its arctangent plus 90 degrees (plus 180 more when pointing left)
									rotationOfArrowTmp = Math.atan(tangent) + Math.PI / 2;
									
									if (x1 > x2)
									{
										// The arrow is rotated so the up-pointing bitmap follows
										// the line. Going right, the slope is 0, which gives 90
										// degrees clockwise. Going left adds 180, giving 270. For
										// a vertical line, the float division yields ±Infinity and
										// atan gives ±90, so a line going down rotates 180 and
										// points down.
										rotationOfArrowTmp += Math.PI;
									}
								
									canvas.rotate((float) (rotationOfArrowTmp*180d/Math.PI), centerX, centerY);									
									// The arrow sits 25 dp plus its own height above the target,
									// moved down by arrowAlter pixels so it bobs from 0 to 9 px.
									canvas.drawBitmap(img_Arrow, centerX, centerY - 25 * density - img_Arrow.getHeight() + arrowAlter, null);
									canvas.restore();
								}
							}						
																																			
							// The nearest point's dot is drawn with a 5 px margin, so points right
							// at the edge still show.
							if (closestLocX >= -5 && closestLocX <= screenWidth + 5 && closestLocY >= -5 && closestLocY <= screenHeight + 5)
							{
								paint.setColor(Color.rgb(235, 65, 0));
								canvas.drawCircle(closestLocX, closestLocY, 5 * density, paint);
							}
						}
					}									
				}			
				
				// The compass is drawn last so it sits on top of everything else.
				drawCompas(canvas);
				
				super.onDraw(canvas);
			}					
		}
		
		protected void drawCompas(Canvas canvas)
		{
			double rad = 0;
			
			if (currentAngles != null)
			{				
				// The heading is azimuth plus declination, plus a quarter turn for each step of
				// the display rotation reported by Utility.getRotation (1, 2 or 3).
				rad = currentAngles[0] * Math.PI / 180.0;
				
				// Use the magnetic declination to calculate the geographic north
			  	rad += ((double)declination) * Math.PI / 180.0;
	
				Utility util = new Utility();
			  	int rotation = util.getRotation(cameraActivity);
			  	if (rotation == 1)
			  	{
			  		rad += Math.PI/2;				  				  		
			  	}
			  	else if (rotation == 2)
			  	{
			  		rad += Math.PI;				  		
			  	}
			  	else if (rotation == 3)
			  	{
			  		rad += Math.PI + Math.PI/2;				  		
			  	}
			}
		
            // The needle centre sits 25 dp from the right edge and 30 dp from the top. The red
            // triangle rises 20 dp above it and the blue one falls 20 dp below, each 10 dp wide.
            float cX = getWidth() - 25 * density;
            float cY1 = 30 * density;
           
            float compasWidth = 5 * density;
            float compasHeight = 20 * density;
            float t1_x1 = cX, t1_y1 = cY1 - compasHeight, t1_x2 = cX - compasWidth, t1_y2 = cY1, t1_x3 = cX + compasWidth, t1_y3 = cY1; 
            float t2_x1 = cX - compasWidth, t2_y1 = cY1, t2_x2 = cX, t2_y2 = cY1 + compasHeight, t2_x3 = cX + compasWidth, t2_y3 = cY1;
            
            canvas.save();            
            // Rotating by minus the heading turns the red tip toward north. For example, facing
            // east with no declination and no display rotation rotates -90 degrees, so the tip
            // points left.
            canvas.rotate((float)(-rad*180d/Math.PI), cX, cY1);  
                       
            Path path1 = new Path();
			path1.moveTo(t1_x1, t1_y1);
			path1.lineTo(t1_x2, t1_y2);		
			path1.lineTo(t1_x3, t1_y3);
			path1.close();
			
			canvas.drawPath(path1, dp_paintCompasRed);
			
			Path path2 = new Path();
			path2.moveTo(t2_x1, t2_y1);
			path2.lineTo(t2_x2, t2_y2);		
			path2.lineTo(t2_x3, t2_y3);
			path2.close();
			
			canvas.drawPath(path2, dp_paintCompasBlue);                        
            canvas.restore();
		}
		
		protected void drawSingleLineText(Canvas canvas, String text, float locX, float locY, Paint paint_Text, Paint paint_Background)
		{
			// The box is the text height plus 6 dp tall and the text width plus 10 dp wide. It
			// starts 4 dp left of the text and just above the glyphs, with the baseline at locY.
			float rectHeight = paint_Text.getTextSize() + 6f * density;
			float rectWidth = paint_Text.measureText(text) + 10f * density;						
			float rectX = locX - 4 * density;
			float rectY = locY - paint_Text.getTextSize() - 2 * density + 1;										

			LinearGradient lg = new LinearGradient(locX - 4, rectY, locX - 4, rectY + rectHeight, Color.argb(255, 0, 0, 0), Color.argb(255, 70, 70, 70), Shader.TileMode.MIRROR);
			paint_Background.setShader(lg);
			canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paint_Background);							
			canvas.drawText(text, locX, locY, paint_Text);
			// The shader is cleared because the background paints are shared between labels. The
			// next label sets its own gradient.
			paint_Background.setShader(null);
		}
	}			
}
