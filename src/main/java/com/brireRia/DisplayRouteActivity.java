/*
 * Shows a route in a ViewRoute view and feeds that view GPS fixes and orientation sensor readings.
 * In onCreate the route comes either from saved instance state or from the launching intent. In
 * the intent case, LoadRouteDataThread fills the RouteData from the database while a progress
 * dialog is shown, then posts to loadHandler so the dialog is dismissed on the UI thread. onStart
 * registers the GPS and sensor listeners and onStop removes them. The callbacks write shared
 * fields (satellite counts, lastGpsStatus, sensorValues) that the view and the options menu read;
 * the menu toggles view modes and starts the statistics, graphs, camera and SMS screens.
 */
package com.brireRia;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Iterator;

/**
 * The activity is itself the location and GPS status listener, so `this` is what gets registered
 * with and removed from the LocationManager.
 */
public class DisplayRouteActivity extends Activity implements LocationListener, GpsStatus.Listener
{
	private ViewRoute routeViewer;
	private ProgressDialog progressDialog;
	
	private SensorManager	mSensorManager;
	/**
	 * Holds three zeros until the first sensor event; after that it is replaced by each event's
	 * values array.
	 */
	private float[] sensorValues = new float[3];
	private Sensor sensor = null;
	
	private RouteData routeData = null;
	/**
	 * Display scale factor, used to size marker images to 50 density units in pixels; for example,
	 * density 2.0 gives 100 px images.
	 */
	private float density = 1.0f;
	
	//used to stored satellite count for gps
	public volatile  int totalSatCount = 0, usedSatCount = 0;
	private LoadRouteDataThread loadRouteThread = null;
	/**
	 * Volatile because the loader thread clears it while the UI thread reads it in
	 * onSaveInstanceState and onDestroy.
	 */
	private volatile boolean isRouteLoading = false;
	
	private LocationManager locationManager;
	
	/**
	 * Created on the UI thread, so messages sent from the loader thread are handled there. what 0
	 * means loading ended and what -1 means loading failed. A failure sends -1 and then 0 from the
	 * thread's finally block, so the toast appears and the dialog is still dismissed.
	 */
	private Handler loadHandler =  new Handler() {  //to display notifications in progressDialog box
        @Override
        public void handleMessage(Message msg) {
        	if(msg.what==0)
        	{	
        		if(progressDialog!=null)
        			progressDialog.dismiss();
        	}
        	else if(msg.what==-1)
        	{	
        		Toast.makeText(DisplayRouteActivity.this.getApplicationContext(), "Error loading route", Toast.LENGTH_SHORT).show();
        	}
        }
    };	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int sdkVersion = -1;
	    
		try
		{
			// Build.VERSION.SDK is a string. If parsing fails, sdkVersion stays -1, which falls
			// below 11, so the title bar is removed.
			sdkVersion = new Integer(Build.VERSION.SDK).intValue();
		}
		catch(Exception e){}
		
		// requestWindowFeature must run before setContentView below, or the window feature cannot
		// be applied.
		if(sdkVersion<11)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
		density = getResources().getDisplayMetrics().density;
		
		locationManager  = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // sensor stays null when there is no sensor manager or no orientation sensor.
        if (mSensorManager != null)
        	sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	
        routeViewer = new ViewRoute(this);

		setContentView(routeViewer);

		// On a restore the data is already loaded, so only the marker images are rebuilt and no
		// loader thread starts. If the key is absent, for example because state was saved
		// mid-load, the intent is read again instead.
		if(savedInstanceState!=null && savedInstanceState.containsKey("RouteData"))
		{
			routeData = savedInstanceState.getParcelable("RouteData");
			if(routeData!=null)
			{
				routeViewer.setRouteData(routeData);
				Utility.loadLocationPointsImages(routeData.markerPoints, getInstance(), (int)(density*50f));  //50 is the size of image
				// getBoolean returns false when the flag was never saved, so navigation starts
				// off.
				boolean isNavigateUser = savedInstanceState.getBoolean("DirectToRoute");
				routeViewer.setNavigateUser(isNavigateUser);
			}
		}
		else
		{
			Intent startIntent = this.getIntent();
			if(startIntent!=null)
				setReceivedIntent(startIntent,false);
		}
	}

	private void setReceivedIntent(Intent intent, boolean startLocationServices) 
	{
		Bundle extras = intent.getExtras();
		if(extras!=null)
		{
			
	        try
	        {
	        	// A failed parcel read is swallowed and leaves routeData null, so no route is
	        	// shown and no loading starts.
	        	routeData = extras.getParcelable("RouteData");
	        } catch(Exception e) {}
	        
			if(routeData!=null)
			{
				routeViewer.setRouteData(routeData);
				
				// The dialog is not cancelable, so it stays up until loadHandler receives message
				// 0.
				progressDialog = ProgressDialog.show(this, "Loading route", "Please wait..", true, false);
				// Set before the thread starts, so onSaveInstanceState and onDestroy never miss a
				// load in progress.
				isRouteLoading = true;
				loadRouteThread = new LoadRouteDataThread();
				loadRouteThread.start();
			}
		}
	}
	
	/**
	 * Lets the inner loader thread reach the activity, since inside that thread `this` is the
	 * thread itself.
	 */
	public DisplayRouteActivity getInstance()
	{
		return this;
	}
	
	@Override 
	protected void onStart()
	{
		super.onStart();
		
		startLocationService();
		startSensorEventListener();  
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		stopLocationService();
		stopSensorEventListener();
	}
	

	
	@Override
	protected void onDestroy()
	{
		// Runs again here so the GPS and sensor listeners are removed even if onStop did not run
		// first.
		stopLocationService();  //gps is turned off
		stopSensorEventListener();

		if(progressDialog!=null && progressDialog.isShowing())
			progressDialog.dismiss();

		// Waits up to 5 seconds for the loader to finish, then interrupts it if it still has not
		// cleared isRouteLoading.
		if((loadRouteThread!=null)&&(isRouteLoading))
		{
			try 
			{
				loadRouteThread.join(5000);
				if(isRouteLoading)
					loadRouteThread.interrupt();
			} 
			catch (InterruptedException e) {e.printStackTrace();}
			catch(Exception e1){}
		}
		
		super.onDestroy();
	}
	
	public boolean startLocationService()
	{
		boolean result = false;
		if(locationManager!=null)
		{
			try 
			{
				// Minimum update interval is 500 ms plus the setting, and minimum distance is 5 m
				// plus the setting; with both settings at 0 that gives 500 ms and 5 m. Any
				// exception, such as a missing permission, is swallowed and the method returns
				// false.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500 + ApplicationSettings.gpsListenerMinTime, 5 + ApplicationSettings.gpsListenerMinDistance, this);
				locationManager.addGpsStatusListener(this);
				
				result = true;
			} catch (Exception e) {}
		}
		return result;
	}
	
	public void stopLocationService()
	{
		if(locationManager!=null)
		{
			locationManager.removeUpdates(this);
			locationManager.removeGpsStatusListener(this);
			// Resetting to -1 makes the "No GPS" warning appear until a new fix or status arrives.
			lastGpsStatus = -1;
		}
		
		// Cleared even without a LocationManager, so stale satellite counts never outlive the
		// listener.
		totalSatCount = 0;
		usedSatCount = 0;
	}
	
	
	/************************************************* Implementation of GPSListener ****************************************************/
	
	public void onLocationChanged(Location location)
	{
		// A delivered fix counts as availability even if no status callback has reported it.
		lastGpsStatus = LocationProvider.AVAILABLE;
		routeViewer.processLocation(location);
	}
	
	@Override
	public void onProviderDisabled(String provider){}
	
	@Override
	public void onProviderEnabled(String provider){}
	
	public volatile int lastGpsStatus = -1;
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{  
		lastGpsStatus = status;
	}
	
	public Location getLastKnownLocation()
	{
		Location value = null;
		if(locationManager!=null)
			value = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return value;
	}
	
	@Override
	public void onGpsStatusChanged(int event) 
	{
		try{
		if(locationManager!=null)
		{
			// Counts every reported satellite and those used in the fix, for example 9 seen and 6
			// used. The fields are assigned only after the loop ends, and any failure leaves the
			// previous counts in place.
			GpsStatus status = locationManager.getGpsStatus(null);
		    Iterable<GpsSatellite> iSatellites = status.getSatellites();
		    Iterator<GpsSatellite> iterator = iSatellites.iterator();
		    int countTotal=0, countUsed =0;
		    while(iterator.hasNext())  
		    {
		        GpsSatellite oSat = (GpsSatellite) iterator.next();
		        if(oSat.usedInFix())
		        	countUsed++;
		        countTotal++;
		    }
		    totalSatCount = countTotal;
		    usedSatCount = countUsed;
		}
		}catch (Exception e) {}
	}
	
	/*********************************************************************************************************************/
	
	
	
	/** The orientation sensor is started here. Called from onStart **/
	private void startSensorEventListener()
	{
		if (mSensorManager != null)
			mSensorManager.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	/** The orientation sensor is programmatically stopped here. Called from onStop **/	
	public void stopSensorEventListener()
	{
		if(mSensorManager!=null)
			mSensorManager.unregisterListener(mListener);
	}
	
    private final SensorEventListener mListener = new SensorEventListener() {
    	@Override
		public void onAccuracyChanged (Sensor sensor, int accuracy){}
		
    	@Override
		public void onSensorChanged (SensorEvent event)
		{
			// Keeps a reference to the event's array rather than copying it; getSensorValues
			// returns that same array.
			sensorValues = event.values;
		}
	};
	
	public float[] getSensorValues() 
	{
		return sensorValues;
	}
	
	public Sensor getSensor() 
	{
		return sensor;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// After a configuration change such as rotation, the view's offsets are recomputed from
		// its defaults.
		routeViewer.resetOffsets();
	}
	
	@Override
	public void onSaveInstanceState(Bundle out)
	{
		// Route data is parcelled only when loading has finished, so a half-loaded route is never
		// saved; a restore then reloads from the intent.
		if(!isRouteLoading)
			out.putParcelable("RouteData", routeData);
		out.putBoolean("DirectToRoute", routeViewer.isNavigateUser());
		super.onSaveInstanceState(out);
	}
	
	/**
	 * Item ids 40–46 are the cases dispatched in onOptionsItemSelected.
	 */
	private static final int ViewRoute_Navigate = 40;
	private static final int ViewRoute_AutoRotateOnOff = 41;    
	private static final int ViewRoute_Statistics = 42;
	private static final int ViewRoute_Graphs =  43;
	
	private static final int ViewRoute_SendMyLocation = 44;
	private static final int ViewRoute_SendSelectedLocation = 45;
	

	private static final int ViewRoute_AugmentedReality = 46; 
	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returns true with no items because the menu is rebuilt each time it opens, in
		// onPrepareOptionsMenu.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
	    // Clearing first stops items from piling up every time the menu is shown.
	    menu.clear();
	    
	    MenuItem item = null;
	    
	    item = menu.add(0, ViewRoute_Navigate, 0, " Direct to route ");
	    if(routeViewer.isNavigateUser())
	    	item.setIcon(R.drawable.checked);		
	    else
	    	item.setIcon(R.drawable.arrow_up_2);
		
	    item = menu.add(0, ViewRoute_AutoRotateOnOff, 0, " Z - Rotation ");
		if(routeViewer.autoRotate)
			item.setIcon(R.drawable.checked);
		
		// The SMS submenu appears only once the view has a location fix.
		if(routeViewer.location!=null)
		{
			SubMenu sendLocationsMenu =  menu.addSubMenu(11, 0, 0, " SMS ");
			sendLocationsMenu.setIcon(android.R.drawable.sym_action_email);		
			
			MenuItem smsLocationItem = sendLocationsMenu.add(11, ViewRoute_SendMyLocation, 0, " Send my location ");
			if(routeViewer.location==null)
				smsLocationItem.setEnabled(false);
			
			// Sending the directed location needs navigation to be on and a closest route point to
			// exist.
			smsLocationItem = sendLocationsMenu.add(11, ViewRoute_SendSelectedLocation, 0, " Send directed location ");
			if((routeViewer.isNavigateUser())&&(routeViewer.closestPoint!=null))
				smsLocationItem.setEnabled(true);
			else
				smsLocationItem.setEnabled(false);
		}
		
		
		MenuItem statItem = menu.add(0, ViewRoute_Statistics, 0, " Route satistics ");
		statItem.setIcon(R.drawable.statistics);
		
		MenuItem graphsItem = menu.add(0, ViewRoute_Graphs, 0, " Diagrams ");
		graphsItem.setIcon(R.drawable.line_chart);
		
		item = menu.add(0, ViewRoute_AugmentedReality, 0, " 3D Camera View ");
	    item.setIcon(R.drawable.video_camera);
		
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    boolean result = true;
	    switch (item.getItemId()) 
	    {
	    
	    case ViewRoute_Navigate:
	    	// Toggles navigation; when it is switched on without GPS availability, a warning is
	    	// shown but the mode stays on.
	    	boolean isEnable = !routeViewer.isNavigateUser();
	    	routeViewer.setNavigateUser(isEnable);
	    	if(isEnable)
	    	{	
	    		if(lastGpsStatus!=LocationProvider.AVAILABLE)
	    			Toast.makeText(getApplicationContext(), "No GPS..", Toast.LENGTH_SHORT).show();
	    	}
	    	break;
	    	
	    case ViewRoute_AutoRotateOnOff:
	    	routeViewer.autoRotate = !routeViewer.autoRotate;
	    	if(routeViewer.autoRotate)
	    		Toast.makeText(getApplicationContext(), "Z Rotation is ON", Toast.LENGTH_SHORT).show();
	    	else
	    		Toast.makeText(getApplicationContext(), "Z Rotation is OFF", Toast.LENGTH_SHORT).show();
	    	break;
	    	
	    case ViewRoute_Statistics:
	    	Intent statisticsIntent = new Intent(this, RouteStatisticsActivity.class);
	    	statisticsIntent.putExtra("RouteData", routeData);
			startActivity(statisticsIntent);
			break;
			
	    case ViewRoute_AugmentedReality:
			 Intent cameraIntent = new Intent(this, RouteCamera3DActivity.class);
	    	 // Sends the view's route data reference rather than the activity's field.
	    	 cameraIntent.putExtra("RouteData", routeViewer.routeData);
			 startActivity(cameraIntent);
			 break;
			 
	    case ViewRoute_Graphs:
	    	// Graphs need at least one recorded route location; otherwise the user sees "Empty
	    	// route".
	    	if((routeData!=null)&&(routeData.routeLocations.size()>0))
	    	{
	    		Intent graphsIntent = new Intent(this, ViewRouteGraphsActivity.class);
	    		graphsIntent.putExtra("RouteData", routeData);
	    		startActivity(graphsIntent);
	    	}
	    	else
	    		Toast.makeText(getApplicationContext(), "Empty route", Toast.LENGTH_SHORT).show();
	    	break;
	    	
	    case ViewRoute_SendMyLocation:
	    	if((routeViewer.location!=null))
	    	{
	    		Intent smsLocationIntent = new Intent(this, SendLocationViaSMS_Activity.class);
	    		LocationPointData myLocation = new LocationPointData();
	    		// Packs the current fix's longitude, latitude and altitude into a point named
	    		// "Location" for the SMS screen.
	    		myLocation.locationName = "Location"; myLocation.longitude = routeViewer.location.getLongitude(); myLocation.latitude = routeViewer.location.getLatitude(); myLocation.height = routeViewer.location.getAltitude();
	    		smsLocationIntent.putExtra("LocationData", myLocation);
	    		startActivity(smsLocationIntent);
	    	}
	    	break;
	    	
	    case ViewRoute_SendSelectedLocation:
	    	if(routeViewer.closestPoint!=null)
	    	{	
	    		Intent smsLocationIntent = new Intent(this, SendLocationViaSMS_Activity.class);
	    		LocationPointData myLocation = new LocationPointData();
	    		myLocation.locationName = "Location"; myLocation.longitude = routeViewer.closestPoint.longitude; myLocation.latitude = routeViewer.closestPoint.latitude; myLocation.height = routeViewer.closestPoint.height;
	    		smsLocationIntent.putExtra("LocationData", myLocation);
	    		startActivity(smsLocationIntent);
	    	}
	    	break;
	    	
	    default:
	    	// Returning false for an unknown id leaves the item to default handling.
	    	result = false;
	    	break;
	    }
	    	
	    return result;
	}
	
	
	
	/*************************************************** Load Route Data Thread ****************************************************/
	
	private class LoadRouteDataThread extends Thread
	{
		@Override
        public void run()
        {   
        	try
        	{
        		// A result of 1 hands the loaded data to the view and builds marker images on this
        		// thread; -1 triggers the error toast; any other value does neither.
        		int result = routeData.loadRouteDataFromDB(getInstance());
        		if(result==1)
        		{
        			routeViewer.setRouteData(routeData);
					Utility.loadLocationPointsImages(routeData.markerPoints, getInstance(), (int)(density*50f));
        		}
        		else if(result==-1)
        			loadHandler.sendEmptyMessage(-1);
        	}
        	finally
        	{
        		// In a finally block, so the flag is cleared and the dialog is dismissed even if
        		// loading throws.
        		isRouteLoading = false;
        		loadHandler.sendEmptyMessage(0);
        	}
        }
	}

}
