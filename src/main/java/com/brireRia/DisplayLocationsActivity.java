/*
 * Shows a set of location points in a full-screen ViewLocationPoints and feeds it GPS fixes while
 * it is visible, along with satellite counts, the last GPS provider status and orientation sensor
 * values. The points come from the intent's "LocationPoints" extra, or after recreation from the
 * saved bundle together with the navigate flag. onStart and onStop register and remove the
 * location, GPS status and sensor listeners as a pair. The options menu is rebuilt on each opening
 * from the view's state. It toggles navigation, direction display and Z rotation, sends the user's
 * own or the directed location by SMS, or opens the camera view.
 */
package com.brireRia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public class DisplayLocationsActivity extends Activity implements LocationListener, GpsStatus.Listener{
	/**
	 * Menu item ids matched in onOptionsItemSelected; they must stay distinct from each other.
	 */
	private final static int ViewLocations_Navigate = 50;
	private final static int ViewLocations_ShowDirections = 51;
	private final static int ViewLocations_AutoRotateOnOff = 52;
	private final static int ViewLocations_SendMyLocation = 53;
	private final static int ViewLocations_SendSelectedLocation = 54;
	private final static int ViewLocations_AugmentedReality = 55;
	
	private ViewLocationPoints pointsViewer;
	
	private LocationManager locationManager;
	private SensorManager mSensorManager;
	
	private float[] sensorValues = new float[3]; 
	private Sensor sensor = null;
	
	private ArrayList<LocationPointData> locationPoints;	
	private float density = 1f;	
	
	/**
	 * Volatile so that other threads reading them see the latest values written by the GPS
	 * callbacks; stopLocationService resets the counts to 0.
	 */
	public volatile int totalSatCount = 0;
	public volatile int usedSatCount = 0;
	/**
	 * A value of -1 means no status is known yet. Otherwise it holds a LocationProvider status,
	 * set to AVAILABLE on every fix.
	 */
	public volatile int lastGpsStatus = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Build.VERSION.SDK is a string; if parsing fails, sdk stays -1 and the title bar is still
		// removed.
		int sdk = -1;
		try {
			sdk = new Integer(Build.VERSION.SDK).intValue();
		} catch (Exception e) {  //skip
		}
		
		// requestWindowFeature must come before setContentView below.
		if(sdk < 11)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		if(mSensorManager != null)
			sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		pointsViewer = new ViewLocationPoints(this);
		setContentView(pointsViewer);
		
		// Any saved state takes this branch. If it holds no points, nothing is set and the intent
		// is not read.
		if(savedInstanceState !=  null) {
			// The restore key "LocPoints" differs from the intent key "LocationPoints" and must
			// match the one written in onSaveInstanceState.
			locationPoints = savedInstanceState.getParcelableArrayList("LocPoints");
			if(locationPoints != null) {
				pointsViewer.setLocationPoints(locationPoints);
				Utility.loadLocationPointsImages(locationPoints, this, (int)(50f * density));
				
				// The navigate flag is restored only together with the points.
				boolean isNavigateUser = savedInstanceState.getBoolean("DirectToRoute");
				pointsViewer.setNavigateUser(isNavigateUser);
			}
		}
		else{
			final Intent startIntent = getIntent();
			if(startIntent != null)
				setReceivedIntent(startIntent, false);
		}
	}
	
	private void setReceivedIntent(Intent intent, boolean save) {
		final Bundle bundle = intent.getExtras();
		if (bundle != null) {	
			try{
				// A failed unparcel is swallowed, leaving locationPoints as it was.
				locationPoints = bundle.getParcelableArrayList("LocationPoints");
			}catch(Exception e) { }
			if(locationPoints != null) {
				pointsViewer.setLocationPoints(locationPoints);
				Utility.loadLocationPointsImages(locationPoints, this, (int)(50f * density));
			}
		}		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		startLocationService();
		startSensorEventListener();
	}
		
	@Override
	protected void onStop() {
		super.onStop();
		stopLocationService();
		stopSensorEventListener();
	}
	
	@Override
	protected void onDestroy() {
		stopLocationService();
		stopSensorEventListener();
		super.onDestroy();
	}
	
	/**
	 * Returns false when there is no manager or registration throws, for example a
	 * SecurityException when location permission is missing.
	 */
	public boolean startLocationService() {
		boolean status = false;
		if(locationManager != null) {
			try {
				// Adds 500 ms and 5 m to the configured minimums; settings of 1000 ms and 10 m,
				// for example, ask for updates at most every 1500 ms and 15 m.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, ApplicationSettings.gpsListenerMinTime + 500, ApplicationSettings.gpsListenerMinDistance + 5, (LocationListener)this);				
				
				// Shares the try block, so the status listener is added only if the location
				// request succeeded.
				locationManager.addGpsStatusListener(this);
				status = true;
			} catch (Exception e) {
				
			}
		}
		return status;
	}
	

	public void stopLocationService() {
		if(locationManager != null){
			locationManager.removeUpdates(this);
			locationManager.removeGpsStatusListener(this);
			// The status is reset only when a manager exists, but the satellite counts below are
			// reset in every case.
			lastGpsStatus = -1;
		}
		
		totalSatCount = 0;
		usedSatCount = 0;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Any fix marks GPS as available, whatever onStatusChanged last reported.
		lastGpsStatus = LocationProvider.AVAILABLE;		
		pointsViewer.processLocation(location);
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		lastGpsStatus = status;
	}
	
	public Location getLastKnownLocation() {
		if(locationManager != null)
			return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		else
			return null;
	}
	
	@Override
	public void onGpsStatusChanged (int event) {
		try {
			if(locationManager != null){
				int countTotal = 0;
				int countUsed = 0;
				// Passing null makes getGpsStatus return a new GpsStatus on each call.
				GpsStatus gpsStatus = locationManager.getGpsStatus(null);
				Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
				Iterator<GpsSatellite> sat = satellites.iterator();
				// Counts every reported satellite and those used in the fix; 9 seen with 5 used
				// gives totals of 9 and 5.
				while (sat.hasNext()) {
					GpsSatellite gpsSatellite = sat.next();
					
					if(gpsSatellite.usedInFix())
						countUsed++;
					countTotal += 1;
				}
				
				// Assigned only after the loop, so readers see finished counts rather than a
				// running tally; a thrown exception leaves the previous counts.
				totalSatCount = countTotal;
				usedSatCount = countUsed;
			}
		} catch (Exception e) {
			
		}
	}
	
	private void startSensorEventListener() {
		if(mSensorManager != null)
			mSensorManager.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
	

	public void stopSensorEventListener() {
		if(mSensorManager != null)
			mSensorManager.unregisterListener(mListener);
	}
	
	private final SensorEventListener mListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Stores the event's value array by reference, without copying it.
			sensorValues = event.values;
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	public float[] getSensorValues(){
		return sensorValues;
	}
	
	public Sensor getSensor(){
		return sensor;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		pointsViewer.resetOffsets();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		// Saves the view's list rather than the field; the keys must match those read in onCreate.
		savedInstanceState.putParcelableArrayList("LocPoints", pointsViewer.locationPoints);		
		savedInstanceState.putBoolean("DirectToRoute", pointsViewer.isNavigateUser());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		menu.clear();
		
		MenuItem mi;
	        		
		// The label depends on the point count: one point gives "Direct to location", more give
		// "Direct to nearest location".
		if(pointsViewer.locationPoints.size() == 1)
			mi = menu.add(0, ViewLocations_Navigate, 0, " Direct to location ");
		else
			mi = menu.add(0, ViewLocations_Navigate, 0, " Direct to nearest location ");
		if(pointsViewer.isNavigateUser())
			mi.setIcon(R.drawable.checked);
		else
			mi.setIcon(R.drawable.arrow_up_2);

		// Showing all directions is offered only when there is more than one point.
		if(pointsViewer.locationPoints.size() > 1) {
			mi = menu.add(0, ViewLocations_ShowDirections, 0, " Show all directions ");
			if(pointsViewer.isShowingAllDirections())
				mi.setIcon(R.drawable.checked);
			else
				try{
					mi.setIcon(R.drawable.directions);
				}catch(Exception e) {
					
				}
		}
		// The Z rotation item appears only while navigating or while all directions are shown.
		if( pointsViewer.isNavigateUser() || pointsViewer.isShowingAllDirections() ) {
			mi = menu.add(0, ViewLocations_AutoRotateOnOff, 0, " Z - Rotation ");
			if(pointsViewer.autoRotate)
				mi.setIcon(R.drawable.checked);
		}
		if(pointsViewer.location != null) {		
			// The SMS submenu appears only once the view has a current location.
			SubMenu sm = menu.addSubMenu(11, 0, 0, " SMS ");
			sm.setIcon(android.R.drawable.sym_action_email);
			
			mi = sm.add(11, ViewLocations_SendMyLocation, 0, " Send my location ");
			if(pointsViewer.location == null)
				mi.setEnabled(false);	
			
			mi = sm.add(11, ViewLocations_SendSelectedLocation, 0, " Send directed location ");
			// Sending the directed location stays disabled unless navigation is on and a closest
			// point exists.
			if( !(pointsViewer.isNavigateUser() && pointsViewer.closestPoint != null ) )
				mi.setEnabled(false);		
		}
		menu.add(0, ViewLocations_AugmentedReality, 0, " 3D Camera View ").setIcon(R.drawable.video_camera);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true;
		switch (item.getItemId()) {
		case ViewLocations_Navigate:
			// Toggles navigation and warns when GPS is not reported available, but enables
			// navigation anyway.
			boolean navigate = !pointsViewer.isNavigateUser();
			pointsViewer.setNavigateUser(navigate);
			if(navigate && lastGpsStatus != LocationProvider.AVAILABLE)
				Toast.makeText(getApplicationContext(), "No GPS..", Toast.LENGTH_SHORT).show();
			break;
		
		case ViewLocations_ShowDirections:
			pointsViewer.setShowAllDirections(!pointsViewer.isShowingAllDirections());
			break;
				
		case ViewLocations_AutoRotateOnOff:
			pointsViewer.autoRotate = !pointsViewer.autoRotate;
			if(pointsViewer.autoRotate) {
				Toast.makeText(getApplicationContext(), "Z Rotation is ON", Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getApplicationContext(), "Z Rotation is OFF", Toast.LENGTH_SHORT).show();
			}
			break;
			
		case ViewLocations_SendMyLocation:
			if(pointsViewer.location != null) {
				final Intent i = new Intent(this, SendLocationViaSMS_Activity.class);
				// Wraps the current fix's coordinates and altitude in a new point named "Location"
				// for the SMS screen.
				final LocationPointData lpd = new LocationPointData();
				lpd.locationName = "Location";
				lpd.longitude = pointsViewer.location.getLongitude();
				lpd.latitude = pointsViewer.location.getLatitude();
				lpd.height = pointsViewer.location.getAltitude();
				
				i.putExtra("LocationData", lpd);
				startActivity(i);
			}
			break;						
			
		case ViewLocations_SendSelectedLocation:
			if(pointsViewer.closestPoint != null) {
				final Intent i = new Intent(this, SendLocationViaSMS_Activity.class);
				final LocationPointData lpd = new LocationPointData();
				lpd.locationName = "Location";
				lpd.longitude = pointsViewer.closestPoint.longitude;
				lpd.latitude = pointsViewer.closestPoint.latitude;
				lpd.height = pointsViewer.closestPoint.height;
				i.putExtra("LocationData", lpd);
				
				startActivity(i);
			}
			break;
				
		case ViewLocations_AugmentedReality:			
			final Intent i1 = new Intent(this, LocationsCamera3DActivity.class);				
			// Uses the key "LocationsData", which differs from the "LocationPoints" key this
			// activity reads.
			i1.putExtra("LocationsData", pointsViewer.locationPoints);
			startActivity(i1);
			break;				
		default:
			status = false;
			break;
		}
		return status;		
	}
}
